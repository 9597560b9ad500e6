/*
 * Parses a comma-split VTG sentence, reading the four numeric values at indexes 1, 3, 5 and 7 and
 * skipping the unit letters between them; it is complete on construction.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

public class VTGElement implements NMEAElement {

	public final double MEASURE_HEADING_TRUE; // Position front of car in relation to true north (relative to trajectory)
	public final double MEASURE_HEADING_MAGNETIC;
	public final double HORIZONTAL_SPEED_KNOTS; // Speed Over Ground km/h = knots * 1.852
	public final double HORIZONTAL_SPEED_KMH;
	public final String CHECKSUM;			//Checksum*

	public VTGElement(String[] input) {
		MEASURE_HEADING_TRUE = Double.parseDouble(input[1]);
		MEASURE_HEADING_MAGNETIC = Double.parseDouble(input[3]);
		HORIZONTAL_SPEED_KNOTS = Double.parseDouble(input[5]);
		HORIZONTAL_SPEED_KMH = Double.parseDouble(input[7]);
		CHECKSUM = getChecksum(input[9]);
	}

	private String getChecksum(String param) {
		// Keeps only the text after '*' in field 9, so the mode indicator before it is dropped,
		// and toString writes that field empty.
		return param.split("\\*")[1];
	}

	@Override
	public boolean needsMoreInfo() {
		return false;
	}

	@Override
	public void addNewPacket(String[] input) {
		// do nothing
	}

	@Override
	public String toString() {
		return ("$GPVTG,"+MEASURE_HEADING_TRUE+",T,"+MEASURE_HEADING_MAGNETIC+",M,"+HORIZONTAL_SPEED_KNOTS+",N,"+HORIZONTAL_SPEED_KMH+",K,*"+CHECKSUM).replace("NaN", "");
	}

}
