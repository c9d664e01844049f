package net.lanlero.andmultiwiiconf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants shared by the protocol, parameter and UI classes. Version indexes are 0 = 1.7,
 * 1 = 1.8, 2 = 1.9, 3 = 2.0, 4 = 2.1.
 */
public class MwcConstants {

	/** Length of the one-letter answer frame of versions 1.7 to 2.0; 2.1 replies are cut by their MSP header. */
	public static final int[] SERIAL_FRAME_SIZE = { 84, 115, 117, 155, 64 };

	/**
	 * In the same order as the version indexes. Each is the version times ten, so 17 is 1.7.
	 */
	public static final int[] MWC_VERSIONS_LIST = { 17, 18, 19, 20, 21 };
	/** Sorted, since VersionChooseActivity binary-searches it. */
	public static final String[] MWC_VERSIONS_LIST_NAME = { "1.7", "1.8", "1.9", "2.0", "2.1" };

	/** Check box id prefixes in the firmware's box order; each version has the first boxes of it. */
	private static final String[] BOX_NAMES = { "chkLevel", "chkBaro", "chkMag", "chkCamStab", "chkCamTrig",
		"chkArm", "chkGpsHome", "chkGpsHold", "chkPassThru", "chkHeadFree", "chkBeeper", "chkLedMax",
		"chkLLights", "chkHeadAdj" };

	/**
	 * The count is the number of boxes: 5 for 1.7 (chkLevel to chkArm), up to all 14 for 2.1. Each
	 * value is the box's index in firmware order.
	 */
	public static final Map<String, Integer> MWC_17_BOX_LIST = boxList(5);
	public static final Map<String, Integer> MWC_18_BOX_LIST = boxList(6);
	public static final Map<String, Integer> MWC_19_BOX_LIST = boxList(8);
	public static final Map<String, Integer> MWC_20_BOX_LIST = boxList(11);
	public static final Map<String, Integer> MWC_21_BOX_LIST = boxList(14);

	public static final Map<String, Integer> MWC_BOX_CHANNEL = map(new String[] { "AUX1", "AUX2", "AUX3", "AUX4" }, 1, 2, 3, 4);
	/**
	 * Each position is a distinct bit: 1, 2 and 4.
	 */
	public static final Map<String, Integer> MWC_BOX_POSITION = map(new String[] { "low", "mid", "high" }, 1, 2, 4);

	/**
	 * The firmware's default parameters, one row per version index 0-3, in the layout that
	 * MwcParameters.parseData_17/18/19/20 reads (marker first, switches all off).
	 */
	public static final int[][] DEFAULT_VALUES = {
		{ 'C', 40, 30, 23, 40, 30, 23, 85, 0, 0, 90, 45, 45, 65, 0, 0, 0,
			0, 0, 0, 0, 0 },
		{ 'W', 40, 30, 23, 40, 30, 23, 85, 0, 0, 47, 0, 29, 0, 0, 0, 90, 45, 40, 45, 65, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 },
		{ 'W', 40, 30, 23, 40, 30, 23, 85, 0, 0, 47, 0, 29, 0, 0, 0, 90, 45, 40, 45, 65, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 'W', 40, 30, 23, 40, 30, 23, 85, 0, 0, 47, 0, 29, 0, 0, 0, 11, 0, 0, 90, 45, 100, 40, 0, 0, 45, 65, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	};

	/**
	 * count must not exceed BOX_NAMES' 14 entries. Insertion order keeps firmware order, and the
	 * maps are read-only because they are shared.
	 */
	private static Map<String, Integer> boxList(int count) {
		Map<String, Integer> boxes = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < count; i++) boxes.put(BOX_NAMES[i], i);
		return Collections.unmodifiableMap(boxes);
	}

	/**
	 * values needs at least as many entries as keys, and extra values are ignored.
	 */
	private static Map<String, Integer> map(String[] keys, int... values) {
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < keys.length; i++) result.put(keys[i], values[i]);
		return Collections.unmodifiableMap(result);
	}
}
