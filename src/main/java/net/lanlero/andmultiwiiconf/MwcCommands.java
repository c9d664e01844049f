package net.lanlero.andmultiwiiconf;

/**
 * Frames of the one-letter protocol of versions 1.7 to 2.0 that the protocol classes do not build.
 */
public class MwcCommands {

	/**
	 * The parameter write frame: MwcParameters.getParamstoArray already starts with the command
	 * letter ('C' for 1.7, 'W' after), so the frame is that array as it is.
	 */
	public static byte[] writePARAMS(byte[] params, int version) {
		// This is a copy, so later changes to the frame or to params do not affect each other.
		return params.clone();
	}
}
