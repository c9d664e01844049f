package net.lanlero.andmultiwiiconf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

/**
 * Lays out the parameter, switch and monitor pages for a version and moves values between them
 * and MwcParameters.
 */
public class MwcUIHelper {
	private static final String TAG = "AndMultiWiiConf.MwcUIHelper";

	/** The main layout; static so that loadButtons can reach it. */
	private static LinearLayout mLayout;

	/**
	 * Indexed by version, 0 = 1.7 to 4 = 2.1.
	 */
	private static final int[] PARAMS_VALUES = { R.layout.params_values_17, R.layout.params_values_18,
		R.layout.params_values_19, R.layout.params_values_20, R.layout.params_values_21 };

	/** Switch rows in the firmware's box order: AUX1/AUX2, then AUX3/AUX4. */
	private static final int[] BOX_ROWS = { R.layout.box_level, R.layout.box_baro, R.layout.box_mag,
		R.layout.box_camstab, R.layout.box_camtrig, R.layout.box_arm, R.layout.box_gpshome, R.layout.box_gpshold,
		R.layout.box_passthru, R.layout.box_headfree, R.layout.box_beeper, R.layout.box_ledmax,
		R.layout.box_llights, R.layout.box_headadj };
	private static final int[] BOX_ROWS_B = { R.layout.box_levelb, R.layout.box_barob, R.layout.box_magb,
		R.layout.box_camstabb, R.layout.box_camtrigb, R.layout.box_armb, R.layout.box_gpshomeb, R.layout.box_gpsholdb,
		R.layout.box_passthrub, R.layout.box_headfreeb, R.layout.box_beeperb, R.layout.box_ledmaxb,
		R.layout.box_llightsb, R.layout.box_headadjb };

	private static final int[] CHANNEL_BARS = { R.id.pbMotor1, R.id.pbMotor2, R.id.pbMotor3, R.id.pbMotor4,
		R.id.pbMotor5, R.id.pbMotor6, R.id.pbMotor7, R.id.pbMotor8, R.id.pbRoll, R.id.pbPitch, R.id.pbYaw,
		R.id.pbThrottle, R.id.pbAux1, R.id.pbAux2, R.id.pbAux3, R.id.pbAux4 };

	private static final int[] SENSORS = { R.id.btnACC, R.id.btnBARO, R.id.btnMAG, R.id.btnGPS, R.id.btnSONAR };

	/** RC and motor values run from RC_MIN to RC_MIN + 1000 (1000 to 2000 us). */
	private static final int RC_MIN = 1000;

	public MwcUIHelper(LinearLayout layMain) {
		mLayout = layMain;
	}

	private static LayoutInflater inflater() {
		return LayoutInflater.from(mLayout.getContext());
	}

	/** Fills pages 0 to 2 with the fields and switch rows of the version index given. */
	public void reloadLayoutToVersion(int version) {
		ViewGroup values = (ViewGroup) mLayout.findViewById(R.id.MwcParameters_first);
		values.removeAllViews();
		inflater().inflate(PARAMS_VALUES[version], values);
		// The 1.7 to 1.9 layouts must contain valLevel_D, or getParent throws. With the field
		// gone, bindFields skips it.
		if (version < 3) { // 1.7 to 1.9 have no D term for LEVEL
			View levelD = values.findViewById(R.id.valLevel_D);
			((ViewGroup) levelD.getParent()).removeView(levelD);
		}

		bindFields(new MwcParameters(), true); // every field shows a value, 0 until one is read

		// One switch row per box of the version, for example 5 rows for 1.7.
		int boxes = boxList(version).size();
		loadSwitches((ViewGroup) mLayout.findViewById(R.id.MwcParameters_second), BOX_ROWS, boxes, R.string.param_aux1, R.string.param_aux2);
		ViewGroup third = (ViewGroup) mLayout.findViewById(R.id.MwcParameters_third);
		if (version >= 3) {
			loadSwitches(third, BOX_ROWS_B, boxes, R.string.param_aux3, R.string.param_aux4);
		} else { // 1.7 to 1.9 keep AUX1/AUX2 only
			third.removeAllViews();
			inflater().inflate(R.layout.no_aux_support, third);
		}
	}

	private void loadSwitches(ViewGroup page, int[] rows, int boxes, int firstAux, int secondAux) {
		page.removeAllViews();
		// With attachToRoot false, the header row itself is returned, so its tags can be set
		// before it is added.
		ViewGroup headers = (ViewGroup) inflater().inflate(R.layout.box_table_headers, page, false);
		((TextView) headers.findViewWithTag("firstAux")).setText(firstAux);
		((TextView) headers.findViewWithTag("secondAux")).setText(secondAux);
		page.addView(headers);
		// Each row is attached to the page as it is inflated.
		for (int i = 0; i < boxes; i++) inflater().inflate(rows[i], page);
	}

	static Map<String, Integer> boxList(int version) {
		switch (version) {
		case 0: return MwcConstants.MWC_17_BOX_LIST;
		case 1: return MwcConstants.MWC_18_BOX_LIST;
		case 2: return MwcConstants.MWC_19_BOX_LIST;
		case 3: return MwcConstants.MWC_20_BOX_LIST;
		// Index 4 and any higher index get the 2.1 boxes.
		default: return MwcConstants.MWC_21_BOX_LIST;
		}
	}

	/** Shows every field of the version's page from its getter, and ticks the switches. */
	public void setUIParams(MwcParameters params, int version) {
		bindFields(params, true);
		bindSwitches(mLayout, params);
	}

	/** Puts every field of the version's page back through its setter. */
	public void getUIParams(MwcParameters params, int version) {
		bindFields(params, false);
	}

	/**
	 * Fields missing from the active layout are skipped, so one list serves every version.
	 */
	private void bindFields(MwcParameters p, boolean toScreen) {
		field(R.id.valRoll_P, p::getByteP_ROLL, p::setByteP_ROLL, toScreen);
		field(R.id.valRoll_I, p::getByteI_ROLL, p::setByteI_ROLL, toScreen);
		field(R.id.valRoll_D, p::getByteD_ROLL, p::setByteD_ROLL, toScreen);
		field(R.id.valPitch_P, p::getByteP_PITCH, p::setByteP_PITCH, toScreen);
		field(R.id.valPitch_I, p::getByteI_PITCH, p::setByteI_PITCH, toScreen);
		field(R.id.valPitch_D, p::getByteD_PITCH, p::setByteD_PITCH, toScreen);
		field(R.id.valYaw_P, p::getByteP_YAW, p::setByteP_YAW, toScreen);
		field(R.id.valYaw_I, p::getByteI_YAW, p::setByteI_YAW, toScreen);
		field(R.id.valYaw_D, p::getByteD_YAW, p::setByteD_YAW, toScreen);
		field(R.id.valAlt_P, p::getByteP_ALT, p::setByteP_ALT, toScreen);
		field(R.id.valAlt_I, p::getByteI_ALT, p::setByteI_ALT, toScreen);
		field(R.id.valAlt_D, p::getByteD_ALT, p::setByteD_ALT, toScreen);
		field(R.id.valVel_P, p::getByteP_VEL, p::setByteP_VEL, toScreen);
		field(R.id.valVel_I, p::getByteI_VEL, p::setByteI_VEL, toScreen);
		field(R.id.valVel_D, p::getByteD_VEL, p::setByteD_VEL, toScreen);
		field(R.id.valGps_P, p::getByteP_GPS, p::setByteP_GPS, toScreen);
		field(R.id.valGps_I, p::getByteI_GPS, p::setByteI_GPS, toScreen);
		field(R.id.valGps_D, p::getByteD_GPS, p::setByteD_GPS, toScreen);
		field(R.id.valLevel_P, p::getByteP_LEVEL, p::setByteP_LEVEL, toScreen);
		field(R.id.valLevel_I, p::getByteI_LEVEL, p::setByteI_LEVEL, toScreen);
		field(R.id.valLevel_D, p::getByteD_LEVEL, p::setByteD_LEVEL, toScreen);
		field(R.id.valMag_P, p::getByteP_MAG, p::setByteP_MAG, toScreen);
		field(R.id.valPos_P, p::getByteP_POS, p::setByteP_POS, toScreen);
		field(R.id.valPos_I, p::getByteI_POS, p::setByteI_POS, toScreen);
		field(R.id.valPosR_P, p::getByteP_POSR, p::setByteP_POSR, toScreen);
		field(R.id.valPosR_I, p::getByteI_POSR, p::setByteI_POSR, toScreen);
		field(R.id.valPosR_D, p::getByteD_POSR, p::setByteD_POSR, toScreen);
		field(R.id.valNavR_P, p::getByteP_NAVR, p::setByteP_NAVR, toScreen);
		field(R.id.valNavR_I, p::getByteI_NAVR, p::setByteI_NAVR, toScreen);
		field(R.id.valNavR_D, p::getByteD_NAVR, p::setByteD_NAVR, toScreen);
		field(R.id.valRCRate, p::getRC_RATE, p::setByteRC_RATE, toScreen);
		field(R.id.valRCExpo, p::getRC_EXPO, p::setByteRC_EXPO, toScreen);
		field(R.id.valRollPitch_RATE, p::getRollPitchRate, p::setByteRollPitchRate, toScreen);
		field(R.id.valYaw_Rate, p::getYawRate, p::setByteYawRate, toScreen);
		field(R.id.valThrPIDAttenuation, p::getDynThrPID, p::setByteDynThrPID, toScreen);
		field(R.id.valTHRMid, p::getByteThr_MID, p::setByteTHR_MID, toScreen);
		field(R.id.valThrExpo, p::getByteThr_EXPO, p::setByteTHR_EXPO, toScreen);
		field(R.id.valPAlarm, p::getByteP_ALARM, p::setByteP_ALARM, toScreen);
	}

	/**
	 * A field that the active version's page does not hold is left alone. The setters floor after
	 * scaling, and a shown decimal such as 0.57 is 0.5699... in binary, so the value gets a margin
	 * far below the field's last decimal before it is handed on.
	 */
	private void field(int id, DoubleSupplier getter, Consumer<Double> setter, boolean toScreen) {
		RCEditText view = (RCEditText) mLayout.findViewById(id);
		if (view == null) return;
		// For example, 0.57 * 100 is 56.99999999999999 as a double and floors to 56. Adding 1e-9
		// first gives 57.
		if (toScreen) view.setRCData(getter.getAsDouble(), view.getsFormatType());
		else setter.accept(view.getRCData() + 1e-9);
	}

	/** Each check box id names its box, channel and position, as switchClicked reads them. */
	private void bindSwitches(View view, MwcParameters params) {
		if (view instanceof CheckBox) {
			// An id such as chkLevel_AUX1_low gives box, channel and position. Every CheckBox in
			// the layout must follow this form, or a lookup returns null and unboxing throws. The
			// 2.1 map serves every version because it extends the smaller ones with the same
			// indexes.
			String[] idType = view.getResources().getResourceName(view.getId()).split("/")[1].split("_");
			((CheckBox) view).setChecked(params.getBoxActivation(MwcConstants.MWC_21_BOX_LIST.get(idType[0]),
					MwcConstants.MWC_BOX_CHANNEL.get(idType[1]), MwcConstants.MWC_BOX_POSITION.get(idType[2])));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bindSwitches(((ViewGroup) view).getChildAt(i), params);
		}
	}

	/** Motors 1-8, then roll, pitch, yaw, throttle and AUX1-4, as DataProcessor.getChannels gives them. */
	public void updateChannelsBars(float[] channels, int version) {
		// A shorter array updates only the first bars, and the others keep their old values.
		for (int i = 0; i < CHANNEL_BARS.length && i < channels.length; i++) {
			ProgressBar bar = (ProgressBar) mLayout.findViewById(CHANNEL_BARS[i]);
			// ProgressBar clamps progress, so values below 1000 show as empty.
			bar.setProgress(Math.round(channels[i]) - RC_MIN);
		}
	}

	/** ACC, BARO, MAG, GPS and SONAR, each shown on or off. */
	public void updateSensorState(boolean[] sensorState) {
		for (int i = 0; i < SENSORS.length && i < sensorState.length; i++) {
			View sensor = mLayout.findViewById(SENSORS[i]);
			sensor.setBackgroundResource(sensorState[i] ? R.drawable.sensor_on : R.drawable.sensor_off);
			sensor.setSelected(sensorState[i]);
		}
	}

	/** 0: the Read and Write buttons with the page dots; 1: the Monitor toggle. */
	public static void loadButtons(int type) {
		ViewGroup buttons = (ViewGroup) mLayout.findViewById(R.id.statusbar_buttons);
		buttons.removeAllViews();
		// Any type other than 1 loads the parameter buttons.
		inflater().inflate(type == 1 ? R.layout.monitor_buttons : R.layout.params_buttons, buttons);
	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		mLayout.setKeepScreenOn(keepScreenOn);
	}

	/** Draws the view into a PNG file on external storage and tells the user where it is. */
	public void saveScreenshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The millisecond time in the name gives each screenshot a new file.
		File file = new File(Environment.getExternalStorageDirectory(), "amwc_" + System.currentTimeMillis() + ".png");
		String message;
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			message = "Screenshot saved: " + file.getPath();
		} catch (Exception e) {
			Log.e(TAG, "Screenshot failed", e);
			message = "Screenshot failed: " + e.getMessage();
		}
		Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
	}

	/** A dialog with the app's name and version. */
	public void showAboutApp(Activity activity) {
		String version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Shows "?" when the package info cannot be read.
			version = "?";
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.icon)
			.setMessage(activity.getString(R.string.app_name) + " " + version)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
