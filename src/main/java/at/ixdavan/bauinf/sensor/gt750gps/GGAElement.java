package at.ixdavan.bauinf.sensor.gt750gps;

//Global Positioning System Fix Data. Time, Position and fix related data fora GPS receiver.
//$GPGGA,UTC Time, Latitude, N/S Indicator, Longitude, E/W Indicator, Position Fix Indicator, Satellites Used, HDOP, MSL Altitude, Units (Meters), Geoid Separation, Units (Meters), Age of Diff. Corr. (second), Diff. Ref Station ID*Checksum
public class GGAElement implements NMEAElement {

	public final double UTC_TIME;
	public final double LATITUDE;
	public final String N_S_INDICATOR;
	public final double LONGITUDE;
	public final String E_W_INDICATOR;
	public final double GPS_QUALITY_INDICATOR;
	public final double SATELLITES_USED;
	public final double HDOP;
	public final double MSL_ALTITUDE;
	public final double GEOID_SEPARATION;
	public final double AGE_OF_DIFF_CORR;
	public final double DIFF_REFF_STATION_ID;
	public final String CHECKSUM;

	/**
	 * input is the sentence split on commas, with "$GPGGA" at index 0. The unit fields at 10 and
	 * 12 are skipped. At least 15 entries are needed, and every numeric field must parse, so empty
	 * fields must already be replaced by "NaN".
	 */
	public GGAElement(String[] input) {
		UTC_TIME = Double.parseDouble(input[1]);
		LATITUDE = Double.parseDouble(input[2]);
		N_S_INDICATOR = input[3];
		LONGITUDE = Double.parseDouble(input[4]);
		E_W_INDICATOR = input[5];
		GPS_QUALITY_INDICATOR = Double.parseDouble(input[6]);
		SATELLITES_USED = Double.parseDouble(input[7]);
		HDOP = Double.parseDouble(input[8]);
		MSL_ALTITUDE = Double.parseDouble(input[9]);
		GEOID_SEPARATION = Double.parseDouble(input[11]);
		AGE_OF_DIFF_CORR = Double.parseDouble(input[13]);
		// The last field holds "stationId*checksum". The '*' is escaped because split takes a
		// regex.
		String[] lastParamSplitted = splitLastParam(input[14]);
		DIFF_REFF_STATION_ID = lastParamSplitted[0].isEmpty() ? Double.NaN : Double.parseDouble(lastParamSplitted[0]);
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
		String command = "$GPGGA," + UTC_TIME + "," + LATITUDE + "," + N_S_INDICATOR + "," + LONGITUDE + ","
				+ E_W_INDICATOR + "," + GPS_QUALITY_INDICATOR + "," + SATELLITES_USED + "," + HDOP + ","
				+ MSL_ALTITUDE + ",M," + GEOID_SEPARATION + ",M," + AGE_OF_DIFF_CORR + "," + DIFF_REFF_STATION_ID + "*"
				+ CHECKSUM;

		// NaN placeholders are written back as empty fields, and the units are restored as fixed
		// "M".
		return command.replace("NaN", "");
	}
}
