/*
 * Checks the main activity's start-up and general controls under Robolectric. It covers the
 * version and status the app starts with, with and without stored preferences or Bluetooth, and
 * page flipping by swipes and by dot taps. It also covers the keep-screen-on menu item across
 * restarts, the about dialog and the exit item. Each test starts the app through the shared
 * AppRule field, and tearDown stops it. exitStatus and ExitException turn a call to System.exit
 * into a return value, so the exit test can check the status without ending the test run.
 */
package net.lanlero.andmultiwiiconf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.*;

/** Start, pages, keep screen on, about and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppRule app = new AppRule();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void startsOnVersion21WithNoDeviceSelected() {
		AndMultiWiiConf activity = app.start();
		// Version 2.1 is active version 4, and its layout has the POS row at 0.00.
		assertEquals(4, AndMultiWiiConf.getActiveVersion());
		assertEquals("0.00", app.field(R.id.valPos_P).getText().toString());
		assertEquals("No device selected", app.status());
	}

	@Test
	public void startsOnStoredVersionAndNamesLastDevice() {
		// The preferences are committed before start, so the activity reads version 1 and the last
		// device name when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("AndMultiWiiConf", Context.MODE_PRIVATE).edit()
				.putInt("DefaultMwcVersion", 1).putString("lastConnectedName", "MultiWii")
				.putString("lastConnectedMAC", AppRule.MAC).commit();
		AndMultiWiiConf activity = app.start();
		assertEquals(1, AndMultiWiiConf.getActiveVersion());
		assertNotNull(activity.findViewById(R.id.valVel_P));
		// Version 1 shows the VEL row but not the POS row of 2.1.
		assertNull(activity.findViewById(R.id.valPos_P));
		assertEquals("Last device: MultiWii", app.status());
	}

	@Test
	public void withoutBluetoothSaysSoAndCloses() {
		// With no adapter, the activity shows a toast and finishes itself.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		AndMultiWiiConf activity = app.start();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	private int dotColor(int id) {
		return ((TextView) app.activity.findViewById(id)).getCurrentTextColor();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void swipesFlipFivePagesWithTheirButtonsAndDots() {
		AndMultiWiiConf activity = app.start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
		// The colors are read before any swipe, while page 0 is shown, so on is the left dot's
		// color and off is the right dot's.
		int on = dotColor(R.id.flipperDotLeft);
		int off = dotColor(R.id.flipperDotRight);
		assertNotEquals(on, off);

		// swipe(true) moves one page forward and swipe(false) one page back.
		app.swipe(true);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(on, dotColor(R.id.flipperDotRight));
		assertEquals(off, dotColor(R.id.flipperDotLeft));
		app.swipe(true);
		assertNotNull(activity.findViewById(R.id.btnParamsRead));
		app.swipe(true);
		assertEquals(3, flipper.getDisplayedChild());
		assertNotNull(activity.findViewById(R.id.tglMonitor));
		// Each page's own views are in the tree only while it shows: the read button of page 2 is
		// gone on page 3, and the monitor toggle of pages 3 and 4 is gone on page 2.
		assertNull(activity.findViewById(R.id.btnParamsRead));
		app.swipe(true);
		assertEquals(4, flipper.getDisplayedChild());
		assertNotNull(activity.findViewById(R.id.tglMonitor));
		app.swipe(true); // no page after the graph
		assertEquals(4, flipper.getDisplayedChild());

		// the sensor graph draws its six series on page 4
		View graph = ((ViewGroup) activity.findViewById(R.id.MwcSensorsGraph)).getChildAt(0);
		// The graph is measured and laid out by hand to 320 by 300 so it has a size to draw at;
		// the NATIVE graphics mode makes the canvas write real pixels that can be read back.
		graph.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 320, 300);
		Bitmap bitmap = Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		int[] pixels = new int[320 * 300];
		bitmap.getPixels(pixels, 0, 320, 0, 0, 320, 300);
		boolean gyroX = false, accY = false;
		// One pixel of exactly each series color is enough, as anti-aliased edges blend with the
		// background.
		for (int pixel : pixels) {
			gyroX |= pixel == Color.rgb(201, 51, 52);
			accY |= pixel == Color.rgb(11, 251, 248);
		}
		assertTrue(gyroX && accY);

		app.swipe(false); // back over the graph
		assertEquals(3, flipper.getDisplayedChild());
		app.swipe(false);
		assertEquals(2, flipper.getDisplayedChild());
		assertNotNull(activity.findViewById(R.id.btnParamsWrite));
		assertNull(activity.findViewById(R.id.tglMonitor));
		// Two more steps back reach page 0.
		app.swipe(false);
		app.swipe(false);
		assertEquals(0, flipper.getDisplayedChild());
		app.swipe(false); // no page before the parameters
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(on, dotColor(R.id.flipperDotLeft));
	}

	@Test
	public void dotTapsFlipBetweenTheFirstTwoPages() {
		AndMultiWiiConf activity = app.start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
		int on = dotColor(R.id.flipperDotLeft);
		app.click(R.id.flipperDotLeftText); // already there
		assertEquals(0, flipper.getDisplayedChild());
		app.click(R.id.flipperDotRightText);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(on, dotColor(R.id.flipperDotRight));
		app.click(R.id.flipperDotRightText); // no further than page 1
		assertEquals(1, flipper.getDisplayedChild());
		app.click(R.id.flipperDotLeftText);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(on, dotColor(R.id.flipperDotLeft));
	}

	@Test
	public void keepScreenOnTogglesAndIsRemembered() {
		AndMultiWiiConf activity = app.start();
		View main = activity.findViewById(R.id.layout_parameters_main);
		assertFalse(main.getKeepScreenOn());
		app.menu(R.id.mnuKeepSreenOn);
		assertTrue(main.getKeepScreenOn());
		// Finishing and starting again shows the setting was stored, not only set on the view.
		activity.finish();
		assertTrue(app.start().findViewById(R.id.layout_parameters_main).getKeepScreenOn());
		app.menu(R.id.mnuKeepSreenOn);
		// app.activity is now the second activity, so the toggle is checked there.
		assertFalse(app.activity.findViewById(R.id.layout_parameters_main).getKeepScreenOn());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		app.start();
		app.menu(R.id.aboutApp);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
		assertEquals("AndMultiWiiConf", shadow.getTitle().toString());
		// The message joins the app name with its version name.
		assertEquals("AndMultiWiiConf 1.0", shadow.getMessage().toString());
	}

	/** Catches System.exit so that the test run goes on. */
	static int exitStatus(Runnable action) {
		// The current manager is kept and put back in finally, whether the action exits, returns
		// or throws.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}
			@Override
			public void checkExit(int status) { throw new ExitException(status); }
		});
		try {
			action.run();
			// MIN_VALUE is returned when the action never called System.exit.
			return Integer.MIN_VALUE;
		} catch (ExitException e) {
			return e.status;
		} finally {
			System.setSecurityManager(before);
		}
	}

	/**
	 * checkExit is allowed to throw a SecurityException, so System.exit passes it straight up to
	 * exitStatus, carrying the status that was asked for.
	 */
	static class ExitException extends SecurityException {
		final int status;
		ExitException(int status) { this.status = status; }
	}

	@Test
	public void exitEndsTheProcess() {
		app.start();
		// The exit menu item ends the process with status -1.
		assertEquals(-1, exitStatus(() -> app.menu(R.id.exitApp)));
	}
}
