/*
 * Stand-in for a Honeywell DRM4000 dead-reckoning module on a serial port (no real device is
 * here). It streams EPOSN packets as the program reads them: 0D 0A 7E, packet id 88, data length
 * 80, 80 data bytes, checksum (sum of all bytes before it, mod 256). In the data, time is the
 * 32-bit little-endian value at offset 1, northing at 53 and easting at 57. The values come from
 * a sample file of rows "time_s northing easting" (numbers as the device sends them), sent at
 * their times and from the start again at the end.
 *
 * Usage: Drm4000StandIn PORT SAMPLE_FILE
 */
package standin.sensors;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class Drm4000StandIn {

	/** The EPOSN packet for a time (ms) and position. */
	public static byte[] packet(int timeMs, int northing, int easting) {
		byte[] packet = new byte[86];
		packet[0] = 0x0D;
		packet[1] = 0x0A;
		packet[2] = 0x7E;
		packet[3] = 88;
		packet[4] = 80;
		putLittleEndian(packet, 5 + 1, timeMs);
		putLittleEndian(packet, 5 + 53, northing);
		putLittleEndian(packet, 5 + 57, easting);
		int sum = 0;
		for (int i = 0; i < packet.length - 1; i++) {
			sum += packet[i] & 0xFF;
		}
		packet[packet.length - 1] = (byte) sum;
		return packet;
	}

	private static void putLittleEndian(byte[] bytes, int at, int value) {
		for (int i = 0; i < 4; i++) {
			bytes[at + i] = (byte) (value >> (8 * i));
		}
	}

	/** Sends a packet per row at the row's time, from the start again at the end. */
	public static void stream(List<double[]> rows, OutputStream out) throws IOException {
		double first = rows.get(0)[0];
		double period = rows.size() > 1 ? (rows.get(rows.size() - 1)[0] - first) / (rows.size() - 1) : 1;
		long start = System.nanoTime();
		for (long round = 0;; round++) {
			for (double[] row : rows) {
				double due = round * (rows.get(rows.size() - 1)[0] - first + period) + row[0] - first;
				SerialLink.sleepUntil(start, due);
				out.write(packet((int) Math.round(due * 1000), (int) Math.round(row[1]), (int) Math.round(row[2])));
				out.flush();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: Drm4000StandIn PORT SAMPLE_FILE");
			System.exit(2);
		}
		List<double[]> rows = SampleRows.rows(args[1], 3);
		System.out.println("DRM4000 stand-in: " + rows.size() + " positions from " + args[1]);
		stream(rows, new SerialLink(args[0]).out);
	}
}
