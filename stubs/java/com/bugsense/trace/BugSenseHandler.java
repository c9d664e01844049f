/*
 * Stand-in for the BugSense crash-report web service client (com.bugsense.trace), which is not
 * served. It sends nothing: it only logs that crash tracking would start.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void setup(Context context, String apiKey) {
		Log.i("BugSenseHandler", "crash reporting stand-in: nothing is sent");
	}
}
