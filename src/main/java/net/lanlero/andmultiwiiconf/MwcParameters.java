/*
 * Keeps a flight controller's tuning values as the raw integers exchanged with the board and
 * converts them for display and editing. Each getter divides a raw field by a fixed scale, and
 * each setter multiplies by the same scale and floors the result. parseData and getParamsData both
 * switch on AndMultiWiiConf.getActiveVersion() to pick one of five fixed array layouts: the
 * readers fill the raw fields and activationState from an int array, and the writers build the
 * same layout back. getParamstoArray and getValues turn that shared state into byte payloads, so
 * the state must be loaded first, through parseData, setParamsData, resetToDefaults or the
 * setters, for them to carry board values.
 */
package net.lanlero.andmultiwiiconf;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.lanlero.andmultiwiiconf.protocol.ProtocolNew;

public class MwcParameters {
	private static final String TAG = "AndMultiWiiConf.MwCParameters";
	/**
	 * Debug switch. While it is false, the Log.d calls in the two box methods are skipped, but the
	 * Log.i failure messages of the readers are still written.
	 */
	private static final boolean D = false;
	
	/**
	 * Created empty by the constructor; no method of this class reads or fills these three maps.
	 */
	public Map<String, Integer> boxNameMap;
	public Map<String, Integer> swithPositionMap;
	public Map<String, Integer> channelNameMap;
	
	/**
	 * Raw values in board units, all 0 until parsed or set. The display scale differs per field,
	 * so read them through the getters below. A field missing from the active version's layout
	 * keeps whatever it last held.
	 */
	private int byteP_ROLL, byteI_ROLL, byteD_ROLL, byteP_PITCH, byteI_PITCH, byteD_PITCH, byteP_YAW, byteI_YAW,
	byteD_YAW, byteP_ALT, byteI_ALT, byteD_ALT, byteP_VEL, byteI_VEL, byteD_VEL, byteP_GPS, byteI_GPS, byteD_GPS,
	byteP_LEVEL, byteI_LEVEL, byteD_LEVEL, byteRC_RATE, byteRC_EXPO, byteRollPitchRate, byteYawRate, byteDynThrPID,
	byteP_MAG, byteP_POS, byteI_POS, byteD_POS, byteP_POSR, byteI_POSR, byteD_POSR, byteP_NAVR, byteI_NAVR,
	byteD_NAVR, byteP_ALARM, byteTHR_MID, byteTHR_EXPO;
	
	public static final int POS_LOW = 0;
	public static final int POS_MID = 1;
	public static final int POS_HIGH = 2;
	public static final int CHAN_AUX1 = 0;
	public static final int CHAN_AUX2 = 0;
	
	/**
	 * One int per box, indexed by box number, with 28 slots. setBoxActivation packs channel 1 into
	 * bits 0-2, channel 2 into bits 3-5, channel 3 into bits 6-8 and channel 4 into bits 9-11. A
	 * box number outside 0-27 throws ArrayIndexOutOfBoundsException.
	 */
	private int[] activationState = new int[28]; // max count (swithable functions)
	
	public static enum SwitchPosition { POS_LOW, POS_MID, POS_HIGH }
	public static enum ChannelName { CHAN_AUX1, CHAN_AUX2, CHAN_AUX3, CHAN_AUX4 }
	
	/**
	 * Package-private, so instances are made only inside this package; the raw fields start at 0.
	 */
	MwcParameters() {
		this.boxNameMap = new HashMap<String, Integer>();
		this.swithPositionMap = new HashMap<String, Integer>();
		this.channelNameMap = new HashMap<String, Integer>();
	}
	
	public double getByteP_ROLL() { return byteP_ROLL/10.0; }
	public double getByteI_ROLL() { return byteI_ROLL/1000.0; }
	public double getByteD_ROLL() { return byteD_ROLL; }
	public double getByteP_PITCH() { return byteP_PITCH/10.0; }
	public double getByteI_PITCH() { return byteI_PITCH/1000.0; }
	public double getByteD_PITCH() { return byteD_PITCH; }
	public double getByteP_YAW() { return byteP_YAW/10.0; }
	public double getByteI_YAW() { return byteI_YAW/1000.0; }
	public double getByteD_YAW() { return byteD_YAW; }
	public double getByteP_ALT() { return byteP_ALT/10.0; }
	public double getByteI_ALT() { return byteI_ALT/1000.0; }
	public double getByteD_ALT() { return byteD_ALT; }
	public double getByteP_VEL() { return byteP_VEL/10.0; }
	public double getByteI_VEL() { return byteI_VEL/1000.0; }
	public double getByteD_VEL() { return byteD_VEL; }
	public double getByteP_GPS() { return byteP_GPS/10.0; }
	public double getByteI_GPS() { return byteI_GPS/1000.0; }
	public double getByteD_GPS() { return byteD_GPS; }
	public double getByteP_LEVEL() { return byteP_LEVEL/10.0; }
	public double getByteI_LEVEL() { return byteI_LEVEL/1000.0; }
	public double getByteD_LEVEL() { return byteD_LEVEL; }
	/**
	 * The rate scale depends on the version active at call time. Up to index 3, a raw 45 reads as
	 * 0.9 (divided by 50); from index 4, a raw 90 reads as 0.9 (divided by 100). Changing the
	 * active version without reparsing changes what the same raw value means.
	 */
	public double getRC_RATE() { return AndMultiWiiConf.getActiveVersion() <= 3 ? byteRC_RATE/50.0 : byteRC_RATE/100.0; }
	public double getRC_EXPO() { return byteRC_EXPO/100.0; }
	public double getRollPitchRate() { return byteRollPitchRate/100.0; }
	public double getYawRate() { return  byteYawRate/100.0; }
	public double getDynThrPID() { return byteDynThrPID/100.0; }
	public double getByteP_MAG() { return byteP_MAG/10.0; }
	public double getByteP_POS() { return byteP_POS/100.0; }
	public double getByteI_POS() { return byteI_POS/100.0; }
	public double getByteD_POS() { return byteD_POS/100.0; }
	public double getByteP_POSR() { return byteP_POSR/10.0; }
	public double getByteI_POSR() { return byteI_POSR/100.0; }
	public double getByteD_POSR() { return byteD_POSR/1000.0; }
	public double getByteP_NAVR() { return byteP_NAVR/10.0; }
	public double getByteI_NAVR() { return byteI_NAVR/100.0; }
	public double getByteD_NAVR() { return byteD_NAVR/1000.0; }
	public double getByteThr_MID() { return byteTHR_MID/100.0; }
	public double getByteThr_EXPO() { return byteTHR_EXPO/100.0; }
	/**
	 * The alarm value is kept unscaled, so it may exceed 255; the byte builders below send it as
	 * two bytes.
	 */
	public double getByteP_ALARM() { return byteP_ALARM; }
	
	public void setByteP_ROLL(Double rcData) { byteP_ROLL = (int)Math.floor(rcData*10); }
	public void setByteI_ROLL(Double rcData) { byteI_ROLL = (int)Math.floor(rcData*1000); }
	public void setByteD_ROLL(Double rcData) { byteD_ROLL = (int)Math.floor(rcData); }
	public void setByteP_PITCH(Double rcData) { byteP_PITCH = (int)Math.floor(rcData*10); }
	public void setByteI_PITCH(Double rcData) { byteI_PITCH = (int)Math.floor(rcData*1000); }
	public void setByteD_PITCH(Double rcData) { byteD_PITCH = (int)Math.floor(rcData); }
	public void setByteP_YAW(Double rcData) { byteP_YAW = (int)Math.floor(rcData*10); }
	public void setByteI_YAW(Double rcData) { byteI_YAW = (int)Math.floor(rcData*1000); }
	public void setByteD_YAW(Double rcData) { byteD_YAW = (int)Math.floor(rcData); }
	public void setByteP_ALT(Double rcData) { byteP_ALT = (int)Math.floor(rcData*10); }
	public void setByteI_ALT(Double rcData) { byteI_ALT = (int)Math.floor(rcData*1000); }
	public void setByteD_ALT(Double rcData) { byteD_ALT = (int)Math.floor(rcData); }
	public void setByteP_VEL(Double rcData) { byteP_VEL = (int)Math.floor(rcData*10); }
	public void setByteI_VEL(Double rcData) { byteI_VEL = (int)Math.floor(rcData*1000); }
	public void setByteD_VEL(Double rcData) { byteD_VEL = (int)Math.floor(rcData); }
	public void setByteP_GPS(Double rcData) { byteP_GPS = (int)Math.floor(rcData*10); }
	public void setByteI_GPS(Double rcData) { byteI_GPS = (int)Math.floor(rcData*1000); }
	public void setByteD_GPS(Double rcData) { byteD_GPS = (int)Math.floor(rcData); }
	public void setByteP_LEVEL(Double rcData) { byteP_LEVEL = (int)Math.floor(rcData*10); }
	public void setByteI_LEVEL(Double rcData) { byteI_LEVEL = (int)Math.floor(rcData*1000); }
	public void setByteD_LEVEL(Double rcData) { byteD_LEVEL = (int)Math.floor(rcData); }
	public void setByteRollPitchRate(Double rcData) { byteRollPitchRate = (int)Math.floor(rcData*100.0);	}
	public void setByteYawRate(Double rcData) { byteYawRate = (int)Math.floor(rcData*100.0); }
	/**
	 * Uses the same version test as getRC_RATE at the time of the call, so a value set under one
	 * version and read under the other is scaled differently.
	 */
	public void setByteRC_RATE(Double rcData) {
		if (AndMultiWiiConf.getActiveVersion()<=3) {
			byteRC_RATE = (int)Math.floor(rcData*50.0);	
		}
		else {
			byteRC_RATE = (int)Math.floor(rcData*100.0);
		}
	}
	public void setByteRC_EXPO(Double rcData) { byteRC_EXPO = (int)Math.floor(rcData*100.0); }
	public void setByteDynThrPID(Double rcData) { byteDynThrPID = (int)Math.floor(rcData*100.0);	}
	public void setByteP_MAG(Double rcData) { byteP_MAG = (int)Math.floor(rcData*10); }
	/**
	 * POS, POSR, NAVR and the throttle setters use the same scales as their getters.
	 */
	public void setByteP_POS(Double rcData) { byteP_POS = (int)Math.floor(rcData*100); }
	public void setByteI_POS(Double rcData) { byteI_POS = (int)Math.floor(rcData*100); }
	public void setByteP_POSR(Double rcData) { byteP_POSR = (int)Math.floor(rcData*10); }
	public void setByteI_POSR(Double rcData) { byteI_POSR = (int)Math.floor(rcData*100); }
	public void setByteD_POSR(Double rcData) { byteD_POSR = (int)Math.floor(rcData*1000); }
	public void setByteP_NAVR(Double rcData) { byteP_NAVR = (int)Math.floor(rcData*10); }
	public void setByteI_NAVR(Double rcData) { byteI_NAVR = (int)Math.floor(rcData*100); }
	public void setByteD_NAVR(Double rcData) { byteD_NAVR = (int)Math.floor(rcData*1000); }
	public void setByteTHR_MID(Double rcData) { byteTHR_MID = (int)Math.floor(rcData*100); }
	public void setByteTHR_EXPO(Double rcData) { byteTHR_EXPO = (int)Math.floor(rcData*100); }
	/**
	 * The alarm is stored without scaling, so 1000.7 stores 1000.
	 */
	public void setByteP_ALARM(Double rcData) { byteP_ALARM = (int)Math.floor(rcData); }
	
	public void setByte(int valIndex, Double rcData) {
	}
	
	/**
	 * Toggles bits rather than setting them. The mask is position shifted left by 0, 3, 6 or 9
	 * bits for channels 1 to 4, and it is XORed into the box's slot. For example, box 5, channel
	 * 2, position 2 gives mask 16: a first call turns bit 4 on and a second call turns it off
	 * again. A position of 0 gives mask 0 and changes nothing, a channel outside 1-4 matches no
	 * case, and any null argument returns before touching state.
	 */
	public void setBoxActivation(Integer boxName, Integer chanToSet, Integer position, boolean pos_active) {
		if (D) { Log.d(TAG, "setBoxActivation called. boxName: "+boxName+", channame: "+chanToSet+", position: "+position+"."); }
		if (boxName==null || chanToSet==null || position==null) { return; }
		
		switch (chanToSet) {
		case 1: activationState[boxName]^=(position); break;
		case 2: activationState[boxName]^=(position)*8; break;
		case 3: activationState[boxName]^=(position)*64; break;
		case 4: activationState[boxName]^=(position)*512; break;
		}
	}
	
	/**
	 * Reads the bits setBoxActivation toggles, using the same per-channel mask, and returns true
	 * if any of them is set. Null arguments or a channel outside 1-4 give false. For example, a
	 * slot holding 16 gives true for channel 2, position 2, and false for channel 1, position 2.
	 */
	public boolean getBoxActivation(Integer boxName, Integer chanToSet, Integer position) {
		if (boxName==null || chanToSet==null || position==null) { return false; }
		
		if (D) { Log.d(TAG, "getBoxActivation called. boxName: "+boxName+", channame: "+chanToSet+", position: "+position+"."); }
		boolean activation = false;
		
		switch (chanToSet) {
		case 1: activation = (activationState[boxName] & (position))>0; break;
		case 2: activation = (activationState[boxName] & (position)*8)>0; break;
		case 3: activation = (activationState[boxName] & (position)*64)>0; break;
		case 4: activation = (activationState[boxName] & (position)*512)>0; break;
		}
		return activation;
	}
	
	/**
	 * Returns false only when the reader throws, for example when it reads past the end of an
	 * array too short for the active layout; fields read before the throw keep their new values. A
	 * header mismatch is only logged inside the reader, so it still returns true.
	 */
	public boolean setParamsData(int[] iArray) {
		try {
			parseData(iArray);	
		} catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Picks the reader by the active version index. An index outside 0-4 matches no case and
	 * leaves every field unchanged. Unlike setParamsData, this method lets exceptions from the
	 * reader propagate.
	 */
	public void parseData(int[] iArray) {
		// 0 = 1.7, 1 = 1.8, 2 = 1.9, 3 = 2.0, 4 = 2.1
		switch (AndMultiWiiConf.getActiveVersion()) {
		case 0:
			parseData_17(iArray);
			break;
		case 1:
			parseData_18(iArray);
			break;
		case 2:
			parseData_19(iArray);
			break;
		case 3:
			parseData_20(iArray);
			break;
		case 4:
			parseData_21(iArray);
			break;
		}
	}

	private void parseData_17(int[] iArray) {
		// The first entry must be the 1.7 header 'C', or nothing is read. Values not in this
		// layout, such as ALT, VEL, GPS and the D term of LEVEL, keep their previous values.
		if ((char)iArray[0] != 'C') {
			Log.i(TAG, "Parsing data failed.");
			return;
		}
		int cnt=1;
		byteP_ROLL = iArray[cnt++]; byteI_ROLL = iArray[cnt++]; byteD_ROLL = iArray[cnt++];
		byteP_PITCH = iArray[cnt++]; byteI_PITCH = iArray[cnt++]; byteD_PITCH = iArray[cnt++];
		byteP_YAW = iArray[cnt++]; byteI_YAW = iArray[cnt++]; byteD_YAW = iArray[cnt++];
		byteP_LEVEL = iArray[cnt++]; byteI_LEVEL = iArray[cnt++];
		byteRC_RATE = iArray[cnt++]; byteRC_EXPO = iArray[cnt++];
		byteRollPitchRate = iArray[cnt++]; byteYawRate = iArray[cnt++]; byteDynThrPID = iArray[cnt++];
		// One entry per 1.7 box, stored whole into the matching slot. The box count must stay
		// within 28 slots, and the array must hold 17 entries plus one per box.
		for (int i = 0; i < MwcConstants.MWC_17_BOX_LIST.size(); i++) { activationState[i] = iArray[cnt++]; }
	}
	
	private void parseData_18(int[] iArray) {
		// 1.8 and 1.9 share this layout and the 'W' header, differing only in which box list sets
		// the box count. The alarm comes last, after one entry per box.
		if ((char)iArray[0] != 'W') {
			Log.i(TAG, "Parsing data failed.");
			return;
		}
		int cnt=1;
		byteP_ROLL = iArray[cnt++]; byteI_ROLL = iArray[cnt++]; byteD_ROLL = iArray[cnt++];
		byteP_PITCH = iArray[cnt++]; byteI_PITCH = iArray[cnt++]; byteD_PITCH = iArray[cnt++];
		byteP_YAW = iArray[cnt++]; byteI_YAW = iArray[cnt++]; byteD_YAW = iArray[cnt++];
		byteP_ALT = iArray[cnt++]; byteI_ALT = iArray[cnt++]; byteD_ALT = iArray[cnt++];
		byteP_VEL = iArray[cnt++]; byteI_VEL = iArray[cnt++]; byteD_VEL = iArray[cnt++];
		byteP_LEVEL = iArray[cnt++]; byteI_LEVEL = iArray[cnt++];
		byteP_MAG = iArray[cnt++];
		byteRC_RATE = iArray[cnt++]; byteRC_EXPO = iArray[cnt++];
		byteRollPitchRate = iArray[cnt++]; byteYawRate = iArray[cnt++]; byteDynThrPID = iArray[cnt++];
		for (int i = 0; i < MwcConstants.MWC_18_BOX_LIST.size(); i++) { activationState[i] = iArray[cnt++]; }
		byteP_ALARM = iArray[cnt++];
	}
	
	private void parseData_19(int[] iArray) {
		// Same layout as parseData_18, with the box count taken from the 1.9 list.
		if ((char)iArray[0] != 'W') {
			Log.i(TAG, "Parsing data failed.");
			return;
		}
		int cnt=1;
		byteP_ROLL = iArray[cnt++]; byteI_ROLL = iArray[cnt++]; byteD_ROLL = iArray[cnt++];
		byteP_PITCH = iArray[cnt++]; byteI_PITCH = iArray[cnt++]; byteD_PITCH = iArray[cnt++];
		byteP_YAW = iArray[cnt++]; byteI_YAW = iArray[cnt++]; byteD_YAW = iArray[cnt++];
		byteP_ALT = iArray[cnt++]; byteI_ALT = iArray[cnt++]; byteD_ALT = iArray[cnt++];
		byteP_VEL = iArray[cnt++]; byteI_VEL = iArray[cnt++]; byteD_VEL = iArray[cnt++];
		byteP_LEVEL = iArray[cnt++]; byteI_LEVEL = iArray[cnt++];
		byteP_MAG = iArray[cnt++];
		byteRC_RATE = iArray[cnt++]; byteRC_EXPO = iArray[cnt++];
		byteRollPitchRate = iArray[cnt++]; byteYawRate = iArray[cnt++]; byteDynThrPID = iArray[cnt++];
		for (int i = 0; i < MwcConstants.MWC_19_BOX_LIST.size(); i++) { activationState[i] = iArray[cnt++]; }
		byteP_ALARM = iArray[cnt++];
	}
	
	private void parseData_20(int[] iArray) {
		// 2.0 adds the GPS and LEVEL D terms, plus two skipped entries before the rates. The
		// header is again 'W', so the check cannot tell a 1.8 or 1.9 array from a 2.0 one; only
		// the active version decides the offsets.
		if ((char)iArray[0] != 'W') {
			Log.i(TAG, "Parsing 2.0 data failed. Char: "+(char)iArray[0]);
			return;
		}
		int cnt=1;
		byteP_ROLL = iArray[cnt++]; 
		byteI_ROLL = iArray[cnt++]; 
		byteD_ROLL = iArray[cnt++];
		byteP_PITCH = iArray[cnt++]; 
		byteI_PITCH = iArray[cnt++]; 
		byteD_PITCH = iArray[cnt++]; 
		byteP_YAW = iArray[cnt++]; 
		byteI_YAW = iArray[cnt++]; 
		byteD_YAW = iArray[cnt++]; 
		byteP_ALT = iArray[cnt++]; 
		byteI_ALT = iArray[cnt++]; 
		byteD_ALT = iArray[cnt++]; 
		byteP_VEL = iArray[cnt++]; 
		byteI_VEL = iArray[cnt++]; 
		byteD_VEL = iArray[cnt++]; 
		byteP_GPS = iArray[cnt++]; 
		byteI_GPS = iArray[cnt++]; 
		byteD_GPS = iArray[cnt++]; 
		byteP_LEVEL = iArray[cnt++]; 
		byteI_LEVEL = iArray[cnt++]; 
		byteD_LEVEL = iArray[cnt++]; 
		byteP_MAG = iArray[cnt++]; 
		cnt+=2; // Vario;
		byteRC_RATE = iArray[cnt++];
		byteRC_EXPO = iArray[cnt++];
		byteRollPitchRate = iArray[cnt++];
		byteYawRate = iArray[cnt++]; 
		byteDynThrPID = iArray[cnt++];
		// Each box comes as two entries, the low 6 bits then the remaining bits, as
		// getParamsData_20 writes them.
		for (int i = 0; i < MwcConstants.MWC_20_BOX_LIST.size(); i++) { activationState[i] = iArray[cnt++]; activationState[i] += iArray[cnt++] << 6; }
		// The alarm follows the second entry of the last box, at index 30 plus twice the box
		// count.
		byteP_ALARM = iArray[cnt++];
	}
	
	private void parseData_21(int[] iArray) {
		// The 2.1 header is the number 202, compared as an int rather than a character;
		// getParamsData_21 writes the same code first.
		if (iArray[0] != 202) {
			Log.i(TAG, "Parsing 2.1 data failed. Char: "+iArray[0]);
			return;
		}
		int cnt=1;
		byteP_ROLL = iArray[cnt++]; 
		byteI_ROLL = iArray[cnt++]; 
		byteD_ROLL = iArray[cnt++];
		byteP_PITCH = iArray[cnt++]; 
		byteI_PITCH = iArray[cnt++]; 
		byteD_PITCH = iArray[cnt++]; 
		byteP_YAW = iArray[cnt++]; 
		byteI_YAW = iArray[cnt++]; 
		byteD_YAW = iArray[cnt++]; 
		byteP_ALT = iArray[cnt++]; 
		byteI_ALT = iArray[cnt++]; 
		byteD_ALT = iArray[cnt++]; 
		byteP_POS = iArray[cnt++]; 
		byteI_POS = iArray[cnt++]; 
		cnt++; // D of POS is not read
		byteP_POSR = iArray[cnt++]; 
		byteI_POSR = iArray[cnt++]; 
		byteD_POSR = iArray[cnt++]; 
		byteP_NAVR = iArray[cnt++]; 		
		byteI_NAVR = iArray[cnt++]; 
		byteD_NAVR = iArray[cnt++]; 
		byteP_LEVEL = iArray[cnt++]; 
		byteI_LEVEL = iArray[cnt++]; 
		byteD_LEVEL = iArray[cnt++]; 
		byteP_MAG = iArray[cnt++]; 
		cnt+=2; // Vario;
		byteRC_RATE = iArray[cnt++];
		byteRC_EXPO = iArray[cnt++];
		byteRollPitchRate = iArray[cnt++];
		byteYawRate = iArray[cnt++]; 
		byteDynThrPID = iArray[cnt++];
		// THR_MID and THR_EXPO exist only in this layout and are read after the five rate values.
		byteTHR_MID = iArray[cnt++];
		byteTHR_EXPO = iArray[cnt++];
		// One entry per state slot, the boxes first, so the same limit of 28 slots applies.
		for (int i = 0; i < MwcConstants.MWC_21_BOX_LIST.size()*2; i++) { activationState[i] = iArray[cnt++]; }
		// The alarm sits at index 35 plus twice the box count.
		byteP_ALARM = iArray[cnt++];
	}
	
	/**
	 * Returns null when the active version index is outside 0-4.
	 */
	public int[] getParamsData() {
		int[] data = null;
		switch(AndMultiWiiConf.getActiveVersion()) {
		case 0:
			data = getParamsData_17();
			break;
		case 1:
			data = getParamsData_18();
			break;
		case 2:
			data = getParamsData_19();
			break;
		case 3:
			data = getParamsData_20();
			break;
		case 4:
			data = getParamsData_21();
			break;
		}
		return data;
	}
	
	/**
	 * Fixed length 32: the header and 16 values fill indices 0-16, the boxes follow, and any entry
	 * left over stays 0. More than 15 boxes would run past the end and throw. Masking with 63
	 * drops channel bits 6 and up, so a slot of 72 is written as 8.
	 */
	public int[] getParamsData_17() {
		int[] data =  new int[32];
		// [0] [1] [2] [3]    n       [n]
		// C   P-R I-R D-R P-P ... RC Lines
		int cnt = 0;
		data[cnt++] = 'C';
		data[cnt++] = byteP_ROLL;
		data[cnt++] = byteI_ROLL;
		data[cnt++] = byteD_ROLL;
		data[cnt++] = byteP_PITCH;
		data[cnt++] = byteI_PITCH;
		data[cnt++] = byteD_PITCH;
		data[cnt++] = byteP_YAW;
		data[cnt++] = byteI_YAW;
		data[cnt++] = byteD_YAW;
		data[cnt++] = byteP_LEVEL;
		data[cnt++] = byteI_LEVEL;
		data[cnt++] = byteRC_RATE;
		data[cnt++] = byteRC_EXPO;
		data[cnt++] = byteRollPitchRate;
		data[cnt++] = byteYawRate;
		data[cnt++] = byteDynThrPID;
		for (int i=0; i<MwcConstants.MWC_17_BOX_LIST.size(); i++) { data[cnt++] = activationState[i] & 63; }  // only the low 6 bits are written
		return data;
	}
	
	/**
	 * Fixed length 32, with 24 entries before the boxes and the alarm after them, so at most 7
	 * boxes fit. With 6 boxes, the alarm lands at index 30, the element getParamstoArray(1)
	 * splits.
	 */
	public int[] getParamsData_18() {
		int[] data =  new int[32];
		int cnt = 0;
		data[cnt++] = 'W';
		// pid
		data[cnt++] = byteP_ROLL;
		data[cnt++] = byteI_ROLL;
		data[cnt++] = byteD_ROLL;
		data[cnt++] = byteP_PITCH;
		data[cnt++] = byteI_PITCH;
		data[cnt++] = byteD_PITCH;
		data[cnt++] = byteP_YAW;
		data[cnt++] = byteI_YAW;
		data[cnt++] = byteD_YAW;
		data[cnt++] = byteP_ALT;
		data[cnt++] = byteI_ALT;
		data[cnt++] = byteD_ALT;
		data[cnt++] = byteP_VEL;
		data[cnt++] = byteI_VEL;
		data[cnt++] = byteD_VEL;
		data[cnt++] = byteP_LEVEL;
		data[cnt++] = byteI_LEVEL;
		data[cnt++] = byteP_MAG;
		data[cnt++] = byteRC_RATE;
		data[cnt++] = byteRC_EXPO;
		data[cnt++] = byteRollPitchRate;
		data[cnt++] = byteYawRate;
		data[cnt++] = byteDynThrPID;
		for (int i=0; i<MwcConstants.MWC_18_BOX_LIST.size(); i++) { 
			data[cnt++] = activationState[i] & 63;
		}  // only the low 6 bits are written
		// alarm
		data[cnt++] = byteP_ALARM;
		return data;
	}
	
	/**
	 * Same order as getParamsData_18 in a 34-long array, which leaves room for up to 9 boxes. With
	 * 8 boxes, the alarm is element 32, the one getParamstoArray(2) splits.
	 */
	public int[] getParamsData_19() {
		int[] data =  new int[34];
		int cnt = 0;
		data[cnt++] = 'W';
		// pid
		data[cnt++] = byteP_ROLL;
		data[cnt++] = byteI_ROLL;
		data[cnt++] = byteD_ROLL;
		data[cnt++] = byteP_PITCH;
		data[cnt++] = byteI_PITCH;
		data[cnt++] = byteD_PITCH;
		data[cnt++] = byteP_YAW;
		data[cnt++] = byteI_YAW;
		data[cnt++] = byteD_YAW;
		data[cnt++] = byteP_ALT;
		data[cnt++] = byteI_ALT;
		data[cnt++] = byteD_ALT;
		data[cnt++] = byteP_VEL;
		data[cnt++] = byteI_VEL;
		data[cnt++] = byteD_VEL;
		data[cnt++] = byteP_LEVEL;
		data[cnt++] = byteI_LEVEL;
		data[cnt++] = byteP_MAG;
		data[cnt++] = byteRC_RATE;
		data[cnt++] = byteRC_EXPO;
		data[cnt++] = byteRollPitchRate;
		data[cnt++] = byteYawRate;
		data[cnt++] = byteDynThrPID;
		for (int i=0; i<MwcConstants.MWC_19_BOX_LIST.size(); i++) { 
			data[cnt++] = activationState[i] & 63;
		}  // only the low 6 bits are written
		// alarm
		data[cnt++] = byteP_ALARM;
		return data;
	}
	
	/**
	 * Fixed length 54, with 30 entries before the boxes, two per box, then the alarm, so at most
	 * 11 boxes fit. A slot of 197 goes out as 5 then 3, which parseData_20 recombines as 5 + (3 <<
	 * 6). With 11 boxes, the alarm is element 52, which getParamstoArray(3) splits.
	 */
	public int[] getParamsData_20() {
		int[] data =  new int[54];
		int cnt = 0;
		data[cnt++] = 'W';
		// pid
		data[cnt++] = byteP_ROLL;
		data[cnt++] = byteI_ROLL;
		data[cnt++] = byteD_ROLL;
		data[cnt++] = byteP_PITCH;
		data[cnt++] = byteI_PITCH;
		data[cnt++] = byteD_PITCH;
		data[cnt++] = byteP_YAW;
		data[cnt++] = byteI_YAW;
		data[cnt++] = byteD_YAW;
		data[cnt++] = byteP_ALT;
		data[cnt++] = byteI_ALT;
		data[cnt++] = byteD_ALT;
		data[cnt++] = byteP_VEL;
		data[cnt++] = byteI_VEL;
		data[cnt++] = byteD_VEL;
		data[cnt++] = byteP_GPS;
		data[cnt++] = byteI_GPS;
		data[cnt++] = byteD_GPS;
		data[cnt++] = byteP_LEVEL;
		data[cnt++] = byteI_LEVEL;
		data[cnt++] = byteD_LEVEL;
		data[cnt++] = byteP_MAG;
		// Two zero placeholders keep the offsets that parseData_20 skips with cnt+=2.
		data[cnt++] = 0; data[cnt++] = 0; // Vario;
		data[cnt++] = byteRC_RATE;
		data[cnt++] = byteRC_EXPO;
		data[cnt++] = byteRollPitchRate;
		data[cnt++] = byteYawRate;
		data[cnt++] = byteDynThrPID;
		for (int i=0; i<MwcConstants.MWC_20_BOX_LIST.size(); i++) { 
			data[cnt++] = activationState[i] & 63;
			data[cnt++] = activationState[i] >> 6;
		}  // low 6 bits, then the remaining bits
		// alarm
		data[cnt++] = byteP_ALARM;
		return data;
	}
	
	/**
	 * The 2.1 layout that parseData_21 reads: the message code 202, the PID, rate and throttle
	 * values, one entry per box slot, then the alarm.
	 */
	public int[] getParamsData_21() {
		// 35 entries come before the boxes, then two slots per box, then the alarm, so 14 boxes
		// fill all 28 slots and put the alarm at index 63. Entries left unused stay 0.
		int[] data = new int[64];
		int cnt = 0;
		data[cnt++] = 202;
		data[cnt++] = byteP_ROLL; data[cnt++] = byteI_ROLL; data[cnt++] = byteD_ROLL;
		data[cnt++] = byteP_PITCH; data[cnt++] = byteI_PITCH; data[cnt++] = byteD_PITCH;
		data[cnt++] = byteP_YAW; data[cnt++] = byteI_YAW; data[cnt++] = byteD_YAW;
		data[cnt++] = byteP_ALT; data[cnt++] = byteI_ALT; data[cnt++] = byteD_ALT;
		data[cnt++] = byteP_POS; data[cnt++] = byteI_POS; data[cnt++] = 0; // D of POS is not read
		data[cnt++] = byteP_POSR; data[cnt++] = byteI_POSR; data[cnt++] = byteD_POSR;
		data[cnt++] = byteP_NAVR; data[cnt++] = byteI_NAVR; data[cnt++] = byteD_NAVR;
		data[cnt++] = byteP_LEVEL; data[cnt++] = byteI_LEVEL; data[cnt++] = byteD_LEVEL;
		data[cnt++] = byteP_MAG; data[cnt++] = 0; data[cnt++] = 0; // Vario;
		data[cnt++] = byteRC_RATE; data[cnt++] = byteRC_EXPO;
		data[cnt++] = byteRollPitchRate; data[cnt++] = byteYawRate; data[cnt++] = byteDynThrPID;
		data[cnt++] = byteTHR_MID; data[cnt++] = byteTHR_EXPO;
		// Slots are written whole, not masked. getParamstoArray keeps only their low 8 bits, while
		// the MSP_SET_BOX payload in getValues sends two bytes for each.
		for (int i = 0; i < MwcConstants.MWC_21_BOX_LIST.size()*2; i++) { data[cnt++] = activationState[i]; }
		data[cnt++] = byteP_ALARM;
		return data;
	}
	
	/**
	 * Each int is cut to its low 8 bits first. For id 1 the alarm, element 30, is then also sent as a
	 * second byte at index 31 (bits 8-15), so it goes out low byte then high byte. For example,
	 * 300 becomes 44 at index 30 and 1 at index 31. For id 2 the alarm is element 32 and its high
	 * byte goes to index 33. The arrays built for versions 1-3 are 32, 34 and 54 long.
	 */
	public byte[] getParamstoArray(int id) {
		// The layout comes from the active version, while id only selects which element's high
		// byte is added. The id is not checked against the active version, and an index past the
		// array's end throws. Any other id, 0 and 4 included, adds no high byte.
		int[] intArray = getParamsData();
		byte[] byteArray = new byte[intArray.length];
		for (int i=0; i<intArray.length; i++) {
			byteArray[i] = (byte) (intArray[i] & 0xff);
		}
		if (id == 1) {
			byteArray[31] = (byte)(intArray[30] >> 8 & 0xff);
		}
		if (id == 2) {
			byteArray[33] = (byte)(intArray[32] >> 8 & 0xff);
		}
		if (id == 3) {
			// For id 3, the high byte of element 52 replaces index 53.
			byteArray[53] = (byte)(intArray[52] >> 8 & 0xff);
		}
		return byteArray;
	}
	
	public void resetToDefaults(int id) {
    	// Loads a defaults row through the active version's reader, not one chosen by id, so the
    	// row must carry that version's header and layout or the reader only logs. An id outside
    	// the table throws, and unlike setParamsData, nothing here catches reader exceptions.
    	parseData(MwcConstants.DEFAULT_VALUES[id]);
	}
	
	/**
	 * Builds one message payload for the newer protocol. Only an id above 3 produces anything; an
	 * id up to 3 or an unlisted message gives null. Each case casts ints to byte, which keeps the
	 * low 8 bits.
	 */
	public byte[] getValues(int id, int message)
	{

		byte[] bArray = null;
		if (id>3) {
			switch (message) {
		
				case ProtocolNew.MSP_SET_PID: // PID values
					// 27 bytes in the same order as indices 1-27 of getParamsData_21, with zeros
					// where the POS D term and the two Vario entries sit.
					bArray = new byte[27];
					int cnt=0;
					// Only the low byte of each value is sent. For example, a stored 300 is sent
					// as 44.
					bArray[cnt++] = (byte) byteP_ROLL;
					bArray[cnt++] = (byte) byteI_ROLL;
					bArray[cnt++] = (byte) byteD_ROLL;
					bArray[cnt++] = (byte) byteP_PITCH;
					bArray[cnt++] = (byte) byteI_PITCH;
					bArray[cnt++] = (byte) byteD_PITCH;
					bArray[cnt++] = (byte) byteP_YAW;
					bArray[cnt++] = (byte) byteI_YAW;
					bArray[cnt++] = (byte) byteD_YAW;
					bArray[cnt++] = (byte) byteP_ALT;
					bArray[cnt++] = (byte) byteI_ALT;
					bArray[cnt++] = (byte) byteD_ALT;
					bArray[cnt++] = (byte) byteP_POS;
					bArray[cnt++] = (byte) byteI_POS;
					bArray[cnt++] = 0;
					bArray[cnt++] = (byte) byteP_POSR;
					bArray[cnt++] = (byte) byteI_POSR;
					bArray[cnt++] = (byte) byteD_POSR;
					bArray[cnt++] = (byte) byteP_NAVR;
					bArray[cnt++] = (byte) byteI_NAVR;
					bArray[cnt++] = (byte) byteD_NAVR;
					bArray[cnt++] = (byte) byteP_LEVEL;
					bArray[cnt++] = (byte) byteI_LEVEL;
					bArray[cnt++] = (byte) byteD_LEVEL;
					bArray[cnt++] = (byte) byteP_MAG;
					bArray[cnt++] = 0;
					bArray[cnt++] = 0;
					break;
					
				// The payload has two bytes for each of the 2.1 boxes, the first state slots.
				case ProtocolNew.MSP_SET_BOX: // box activation, two bytes per box (low, high)

					// Sized at two bytes per 2.1 box; array() then returns the whole backing
					// array.
					ByteBuffer bb = ByteBuffer.allocate(2*MwcConstants.MWC_21_BOX_LIST.size());

					for (int i=0;i<MwcConstants.MWC_21_BOX_LIST.size();i++){	
						// Low byte first, then high byte. For example, a state of 0x0A05 goes out
						// as 0x05 then 0x0A.
						bb.put((byte) activationState[i]);
						bb.put((byte) (activationState[i] >> 8));

					}

					bArray=bb.array();
					break;
			

				case ProtocolNew.MSP_SET_RC_TUNING: // RC tuning
					// The seven rate and throttle values, in the order getParamsData_21 writes
					// them.
					bArray = new byte[7];
					int temp=0;

					bArray[temp++] = (byte) byteRC_RATE;
					bArray[temp++] = (byte) byteRC_EXPO;
					bArray[temp++] = (byte) byteRollPitchRate;
					bArray[temp++] = (byte) byteYawRate;
					bArray[temp++] = (byte) byteDynThrPID;
					bArray[temp++] = (byte) byteTHR_MID;
					bArray[temp++] = (byte) byteTHR_EXPO;
					break;
				case ProtocolNew.MSP_SET_MISC: // alarm value, low byte then high byte
					// For example, an alarm of 1000 goes out as 0xE8 then 0x03.
					bArray = new byte[2];

					bArray[0] = (byte) byteP_ALARM;
					bArray[1] = (byte) (byteP_ALARM >> 8);
					break;
			}			
		}
		return bArray;
	}
}
