/*
 * Stand-in for an Xsens MTi motion tracker on a serial port (no real device is here).
 * It streams MTData messages (FA FF 32 LEN payload CHECKSUM, big-endian values, checksum makes
 * the bytes after the preamble sum to 0 mod 256) at 100 Hz with a sample counter that steps by
 * one, as a tracker in measurement mode does. The sample values come from a sample file of the
 * program (rows in the program's file order), replayed in real time and from the start again.
 *
 * Usage: XsensStandIn PORT SAMPLE_FILE [DATA_CONFIG]
 *   PORT         port name the program opens, e.g. /dev/ttyUSB0 (made with socat)
 *   DATA_CONFIG  the elements sent, as in the setting xsens_data_config
 *                (default SampleCount,AccGyroMag,Quaternion)
 */
package standin.sensors;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XsensStandIn {

	static final String DEFAULT_CONFIG = "SampleCount,AccGyroMag,Quaternion";
	private static final List<String> FILE_ORDER = Arrays.asList("SampleCount", "Temperature",
			"AccGyroMag", "Quaternion", "Position", "Velocity", "Status", "GPS");
	private static final List<String> PROTOCOL_ORDER = Arrays.asList("GPS", "Temperature",
			"AccGyroMag", "Quaternion", "Position", "Velocity", "Status", "SampleCount");

	/** Column of each configured element in a file row. */
	private final Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
	private final int rowLength;

	public XsensStandIn(String dataConfig) {
		List<String> config = Arrays.asList(dataConfig.replace(" ", "").split(","));
		int column = 0;
		for (String element : FILE_ORDER) {
			if (config.contains(element)) {
				columns.put(element, column);
				column += values(element);
			}
		}
		rowLength = column;
	}

	public int rowLength() {
		return rowLength;
	}

	private static int values(String element) {
		switch (element) {
		case "AccGyroMag":
			return 9;
		case "Quaternion":
			return 4;
		case "Position":
		case "Velocity":
			return 3;
		case "GPS":
			return 13;
		default:
			return 1;
		}
	}

	/** One MTData message for a file row; counter is the sample counter sent. */
	public byte[] message(double[] row, int counter) {
		ByteBuffer payload = ByteBuffer.allocate(2048);
		for (String element : PROTOCOL_ORDER) {
			Integer at = columns.get(element);
			if (at == null) {
				continue;
			}
			if (element.equals("SampleCount")) {
				payload.putShort((short) counter);
			} else if (element.equals("Status")) {
				payload.put((byte) Math.round(row[at]));
			} else if (element.equals("GPS")) {
				payload.putShort((short) Math.round(row[at] / 2)); // pressure, 2 Pa units
				payload.put((byte) Math.round(row[at + 1]));
				payload.putInt((int) Math.round(row[at + 2] * 1000)); // ITOW ms
				payload.putInt((int) Math.round(row[at + 3] * 1e7)); // latitude
				payload.putInt((int) Math.round(row[at + 4] * 1e7)); // longitude
				payload.putInt((int) Math.round(row[at + 5] * 1000)); // altitude mm
				for (int i = 6; i < 9; i++) {
					payload.putInt((int) Math.round(row[at + i] * 100)); // velocity cm/s
				}
				payload.putInt((int) Math.round(row[at + 9] * 1000)); // horizontal accuracy mm
				payload.putInt((int) Math.round(row[at + 10] * 1000)); // vertical accuracy mm
				payload.putInt((int) Math.round(row[at + 11] * 100)); // speed accuracy cm/s
				payload.put((byte) Math.round(row[at + 12]));
			} else {
				for (int i = 0; i < values(element); i++) {
					payload.putFloat((float) row[at + i]);
				}
			}
		}
		int length = payload.position();
		int header = length > 254 ? 6 : 4;
		byte[] message = new byte[header + length + 1];
		message[0] = (byte) 0xFA;
		message[1] = (byte) 0xFF;
		message[2] = 0x32;
		if (length > 254) {
			message[3] = (byte) 0xFF;
			message[4] = (byte) (length >> 8);
			message[5] = (byte) length;
		} else {
			message[3] = (byte) length;
		}
		System.arraycopy(payload.array(), 0, message, header, length);
		int sum = 0;
		for (int i = 1; i < message.length - 1; i++) {
			sum += message[i] & 0xFF;
		}
		message[message.length - 1] = (byte) -sum;
		return message;
	}

	/** Sends the rows at 100 Hz in real time, from the start again at the end, until out fails. */
	public void stream(List<double[]> rows, OutputStream out) throws IOException {
		long start = System.nanoTime();
		for (int counter = 0;; counter++) {
			double elapsed = counter / 100.0;
			SerialLink.sleepUntil(start, elapsed);
			out.write(message(SampleRows.at(rows, elapsed), counter & 0xFFFF));
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: XsensStandIn PORT SAMPLE_FILE [DATA_CONFIG]");
			System.exit(2);
		}
		XsensStandIn device = new XsensStandIn(args.length > 2 ? args[2] : DEFAULT_CONFIG);
		List<double[]> rows = SampleRows.rows(args[1], device.rowLength());
		System.out.println("Xsens stand-in: " + rows.size() + " samples from " + args[1]);
		device.stream(rows, new SerialLink(args[0]).out);
	}
}
