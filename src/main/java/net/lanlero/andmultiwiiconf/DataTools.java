package net.lanlero.andmultiwiiconf;

/**
 * Small helpers for logging raw data.
 */
public class DataTools {

	/** Two upper-case hex digits per byte, separated by spaces: {1, -1} gives "01 FF". */
	public static String getHex(byte[] data) {
		// Null gives null, and an empty array gives "".
		if (data == null) return null;
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			if (hex.length() > 0) hex.append(' ');
			// The mask gives 0 to 255, so -1 prints as FF.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
