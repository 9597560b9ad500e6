/*
 * Stand-in for the Bluetooth RFID reader (a device, not part of the project). Each tag id read
 * from standard input (decimal, one per line, as if the tag were held to the reader) becomes one
 * GAO tag record on standard output, in the form the app's RFIDParser.parseGAO reads: the id as
 * 12 hex digits whose 6 byte pairs are sent last pair first, 4 more characters ("0000") and CR LF.
 * Under Robolectric the test writes these records into the connected socket through
 * ShadowBluetoothSocket's input feeder.
 *
 * Start: java stubs/rfidreader/GaoReader.java   (then type tag ids, e.g. 173676264)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class GaoReader {

	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
		OutputStream out = System.out;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			out.write(record(Long.parseLong(line)));
			out.flush();
		}
	}

	static byte[] record(long tagId) {
		String hex = String.format("%012X", tagId);
		StringBuilder sb = new StringBuilder();
		for (int pair = 5; pair >= 0; pair--) {
			sb.append(hex, pair * 2, pair * 2 + 2);
		}
		sb.append("0000\r\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
