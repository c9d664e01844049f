/*
 * Builds MSP request frames for protocol version 2.1 and hands them to the caller as byte arrays
 * to send. request lays out one frame: the three header bytes, payload size, command id, payload,
 * then a checksum that XORs the size, id and payload bytes. requests joins several zero-payload
 * frames so that one send asks for several replies. Each interface method maps one operation to
 * one or more command ids; none of them reads the version argument.
 */
package net.lanlero.andmultiwiiconf.protocol;

import java.io.ByteArrayOutputStream;

/**
 * MSP, the protocol of version 2.1 (index 4): each request is '$' 'M' '<', payload size, command
 * id, payload and a checksum that XORs size, id and payload.
 */
public class ProtocolNew implements MwcProtocol {
	/**
	 * Command ids go into the fifth byte of each frame; the ids below 200 ask the board for data,
	 * and the ids from 202 change settings or start an action.
	 */
	public static final int MSP_STATUS = 101;
	public static final int MSP_RAW_IMU = 102;
	public static final int MSP_MOTOR = 104;
	public static final int MSP_RC = 105;
	public static final int MSP_RC_TUNING = 111;
	public static final int MSP_PID = 112;
	public static final int MSP_BOX = 113;
	public static final int MSP_MISC = 114;
	public static final int MSP_SET_PID = 202;
	public static final int MSP_SET_BOX = 203;
	public static final int MSP_SET_RC_TUNING = 204;
	public static final int MSP_ACC_CALIBRATION = 205;
	public static final int MSP_MAG_CALIBRATION = 206;
	public static final int MSP_SET_MISC = 207;
	public static final int MSP_RESET_CONF = 208;
	public static final int MSP_EEPROM_WRITE = 250;

	/** One request; a null payload is sent as size 0. */
	public static byte[] request(int command, byte[] payload) {
		// With a null payload, size stays 0 and the loop below never reads payload, so no null
		// check is needed there.
		int size = payload == null ? 0 : payload.length;
		// The buffer is sized as five bytes before the payload plus one checksum byte after it.
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + 6);
		out.write('$');
		out.write('M');
		out.write('<');
		out.write(size);
		out.write(command);
		// The checksum leaves out the '$' 'M' '<' header; for request(112, null) it is 0 ^ 112 =
		// 112, so the frame is '$' 'M' '<' 0 112 112.
		int checksum = size ^ command;
		for (int i = 0; i < size; i++) {
			out.write(payload[i]);
			// Masking with 0xff turns a negative payload byte into 128..255 before the XOR, so the
			// checksum stays within 0..255.
			checksum ^= payload[i] & 0xff;
		}
		out.write(checksum);
		return out.toByteArray();
	}

	/**
	 * Concatenated frames let one call ask for several replies; readPARAMS yields four six-byte
	 * frames, 24 bytes in all.
	 */
	private static byte[] requests(int... commands) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int command : commands) {
			byte[] frame = request(command, null);
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/**
	 * Parameters come from four requests: PID, RC tuning, boxes and misc, sent in that order.
	 */
	@Override
	public byte[] readPARAMS(int version) { return requests(MSP_PID, MSP_RC_TUNING, MSP_BOX, MSP_MISC); }
	@Override
	public byte[] readSensorRaw(int version) { return request(MSP_RAW_IMU, null); }
	@Override
	public byte[] readChannels(int version) { return requests(MSP_RC, MSP_MOTOR); }
	@Override
	public byte[] readState(int version) { return request(MSP_STATUS, null); }
	@Override
	public byte[] setPID(int version, byte[] payload) { return request(MSP_SET_PID, payload); }
	@Override
	public byte[] setRCTUNING(int version, byte[] payload) { return request(MSP_SET_RC_TUNING, payload); }
	@Override
	public byte[] setBOX(int version, byte[] payload) { return request(MSP_SET_BOX, payload); }
	@Override
	public byte[] setMISC(int version, byte[] payload) { return request(MSP_SET_MISC, payload); }
	@Override
	public byte[] eepromWRITE(int version) { return request(MSP_EEPROM_WRITE, null); }
	@Override
	public byte[] calibrateACC(int version) { return request(MSP_ACC_CALIBRATION, null); }
	@Override
	public byte[] calibrateMAG(int version) { return request(MSP_MAG_CALIBRATION, null); }
	@Override
	public byte[] resetCONF(int version) { return request(MSP_RESET_CONF, null); }
}
