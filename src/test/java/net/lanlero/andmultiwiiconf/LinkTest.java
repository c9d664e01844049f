/*
 * Runs the app against a BoardStandIn on a Robolectric Bluetooth socket, covering device choice,
 * the connection states, reads and writes for every version, monitoring, calibration, reset and
 * exit. Most tests start the activity, connect through AppRule, then poll with waitFor, because
 * the link runs on other threads while the main looper only advances when idled. Two tests call
 * BTService.nextReply and the ProtocolNew framing directly, and one decodes each old version's
 * frame without a connection.
 */
package net.lanlero.andmultiwiiconf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import net.lanlero.andmultiwiiconf.board.BoardStandIn;
import net.lanlero.andmultiwiiconf.protocol.ProtocolNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth link and both protocols against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Each test builds a new AppRule, so Bluetooth is switched on and the board is paired afresh
	 * each time.
	 */
	private final AppRule app = new AppRule();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Field values are compared as shown text, so these checks also cover each field's number of
	 * decimals.
	 */
	private String text(int id) {
		return app.field(id).getText().toString();
	}

	private boolean checked(int id) {
		return ((CheckBox) app.activity.findViewById(id)).isChecked();
	}

	/**
	 * This has to run before app.start(); index 2 is version 1.9, which the app then starts on
	 * instead of 2.1.
	 */
	private void storeVersion(int version) {
		RuntimeEnvironment.getApplication().getSharedPreferences("AndMultiWiiConf", Context.MODE_PRIVATE).edit()
				.putInt("DefaultMwcVersion", version).commit();
	}

	@Test
	public void findDeviceListsPairedAndFoundDevicesAndReturnsThePick() {
		app.start();
		app.menu(R.id.findMAC);
		app.answer(DeviceListActivity.class, list -> {
			ListView paired = (ListView) list.findViewById(R.id.paired_devices);
			assertEquals("MultiWii\n" + AppRule.MAC, paired.getAdapter().getItem(0));
			list.findViewById(R.id.button_scan).performClick();
			assertTrue(app.adapter.isDiscovering());
			BluetoothDevice other = app.adapter.getRemoteDevice("66:77:88:99:AA:BB");
			shadowOf(other).setName("Other");
			// Found devices reach the list only through this broadcast, and the finished-discovery
			// broadcast ends the scan.
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
			list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			app.idle();
			ListView found = (ListView) list.findViewById(R.id.new_devices);
			assertEquals("Other\n66:77:88:99:AA:BB", found.getAdapter().getItem(0));
			shadowOf(paired).performItemClick(0);
		});
		assertEquals("Selected device: MultiWii", app.status());
	}

	@Test
	public void findDeviceWithBluetoothOffAsksToSwitchItOn() {
		app.start();
		shadowOf(app.adapter).setEnabled(false);
		app.menu(R.id.findMAC);
		DeviceListActivity list = app.answer(DeviceListActivity.class, null);
		// The list activity ends with RESULT_ENABLE_BT instead of a device, and the app answers by
		// asking the system to enable Bluetooth.
		assertEquals(AndMultiWiiConf.RESULT_ENABLE_BT, shadowOf(list).getResultCode());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void statusFollowsConnectAndDisconnect() throws Exception {
		app.start();
		// Blocking connect holds the link in its connecting state, so the test can check that
		// status before releasing it.
		shadowOf(app.board().socket()).blockConnect();
		app.menu(R.id.findMAC);
		app.answer(DeviceListActivity.class, list -> shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0));
		// Disconnect stays hidden or disabled until a connection exists, so menu() returns false.
		assertFalse(app.menu(R.id.disconnect));
		app.menu(R.id.connect);
		app.waitFor(() -> app.status().equals("Connecting to: MultiWii"));
		shadowOf(app.board.socket()).unblockConnect();
		app.waitFor(() -> app.status().equals("Connected to: MultiWii"));
		// The MAC of the last connection is saved to the activity's own preferences.
		assertEquals(AppRule.MAC, app.activity.getPreferences(Context.MODE_PRIVATE).getString("lastConnectedMAC", ""));
		// 3.3 is the Roll P that the board reports unless a test sets another value.
		app.waitFor(() -> text(R.id.valRoll_P).equals("3.3")); // parameters asked for at once
		assertFalse(app.menu(R.id.connect));
		app.menu(R.id.disconnect);
		assertEquals("Not connected", app.status());
		assertTrue(app.menu(R.id.connect));
	}

	@Test
	public void failedConnectIsToldAndWaits() throws Exception {
		app.start();
		// With the socket closed before the app uses it, the connect attempt fails.
		app.board().socket().close(); // the board does not answer
		app.menu(R.id.findMAC);
		app.answer(DeviceListActivity.class, list -> shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0));
		app.menu(R.id.connect);
		app.waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Waiting for: MultiWii", app.status());
	}

	@Test
	public void lostLinkIsToldAndWaits() throws Exception {
		app.start();
		app.board();
		app.connect();
		app.board.stop(); // the board goes away
		app.waitFor(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Waiting for: MultiWii", app.status());
	}

	/**
	 * No version is stored, so the app runs 2.1 and reads through MSP.
	 */
	@Test
	public void readFillsFieldsAndSwitchesOnVersion21() throws Exception {
		app.start();
		BoardStandIn board = app.board();
		board.p[BoardStandIn.NAVR] = 17;
		board.d[BoardStandIn.POSR] = 123;
		board.thrMid = 45;
		board.powerTrigger = 200;
		// Box 5 is Arm. Each AUX channel takes three bits (low, mid, high): 4 is bit 2, AUX1 high,
		// and 2 * 512 = 1024 is bit 10 = 3 * 3 + 1, AUX4 mid.
		board.box[5] = 4 + 2 * 512; // Arm on AUX1 high and AUX4 mid
		app.connect();
		// Misc is the last of the four parameter requests, so once its alarm value shows, the
		// earlier replies should already be applied.
		app.waitFor(() -> text(R.id.valPAlarm).equals("200"));
		assertEquals("3.3", text(R.id.valRoll_P));
		assertEquals("1.7", text(R.id.valNavR_P));
		// P values are shown in tenths and D values in thousandths, so 17 becomes 1.7 and 123
		// becomes 0.123.
		assertEquals("0.123", text(R.id.valPosR_D));
		assertEquals("0.45", text(R.id.valTHRMid));
		assertEquals("0.90", text(R.id.valRCRate));
		assertTrue(checked(R.id.chkArm_AUX1_high) && checked(R.id.chkArm_AUX4_mid));
		assertFalse(checked(R.id.chkArm_AUX1_low) || checked(R.id.chkLevel_AUX1_high));

		// The read button asks the board again, so a change on the board shows up on screen.
		board.p[BoardStandIn.ROLL] = 52;
		app.click(R.id.btnParamsRead);
		app.waitFor(() -> text(R.id.valRoll_P).equals("5.2"));
	}

	@Test
	public void readFillsFieldsAndSwitchesOnVersion19() throws Exception {
		storeVersion(2);
		app.start();
		BoardStandIn board = app.board();
		board.p[BoardStandIn.VEL] = 15;
		board.rcRate = 45;
		board.powerTrigger = 300;
		// Bit 5 = 3 * 1 + 2 is AUX2 high, and index 7 is the GpsHold box.
		board.box[7] = 32; // GpsHold on AUX2 high
		app.connect();
		app.waitFor(() -> text(R.id.valPAlarm).equals("300"));
		assertEquals("1.5", text(R.id.valVel_P));
		assertEquals("0.90", text(R.id.valRCRate)); // 45 / 50 before 2.1
		assertTrue(checked(R.id.chkGpsHold_AUX2_high));
	}

	@Test
	public void writeSendsFieldsAndSwitchesOnVersion21() throws Exception {
		app.start();
		app.board();
		app.connect();
		app.waitFor(() -> text(R.id.valRoll_P).equals("3.3"));
		app.field(R.id.valRoll_P).setText("5.5");
		app.field(R.id.valNavR_D).setText("0.081");
		app.field(R.id.valThrExpo).setText("0.57");
		app.field(R.id.valPAlarm).setText("250");
		app.click(R.id.chkHeadAdj_AUX3_high);
		app.click(R.id.btnParamsWrite);
		// The test takes the first EEPROM write as the sign that a Write has finished sending.
		app.waitFor(() -> app.board.eepromWrites == 1);
		BoardStandIn board = app.board;
		// 5.5 is sent in tenths as 55, and 0.081 in thousandths as 81.
		assertEquals(55, board.p[BoardStandIn.ROLL]);
		assertEquals(81, board.d[BoardStandIn.NAVR]);
		assertEquals(57, board.thrExpo);
		assertEquals(250, board.powerTrigger);
		// 256 is bit 8 = 3 * 2 + 2, AUX3 high, on box 13, the HeadAdj box.
		assertEquals(256, board.box[13]);
		assertEquals(28, board.payloadSize[203]); // two bytes for each of the 14 boxes
		// The pause gives the board time to answer the SET requests before the screen is checked.
		Thread.sleep(200);
		app.idle();
		assertEquals("5.5", text(R.id.valRoll_P)); // the board's answers to SET leave the screen alone
	}

	/**
	 * Each pass chooses one old version, reads, edits, writes, then undoes its changes on both
	 * sides so the next pass starts again from the board's defaults.
	 */
	@Test
	public void writeSendsEachOldVersionsFrame() throws Exception {
		app.start();
		app.board();
		String[] names = { "1.7", "1.8", "1.9", "2.0" };
		int[] lastBox = { R.id.chkCamTrig_AUX2_high, R.id.chkArm_AUX2_high, R.id.chkGpsHold_AUX2_high, R.id.chkBeeper_AUX4_low };
		// 32 is bit 5, AUX2 high, and 512 is bit 9 = 3 * 3 + 0, AUX4 low, on each version's last
		// box.
		int[] lastBit = { 32, 32, 32, 512 };
		app.connect();
		for (int v = 0; v < 4; v++) {
			app.chooseVersion(names[v]);
			app.click(R.id.btnParamsRead);
			app.waitFor(() -> text(R.id.valRCRate).equals("1.80")); // 90 / 50
			app.field(R.id.valYaw_P).setText("7." + v);
			app.field(R.id.valRCRate).setText("1.00");
			// Version 1.7 has no alarm field, so the alarm is only edited and checked from 1.8 on.
			if (v > 0) app.field(R.id.valPAlarm).setText("30" + v);
			app.click(lastBox[v]);
			int writes = app.board.parameterWrites;
			app.click(R.id.btnParamsWrite);
			app.waitFor(() -> app.board.parameterWrites == writes + 1);
			// "7.v" is stored in tenths, so on 1.9 the field 7.2 reaches the board as 72.
			assertEquals(names[v], 70 + v, app.board.p[BoardStandIn.YAW]);
			assertEquals(names[v], 50, app.board.rcRate);
			// The last box index comes from the version's box list, so 1.7 checks box 4 and 2.0
			// box 10.
			assertEquals(names[v], lastBit[v], app.board.box[MwcUIHelper.boxList(v).size() - 1]);
			if (v > 0) assertEquals(names[v], 300 + v, app.board.powerTrigger);
			// Resetting the board restores the values the next pass waits for, and the second
			// click clears the box ticked above.
			app.board.resetConf();
			app.click(lastBox[v]);
		}
	}

	@Test
	public void monitorPollsTheBoardUntilToggledOff() throws Exception {
		app.start();
		BoardStandIn board = app.board();
		board.box[0] = 1; // Level (ACC) on AUX1 low, where AUX1 is
		app.connect();
		app.waitFor(() -> text(R.id.valRoll_P).equals("3.3"));
		// Three forward swipes go from the first page to the fourth, the one holding the monitor
		// toggle.
		for (int n = 0; n < 3; n++) app.swipe(true);
		ToggleButton monitor = (ToggleButton) app.activity.findViewById(R.id.tglMonitor);
		monitor.performClick();
		ProgressBar motor1 = (ProgressBar) app.activity.findViewById(R.id.pbMotor1);
		ProgressBar throttle = (ProgressBar) app.activity.findViewById(R.id.pbThrottle);
		app.waitFor(() -> motor1.getProgress() > 0 && throttle.getProgress() > 0);
		int first = motor1.getProgress();
		app.waitFor(() -> motor1.getProgress() != first); // the bars follow the board
		assertTrue(motor1.getProgress() >= 100 && motor1.getProgress() < 900); // 1100 to 1899 us over 1000 to 2000
		app.waitFor(() -> app.activity.findViewById(R.id.btnACC).isSelected()); // the status every 15 polls
		assertFalse(app.activity.findViewById(R.id.btnBARO).isSelected());
		// The graph series is a private static list, read by reflection.
		java.util.List<Double> gyroX = org.robolectric.util.ReflectionHelpers.getStaticField(MwcGraph.class, "seriesGyroX");
		assertNotEquals(10.0, gyroX.get(gyroX.size() - 1), 0.0); // the graph took a sample

		// a Read while monitoring is applied once
		board.p[BoardStandIn.ROLL] = 61;
		// The read button sits on the first page, so the test swipes back three pages.
		for (int n = 0; n < 3; n++) app.swipe(false);
		app.click(R.id.btnParamsRead);
		app.waitFor(() -> text(R.id.valRoll_P).equals("6.1"));
		// Once the read has been applied, the values polled afterwards must not change the field,
		// so 6.2 never appears.
		board.p[BoardStandIn.ROLL] = 62;
		Thread.sleep(200);
		app.idle();
		assertEquals("6.1", text(R.id.valRoll_P));

		for (int n = 0; n < 3; n++) app.swipe(true);
		// The toggle is looked up again after the swipes.
		monitor = (ToggleButton) app.activity.findViewById(R.id.tglMonitor);
		assertTrue(monitor.isChecked()); // still polling
		monitor.performClick();
		// The first pause lets any request already sent be answered; after that the answer count
		// must stay the same for 300 ms.
		Thread.sleep(200);
		int answers = board.answers;
		Thread.sleep(300);
		assertEquals(answers, board.answers);
	}

	@Test
	public void closingTheScreenEndsPollingAndTheLink() throws Exception {
		app.start();
		BoardStandIn board = app.board();
		app.connect();
		for (int n = 0; n < 3; n++) app.swipe(true);
		app.click(R.id.tglMonitor);
		app.waitFor(() -> board.answers > 10);
		// The polling thread is found as the one whose stack holds a frame of AndMultiWiiConf or
		// one of its inner classes, since startsWith also matches their "$" names.
		Thread poller = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(AndMultiWiiConf.class.getName())))
				.findFirst().get().getKey();
		BTService link = org.robolectric.util.ReflectionHelpers.getField(app.activity, "mBTService");
		// This takes the activity through its full shutdown, the path used when the screen closes.
		app.controller.pause().stop().destroy();
		poller.join(1000);
		assertFalse(poller.isAlive());
		// State 0 is what the link reports once it is closed.
		assertEquals(0, link.getState());
	}

	@Test
	public void calibrationsReachTheBoard() throws Exception {
		app.start();
		app.board();
		assertFalse(app.menu(R.id.calibrateACC)); // not connected
		app.connect();
		app.menu(R.id.calibrateACC);
		app.menu(R.id.calibrateMAG);
		app.waitFor(() -> app.board.accCalibrations == 1 && app.board.magCalibrations == 1);
		// The toast is checked after both calibrations, so it is the one from the last.
		assertEquals("   Calibration executed\nWait for process to finish", ShadowToast.getTextOfLatestToast());
		app.chooseVersion("1.7"); // no magnetometer
		assertFalse(app.menu(R.id.calibrateMAG));
		app.menu(R.id.calibrateACC);
		app.waitFor(() -> app.board.accCalibrations == 2);
	}

	@Test
	public void resetOnVersion21AsksTheBoardAndReadsBack() throws Exception {
		app.start();
		app.board().p[BoardStandIn.ROLL] = 77;
		app.connect();
		app.waitFor(() -> text(R.id.valRoll_P).equals("7.7"));
		// On 2.1 the reset goes to the board, and the screen then shows the defaults read back
		// from it.
		app.menu(R.id.resetToDefaults);
		app.waitFor(() -> text(R.id.valRoll_P).equals("3.3"));
		assertEquals(1, app.board.resets);
	}

	@Test
	public void exitClosesTheLinkFirst() throws Exception {
		app.start();
		app.board();
		app.connect();
		// The exit menu item is expected to end with status -1, and the link must already be
		// closed by then.
		assertEquals(-1, StartTest.exitStatus(() -> app.menu(R.id.exitApp)));
		app.idle();
		assertEquals("Not connected", app.status());
	}

	@Test
	public void buttonsWithoutADeviceSayNoneIsSelected() {
		app.start();
		app.click(R.id.btnParamsRead);
		assertEquals("No device selected!", ShadowToast.getTextOfLatestToast());
		for (int n = 0; n < 3; n++) app.swipe(true);
		ToggleButton monitor = (ToggleButton) app.activity.findViewById(R.id.tglMonitor);
		monitor.performClick();
		// The toggle turns itself off again when no device is chosen.
		assertFalse(monitor.isChecked());
	}

	/**
	 * Replies are built with the request framing and then the third byte is set to '>'; the
	 * checksum does not cover that byte, so it stays valid. reply(104, 1, 2, 3, 4) ends with 4 ^
	 * 104 ^ 1 ^ 2 ^ 3 ^ 4 = 104.
	 */
	private static byte[] reply(int id, int... payload) {
		byte[] body = new byte[payload.length];
		for (int n = 0; n < payload.length; n++) body[n] = (byte) payload[n];
		byte[] frame = ProtocolNew.request(id, body);
		frame[2] = '>';
		return frame;
	}

	/**
	 * The stream holds a noise byte, a reply with a bad checksum, an error reply and a good motor
	 * reply. Fed byte by byte, only the motor reply comes out, only after its last byte, and
	 * nothing is left pending.
	 */
	@Test
	public void repliesAreCutWholeFromAStreamInPieces() {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] motor = reply(104, 1, 2, 3, 4);
		byte[] bad = reply(105, 9, 9);
		// Flipping the low bit of the checksum makes this reply fail the check.
		bad[bad.length - 1] ^= 1;
		byte[] error = reply(112);
		error[2] = '!';
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write('x'); // noise before a reply
		stream.write(bad, 0, bad.length);
		stream.write(error, 0, error.length);
		stream.write(motor, 0, motor.length);
		byte[] all = stream.toByteArray();
		byte[] got = null;
		for (byte b : all) { // one byte at a time
			assertNull(got);
			pending.write(b);
			// Version index 4 makes nextReply look for MSP replies.
			got = BTService.nextReply(pending, 4);
		}
		assertArrayEquals(motor, got);
		assertEquals(0, pending.size());

		// old versions: a frame of the version's size that starts and ends with its letter
		byte[] frame = new byte[MwcConstants.SERIAL_FRAME_SIZE[1]];
		frame[0] = 'M';
		frame[frame.length - 1] = 'M';
		// An 'M' inside the frame must not be taken as its end.
		frame[5] = 'M';
		// The leading 'A' is not version 1.8's letter, so it has to be skipped as noise.
		pending.write('A');
		pending.write(frame, 0, 60);
		// With only 60 bytes of the frame in, no reply comes out yet.
		assertNull(BTService.nextReply(pending, 1));
		pending.write(frame, 60, frame.length - 60);
		assertArrayEquals(frame, BTService.nextReply(pending, 1));
		assertNull(BTService.nextReply(pending, 1));
	}

	@Test
	public void mspRequestsCarrySizeIdAndChecksum() {
		assertArrayEquals(new byte[] { '$', 'M', '<', 0, 112, 112 }, new ProtocolNew().request(112, null));
		// The misc payload for version 2.1 is two bytes long, the same length as the frame built
		// by hand below.
		byte[] payload = new MwcParameters().getValues(4, 207);
		byte[] misc = new ProtocolNew().setMISC(4, new byte[] { 44, 1 });
		assertArrayEquals(new byte[] { '$', 'M', '<', 2, (byte) 207, 44, 1, (byte) (2 ^ 207 ^ 44 ^ 1) }, misc);
		assertEquals(2, payload.length);
		assertEquals(4 * 6, new ProtocolNew().readPARAMS(4).length);
	}

	@Test
	public void eachOldFrameDecodesIntoTheBoardsValues() throws Exception {
		app.start();
		BoardStandIn board = app.board();
		int[] boxes = { 5, 6, 8, 11 };
		for (int v = 0; v < 4; v++) {
			// The version is set directly on the static field, without the chooser, so each frame
			// is parsed as that version.
			org.robolectric.util.ReflectionHelpers.setStaticField(AndMultiWiiConf.class, "mActiveMwcVersion", v);
			board.p[BoardStandIn.ROLL] = 40 + v;
			board.i[BoardStandIn.LEVEL] = 11 + v;
			board.d[BoardStandIn.VEL] = 7 + v;
			board.p[BoardStandIn.GPS] = 21 + v;
			board.yawRate = 3 + v;
			board.powerTrigger = 500 + v;
			// Read as octal, each digit is one AUX channel: 041 is AUX1 low (1) and AUX2 high (4),
			// and 07041 also sets all three AUX4 positions (7).
			board.box[boxes[v] - 1] = v == 3 ? 07041 : 041; // octal: a digit per AUX channel
			DataProcessor processor = new DataProcessor();
			byte[] frame = board.frame(v);
			assertTrue(processor.setData(frame, frame.length));
			MwcParameters params = new MwcParameters();
			params.setParamsData(processor.getParameters(v));
			String name = MwcConstants.MWC_VERSIONS_LIST_NAME[v];
			assertEquals(name, (40 + v) / 10.0, params.getByteP_ROLL(), 1e-9);
			assertEquals(name, (11 + v) / 1000.0, params.getByteI_LEVEL(), 1e-9);
			// Version 1.7 has no VEL D, so it reads as 0.
			assertEquals(name, v == 0 ? 0 : 7 + v, params.getByteD_VEL(), 1e-9);
			// GPS P is only expected on 2.0, where 24 reads as 2.4.
			assertEquals(name, v == 3 ? 2.4 : 0, params.getByteP_GPS(), 1e-9);
			assertEquals(name, (3 + v) / 100.0, params.getYawRate(), 1e-9);
			assertEquals(name, v == 0 ? 0 : 500 + v, params.getByteP_ALARM(), 1e-9);
			assertTrue(name, params.getBoxActivation(boxes[v] - 1, 1, 1) && params.getBoxActivation(boxes[v] - 1, 2, 4));
			assertEquals(name, v == 3, params.getBoxActivation(boxes[v] - 1, 4, 4));
			float[] channels = processor.getChannels(v);
			// Motor 1 is channel 0, RC channel 4 is channel 11, and the third accelerometer axis
			// is sensor 5, in every old frame.
			assertEquals(name, board.motor[0], channels[0], 0);
			assertEquals(name, board.rc[3], channels[11], 0);
			assertEquals(name, board.acc[2], processor.getSensors(v)[5], 0);
		}
	}
}
