/*
 * Parses one comma-split $GPGSA sentence into final fields by fixed position and can rebuild the
 * sentence text with toString. The constructor reads indexes 1 to 17 and splits the last field on
 * '*' into VDOP and checksum. needsMoreInfo returns false, so the reading loop in NMEACommand
 * finishes with this single line and addNewPacket has nothing to merge. Fields that arrive empty
 * are already "NaN" when parsed, and toString strips "NaN" again so they print as empty.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

//GPS DOP and active satellites. Overall Satellite data. GPS receiver operating mode, list of satellite vehicle PRNs used for position fix and DOP values.
//$GPGSA,Mode1,Mode2,Satellites Used in Ch1,Satellites Used in Ch2,.. ,Satellites Used in Ch12,PDOP,HDOP,VDOP*Checksum
public class GSAElement implements NMEAElement {

	public final String MODE1;
	public final double MODE2;
	public final double SATELLITES_ON_CHANNEL_1;
	public final double SATELLITES_ON_CHANNEL_2;
	public final double SATELLITES_ON_CHANNEL_3;
	public final double SATELLITES_ON_CHANNEL_4;
	public final double SATELLITES_ON_CHANNEL_5;
	public final double SATELLITES_ON_CHANNEL_6;
	public final double SATELLITES_ON_CHANNEL_7;
	public final double SATELLITES_ON_CHANNEL_8;
	public final double SATELLITES_ON_CHANNEL_9;
	public final double SATELLITES_ON_CHANNEL_10;
	public final double SATELLITES_ON_CHANNEL_11;
	public final double SATELLITES_ON_CHANNEL_12;
	public final double PDOP;
	public final double HDOP;
	public final double VDOP;
	public final String CHECKSUM;

	/**
	 * Needs at least 18 entries; index 0 holds the sentence tag and is not stored. "NaN" parses to
	 * Double.NaN, while any other non-numeric text throws NumberFormatException.
	 */
	public GSAElement(String[] input) {
		MODE1 = input[1];
		MODE2 = Double.parseDouble(input[2]);
		SATELLITES_ON_CHANNEL_1 = Double.parseDouble(input[3]);
		SATELLITES_ON_CHANNEL_2 = Double.parseDouble(input[4]);
		SATELLITES_ON_CHANNEL_3 = Double.parseDouble(input[5]);
		SATELLITES_ON_CHANNEL_4 = Double.parseDouble(input[6]);
		SATELLITES_ON_CHANNEL_5 = Double.parseDouble(input[7]);
		SATELLITES_ON_CHANNEL_6 = Double.parseDouble(input[8]);
		SATELLITES_ON_CHANNEL_7 = Double.parseDouble(input[9]);
		SATELLITES_ON_CHANNEL_8 = Double.parseDouble(input[10]);
		SATELLITES_ON_CHANNEL_9 = Double.parseDouble(input[11]);
		SATELLITES_ON_CHANNEL_10 = Double.parseDouble(input[12]);
		SATELLITES_ON_CHANNEL_11 = Double.parseDouble(input[13]);
		SATELLITES_ON_CHANNEL_12 = Double.parseDouble(input[14]);
		PDOP = Double.parseDouble(input[15]);
		HDOP = Double.parseDouble(input[16]);
		// A last field such as "1.2*3A" splits into "1.2" and "3A"; without a '*', or with nothing
		// after it, index 1 does not exist and the constructor throws.
		String[] lastParamSplitted = splitLastParam(input[17]);
		// A field like "*3A" is not empty as a whole, so the caller's "NaN" substitution misses it
		// and the empty part before '*' is mapped to NaN here.
		VDOP = lastParamSplitted[0].isEmpty() ? Double.NaN : Double.parseDouble(lastParamSplitted[0]);
		CHECKSUM = lastParamSplitted[1];
	}

	private String[] splitLastParam(String param) {
		return param.split("\\*");
	}

	@Override
	public boolean needsMoreInfo() {
		return false;
	};

	@Override
	public void addNewPacket(String[] input) {
	};

	@Override
	public String toString() {
		// Numbers print in Java double form, so a channel value of 5 comes out as "5.0" and the
		// text differs from the received sentence.
		String command = "$GPGSA," + MODE1 + "," + MODE2 + "," + SATELLITES_ON_CHANNEL_1 + "," + SATELLITES_ON_CHANNEL_2
				+ "," + SATELLITES_ON_CHANNEL_3 + "," + SATELLITES_ON_CHANNEL_4 + "," + SATELLITES_ON_CHANNEL_5
				+ "," + SATELLITES_ON_CHANNEL_6 + "," + SATELLITES_ON_CHANNEL_7 + "," + SATELLITES_ON_CHANNEL_8
				+ "," + SATELLITES_ON_CHANNEL_9 + "," + SATELLITES_ON_CHANNEL_10 + "," + SATELLITES_ON_CHANNEL_11
				+ "," + SATELLITES_ON_CHANNEL_12 + "," + PDOP + "," + HDOP + "," + VDOP + "*" + CHECKSUM;
		// Turns every "NaN" back into empty text, so ",NaN," becomes ",,".
		return command.replace("NaN", "");
	}
}
