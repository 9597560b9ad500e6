/*
 * Base for sensor commands exchanging bytes, held as ints, over a stream pair: executePoll writes
 * a request and reads a fixed-size reply, and executeContinous finds a start-byte sequence and
 * reads the rest of the packet. On an IOException both return null and clear the valid flag.
 */
package at.ixdavan.bauinf.sensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class Command {
	private static final Logger log = Logger.getLogger(Command.class);
	private boolean valid = false;

	protected final int[] executePoll(OutputStream os, InputStream is, int[] cmd,
			int resultSize) {
		int[] data = new int[resultSize];
		try {
			for (int i = 0; i < cmd.length; i++) {
				os.write(cmd[i]);
			}
			os.flush();

			// A short reply, caused by end of stream, returns null instead of a partly filled
			// array.
			int count = readData(is, data, 0, resultSize);
			if (count != resultSize) {
				log.error("could only read " + count + " instead of "
						+ resultSize + " bytes from sensor");
				data = null;
			}

		} catch (IOException e) {
			log.error("could not execute command", e);
			data = null;
			setValid(false);
		}

		return data;
	}

	/**
	 * Stops after maxRead bytes or at end of stream; input needs startIdx + maxRead slots.
	 */
	protected final static int readData(InputStream is, int[] input,
			final int startIdx, final int maxRead) throws IOException {
		int in = 0;
		int count = 0;

		while (count < maxRead && (in = is.read()) >= 0) {
			input[startIdx + count] = in;
			count++;
		}

		return count;
	}

	protected final int[] executeContinous(InputStream is,
			final int[] START_BYTES, int packetSize) {
		int[] data = new int[packetSize];

		// first check, if start_byte correct
		int tmp;
		int bytesRead;
		int bytesToRead;
		int startByteIdx = 0;
		try {
			while ((tmp = is.read()) >= 0) {
				int n = 0;
				if (startByteIdx >= START_BYTES.length || tmp == START_BYTES[startByteIdx]) {
					n = startByteIdx + 1;
					data[startByteIdx] = tmp;
				} else {
					startByteIdx = 0;
					log.debug("byte read was not correct start byte");
					// A mismatching byte may itself begin a new match: with start bytes A B, the
					// input A A B restarts at the second A and then matches.
					if (tmp == START_BYTES[0]) {
						n = 1;
						data[0] = tmp;
					}
				}

				if (n >= START_BYTES.length) {
					// Start bytes fill data[0..length-1]; with 2 of them in a 10-byte packet, 8
					// more are read.
					bytesToRead = packetSize - START_BYTES.length;
					bytesRead = readData(is, data, n, bytesToRead);
					if (bytesRead == bytesToRead) {
						break;
					} else {
						// incomplete packet: start searching for the start bytes again
						n = 0;
					}
				}
				startByteIdx = n;
			}

		} catch (IOException e) {
			log.error("could not execute command", e);
			data = null;
			setValid(false);
		}

		return data;
	}

	public abstract double getTime();

	public abstract void execute(final OutputStream os, final InputStream is);

	public abstract Command getInstance();

	public final boolean isValid() {
		return valid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}
}
