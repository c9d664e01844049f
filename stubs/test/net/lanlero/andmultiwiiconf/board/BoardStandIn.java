/*
 * Stand-in for the flight controller board (a device) at the other end of the Bluetooth link,
 * on Robolectric's Bluetooth socket. A thread reads what the app wrote and writes the answers
 * that the board of the app's active version would give, built from the state kept here:
 * parameters, box bits, RC channels, motors and sensors that move from one answer to the next.
 * Writes and SET commands are stored; calibrations, EEPROM writes and resets are counted.
 */
package net.lanlero.andmultiwiiconf.board;

import android.bluetooth.BluetoothSocket;

import net.lanlero.andmultiwiiconf.AndMultiWiiConf;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class BoardStandIn {
	/** PID rows, as the firmware keeps them. */
	public static final int ROLL = 0, PITCH = 1, YAW = 2, ALT = 3, VEL = 4, GPS = 5, POS = 6, POSR = 7, NAVR = 8,
			LEVEL = 9, MAG = 10;
	/** Frame sizes of versions 1.7 to 2.0, and the parameter write frames. */
	private static final int[] FRAME = { 84, 115, 117, 155 };
	private static final int[] WRITE_FRAME = { 32, 32, 34, 54 };
	private static final int[] BOXES = { 5, 6, 8, 11, 14 };

	public final int[] p = new int[11], i = new int[11], d = new int[11];
	public int rcRate, rcExpo, rollPitchRate, yawRate, dynThrPID, thrMid, thrExpo, powerTrigger;
	public final int[] box = new int[14];
	/** RC roll, pitch, yaw, throttle, AUX1-4, in microseconds; AUX channels stay where set. */
	public final int[] rc = { 1500, 1500, 1500, 1000, 1000, 1000, 1000, 1000 };
	public final int[] motor = new int[8];
	public final int[] acc = new int[3], gyro = new int[3], mag = new int[3];
	public int accCalibrations, magCalibrations, eepromWrites, resets, parameterWrites;
	/** The payload size of the last MSP request with each id. */
	public final int[] payloadSize = new int[256];
	/** How many answers were sent; the moving values follow it. */
	public volatile int answers;

	private final BluetoothSocket socket;
	private final InputStream fromApp;
	private final OutputStream toApp;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean running = true;
	private final Thread thread;

	/** Attaches to the socket that the app connects through, and starts answering. */
	public BoardStandIn(BluetoothSocket socket) {
		this.socket = socket;
		ShadowBluetoothSocket shadow = shadowOf(socket);
		fromApp = shadow.getOutputStreamSink();
		toApp = shadow.getInputStreamFeeder();
		resetConf();
		move();
		thread = new Thread(this::run, "board-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public BluetoothSocket socket() {
		return socket;
	}

	public void stop() {
		running = false;
		thread.interrupt();
	}

	/** The firmware's defaults, as RESET_CONF restores them. */
	public synchronized void resetConf() {
		int[][] pid = { { 33, 30, 23 }, { 33, 30, 23 }, { 68, 45, 0 }, { 64, 25, 24 }, { 0, 0, 0 }, { 11, 0, 0 },
				{ 11, 0, 0 }, { 20, 8, 45 }, { 14, 20, 80 }, { 90, 10, 100 }, { 40, 0, 0 } };
		for (int n = 0; n < pid.length; n++) { p[n] = pid[n][0]; i[n] = pid[n][1]; d[n] = pid[n][2]; }
		rcRate = 90; rcExpo = 65; rollPitchRate = 0; yawRate = 0; dynThrPID = 0; thrMid = 50; thrExpo = 0;
		powerTrigger = 0;
		Arrays.fill(box, 0);
	}

	private void run() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				int n = fromApp.read(buffer);
				if (n < 0) return;
				pending.write(buffer, 0, n);
				handle();
			} catch (IOException e) {
				// the app's last writing thread ended: wait for the next write
				try { Thread.sleep(5); } catch (InterruptedException stop) { return; }
			}
		}
	}

	private void handle() throws IOException {
		byte[] data = pending.toByteArray();
		int at = 0, version = AndMultiWiiConf.getActiveVersion();
		while (at < data.length) {
			int used = version <= 3 ? oldCommand(data, at, version) : mspCommand(data, at);
			if (used == 0) break;
			at += used;
		}
		pending.reset();
		pending.write(data, at, data.length - at);
	}

	/** One command of versions 1.7 to 2.0; returns the bytes used, 0 when more are needed. */
	private int oldCommand(byte[] data, int at, int version) throws IOException {
		char command = (char) data[at];
		if (command == 'C' || command == 'W') {
			if (data.length - at < WRITE_FRAME[version]) return 0;
			storeWrite(Arrays.copyOfRange(data, at, at + WRITE_FRAME[version]), version);
			return WRITE_FRAME[version];
		}
		synchronized (this) {
			if (command == 'A' || command == 'M') send(frame(version));
			else if (command == 'D' || command == 'S') accCalibrations++;
			else if (command == 'E') magCalibrations++;
		}
		return 1;
	}

	private synchronized void storeWrite(byte[] w, int version) {
		int at = 1;
		at = readPid(w, at, ROLL, 3); at = readPid(w, at, PITCH, 3); at = readPid(w, at, YAW, 3);
		if (version >= 1) { at = readPid(w, at, ALT, 3); at = readPid(w, at, VEL, 3); }
		if (version == 3) at = readPid(w, at, GPS, 3);
		at = readPid(w, at, LEVEL, version == 3 ? 3 : 2);
		if (version >= 1) p[MAG] = w[at++] & 0xff;
		if (version == 3) at += 2;
		rcRate = w[at++] & 0xff; rcExpo = w[at++] & 0xff; rollPitchRate = w[at++] & 0xff; yawRate = w[at++] & 0xff;
		dynThrPID = w[at++] & 0xff;
		for (int b = 0; b < BOXES[version]; b++) {
			box[b] = w[at++] & 0xff;
			if (version == 3) box[b] += (w[at++] & 0xff) << 6;
		}
		if (version >= 1) powerTrigger = (w[at] & 0xff) + ((w[at + 1] & 0xff) << 8);
		parameterWrites++;
	}

	private int readPid(byte[] w, int at, int row, int terms) {
		p[row] = w[at++] & 0xff;
		if (terms > 1) i[row] = w[at++] & 0xff;
		if (terms > 2) d[row] = w[at++] & 0xff;
		return at;
	}

	/** The answer frame of versions 1.7 to 2.0, in the order the firmware sends it. */
	public synchronized byte[] frame(int version) {
		move();
		Out o = new Out();
		char letter = version == 0 ? 'A' : 'M';
		o.w8(letter);
		if (version >= 1) o.w8(version + 17);
		for (int a : acc) o.w16(a);
		for (int g : gyro) o.w16(version == 3 ? g * 8 : g);
		if (version >= 1) for (int m : mag) o.w16(version == 3 ? m * 3 : m);
		o.w16(answers % 100); // baro
		o.w16(answers % 360); // heading
		for (int s = 0; s < (version == 3 ? 8 : 4); s++) o.w16(1500);
		for (int m = 0; m < (version == 0 ? 6 : 8); m++) o.w16(motor[m]);
		for (int c : rc) o.w16(c);
		o.w8(present(version));
		o.w8(mode());
		o.w16(3000); // cycle time
		if (version == 3) o.w16(0); // i2c errors
		o.w16(version == 3 ? 120 : 12); // angles
		o.w16(version == 3 ? -50 : -5);
		o.w8(3); // multi type
		writePid(o, ROLL, 3); writePid(o, PITCH, 3); writePid(o, YAW, 3);
		if (version >= 1) { writePid(o, ALT, 3); writePid(o, VEL, 3); }
		if (version == 3) writePid(o, GPS, 3);
		writePid(o, LEVEL, version == 3 ? 3 : 2);
		if (version >= 1) o.w8(p[MAG]);
		if (version == 3) { o.w8(0); o.w8(0); }
		o.w8(rcRate); o.w8(rcExpo); o.w8(rollPitchRate); o.w8(yawRate); o.w8(dynThrPID);
		for (int b = 0; b < BOXES[version]; b++) {
			if (version == 3) { o.w8(box[b] & 0x3f); o.w8(box[b] >> 6); } else o.w8(box[b]);
		}
		if (version == 3) { o.w16(0); o.w16(0); o.w16(6); o.w8(1); o.w8(answers & 1); }
		if (version >= 1) { o.w8(0); o.w16(powerTrigger); o.w8(120); for (int n = 0; n < 4; n++) o.w16(n); }
		o.w8(letter);
		byte[] frame = o.toByteArray();
		if (frame.length != FRAME[version]) throw new IllegalStateException("frame " + frame.length);
		return frame;
	}

	private void writePid(Out o, int row, int terms) {
		o.w8(p[row]);
		if (terms > 1) o.w8(i[row]);
		if (terms > 2) o.w8(d[row]);
	}

	/** One MSP request; returns the bytes used, 0 when more are needed. */
	private int mspCommand(byte[] data, int at) throws IOException {
		int left = data.length - at;
		if (data[at] != '$') return 1;
		if (left < 6) return 0;
		if (data[at + 1] != 'M' || data[at + 2] != '<') return 1;
		int size = data[at + 3] & 0xff, id = data[at + 4] & 0xff;
		if (left < size + 6) return 0;
		payloadSize[id] = size;
		byte[] payload = Arrays.copyOfRange(data, at + 5, at + 5 + size);
		int checksum = size ^ id;
		for (byte b : payload) checksum ^= b & 0xff;
		if (checksum != (data[at + 5 + size] & 0xff)) reply('!', id, new Out());
		else reply('>', id, msp(id, payload));
		return size + 6;
	}

	/** The answer to one MSP command; null for an unknown command. */
	private synchronized Out msp(int id, byte[] in) {
		Out o = new Out();
		int at = 0;
		switch (id) {
		case 100: o.w8(210); o.w8(3); o.w8(0); o.w32(0); break;
		case 101: o.w16(3500); o.w16(0); o.w16(0x1f); o.w32(mode()); break;
		case 102: move(); for (int a : acc) o.w16(a); for (int g : gyro) o.w16(g * 8); for (int m : mag) o.w16(m * 3); break;
		case 104: move(); for (int m : motor) o.w16(m); break;
		case 105: move(); for (int c : rc) o.w16(c); break;
		case 111: o.w8(rcRate); o.w8(rcExpo); o.w8(rollPitchRate); o.w8(yawRate); o.w8(dynThrPID); o.w8(thrMid); o.w8(thrExpo); break;
		case 112:
			for (int row : new int[] { ROLL, PITCH, YAW, ALT, POS, POSR, NAVR, LEVEL, MAG }) writePid(o, row, 3);
			break;
		case 113: for (int b : box) o.w16(b); break;
		case 114: o.w16(powerTrigger); break;
		case 202:
			for (int row : new int[] { ROLL, PITCH, YAW, ALT, POS, POSR, NAVR, LEVEL, MAG }) {
				p[row] = in[at++] & 0xff; i[row] = in[at++] & 0xff; d[row] = in[at++] & 0xff;
			}
			break;
		case 203: for (int b = 0; b < box.length; b++) box[b] = (in[2 * b] & 0xff) + ((in[2 * b + 1] & 0xff) << 8); break;
		case 204:
			rcRate = in[0] & 0xff; rcExpo = in[1] & 0xff; rollPitchRate = in[2] & 0xff; yawRate = in[3] & 0xff;
			dynThrPID = in[4] & 0xff; thrMid = in[5] & 0xff; thrExpo = in[6] & 0xff;
			break;
		case 205: accCalibrations++; break;
		case 206: magCalibrations++; break;
		case 207: powerTrigger = (in[0] & 0xff) + ((in[1] & 0xff) << 8); break;
		case 208: resetConf(); resets++; break;
		case 250: eepromWrites++; break;
		default: return null;
		}
		return o;
	}

	private void reply(char direction, int id, Out payload) throws IOException {
		if (payload == null) { direction = '!'; payload = new Out(); }
		byte[] body = payload.toByteArray();
		Out o = new Out();
		o.w8('$'); o.w8('M'); o.w8(direction); o.w8(body.length); o.w8(id);
		int checksum = body.length ^ id;
		for (byte b : body) { o.w8(b); checksum ^= b & 0xff; }
		o.w8(checksum);
		send(o.toByteArray());
	}

	private void send(byte[] answer) throws IOException {
		toApp.write(answer);
		toApp.flush();
		answers++;
	}

	/** Sensors and outputs move a step for each answer. */
	private void move() {
		double t = answers / 4.0;
		for (int n = 0; n < 3; n++) {
			acc[n] = (int) (200 * Math.sin(t + n));
			gyro[n] = (int) (100 * Math.cos(t + n));
			mag[n] = (int) (50 * Math.sin(t / 2 + n));
		}
		for (int m = 0; m < 8; m++) motor[m] = 1100 + (answers * 37 + m * 100) % 800;
		for (int c = 0; c < 4; c++) rc[c] = (c == 3 ? 1000 : 1300) + (answers * 23 + c * 50) % 400;
	}

	/** Sensors the board has: ACC, BARO, MAG, GPS (old versions add the nunchuk bit first). */
	private int present(int version) {
		return version == 0 ? 0x0e : 0x1e;
	}

	/** Bit n is set when box n is switched on by the positions of AUX1-AUX4. */
	private int mode() {
		int positions = 0;
		for (int a = 0; a < 4; a++) {
			int v = rc[4 + a];
			positions |= (v < 1300 ? 1 : v < 1700 ? 2 : 4) << (3 * a);
		}
		int mode = 0;
		for (int b = 0; b < box.length; b++) if ((box[b] & positions) != 0) mode |= 1 << b;
		return mode;
	}

	/** The state that the app's writes reach, for the start command to print. */
	@Override
	public synchronized String toString() {
		return "P " + Arrays.toString(p) + " I " + Arrays.toString(i) + " D " + Arrays.toString(d)
				+ " rc rate " + rcRate + " expo " + rcExpo + " rates " + rollPitchRate + "/" + yawRate + " TPA " + dynThrPID
				+ " thr " + thrMid + "/" + thrExpo + " alarm " + powerTrigger + " boxes " + Arrays.toString(box)
				+ " writes " + parameterWrites + " eeprom " + eepromWrites + " calibrations " + accCalibrations + "/"
				+ magCalibrations + " resets " + resets;
	}

	private static class Out extends ByteArrayOutputStream {
		void w8(int v) { write(v & 0xff); }
		void w16(int v) { w8(v); w8(v >> 8); }
		void w32(int v) { w16(v); w16(v >> 16); }
	}
}
