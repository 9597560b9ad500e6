/*
 * Base for Honeywell binary packets. execute reads one packet framed by three start bytes and
 * checks the packet id, the data length and the checksum, in that order. Only when all three match
 * does it copy the payload into data. Subclasses supply the expected id and length and decode
 * fields from data.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * a block of data sent by a sensor
 * 
 */
public abstract class AbstractCommand extends Command {

	public static final int HEADER_BYTES = 5;
	public static final int TRAILER_BYTES = 1;
	public static final int MAX_PACKET_DATA_SIZE = 80;
	public static final int[] START_BYTES = { 13, 10, 126 };
	private static final Logger log = Logger.getLogger(AbstractCommand.class);

	protected int[] data = null;

	@Override
	public void execute(OutputStream os, InputStream is) {

		setValid(false);

		// For an 80-byte payload the packet is 86 ints: three start bytes, id, length, payload and
		// checksum.
		int packetSize = getDataLength() + HEADER_BYTES + TRAILER_BYTES;

		int[] tmpData = executeContinous(is, START_BYTES, packetSize);
		if (tmpData != null) {

			boolean bytesOk = true;
			if (tmpData[START_BYTES.length] != getPacketId()) {
				bytesOk = false;
				log.error("received packet id " + tmpData[START_BYTES.length] + " instead of expected " + getPacketId());
			}
			if (bytesOk && (tmpData[START_BYTES.length + 1]) != getDataLength()) {
				bytesOk = false;
				log.error("data length " + tmpData[START_BYTES.length + 1] + " instead of expected " + getDataLength());
			}

			if (bytesOk) {
				if (!testChecksum(tmpData)) {
					bytesOk = false;
					log.error("checksum failed");
				}
			}

			if (bytesOk) {
				// data is replaced only when id, length and checksum match. Otherwise the previous array is
				// kept.
				data = new int[getDataLength()];
				System.arraycopy(tmpData, HEADER_BYTES, data, 0, data.length);
			}
			setValid(bytesOk);

		}

	}

	protected abstract int getDataLength();

	protected abstract int getPacketId();

	/**
	 * Reads four bytes little-endian from startIndex, with the byte at startIndex+3 most
	 * significant; bytes FF FF FF FF build 4294967295, which the int cast turns into -1.
	 */
	public static int extractSignedLong(int[] bytes, int startIndex) {

		long tmpValue = 0;
		for (int i = startIndex + 3; i >= startIndex; i--) {
			tmpValue <<= 8;
			tmpValue |= bytes[i];
		}

		return (int) tmpValue;
	}

	/**
	 * Sums every int except the last, start bytes included, modulo 256: a sum of 300 must match a
	 * trailing 44.
	 */
	private static boolean testChecksum(int[] bytes) {

		int checksum = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			checksum += bytes[i];
		}
		checksum %= 256;
		return checksum == bytes[bytes.length - 1];
	}

}
