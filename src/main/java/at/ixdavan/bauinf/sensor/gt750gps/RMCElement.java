/*
 * Parses one comma-split RMC sentence into final fields and can rebuild a sentence from them. The
 * constructor reads fixed positions 1 to 12 and parses the numeric ones with Double.parseDouble,
 * so an empty or non-numeric numeric field throws NumberFormatException. The element is complete
 * on construction and ignores further packets.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

public class RMCElement implements NMEAElement{
	
	public final double UTC_TIME;			//Format: hhmmss.sss
	public final String STATUS;			//Status/Data Validity: V=navigation receiver warning A=Valid
	public final double LATITUDE;		//Format DDDMM.MMMM 
	public final String N_S_INDICATOR;	//N=north or S=south;
	public final double LONGITUDE;		//Format DDDMM.MMMM 
	public final String E_W_INDICATOR;	//Format E=east or W=west;
	public final double SPEED_OVER_GROUND;	// Format 1.1 
	public final double COURSE_OVER_GROUND;
	public final double DATE;
	public final double MAGNETIC_VARIATION; // Format: 0-180.0°
	public final String ORIENTATION;	// East or West
	public final String FAA_MODE_INDICATOR;//Case Sensitive: A=Autonomous mode D=Differential mode 
	public final String CHECKSUM;			//Checksum*
	
	public RMCElement(String[] input){
		UTC_TIME = Double.parseDouble(input[1]);
		STATUS = input[2];
		LATITUDE = Double.parseDouble(input[3]);
		N_S_INDICATOR = input[4];
		LONGITUDE = Double.parseDouble(input[5]);
		E_W_INDICATOR = input[6];
		SPEED_OVER_GROUND = Double.parseDouble(input[7]);
		COURSE_OVER_GROUND = Double.parseDouble(input[8]);
		DATE = Double.parseDouble(input[9]);
		MAGNETIC_VARIATION = Double.parseDouble(input[10]);
		ORIENTATION = input[11];
		// Field 12 holds the mode indicator and checksum joined by '*'; without a '*' the split
		// yields one element, and reading index 1 throws ArrayIndexOutOfBoundsException.
		String [] lastParamSplitted = splitLastParam(input[12]);
		FAA_MODE_INDICATOR = lastParamSplitted[0];
		CHECKSUM = lastParamSplitted[1];
	}
	
	private String[] splitLastParam(String param){
		return param.split("\\*");
	}
	
	@Override
	public boolean needsMoreInfo() {
		return false;
	}

	@Override
	public void addNewPacket(String[] input) {
		//do nothing
	}

	@Override
	public String toString() {
		// Numbers print through Double.toString, so a time of 123519 comes back as 123519.0, and
		// every "NaN" substring is deleted; the checksum is copied from input, not recomputed.
		return ("$GPRMC,"+UTC_TIME+","+STATUS+","+LATITUDE+","+N_S_INDICATOR+","+LONGITUDE+","+E_W_INDICATOR+","+SPEED_OVER_GROUND+","+COURSE_OVER_GROUND+","+DATE+","+MAGNETIC_VARIATION+","+ORIENTATION+","+FAA_MODE_INDICATOR+"*"+CHECKSUM).replace("NaN", "");
	}

}
