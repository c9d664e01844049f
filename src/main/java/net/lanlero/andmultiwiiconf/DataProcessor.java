/*
 * Decodes binary frames from the flight controller into numeric fields, and packs the tuning
 * fields back into an int array for sending. setData stores the received byte array and calls
 * processData, which picks a parser from AndMultiWiiConf.getActiveVersion(). Versions 0 to 3 parse
 * a whole fixed-size frame whose last byte is a marker character. Version 4 parses one message per
 * call, chosen by the id in byte 4. All parsers share the cursor bufPointer and the little-endian
 * read8, read16 and read32 helpers, and every field keeps its last decoded value until the next
 * frame overwrites it. getChannels, getSensors, getSensorState and getParameters read those fields
 * back in version-specific layouts.
 */
package net.lanlero.andmultiwiiconf;

import android.util.Log;

import java.nio.ByteBuffer;

public class DataProcessor {
    // Debugging
    private static final String TAG = "AndMultiWiiConf.DataProcessor";
    private static final boolean D = false;

    // The data byte buffer
    ByteBuffer mInByteBuffer = ByteBuffer.allocate(180);

    /**
     * Sized at construction from the frame size of the version active at that moment. setData
     * later replaces it with the caller's array, so after the first setData its length is whatever
     * was passed in. The fixed-frame parsers index it by the constant frame size, not by its
     * length.
     */
    public byte[] dataBuffer = new byte[MwcConstants.SERIAL_FRAME_SIZE[AndMultiWiiConf
            .getActiveVersion()]];

    // Output values
    float ax, ay, az, gx, gy, gz = 0;
    float angx, angy, r, baro, mag = 0;
    int alt;
    int magx, magy, magz;

    // Servo and Motor stuff
    float[] motorArray = new float[8];

    /**
     * Eight slots. Versions 0 to 2 fill only the first four, versions 3 and 4 fill all eight, and
     * any slot not written keeps its earlier value.
     */
    float[] servoArray = new float[8];

    int mot6, mot7, mot8;

    float rcThrottle = 0, rcRoll = 0, rcPitch = 0, rcYaw = 0;

    float rcAUX1 = 0, rcAUX2 = 0, rcAUX3 = 0, rcAUX4 = 0;

    int multiType, head, version, pMeterSum, intPowerTrigger;

    /**
     * Shared read cursor for read8, read16 and read32, which each advance it past the bytes they
     * consume. Every parser resets it before its first read: to 1 for fixed frames and to 5 for
     * versions of the message format. The order of the read calls therefore defines the byte
     * layout, and moving, adding or removing one read shifts every field after it.
     */
    int bufPointer=0;
    
    int init_com = 0;

    int graph_on = 0;
    
    /**
     * The 28 entries match the count that getParameters case 4 sends. processData_17 writes
     * entries 0 to 4, processData_18 writes 0 to 5 and processData_19 writes 0 to 7.
     * processData_20 and processData_21 write as many entries as their MwcConstants box list
     * holds.
     */
    int activationState[] = new int[28];
  
    boolean sensorsPresent[] = new boolean[5];
    /**
     * Five mode flags. Index 4 is written only by message 101 in processData_21. getSensorState
     * returns this array object itself, so callers see each later parse.
     */
    boolean sensorsState[] = new boolean[5];

    int bytevbat, byteI_PITCH, byteD_PITCH, byteP_PITCH, byteP_LEVEL,
            byteI_LEVEL, byteI_ROLL, byteD_LEVEL, byteP_ROLL, byteD_ROLL,
            byteP_YAW, byteI_YAW, byteD_YAW, byteRC_EXPO, byteRollPitchRate,
            byteYawRate, byteI_ALT, byteI_VEL, byteP_MAG, byteD_ALT,
            byteRC_RATE, byteD_VEL, byteP_ALT, byteP_VEL, byteDynThrPID;

    int byteD_POS, byteP_POS, byteI_POS, byteI_POSR, byteP_POSR, byteD_POSR,
            byteI_NAVR, byteP_NAVR, byteD_NAVR;

    int byteACC_STRENGTH;

    int nunchukPresent, i2cAccPresent, i2cBaroPresent, i2cMagnetoPresent,
            gpsPresent, cycleTime, i2cError;
    
    float servo4, servo5, servo6, servo7 = 0;
    
    int debug1,debug2,debug3,debug4;
    
    int byteThr_MID, byteThr_EXPO, evelMode;
    
    
    
    int GPS_distanceToHome, GPS_directionToHome, GPS_update, GPS_numSat,
    GPS_fix, GPS_altitude, GPS_speed, GPS_latitude, GPS_longitude,
    byteI_GPS, byteD_GPS, byteP_GPS, sonarPresent;

    /**
     * Assembles four bytes little-endian. For example, 0x10, 0x27, 0x00, 0x00 gives 0x2710 =
     * 10000. Shifting the top byte left by 24 puts its high bit in the int's sign bit, so 0xFF
     * four times gives -1. Java evaluates the operands left to right, so the four post-increments
     * read consecutive bytes in order.
     */
    private final int read32() {
        return (dataBuffer[bufPointer++]&0xff) + ((dataBuffer[bufPointer++]&0xff)<<8) + ((dataBuffer[bufPointer++]&0xff)<<16) + ((dataBuffer[bufPointer++]&0xff)<<24);
    }

    /**
     * The low byte is masked to 0..255, but the high byte is not, so it sign-extends and the
     * result is a signed 16-bit value. For example, 0x34, 0x01 gives 52 + 256 = 308, and 0x34,
     * 0xFF gives 52 + (-1 << 8) = 52 - 256 = -204.
     */
    private final int read16() {return (dataBuffer[bufPointer++]&0xff) + (dataBuffer[bufPointer++]<<8);}
    /**
     * Unsigned single byte, always in 0..255.
     */
    private final int read8()  {return dataBuffer[bufPointer++]&0xff;}

    /**
     * Returns true only when the active version is 0 to 4 and that version's parser accepts the
     * buffer. Any other version number falls through the switch and returns false without touching
     * a field.
     */
    public  boolean processData() {

    	switch (AndMultiWiiConf.getActiveVersion()){
        case 0:
            if (processData_17()) {
                return true;
            }
            break;
        case 1:
            if (processData_18()) {
                return true;
            }
        	break;
        case 2:
            if (processData_19()) {
                return true;
            }
        	break;
        case 3:
            if (processData_20()) {
                return true;
            }
        	break;
        case 4:
            if (processData_21()) {
                return true;
            }
        	break;
    	}
    
    	return false;
    }

    public boolean processData_17(){
        // Accepts the frame only when the byte at the last index of the version 0 frame size is
        // 'A'; otherwise nothing is read and every field keeps its earlier value. A buffer shorter
        // than that size throws ArrayIndexOutOfBoundsException, which setData turns into a false
        // return.
        if ((char) (dataBuffer[MwcConstants.SERIAL_FRAME_SIZE[0]-1] & 0xff) == 'A') {
            
            // Byte 0 is skipped, so decoding starts at index 1.
            bufPointer = 1;
            
            ax=read16();
            ay=read16();
            az=read16();

            gx=read16();
            gy=read16();
            gz=read16();
            
            baro=read16();
            
            mag=read16();

            // servoArray.length - 4 reads four servo values into slots 0 to 3.
            for (int   iter = 0; iter < servoArray.length - 4; iter++) {
                servoArray[iter] = read16();
            }

            // motorArray.length - 2 reads six motor values, leaving slots 6 and 7 as they were.
            for (int   iter = 0; iter < motorArray.length - 2; iter++) {
                motorArray[iter] = read16();
            }

            // RC channels
            rcRoll = read16();
            rcPitch = read16();
            rcYaw = read16();
            rcThrottle = read16();

            rcAUX1 = read16();
            rcAUX2 = read16();
            rcAUX3 = read16();
            rcAUX4 = read16();
            
            // present and mode are one-byte bit masks that are decoded into flags only after the
            // rest of the frame has been read.
            int present=read8();
            
            int mode=read8();
            
            cycleTime=read16();
            angx=read16();
            angy=read16();
            
            multiType=read8();

            byteP_ROLL=read8();
            byteI_ROLL=read8();
            byteD_ROLL=read8();

            byteP_PITCH=read8();
            byteI_PITCH=read8();
            byteD_PITCH=read8();

            byteP_YAW=read8();
            byteI_YAW=read8();
            byteD_YAW=read8();

            byteP_LEVEL=read8();
            byteI_LEVEL=read8();

            byteRC_RATE=read8();
            byteRC_EXPO=read8();

            byteRollPitchRate=read8();
            byteYawRate=read8();

            byteDynThrPID=read8();
            
            // Five box activation bytes, one per entry 0 to 4.
            activationState[0]=read8();
            activationState[1]=read8();
            activationState[2]=read8();
            activationState[3]=read8();
            activationState[4]=read8();
            
            if ((present & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((present & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((present & 4) > 0) {
            	sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            if ((present & 8) > 0) {
            	sensorsState[3] = true;
            } else {
            	sensorsState[3] = false;
            }
            if ((mode & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((mode & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((mode & 4) > 0) {
            	sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            
            return true;
            
        }
        return false;
    }

    public boolean processData_18() {
        // Same marker check as processData_17, but the marker is 'M' at the last index of the
        // version 1 frame size.
        if ((char) (dataBuffer[MwcConstants.SERIAL_FRAME_SIZE[1]-1] & 0xff) == 'M') {
            
            int i;

            bufPointer = 1;
            
            // This layout adds a leading version byte ahead of the accelerometer values, so every
            // later offset is one byte further than in processData_17.
            version=read8();
            
            ax=read16();
            ay=read16();
            az=read16();

            gx=read16();
            gy=read16();
            gz=read16();

            // Magnetometer axes, read as signed 16-bit values and stored as ints.
            magx=read16();
            magy=read16();
            magz=read16();
            
            baro=read16();
            mag=read16();

            for (i = 0; i < servoArray.length - 4; i++) {
                servoArray[i] = read16();
            }

            // All eight motor slots are filled here, unlike the six in processData_17.
            for (i = 0; i < motorArray.length; i++) {
                motorArray[i] = read16();
            }

            // RC channels
            rcRoll = read16();
            rcPitch = read16();
            rcYaw = read16();
            rcThrottle = read16();

            rcAUX1 = read16();
            rcAUX2 = read16();
            rcAUX3 = read16();
            rcAUX4 = read16();
            
            int present=read8();
            
            int mode=read8();
            
            cycleTime=read16();
            angx=read16();
            angy=read16();
            
            multiType=read8();

            byteP_ROLL=read8();
            byteI_ROLL=read8();
            byteD_ROLL=read8();
           
            byteP_PITCH=read8();
            byteI_PITCH=read8();
            byteD_PITCH=read8();

            byteP_YAW=read8();
            byteI_YAW=read8();
            byteD_YAW=read8();

            byteP_ALT=read8();
            byteI_ALT=read8();
            byteD_ALT=read8();

            byteP_VEL=read8();
            byteI_VEL=read8();
            byteD_VEL=read8();

            byteP_LEVEL=read8();
            byteI_LEVEL=read8();

            byteP_MAG=read8();

            byteRC_RATE=read8();
            byteRC_EXPO=read8();

            byteRollPitchRate=read8();
            byteYawRate=read8();

            byteDynThrPID=read8();
            
            // Six activation bytes here, where processData_17 reads five.
            activationState[0]=read8();
            activationState[1]=read8();
            activationState[2]=read8();
            activationState[3]=read8();
            activationState[4]=read8();
            activationState[5]=read8();
            
            
            // pMeterSum is a single unsigned byte in the fixed frames, whereas message 110 of
            // processData_21 reads it as 16 bits.
            pMeterSum = read8();
            intPowerTrigger = read16();
            
            bytevbat=read8();
            
            // Four signed 16-bit values taken as they arrive.
            debug1=read16();
            debug2=read16();
            debug3=read16();
            debug4=read16();
            
            
            // The present bits map to 0/1 ints: bit 1 nunchuk, bit 2 accelerometer, bit 4
            // barometer, bit 8 magnetometer. For example, present = 0x0E sets everything except
            // nunchukPresent.
            if ((present & 1) > 0) {
                nunchukPresent = 1;
            } else {
                nunchukPresent = 0;
            }
            if ((present & 2) > 0) {
            	i2cAccPresent = 1;
            } else { 
            	i2cAccPresent = 0;
            }
            if ((present & 4) > 0) {
            	i2cBaroPresent = 1;
            } else { 
            	i2cBaroPresent = 0;
            }
            if ((present & 8) > 0) {
            	i2cMagnetoPresent = 1;
            } else { 
            	i2cMagnetoPresent = 0;
            }
            
            // Mode bits 1, 2 and 4 set sensorsState[0] to [2]; entries 3 and 4 are not written by
            // this version.
            if ((mode & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((mode & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((mode & 4) > 0) {
            	sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            
            return true;
            
        }
        return false;
    }

    public boolean processData_19() {
        // Same layout as processData_18 up to the activation bytes, using the version 2 frame size
        // for the 'M' marker check.
        if ((char) (dataBuffer[MwcConstants.SERIAL_FRAME_SIZE[2]-1] & 0xff) == 'M') {
            
            int i;

            bufPointer = 1;
            
            version=read8();
            
            ax=read16();
            ay=read16();
            az=read16();

            gx=read16();
            gy=read16();
            gz=read16();

            magx=read16();
            magy=read16();
            magz=read16();
            
            baro=read16();
            mag=read16();

            for (i = 0; i < servoArray.length - 4; i++) {
                servoArray[i] = read16();
            }

            for (i = 0; i < motorArray.length; i++) {
                motorArray[i] = read16();
            }

            // RC channels
            rcRoll = read16();
            rcPitch = read16();
            rcYaw = read16();
            rcThrottle = read16();

            rcAUX1 = read16();
            rcAUX2 = read16();
            rcAUX3 = read16();
            rcAUX4 = read16();
            
            int present=read8();
            
            int mode=read8();
            
            cycleTime=read16();
            angx=read16();
            angy=read16();
            
            multiType=read8();

            byteP_ROLL=read8();
            byteI_ROLL=read8();
            byteD_ROLL=read8();
           
            byteP_PITCH=read8();
            byteI_PITCH=read8();
            byteD_PITCH=read8();

            byteP_YAW=read8();
            byteI_YAW=read8();
            byteD_YAW=read8();

            byteP_ALT=read8();
            byteI_ALT=read8();
            byteD_ALT=read8();

            byteP_VEL=read8();
            byteI_VEL=read8();
            byteD_VEL=read8();

            byteP_LEVEL=read8();
            byteI_LEVEL=read8();

            byteP_MAG=read8();

            byteRC_RATE=read8();
            byteRC_EXPO=read8();

            byteRollPitchRate=read8();
            byteYawRate=read8();

            byteDynThrPID=read8();
            
            // Eight activation bytes here, two more than processData_18, so the power-meter and
            // debug fields sit two bytes further on.
            activationState[0]=read8();
            activationState[1]=read8();
            activationState[2]=read8();
            activationState[3]=read8();
            activationState[4]=read8();
            activationState[5]=read8();
            activationState[6]=read8();
            activationState[7]=read8();
            
            pMeterSum = read8();
            intPowerTrigger = read16();
            
            bytevbat=read8();
            
            debug1=read16();
            debug2=read16();
            debug3=read16();
            debug4=read16();
            
            
            if ((present & 1) > 0) {
                nunchukPresent = 1;
            } else {
                nunchukPresent = 0;
            }
            if ((present & 2) > 0) {
            	i2cAccPresent = 1;
            } else { 
            	i2cAccPresent = 0;
            }
            if ((present & 4) > 0) {
            	i2cBaroPresent = 1;
            } else { 
            	i2cBaroPresent = 0;
            }
            if ((present & 8) > 0) {
            	i2cMagnetoPresent = 1;
            } else { 
            	i2cMagnetoPresent = 0;
            }
            // Bit 16 of present maps to gpsPresent in this layout.
            if ((present & 16) > 0) {
            	gpsPresent = 1;
            } else { 
            	gpsPresent = 0;
            }
            if ((mode & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((mode & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((mode & 4) > 0) {
            	sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            // Mode bit 8 also sets sensorsState[3] in this layout.
            if ((mode & 8) > 0) {
            	sensorsState[3] = true;
            } else {
            	sensorsState[3] = false;
            }
            return true;
            
        }
        return false;
    }

    public boolean processData_20() {
        // Checks for 'M' at the last index of the version 3 frame size, then reads a longer layout
        // with eight servos, GPS tuning values and two-byte box entries.
        if ((char) (dataBuffer[MwcConstants.SERIAL_FRAME_SIZE[3]-1] & 0xff) == 'M') {
            
            int i;

            bufPointer = 1;
            
            version=read8();
            
            ax=read16();
            ay=read16();
            az=read16();

            // The int is divided before it is stored as float, so the division truncates toward
            // zero. For example, 1237 / 8 gives 154.0 rather than 154.625, and -13 / 8 gives -1.0.
            gx=read16()/8;
            gy=read16()/8;
            gz=read16()/8;

            // Same integer division with 3. For example, 100 / 3 stores 33.
            magx=read16()/3;
            magy=read16()/3;
            magz=read16()/3;
            
            baro=read16();
            mag=read16();

            // All eight servo slots are read in this layout.
            for (i = 0; i < servoArray.length; i++) {
                servoArray[i] = read16();
            }

            for (i = 0; i < motorArray.length; i++) {
                motorArray[i] = read16();
            }

            // RC channels
            rcRoll = read16();
            rcPitch = read16();
            rcYaw = read16();
            rcThrottle = read16();

            rcAUX1 = read16();
            rcAUX2 = read16();
            rcAUX3 = read16();
            rcAUX4 = read16();
            
            int present=read8();
            
            int mode=read8();
            
            cycleTime=read16();
            // i2cError sits between cycleTime and the angles here, so every later field is two
            // bytes further on than in processData_19.
            i2cError=read16();
            // Integer division by 10 before the float store. For example, a raw 1237 becomes 123.0
            // and a raw -5 becomes 0.0.
            angx=read16()/10;
            angy=read16()/10;
            
            multiType=read8();

            byteP_ROLL=read8();
            byteI_ROLL=read8();
            byteD_ROLL=read8();
            
            byteP_PITCH=read8();
            byteI_PITCH=read8();
            byteD_PITCH=read8();

            byteP_YAW=read8();
            byteI_YAW=read8();
            byteD_YAW=read8();

            byteP_ALT=read8();
            byteI_ALT=read8();
            byteD_ALT=read8();

            byteP_VEL=read8();
            byteI_VEL=read8();
            byteD_VEL=read8();
            
            byteP_GPS=read8();
            byteI_GPS=read8();
            byteD_GPS=read8();

            byteP_LEVEL=read8();
            byteI_LEVEL=read8();
            byteD_LEVEL=read8();
            
            byteP_MAG=read8();

            // two further MAG bytes, not used
            read8();
            read8();
            
            byteRC_RATE=read8();
            byteRC_EXPO=read8();

            byteRollPitchRate=read8();
            byteYawRate=read8();

            byteDynThrPID=read8();
            
            // Each box takes two bytes: the first byte unchanged, plus the low six bits of the
            // second shifted up by six. For example, bytes 5 and 3 give 5 + (3 << 6) = 197.
            // getParameters case 3 splits such a value back into 197 & 0x3f = 5 and 197 >> 6 = 3.
            for(int iter=0; iter < MwcConstants.MWC_20_BOX_LIST.size(); iter++){
	            activationState[iter]=read8();
	            activationState[iter]+= (read8()&0x3f)<<6;
            }            
            
            // GPS_numSat is read as 16 bits in this frame, but as one byte in message 106 of
            // processData_21.
            GPS_distanceToHome = read16();
            GPS_directionToHome = read16();
            GPS_numSat = read16();
            GPS_fix = read8();
            GPS_update = read8();

            // This byte is read after the GPS block, so the GPS fields must stay ahead of it for
            // the layout to line up.
            pMeterSum = read8();   
            intPowerTrigger = read16();
            
            bytevbat=read8();
            
            debug1=read16();
            debug2=read16();
            debug3=read16();
            debug4=read16();
            
            
            if ((present & 1) > 0) {
                nunchukPresent = 1;
            } else {
                nunchukPresent = 0;
            }
            if ((present & 2) > 0) {
            	i2cAccPresent = 1;
            } else { 
            	i2cAccPresent = 0;
            }
            if ((present & 4) > 0) {
            	i2cBaroPresent = 1;
            } else { 
            	i2cBaroPresent = 0;
            }
            if ((present & 8) > 0) {
            	i2cMagnetoPresent = 1;
            } else { 
            	i2cMagnetoPresent = 0;
            }
            if ((present & 16) > 0) {
            	gpsPresent = 1;
            } else { 
            	gpsPresent = 0;
            }
            if ((mode & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((mode & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((mode & 4) > 0) {
            	sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            if ((mode & 8) > 0) {
            	sensorsState[3] = true;
            } else {
            	sensorsState[3] = false;
            }
            return true;
            
        }
        return false;
    }

    public boolean processData_21() {
        // The payload starts at index 5 and the message id is byte 4; bytes 0 to 3 are not
        // examined here. Only one message type is parsed per call, so each field keeps its last
        // value until its own message arrives. Other ids, such as the empty answers to SET
        // commands, fall to default and return false, so they are not taken as parameters.
        bufPointer = 5;

        // dataBuffer[4] is a signed byte. The ids 100 to 114 are all below 128, so they compare
        // directly with no masking.
        switch (dataBuffer[4]) {
        case 100:
            // Reads one byte each for version and multiType; the next five bytes are consumed only
            // to move the cursor.
            version=read8();
            multiType=read8();
            // capability bytes, not used
            read8();
            read32();
            
            
            break;

        case 101:
            cycleTime=read16();
            i2cError=read16();
            
            // Here present is 16 bits and mode is 32 bits. The bit meanings differ from the fixed
            // frames: bit 1 is the accelerometer (there is no nunchuk bit) and bit 16 is sonar.
            int present=read16();
            int mode=read32();
                        
            if ((present & 1) > 0) {
        		i2cAccPresent = 1;
            } else { 
            	i2cAccPresent = 0;
            }
            if ((present & 2) > 0) {
            	i2cBaroPresent = 1;
            } else { 
            	i2cBaroPresent = 0;
            }
            if ((present & 4) > 0) {
            	i2cMagnetoPresent = 1;
            } else { 
            	i2cMagnetoPresent = 0;
            }
            if ((present & 8) > 0) {
            	gpsPresent = 1;
            } else { 
            	gpsPresent = 0;
            }
            if ((present & 16) > 0) {
            	sonarPresent = 1;
            } else { 
            	sonarPresent = 0;
            }
            
            // Mode bits 1, 2, 4, 8 and 16 map to sensorsState[0] to [4]. Only the low five bits of
            // the 32-bit mode are examined.
            if ((mode & 1) > 0) {
            	sensorsState[0] = true;
            } else {
            	sensorsState[0] = false;
            }
            if ((mode & 2) > 0) {
            	sensorsState[1] = true;
            } else {
            	sensorsState[1] = false;
            }
            if ((mode & 4) > 0) {
           		sensorsState[2] = true;
            } else {
            	sensorsState[2] = false;
            }
            if ((mode & 8) > 0) {
            	sensorsState[3] = true;
            } else {
            	sensorsState[3] = false;
            }

            if ((mode & 16) > 0) {
            	sensorsState[4] = true;
            } else {
            	sensorsState[4] = false;
            }
            break;

        case 102:
            // raw IMU values, gyro scaled /8, mag scaled /3
            ax=read16();
            ay=read16();
            az=read16();
            gx=read16()/8;
            gy=read16()/8;
            gz=read16()/8;
            magx=read16()/3;
            magy=read16()/3;
            magz=read16()/3;
            break;

        case 103:
            // output servo values
            for (int iter = 0; iter < servoArray.length; iter++) {
                servoArray[iter] = read16();
            }
            break;

        case 104:
            // output motor values
            for (int iter=0; iter < motorArray.length; iter++) {
                motorArray[iter] = read16();
            }
            break;

        case 105:
            	// Channel order on the wire is roll, pitch, yaw, throttle, then AUX1 to AUX4.
            	// getChannels emits them in that same order.
            	rcRoll = read16();
            	rcPitch = read16();
            	rcYaw = read16();
            	rcThrottle = read16();

            	rcAUX1 = read16();
            	rcAUX2 = read16();
            	rcAUX3 = read16();
            	rcAUX4 = read16();
            break;

        case 106:
            // Fix and satellite count are one byte each, latitude and longitude are signed 32-bit,
            // and altitude and speed are signed 16-bit.
            GPS_fix = read8();
            GPS_numSat = read8();
            GPS_latitude = read32();
            GPS_longitude = read32();
            GPS_altitude = read16();
            GPS_speed = read16();
            
            break;

        case 107:
            // Distance and direction to home are signed 16-bit, and GPS_update is one unsigned
            // byte.
            GPS_distanceToHome = read16();
            GPS_directionToHome = read16();
            GPS_update = read8();
            
            break;
            
        case 108:
            // Integer division before the float store truncates toward zero. For example, 455
            // gives 45.0.
            angx = read16()/10;//in 0.1 degree
            angy = read16()/10;//in 0.1 degree
            // The heading is stored unscaled.
            head = read16();
            
            break;
            
        case 109:
            // A signed 32-bit altitude, stored as an int without scaling.
            alt = read32();
            
            break;
            
        case 110:
            // pMeterSum is 16 bits in this message, though the fixed frames carry it in one byte.
            bytevbat = read8();
            pMeterSum = read16();
            break;
            
        case 111:
        	// These seven bytes reappear as entries 28 to 34 of getParameters case 4, in the same
        	// order.
        	byteRC_RATE = read8();
        	byteRC_EXPO = read8();
        	byteRollPitchRate = read8();
        	byteYawRate = read8();
        	byteDynThrPID = read8();
        	byteThr_MID = read8();
        	byteThr_EXPO = read8();
        	break;
        	
        case 112:
        	// Twenty-eight bytes are consumed here: nine triples, P_MAG, and two skipped bytes.
        	// getParameters case 4 writes these groups back in the same order as entries 1 to 27.
        	byteP_ROLL = read8();
        	byteI_ROLL = read8();
        	byteD_ROLL = read8();
        	
        	byteP_PITCH = read8();
        	byteI_PITCH = read8();
        	byteD_PITCH = read8();

        	byteP_YAW = read8();
        	byteI_YAW = read8(); 
        	byteD_YAW = read8();

        	byteP_ALT = read8();
        	byteI_ALT = read8(); 
        	byteD_ALT = read8();  
        	
        	byteP_POS = read8();
        	byteI_POS = read8();
        	byteD_POS = read8();

        	byteP_POSR = read8();
        	byteI_POSR = read8();
        	byteD_POSR = read8();
        	
        	byteP_NAVR = read8();
        	byteI_NAVR = read8();
        	byteD_NAVR = read8();

        	byteP_LEVEL = read8();
        	byteI_LEVEL = read8();
        	byteD_LEVEL = read8();

        	byteP_MAG = read8();

        	// two further MAG bytes, not used
        	read8();
        	read8();
        	        	
        	break;
        	
        case 113:
            // One 16-bit value per box. A box list longer than the 28-entry activationState array
            // would throw, and setData would turn that into false.
            for (int iter=0; iter<MwcConstants.MWC_21_BOX_LIST.size(); iter++) {
                activationState[iter] = read16();
            }
        break;
        
        case 114:
            // The only field this message carries.
            intPowerTrigger = read16();
            break;
            
        default:
            return false;
        }

        // Reached for every recognised id, so true means only that the id was known, not that any
        // field changed value.
        return true;
    }

    /**
     * Writes a fixed selection of fields to the Android log at info level. byteP_ROLL is divided
     * by 10 with integer division, so 45 is logged as 4.
     */
    public void outputData() {
        Log.i(TAG, "P_ROLL is :" + (byteP_ROLL / 10));
        Log.i(TAG, "I_ROLL is :" + byteI_ROLL);
        Log.i(TAG, "D_ROLL is :" + byteD_ROLL);

        Log.i(TAG, "ACC_X is :" + ax);
        Log.i(TAG, "ACC_Y is :" + ay);
        Log.i(TAG, "ACC_Z is :" + az);

        Log.i(TAG, "RCThrotle is :" + this.rcThrottle);
        Log.i(TAG, "RCRoll is :" + this.rcRoll);
        Log.i(TAG, "RCPitch is :" + this.rcPitch);
        Log.i(TAG, "RCYaw is :" + this.rcYaw);

        Log.i(TAG, "P_Yaw is :" + byteP_YAW);

        Log.i(TAG, "P_Level is :" + byteP_LEVEL);

        Log.i(TAG, "P_Alt is :" + byteP_ALT);
        Log.i(TAG, "D_Alt is :" + byteD_ALT);

        Log.i(TAG, "MAG is :" + byteP_MAG);

        Log.i(TAG, "Baro is :" + i2cBaroPresent);
    }

    /**
     * Builds the outgoing tuning array for the given version. Entry 0 is a fixed leading code per
     * version, followed by the tuning fields and activation entries in that version's order.
     * Entries not written keep Java's default of 0. Any version outside 0 to 4 returns null.
     */
    public int[] getParameters(int mwcVersion) {
        int paramsString[] = null;
        int  iterA = 0;
        int iterB = 0;

        switch (mwcVersion) {
        case 0: {
            // Fills 1 + 16 + 6 = 23 of the 32 entries; entries 23 to 31 stay 0.
            paramsString = new int[32];
            paramsString[iterA++] = 0x43;

            paramsString[iterA++] = byteP_ROLL;
            paramsString[iterA++] = byteI_ROLL;
            paramsString[iterA++] = byteD_ROLL;
            paramsString[iterA++] = byteP_PITCH;
            paramsString[iterA++] = byteI_PITCH;
            paramsString[iterA++] = byteD_PITCH;
            paramsString[iterA++] = byteP_YAW;
            paramsString[iterA++] = byteI_YAW;
            paramsString[iterA++] = byteD_YAW;
            paramsString[iterA++] = byteP_LEVEL;
            paramsString[iterA++] = byteI_LEVEL;
            paramsString[iterA++] = byteRC_RATE;
            paramsString[iterA++] = byteRC_EXPO;
            paramsString[iterA++] = byteRollPitchRate;
            paramsString[iterA++] = byteYawRate;
            paramsString[iterA++] = byteDynThrPID;
            // The bound is inclusive, so this copies the six entries 0 to 5.
            while (iterB <= 5) {
                paramsString[iterA++] =activationState[iterB];
                iterB++;
            }
        }
            break;
        case 1: {
            // Fills 1 + 23 + 6 + 1 = 31 of the 32 entries, leaving entry 31 at 0.
            paramsString = new int[32];
            paramsString[iterA++] = 0x57;

            paramsString[iterA++] = byteP_ROLL;
            paramsString[iterA++] = byteI_ROLL;
            paramsString[iterA++] = byteD_ROLL;
            paramsString[iterA++] = byteP_PITCH;
            paramsString[iterA++] = byteI_PITCH;
            paramsString[iterA++] = byteD_PITCH;
            paramsString[iterA++] = byteP_YAW;
            paramsString[iterA++] = byteI_YAW;
            paramsString[iterA++] = byteD_YAW;
            paramsString[iterA++] = byteP_ALT;
            paramsString[iterA++] = byteI_ALT;
            paramsString[iterA++] = byteD_ALT;
            paramsString[iterA++] = byteP_VEL;
            paramsString[iterA++] = byteI_VEL;
            paramsString[iterA++] = byteD_VEL;
            paramsString[iterA++] = byteP_LEVEL;
            paramsString[iterA++] = byteI_LEVEL;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = byteRC_RATE;
            paramsString[iterA++] = byteRC_EXPO;
            paramsString[iterA++] = byteRollPitchRate;
            paramsString[iterA++] = byteYawRate;
            paramsString[iterA++] = byteDynThrPID;
            while (iterB < 6) {
                paramsString[iterA++] =activationState[iterB];
                iterB++;
            }
            // Written without an increment, at index 30, since nothing follows it.
            paramsString[iterA] = intPowerTrigger;
        }
            break;

        case 2: {
            // 1 + 23 + 8 activation entries + 1 power trigger = 33, which fills the array exactly.
            paramsString = new int[33];
            paramsString[iterA++] = 0x57;

            paramsString[iterA++] = byteP_ROLL;
            paramsString[iterA++] = byteI_ROLL;
            paramsString[iterA++] = byteD_ROLL;
            paramsString[iterA++] = byteP_PITCH;
            paramsString[iterA++] = byteI_PITCH;
            paramsString[iterA++] = byteD_PITCH;
            paramsString[iterA++] = byteP_YAW;
            paramsString[iterA++] = byteI_YAW;
            paramsString[iterA++] = byteD_YAW;
            paramsString[iterA++] = byteP_ALT;
            paramsString[iterA++] = byteI_ALT;
            paramsString[iterA++] = byteD_ALT;
            paramsString[iterA++] = byteP_VEL;
            paramsString[iterA++] = byteI_VEL;
            paramsString[iterA++] = byteD_VEL;
            paramsString[iterA++] = byteP_LEVEL;
            paramsString[iterA++] = byteI_LEVEL;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = byteRC_RATE;
            paramsString[iterA++] = byteRC_EXPO;
            paramsString[iterA++] = byteRollPitchRate;
            paramsString[iterA++] = byteYawRate;
            paramsString[iterA++] = byteDynThrPID;
            while (iterB < 8) {
                paramsString[iterA++] =activationState[iterB];
                iterB++;
            }
            paramsString[iterA++] = intPowerTrigger;
        }
            break;

        case 3: {
            paramsString = new int[54];
            // 1 + 29 values + 11 boxes as two entries each (low 6 bits, then the rest) + the power
            // trigger = 53, the layout MwcParameters.parseData_20 reads.
            paramsString[iterA++] = 0x57;

            paramsString[iterA++] = byteP_ROLL;
            paramsString[iterA++] = byteI_ROLL;
            paramsString[iterA++] = byteD_ROLL;
            paramsString[iterA++] = byteP_PITCH;
            paramsString[iterA++] = byteI_PITCH;
            paramsString[iterA++] = byteD_PITCH;
            paramsString[iterA++] = byteP_YAW;
            paramsString[iterA++] = byteI_YAW;
            paramsString[iterA++] = byteD_YAW;
            paramsString[iterA++] = byteP_ALT;
            paramsString[iterA++] = byteI_ALT;
            paramsString[iterA++] = byteD_ALT;
            paramsString[iterA++] = byteP_VEL;
            paramsString[iterA++] = byteI_VEL;
            paramsString[iterA++] = byteD_VEL;
            paramsString[iterA++] = byteP_GPS;
            paramsString[iterA++] = byteI_GPS;
            paramsString[iterA++] = byteD_GPS;
            paramsString[iterA++] = byteP_LEVEL;
            paramsString[iterA++] = byteI_LEVEL;
            paramsString[iterA++] = byteD_LEVEL;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = byteRC_RATE;
            paramsString[iterA++] = byteRC_EXPO;
            paramsString[iterA++] = byteRollPitchRate;
            paramsString[iterA++] = byteYawRate;
            paramsString[iterA++] = byteDynThrPID;
            // Each box is sent as two entries, its low six bits and then the remaining higher
            // bits. This reverses the combination done in processData_20, so for example 197 is
            // sent as 5 followed by 3.
            while (iterB < MwcConstants.MWC_20_BOX_LIST.size()) {
                paramsString[iterA++] =activationState[iterB] & 0x3f;
                paramsString[iterA++] =activationState[iterB] >> 6;
                iterB++;
            }
            paramsString[iterA++] = intPowerTrigger;
        }
            break;
        case 4: {
            // 1 + 34 tuning entries + 28 boxes + 2 power-trigger entries = 65, which fills the
            // array exactly.
            paramsString = new int[65];
            paramsString[iterA++] = 0xCA;

            paramsString[iterA++] = byteP_ROLL;
            paramsString[iterA++] = byteI_ROLL;
            paramsString[iterA++] = byteD_ROLL;
            paramsString[iterA++] = byteP_PITCH;
            paramsString[iterA++] = byteI_PITCH;
            paramsString[iterA++] = byteD_PITCH;
            paramsString[iterA++] = byteP_YAW;
            paramsString[iterA++] = byteI_YAW;
            paramsString[iterA++] = byteD_YAW;
            paramsString[iterA++] = byteP_ALT;
            paramsString[iterA++] = byteI_ALT;
            paramsString[iterA++] = byteD_ALT;
            paramsString[iterA++] = byteP_POS;
            paramsString[iterA++] = byteI_POS;
            paramsString[iterA++] = 0;
            paramsString[iterA++] = byteP_POSR;
            paramsString[iterA++] = byteI_POSR;
            paramsString[iterA++] = byteD_POSR;
            paramsString[iterA++] = byteP_NAVR;
            paramsString[iterA++] = byteI_NAVR;
            paramsString[iterA++] = byteD_NAVR;
            paramsString[iterA++] = byteP_LEVEL;
            paramsString[iterA++] = byteI_LEVEL;
            paramsString[iterA++] = byteD_LEVEL;
            paramsString[iterA++] = byteP_MAG;
            paramsString[iterA++] = 0;
            paramsString[iterA++] = 0;
            paramsString[iterA++] = byteRC_RATE;
            paramsString[iterA++] = byteRC_EXPO;
            paramsString[iterA++] = byteRollPitchRate;
            paramsString[iterA++] = byteYawRate;
            paramsString[iterA++] = byteDynThrPID;
            paramsString[iterA++] = byteThr_MID;
            paramsString[iterA++] = byteThr_EXPO;
            // Copies all 28 activationState entries, each holding the 16-bit box value read by
            // message 113.
            while (iterB < 28) {
                paramsString[iterA++] =activationState[iterB];
                iterB++;
            }

            paramsString[iterA++] = intPowerTrigger;
            paramsString[iterA++] = intPowerTrigger;
        }
            break;
        }

        return paramsString;
    }

    /**
     * Returns a new 16-element array on each call. Indexes 0 to 7 hold the eight motor values, 8
     * to 11 hold roll, pitch, yaw and throttle, and 12 to 15 hold AUX1 to AUX4. Because it is a
     * copy, later parses do not change an array already handed out.
     */
    public float[] getChannels(int mwcVersion) {
        float channels[] = new float[16];

        for (int iter = 0; iter < motorArray.length; iter++) {
                channels[iter] = motorArray[iter];
        }
        
        channels[8] = rcRoll;
        channels[9] = rcPitch;
        channels[10] = rcYaw;
        channels[11] = rcThrottle;
    
        channels[12] = rcAUX1;
        channels[13] = rcAUX2;
        channels[14] = rcAUX3;
        channels[15] = rcAUX4;

        return channels;
    }

    /**
     * A new snapshot array with the gyro axes first, then the accelerometer axes.
     */
    public float[] getSensors(int mwcVersion) {
        float sensorStream[] = { gx, gy, gz, ax, ay, az };
        return sensorStream;     
    }
    
    /**
     * Returns the field array itself, so its contents change in place when later frames are
     * parsed.
     */
    public boolean[] getSensorState(int mwcVersion) {
        return sensorsState;
    }
    
    /**
     * Keeps a reference to the caller's array as dataBuffer, then decodes it with the active
     * version's parser. Any exception thrown during decoding, such as reading past the end of a
     * short buffer, is caught and reported as false. Fields assigned before the exception keep
     * their new values.
     */
    public boolean setData(byte[] buffer, int bytes) {
        try {
            dataBuffer = buffer;
            if (processData()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public byte[] getData() {
        return dataBuffer;
    }

    /**
     * Length of whichever array setData stored last, or of the array allocated at construction if
     * setData has not been called.
     */
    public int getLenght() {
        return dataBuffer.length;
    }

    @Override
    public void finalize() {
    }

}
