package at.ixdavan.bauinf.sensor.gt750gps;

//Geographic Position - Latitude/Longitude. Latitude and Longitude of current position, time of position fix and status.
//$GPGLL,Latitude, N/S Indicator, Longitude, E/W Indicator, UTC Time, Status*Checksum
public class GLLElement implements NMEAElement {

	public final double LATITUDE;
	public final String N_S_INDICATOR;
	public final double LONGITUDE;
	public final String E_W_INDICATOR;
	public final double UTC_TIME;
	public final String STATUS;
	public final String CHECKSUM;

	/**
	 * Needs at least 7 entries. Status and checksum share the last field.
	 */
	public GLLElement(String[] input) {
		LATITUDE = Double.parseDouble(input[1]);
		N_S_INDICATOR = input[2];
		LONGITUDE = Double.parseDouble(input[3]);
		E_W_INDICATOR = input[4];
		UTC_TIME = Double.parseDouble(input[5]);
		String[] lastParamSplitted = splitLastParam(input[6]);
		STATUS = lastParamSplitted[0];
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
		String command = "$GPGLL," + LATITUDE + "," + N_S_INDICATOR + "," + LONGITUDE + "," + E_W_INDICATOR + ","
				+ UTC_TIME + "," + STATUS + "*" + CHECKSUM;
		// Turns NaN placeholders back into empty fields.
		return command.replace("NaN", "");
	}
}
