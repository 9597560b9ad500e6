/*
 * Describes packet id 88 with an 80-byte payload and decodes time, northing and easting as
 * little-endian 32-bit values at payload offsets 1, 53 and 57.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.Command;

public class CommandEPOSN extends AbstractCommand {

	public static final int PACKET_ID = 88;
	public static final int DATA_LENGTH = 80;
	public static final int TIME_IDX = 1;
	public static final int NORTHING_IDX = 53;
	public static final int EASTING_IDX = 57;

	@Override
	protected int getDataLength() {
		return DATA_LENGTH;
	}

	@Override
	protected int getPacketId() {
		return PACKET_ID;
	}

	@Override
	public Command getInstance() {
		return new CommandEPOSN();
	}

	/**
	 * Reads data, which stays null until a valid packet arrives, so a call before then throws
	 * NullPointerException.
	 */
	@Override
	public double getTime() {
		return extractSignedLong(data, TIME_IDX);
	}

	public long getNorthing() {
		return extractSignedLong(data, NORTHING_IDX);
	}

	public long getEasting() {
		return extractSignedLong(data, EASTING_IDX);
	}

}
