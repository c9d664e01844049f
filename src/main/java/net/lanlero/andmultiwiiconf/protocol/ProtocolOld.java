package net.lanlero.andmultiwiiconf.protocol;

/**
 * The one-letter protocol of versions 1.7 to 2.0 (indexes 0-3). One request, 'A' for 1.7 and 'M'
 * after, is answered by a frame that carries parameters, RC channels, motors, sensors and state
 * together. Parameters are written with MwcCommands.writePARAMS; the board stores them at once, so
 * the MSP-only requests give nothing to send.
 */
public class ProtocolOld implements MwcProtocol {
	/**
	 * One shared empty array; returning it means nothing is sent for that request.
	 */
	private static final byte[] NOTHING = new byte[0];

	private byte[] readAll(int version) {
		// Index 0 (1.7) asks with 'A'; every later old version asks with 'M'.
		return new byte[] { (byte) (version == 0 ? 'A' : 'M') };
	}

	@Override
	public byte[] readPARAMS(int version) { return readAll(version); }
	@Override
	public byte[] readSensorRaw(int version) { return readAll(version); }
	@Override
	public byte[] readChannels(int version) { return readAll(version); }
	@Override
	public byte[] readState(int version) { return readAll(version); }
	@Override
	public byte[] setPID(int version, byte[] payload) { return NOTHING; }
	@Override
	public byte[] setRCTUNING(int version, byte[] payload) { return NOTHING; }
	@Override
	public byte[] setBOX(int version, byte[] payload) { return NOTHING; }
	@Override
	public byte[] setMISC(int version, byte[] payload) { return NOTHING; }
	@Override
	public byte[] eepromWRITE(int version) { return NOTHING; }
	@Override
	public byte[] resetCONF(int version) { return NOTHING; }

	@Override
	public byte[] calibrateACC(int version) {
		// The accelerometer calibration letter differs only for 1.7.
		return new byte[] { (byte) (version == 0 ? 'D' : 'S') };
	}

	@Override
	public byte[] calibrateMAG(int version) {
		// The same letter for every old version.
		return new byte[] { 'E' };
	}
}
