package net.lanlero.andmultiwiiconf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.MenuBuilder;

import net.lanlero.andmultiwiiconf.board.BoardStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sets up what a user's phone has: Bluetooth on, the board paired, and starts the app. */
class AppRule {
	static final String MAC = "00:11:22:33:44:55";
	static final String NAME = "MultiWii";

	final BluetoothAdapter adapter;
	final BluetoothDevice device;
	BoardStandIn board;
	ActivityController<AndMultiWiiConf> controller;
	AndMultiWiiConf activity;

	AppRule() {
		Application app = RuntimeEnvironment.getApplication();
		// Granting both permissions lets the app's Bluetooth connect and scan calls run without a
		// permission failure.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		// The board is the only paired device, so it is item 0 in DeviceListActivity, which
		// connect() taps.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	AndMultiWiiConf start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	AndMultiWiiConf start(Intent intent) {
		controller = Robolectric.buildActivity(AndMultiWiiConf.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** The board, on the socket the app will connect through. */
	BoardStandIn board() throws Exception {
		// Call this before the app connects, so that the board is listening on that socket when
		// the app connects.
		board = new BoardStandIn(device.createRfcommSocketToServiceRecord(null));
		return board;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms is the five seconds; idling each round runs what background threads
		// posted to the main looper.
		for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/**
	 * Opens the options menu as the window does and taps the item; false when the item is hidden
	 * or disabled, so that a user could not tap it.
	 */
	boolean menu(int id) {
		// A fresh menu each time, so that onPrepareOptionsMenu sets visibility and enablement from
		// the app's state now.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		if (!item.isVisible() || !item.isEnabled()) return false;
		activity.onOptionsItemSelected(item);
		idle();
		return true;
	}

	void click(int id) {
		View v = activity.findViewById(id);
		v.performClick();
		idle();
	}

	/**
	 * Starts the activity that the app asked for with startActivityForResult, lets the user act
	 * on it, and hands its result back to the app.
	 */
	<T extends Activity> T answer(Class<T> type, Consumer<T> user) {
		// Takes the next started-for-result intent, so each call answers one start.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		T started = Robolectric.buildActivity(type, request).setup().get();
		if (user != null) user.accept(started);
		idle();
		// Hands back the same request intent, so the app sees the request code it started with.
		shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
		return started;
	}

	/** Picks the paired board in DeviceListActivity, then connects, and waits for the link. */
	void connect() throws Exception {
		menu(R.id.findMAC);
		answer(DeviceListActivity.class, list -> {
			ListView paired = (ListView) list.findViewById(R.id.paired_devices);
			shadowOf(paired).performItemClick(0);
		});
		menu(R.id.connect);
		waitFor(() -> status().startsWith(activity.getString(R.string.connected_to)));
	}

	/** Chooses a version ("1.7" ... "2.1") in VersionChooseActivity. */
	void chooseVersion(String name) {
		menu(R.id.mwcVersion);
		shadowChooseVersion(name);
	}

	/** Answers the VersionChooseActivity that the app opened. */
	void shadowChooseVersion(String name) {
		answer(VersionChooseActivity.class, chooser -> {
			RadioGroup group = (RadioGroup) chooser.findViewById(R.id.choose_version_radiogroup);
			for (int n = 0; n < group.getChildCount(); n++) {
				RadioButton button = (RadioButton) group.getChildAt(n);
				// Buttons are matched on their label; a name with no button leaves the choice as
				// it was.
				if (button.getText().toString().equals(name)) button.performClick();
			}
			chooser.findViewById(R.id.choose_version_close).performClick();
		});
	}

	/**
	 * A horizontal swipe along the top of the page shown, over its column headers, to the next
	 * page or the one before.
	 */
	void swipe(boolean forward) {
		// Same order as the ViewFlipper's children, so the displayed child index picks the page
		// shown.
		int[] pages = { R.id.scrollView1, R.id.scrollView2, R.id.scrollView3, R.id.scrollView4, R.id.layout_parameters_main };
		View view = activity.findViewById(pages[((ViewFlipper) activity.findViewById(R.id.viewFlipperMain)).getDisplayedChild()]);
		long time = SystemClock.uptimeMillis() + 1000;
		// y 5 keeps the touch over the column headers; going from x 300 to 20 is forward, from 20
		// to 300 is back.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, forward ? 300 : 20, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, forward ? 20 : 300, 5, 0));
		idle();
	}

	RCEditText field(int id) {
		return (RCEditText) activity.findViewById(id);
	}

	String status() {
		return ((android.widget.TextView) activity.findViewById(R.id.status_bar)).getText().toString();
	}

	/** Ends the app's link and polling, then the board, so that no thread reaches the next test. */
	void stop() {
		if (activity != null) {
			// Read by reflection, so the field name must stay mWBTService's exact name:
			// mBTService.
			BTService link = ReflectionHelpers.getField(activity, "mBTService");
			if (link != null) link.stop();
			activity.stopAutoUpdate();
		}
		if (board != null) board.stop();
		// Clears Bluetooth device shadow state held between tests.
		ShadowBluetoothDevice.reset();
	}
}
