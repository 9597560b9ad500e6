/*
 * Stand-in for a MicroStrain 3DM-GX orientation sensor on a serial port (no real device is here).
 * It answers the requests the program sends, replies with a leading echo byte, 16-bit big-endian
 * words and a 16-bit checksum (echo byte plus all words):
 *   0x0C           gyro-stabilized quaternion and vectors (31 bytes)
 *   0xF1           serial number (5 bytes)
 *   0x28 00 A      EEPROM word at address A (7 bytes)
 *   0x29 71 00 A 00 V AA   write V to EEPROM address A (7 bytes, V read back)
 *   0x10 00 C      continuous mode with command C, 0 stops it (7 bytes)
 * The EEPROM starts with timer tick words 1, 1, 256, 256 (6.5536 ms a tick); writes last until
 * the stand-in ends. The sensor values come from a sample file of the program (14 columns:
 * time s, acc xyz m/s^2, rate xyz rad/s, magnetic field xyz, q0..q3), replayed in real time
 * from the first sample asked for, and from the start again at the end.
 *
 * Usage: MicroStrainStandIn PORT SAMPLE_FILE
 */
package standin.sensors;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MicroStrainStandIn {

	private static final int SERIAL_NUMBER = 1234;
	private static final int[] TICK_ADDRESSES = { 238, 240, 242, 246 };

	private final List<double[]> rows;
	private final Map<Integer, Integer> eeprom = new HashMap<Integer, Integer>();
	/** Start of the replay: the first sample asked for. */
	private long start = -1;
	private volatile int continuousCommand = 0;

	public MicroStrainStandIn(List<double[]> rows) {
		this.rows = rows;
		eeprom.put(238, 1);
		eeprom.put(240, 1);
		eeprom.put(242, 256);
		eeprom.put(246, 256);
	}

	private double tickSeconds() {
		double tick = 1;
		for (int address : TICK_ADDRESSES) {
			tick *= eeprom.get(address);
		}
		return tick * 1e-7;
	}

	private static byte[] reply(int echo, int... words) {
		byte[] reply = new byte[1 + 2 * words.length + 2];
		reply[0] = (byte) echo;
		int sum = echo;
		for (int i = 0; i < words.length; i++) {
			reply[1 + 2 * i] = (byte) (words[i] >> 8);
			reply[2 + 2 * i] = (byte) words[i];
			sum += words[i] & 0xFFFF;
		}
		reply[reply.length - 2] = (byte) (sum >> 8);
		reply[reply.length - 1] = (byte) sum;
		return reply;
	}

	/** Reply to 0x0C: the sample due now, with the timer ticks since the start. */
	synchronized byte[] sample() {
		if (start < 0) {
			start = System.nanoTime();
		}
		double elapsed = (System.nanoTime() - start) / 1e9;
		double[] r = SampleRows.at(rows, elapsed);
		double acc = 32768000.0 / 7000.0 / 9.81;
		double rate = 32768000.0 / 10000.0;
		double mag = 32768000.0 / 2000.0;
		return reply(0x0C, word(r[10] * 8192), word(r[11] * 8192), word(r[12] * 8192), word(r[13] * 8192),
				word(r[7] * mag), word(r[8] * mag), word(r[9] * mag),
				word(r[1] * acc), word(r[2] * acc), word(r[3] * acc),
				word(r[4] * rate), word(r[5] * rate), word(r[6] * rate),
				(int) Math.round(elapsed / tickSeconds()) & 0xFFFF);
	}

	private static int word(double value) {
		return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value))) & 0xFFFF;
	}

	/** Answers the requests read from in on out until in ends. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int command = in.read();
			byte[] answer;
			if (command < 0) {
				return;
			} else if (command == 0x0C) {
				answer = sample();
			} else if (command == 0xF1) {
				answer = reply(0xF1, SERIAL_NUMBER);
			} else if (command == 0x28) {
				int address = (next(in) << 8) | next(in);
				Integer value = eeprom.get(address);
				answer = reply(0x28, value == null ? 0 : value, 0);
			} else if (command == 0x29) {
				int[] b = { next(in), next(in), next(in), next(in), next(in), next(in) };
				if (b[0] != 0x71 || b[5] != 0xAA) {
					continue;
				}
				int address = (b[1] << 8) | b[2];
				int value = (b[3] << 8) | b[4];
				eeprom.put(address, value);
				System.out.println("EEPROM " + address + " := " + value);
				answer = reply(0x29, value, 0);
			} else if (command == 0x10) {
				int mode = (next(in) << 8) | next(in);
				answer = reply(0x10, mode, 0);
				startContinuous(mode, out);
			} else {
				continue;
			}
			synchronized (out) {
				out.write(answer);
				out.flush();
			}
		}
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/** Sends the 0x0C reply once a tick while the mode is 0x0C. */
	private void startContinuous(final int mode, final OutputStream out) {
		boolean running = continuousCommand != 0;
		continuousCommand = mode;
		if (running || mode != 0x0C) {
			return;
		}
		Thread stream = new Thread(() -> {
			try {
				while (continuousCommand == 0x0C) {
					SerialLink.sleep(Math.max(1, Math.round(tickSeconds() * 1000)));
					synchronized (out) {
						out.write(sample());
						out.flush();
					}
				}
			} catch (IOException e) {
				continuousCommand = 0;
			}
		}, "MicroStrain continuous mode");
		stream.setDaemon(true);
		stream.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: MicroStrainStandIn PORT SAMPLE_FILE");
			System.exit(2);
		}
		List<double[]> rows = SampleRows.rows(args[1], 14);
		System.out.println("MicroStrain stand-in: " + rows.size() + " samples from " + args[1]);
		SerialLink link = new SerialLink(args[0]);
		new MicroStrainStandIn(rows).serve(link.in, link.out);
	}
}
