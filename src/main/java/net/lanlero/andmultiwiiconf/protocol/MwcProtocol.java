package net.lanlero.andmultiwiiconf.protocol;

/**
 * The requests that the app sends to the board. Each method gives the bytes to write for the
 * version index given (0 = 1.7 ... 4 = 2.1). AndMultiWiiConf loads an implementation by name.
 */
public interface MwcProtocol {
	/**
	 * The read requests take only the version and send no payload.
	 */
	byte[] readPARAMS(int version);
	byte[] readSensorRaw(int version);
	byte[] readChannels(int version);
	byte[] readState(int version);
	byte[] setPID(int version, byte[] payload);
	byte[] setRCTUNING(int version, byte[] payload);
	byte[] setBOX(int version, byte[] payload);
	byte[] setMISC(int version, byte[] payload);
	byte[] eepromWRITE(int version);
	byte[] calibrateACC(int version);
	byte[] calibrateMAG(int version);
	byte[] resetCONF(int version);
}
