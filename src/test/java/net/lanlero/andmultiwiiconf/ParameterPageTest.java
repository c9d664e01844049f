/*
 * Checks the screen side of the parameters without a link for most tests: which fields and switch
 * boxes each version shows, that the screen returns exactly the values it was given, the box bits
 * set by the switches, the value slider, the effects of choosing a version, the local reset of
 * defaults and the saved screenshot. Views are gathered by walking a page's view tree and naming
 * them by resource id, so the checks do not depend on layout order. The app's private models and
 * helpers are reached by reflection.
 */
package net.lanlero.andmultiwiiconf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.lanlero.andmultiwiiconf.protocol.ProtocolNew;
import net.lanlero.andmultiwiiconf.protocol.ProtocolOld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;

/** The parameter and switch pages, the slider, version choice, local reset and screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ParameterPageTest {
	private final AppRule app = new AppRule();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * This reads the activity's own parameter object, the one the switches write into.
	 */
	private MwcParameters parameters() {
		return ReflectionHelpers.getField(app.activity, "mMwcParameters");
	}

	/**
	 * The walk is depth-first and includes the starting view itself.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) found.add(view);
		if (view instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) collect(((ViewGroup) view).getChildAt(n), type, found);
	}

	/**
	 * Names go into a sorted set, so the comparison ignores order and duplicates.
	 */
	private TreeSet<String> names(int page, Class<?> type) {
		List<View> views = new ArrayList<View>();
		collect(app.activity.findViewById(page), type, views);
		TreeSet<String> result = new TreeSet<String>();
		for (View v : views) result.add(app.activity.getResources().getResourceEntryName(v.getId()));
		return result;
	}

	/**
	 * These are the fields every version shows; the trailing space lets each version's own names
	 * be appended.
	 */
	private static final String PID = "valRoll_P valRoll_I valRoll_D valPitch_P valPitch_I valPitch_D valYaw_P valYaw_I valYaw_D "
			+ "valRCRate valRCExpo valRollPitch_RATE valYaw_Rate valThrPIDAttenuation valLevel_P valLevel_I ";

	@Test
	public void eachVersionShowsTheFieldsAndSwitchesItsParserReads() {
		app.start();
		String[][] versions = {
			{ "1.7", PID },
			{ "1.8", PID + "valAlt_P valAlt_I valAlt_D valVel_P valVel_I valVel_D valMag_P valPAlarm" },
			{ "1.9", PID + "valAlt_P valAlt_I valAlt_D valVel_P valVel_I valVel_D valMag_P valPAlarm" },
			{ "2.0", PID + "valAlt_P valAlt_I valAlt_D valVel_P valVel_I valVel_D valMag_P valPAlarm valGps_P valGps_I valGps_D valLevel_D" },
			{ "2.1", PID + "valAlt_P valAlt_I valAlt_D valPos_P valPos_I valPosR_P valPosR_I valPosR_D valNavR_P valNavR_I valNavR_D "
					+ "valLevel_D valMag_P valTHRMid valThrExpo valPAlarm" } };
		// These are the box counts for 1.7 to 2.1. Each page holds two AUX channels with three
		// positions each, so a page shows six switches per box.
		int[] boxes = { 5, 6, 8, 11, 14 };
		for (int v = 0; v < versions.length; v++) {
			app.chooseVersion(versions[v][0]);
			assertEquals(v, AndMultiWiiConf.getActiveVersion());
			assertEquals(versions[v][0], new TreeSet<String>(Arrays.asList(versions[v][1].trim().split(" "))),
					names(R.id.MwcParameters_first, RCEditText.class));
			TreeSet<String> first = names(R.id.MwcParameters_second, CheckBox.class);
			assertEquals(boxes[v] * 6, first.size());
			assertTrue(first.contains("chkLevel_AUX1_low") && first.contains("chkCamTrig_AUX2_high"));
			TreeSet<String> second = names(R.id.MwcParameters_third, CheckBox.class);
			// Before 2.0 the third page shows only a notice, because AUX3 and AUX4 are not
			// supported there.
			if (v < 3) {
				assertTrue(second.isEmpty());
				List<View> texts = new ArrayList<View>();
				collect(app.activity.findViewById(R.id.MwcParameters_third), TextView.class, texts);
				assertEquals(app.activity.getString(R.string.aux_not_supported), ((TextView) texts.get(0)).getText().toString());
			} else {
				assertEquals(boxes[v] * 6, second.size());
				assertTrue(second.contains("chkLevel_AUX3_low") && second.contains("chkPassThru_AUX4_high"));
			}
		}
		// After the loop the screen is on 2.1, and it still has the mid positions on the second
		// page.
		assertTrue(names(R.id.MwcParameters_second, CheckBox.class).contains("chkHeadAdj_AUX2_mid"));
	}

	@Test
	public void screenKeepsEveryValueOfEachVersion() {
		app.start();
		String[] versions = { "1.7", "1.8", "1.9", "2.0", "2.1" };
		MwcUIHelper helper = ReflectionHelpers.getField(app.activity, "mMwcUIHelper");
		int[][] switches = { { 17, 22 }, { 24, 30 }, { 24, 32 }, { 30, 52 }, { 35, 63 } }; // left off: no switch on screen
		for (int v = 0; v < versions.length; v++) {
			app.chooseVersion(versions[v]);
			int[] data = new int[64];
			// The first entry takes the value each version's data starts with, set here per
			// version.
			data[0] = v == 0 ? 'C' : v < 4 ? 'W' : 202;
			for (int n = 1; n < data.length; n++) { // 0.29 and 0.57 are not exact in binary
				// Entries outside each version's switch range get 29 to 99; n = 28 gives 57, so
				// 0.29 and 0.57 are both covered.
				data[n] = n >= switches[v][0] && n < switches[v][1] ? 0 : 29 + n % 71;
			}
			MwcParameters shown = new MwcParameters();
			shown.setParamsData(data);
			helper.setUIParams(shown, v);
			MwcParameters fromScreen = new MwcParameters();
			helper.getUIParams(fromScreen, v);
			assertArrayEquals(versions[v], shown.getParamsData(), fromScreen.getParamsData());
		}
	}

	/**
	 * Arm is box 5, so its word is bytes 10 and 11 of the box payload, low byte first.
	 */
	private int armWord() {
		byte[] boxes = parameters().getValues(4, 203);
		return (boxes[10] & 0xff) + ((boxes[11] & 0xff) << 8);
	}

	@Test
	public void switchesToggleTheirBoxBitsPerChannelAndPosition() {
		app.start();
		String[] positions = { "low", "mid", "high" };
		for (int aux = 1; aux <= 4; aux++) {
			for (int p = 0; p < 3; p++) {
				int id = app.activity.getResources().getIdentifier("chkArm_AUX" + aux + "_" + positions[p], "id", app.activity.getPackageName());
				app.click(id);
				// For AUX2 mid, (1 << 1) << 3 = 16, so exactly one bit is set for each switch.
				assertEquals((1 << p) << (3 * (aux - 1)), armWord());
				assertTrue(((CheckBox) app.activity.findViewById(id)).isChecked());
				app.click(id);
				assertEquals(0, armWord());
			}
		}
		// reading parameters ticks the boxes
		MwcParameters p = parameters();
		// Arm on AUX4 mid should tick only that box once the parameters are shown.
		p.setBoxActivation(5, 4, 2, true);
		MwcUIHelper helper = ReflectionHelpers.getField(app.activity, "mMwcUIHelper");
		helper.setUIParams(p, 4);
		assertTrue(((CheckBox) app.activity.findViewById(R.id.chkArm_AUX4_mid)).isChecked());
		assertFalse(((CheckBox) app.activity.findViewById(R.id.chkArm_AUX4_high)).isChecked());
	}

	@Test
	public void sliderPicksAValueInTheFieldsRangeAndDecimals() {
		app.start();
		app.field(R.id.valRoll_P).setText("3.3");
		app.click(R.id.valRoll_P);
		assertNull(ShadowDialog.getLatestDialog()); // slider off: the keyboard edits
		app.menu(R.id.mnuUseSlider);
		app.click(R.id.valRoll_P);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ValueChangeDialog);
		assertEquals("Roll P", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.value_bar);
		assertEquals(200, bar.getMax()); // 0 to 20 in steps of 0.1
		// 3.3 in steps of 0.1 puts the bar at 33.
		assertEquals(33, bar.getProgress());
		// Up, up, down moves 3.3 to 3.5 and back to 3.4.
		dialog.findViewById(R.id.btnUp).performClick();
		dialog.findViewById(R.id.btnUp).performClick();
		dialog.findViewById(R.id.btnDown).performClick();
		assertEquals("3.4", ((TextView) dialog.findViewById(R.id.red_text)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("3.4", app.field(R.id.valRoll_P).getText().toString());

		app.click(R.id.valRoll_I);
		dialog = ShadowDialog.getLatestDialog();
		bar = (SeekBar) dialog.findViewById(R.id.value_bar);
		assertEquals(1000, bar.getMax()); // 0 to 1 in steps of 0.001
		bar.setProgress(25);
		assertEquals("0.025", ((TextView) dialog.findViewById(R.id.red_text)).getText().toString());
		dialog.findViewById(R.id.cancel).performClick();
		// Cancel leaves the field at its previous value even though the bar had moved.
		assertEquals("0.000", app.field(R.id.valRoll_I).getText().toString());

		app.menu(R.id.mnuUseSlider); // off again
		// Without the reset, the dialog shown earlier would still count as the latest one.
		ShadowDialog.reset();
		app.click(R.id.valRoll_P);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void choosingAVersionSwitchesScreenProtocolAndPreference() {
		app.start();
		app.chooseVersion("1.9");
		assertEquals(2, AndMultiWiiConf.getActiveVersion());
		assertNotNull(app.activity.findViewById(R.id.valVel_P));
		assertTrue(ReflectionHelpers.getField(app.activity, "mMwcProtocol") instanceof ProtocolOld);
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("AndMultiWiiConf", Context.MODE_PRIVATE)
				.getInt("DefaultMwcVersion", -1));
		app.chooseVersion("2.1");
		assertTrue(ReflectionHelpers.getField(app.activity, "mMwcProtocol") instanceof ProtocolNew);
		assertNotNull(app.activity.findViewById(R.id.valNavR_D));
	}

	/**
	 * On 1.8, a reset fills in the version's defaults on the screen and sends nothing to the
	 * board.
	 */
	@Test
	public void resetShowsTheVersionsDefaultsWithoutTheBoard() throws Exception {
		app.start();
		app.chooseVersion("1.8");
		app.board();
		app.connect();
		app.waitFor(() -> app.field(R.id.valRoll_P).getText().toString().equals("3.3"));
		int writes = app.board.answers;
		assertTrue(app.menu(R.id.resetToDefaults));
		assertEquals("4.0", app.field(R.id.valRoll_P).getText().toString());
		assertEquals("0.030", app.field(R.id.valRoll_I).getText().toString());
		assertEquals("0.90", app.field(R.id.valRCRate).getText().toString());
		assertEquals("4.0", app.field(R.id.valMag_P).getText().toString());
		Thread.sleep(100);
		assertEquals(writes, app.board.answers); // nothing was asked of the board
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotIsSavedAsPng() throws Exception {
		app.start();
		View content = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
		// The content is given a fixed 320 by 400 size so there is something to draw.
		content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 320, 400);
		app.menu(R.id.saveScreenshot);
		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, files.length);
		assertEquals("Screenshot saved: " + files[0].getPath(), ShadowToast.getTextOfLatestToast());
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(files[0])) {
			assertEquals(4, in.read(head));
		}
		// Every PNG file starts with these four signature bytes.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}
}
