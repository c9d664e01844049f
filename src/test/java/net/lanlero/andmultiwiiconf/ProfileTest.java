/*
 * Drives the app's profile features under Robolectric and checks their results on disk and on
 * screen. Saving through the profile screen writes a .mwc file whose bytes are asserted, and
 * loading lists only the active version's files and restores the fields. A long press shares a
 * file, and a VIEW intent opens one. Each test starts the app through the shared AppRule field,
 * and tearDown stops it. The save and load helpers open the profile screen from the menu and act
 * on it in the callback given to answer.
 */
package net.lanlero.andmultiwiiconf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: save, list, load, share, and open a .mwc file. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * A new instance is made for each test, since JUnit builds the class once per test method, so
	 * no screen state carries over.
	 */
	private final AppRule app = new AppRule();

	@After
	public void tearDown() {
		app.stop();
	}

	private static File profile(String name) {
		// Profiles live in the amwc folder of external storage; profile("quad") is amwc/quad.mwc
		// there, the file the app should write for the name quad.
		return new File(Environment.getExternalStorageDirectory(), "amwc/" + name + ".mwc");
	}

	private String text(int id) {
		return app.field(id).getText().toString();
	}

	private void save(String name) {
		app.menu(R.id.saveProfile);
		app.answer(ProfileListActivity.class, screen -> {
			((EditText) screen.findViewById(R.id.save_profile_name)).setText(name);
			screen.findViewById(R.id.button_profile_save).performClick();
		});
	}

	private ListView load(java.util.function.Consumer<ListView> user) {
		app.menu(R.id.readProfile);
		// A one-slot array lets the callback hand the list out, because a lambda cannot assign a
		// local variable.
		ListView[] list = new ListView[1];
		app.answer(ProfileListActivity.class, screen -> {
			list[0] = (ListView) screen.findViewById(R.id.found_profiles);
			user.accept(list[0]);
		});
		return list[0];
	}

	@Test
	public void savesTheScreenOnVersion21AsVersionByteAndAByteAValue() throws Exception {
		app.start();
		app.field(R.id.valRoll_P).setText("4.7");
		app.field(R.id.valNavR_D).setText("0.080");
		app.field(R.id.valTHRMid).setText("0.50");
		app.click(R.id.chkArm_AUX2_mid);
		save("quad");
		byte[] bytes = Files.readAllBytes(profile("quad").toPath());
		// 4.7, 0.080 and 0.50 appear as 47, 80 and 50, each field scaled to a whole byte by its
		// own number of decimals, and the first byte holds the version as 21.
		assertEquals(65, bytes.length);
		assertEquals(21, bytes[0]);
		assertEquals(202, bytes[1] & 0xff);
		assertEquals(47, bytes[2]);
		assertEquals(80, bytes[22]);
		assertEquals(50, bytes[34]);
		assertEquals(16, bytes[36 + 5]); // Arm, AUX2 mid
	}

	@Test
	public void savesTheScreenOnAnOldVersion() throws Exception {
		app.start();
		app.chooseVersion("1.8");
		app.field(R.id.valVel_P).setText("1.5");
		app.field(R.id.valPAlarm).setText("90");
		save("old");
		byte[] bytes = Files.readAllBytes(profile("old").toPath());
		// Version 1.8 writes a shorter file of 33 bytes, with 18 first and the letter W after it;
		// 1.5 lands as 15.
		assertEquals(33, bytes.length);
		assertEquals(18, bytes[0]);
		assertEquals('W', bytes[1]);
		assertEquals(15, bytes[14]);
		assertEquals(90, bytes[31]);
	}

	@Test
	public void listsTheActiveVersionsProfilesAndLoadsThePick() throws Exception {
		app.start();
		app.field(R.id.valRoll_P).setText("6.6");
		app.field(R.id.valPosR_I).setText("0.33");
		app.click(R.id.chkHeadAdj_AUX1_low);
		save("fast");
		app.chooseVersion("1.8");
		save("old");
		// Back on 2.1, the box is unchecked and both fields are changed, so the asserts after
		// loading can only pass if the profile restores them.
		app.chooseVersion("2.1");
		app.click(R.id.chkHeadAdj_AUX1_low);
		app.field(R.id.valRoll_P).setText("1.0");
		app.field(R.id.valPosR_I).setText("0.00");
		load(list -> {
			// Only fast is listed, because old was saved under 1.8; each item shows the file name
			// and its version on two lines.
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("fast.mwc\nVer: 2.1", list.getAdapter().getItem(0));
			shadowOf(list).performItemClick(0);
		});
		assertEquals("6.6", text(R.id.valRoll_P));
		assertEquals("0.33", text(R.id.valPosR_I));
		assertTrue(((android.widget.CheckBox) app.activity.findViewById(R.id.chkHeadAdj_AUX1_low)).isChecked());
	}

	@Test
	public void longPressSharesTheProfile() throws Exception {
		app.start();
		save("shared");
		app.menu(R.id.readProfile);
		// The profile screen is built from the intent the menu started rather than through answer,
		// so the test keeps the screen and can read the chooser it starts.
		Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		ProfileListActivity screen = org.robolectric.Robolectric.buildActivity(ProfileListActivity.class, request).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.found_profiles);
		// Without a measure and layout the list has no child views, and getChildAt(0) would give
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 300, 300);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/mwc", share.getType());
		assertEquals(Uri.fromFile(profile("shared")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void openingAFileOfAnotherVersionSwitchesToIt() throws Exception {
		// The folder is made by hand because the app has not started yet; x only names a file
		// inside it.
		profile("x").getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(profile("from_mail"))) {
			int[] data = MwcConstants.DEFAULT_VALUES[2].clone();
			data[1] = 55; // P of ROLL
			data[data.length - 1] = 120; // power alarm
			// 19 in the version byte selects 1.9, active version 2; write(int) keeps the low byte
			// of each value, so 55 and 120 fit as they are.
			out.write(19);
			for (int value : data) out.write(value);
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(profile("from_mail"))).putExtra("from", "mail");
		app.start(view);
		assertEquals(2, AndMultiWiiConf.getActiveVersion());
		assertEquals("5.5", text(R.id.valRoll_P));
		assertEquals("120", text(R.id.valPAlarm));
		// The 1.9 layout has no POS row, which shows the layout was switched too.
		assertNull(app.activity.findViewById(R.id.valPos_P));
	}

	@Test
	public void aMissingOrEmptyFileChangesNothing() throws Exception {
		app.start();
		app.field(R.id.valRoll_P).setText("2.2");
		profile("x").getParentFile().mkdirs();
		// An empty file and a path that does not exist are fed to the same load result, and
		// neither may change the roll P field.
		new FileOutputStream(profile("empty")).close();
		for (String path : new String[] { profile("empty").getPath(), profile("gone").getPath() }) {
			Intent result = new Intent().putExtra(ProfileListActivity.SELECTED_PROFILE_NAME, path);
			// onActivityResult is called directly with the result the profile screen would return,
			// skipping the screen itself.
			app.activity.onActivityResult(AndMultiWiiConf.REQUEST_PROFILE_ACTION, AndMultiWiiConf.RESULT_LOAD_PROFILE, result);
			assertEquals("2.2", text(R.id.valRoll_P));
		}
		// loadProfile reports the empty file as a failure by returning false.
		assertFalse(new MwcProfiles(new MwcParameters()).loadProfile(profile("empty").getPath()));
	}
}
