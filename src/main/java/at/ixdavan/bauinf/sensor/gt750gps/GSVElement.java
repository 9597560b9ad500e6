/*
 * Gathers the lines of one $GPGSV group, since a group can span several sentences. The constructor
 * stores the first line; NMEACommand then calls addNewPacket while needsMoreInfo reports true.
 * Completion is measured against the packet total carried by the first stored line. toString joins
 * the rebuilt text of each line, with "/" after each one.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

import java.util.ArrayList;

//Satellites in view. Number of GPS satellites in view satellite ID numbers, elev, azimuth, and SNR.
//$GPGSV,NR. Datapackets,Current Datapacket Nr,Nr. of satellites in view,|1..4|Satellite PRN,Elevation (degrees),Azimuth (degrees),SNR||*Checksum
public class GSVElement implements NMEAElement {
	/**
	 * Kept in arrival order; index 0 is the line whose packet total decides completion.
	 */
	private ArrayList<SatInfo> packets = new ArrayList<SatInfo>();

	public GSVElement(String[] input) {
		this.packets.add(new SatInfo(input));
	}

	@Override
	public boolean needsMoreInfo() {
		// With a total of 3, this returns true after one or two stored lines and false after
		// three. A total of NaN never equals the size, so it always returns true.
		return packets.get(0).NR_OF_DATAPACKETS != packets.size();
	};

	@Override
	public void addNewPacket(String[] input) {
		// Adds the line as is, without checking its tag, its packet number or its group.
		this.packets.add(new SatInfo(input));
	};

	public ArrayList<SatInfo> getPackets() {
		return this.packets;
	}

	@Override
	public String toString() {
		String command = "";
		// Every line, including the last, is followed by "/", so the result ends with "/".
		for (SatInfo line : packets)
			command += line.toString() + "/";

		return command.replace("NaN", "");
	}

	/**
	 * One sentence of the group; the four lists are index-aligned, one entry per satellite.
	 */
	private class SatInfo {
		public final ArrayList<Double> SAT_PRNS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_ELEVATIONS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_AZIMUTHS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_SNRS = new ArrayList<Double>();

		public final double NR_OF_DATAPACKETS;
		public final double NR_OF_CURRENT_DATAPACKET;
		public final double NR_OF_SATELLITES_IN_VIEW;
		public final String CHECKSUM;

		public SatInfo(String[] input) {
			NR_OF_DATAPACKETS = Double.parseDouble(input[1]);
			NR_OF_CURRENT_DATAPACKET = Double.parseDouble(input[2]);
			NR_OF_SATELLITES_IN_VIEW = Double.parseDouble(input[3]);
			// Satellite groups of four fields start at index 4, after the three header fields.
			int count = 4;
			while (count < input.length) {
				// Stops at the final group because its last field also carries "*checksum". With
				// four satellites the array has 20 entries: the loop reads groups at 4, 8 and 12,
				// then 16 equals 20 - 4 and the loop breaks. With one satellite, 4 equals 8 - 4 at
				// once.
				if (count == input.length - 4)
					break;
				SAT_PRNS.add(Double.parseDouble(input[count]));
				SAT_ELEVATIONS.add(Double.parseDouble(input[count + 1]));
				SAT_AZIMUTHS.add(Double.parseDouble(input[count + 2]));
				SAT_SNRS.add(Double.parseDouble(input[count + 3]));
				count += 4;
			}
			// The final group is read here so that its SNR can be split from the checksum.
			SAT_PRNS.add(Double.parseDouble(input[count]));
			SAT_ELEVATIONS.add(Double.parseDouble(input[count + 1]));
			SAT_AZIMUTHS.add(Double.parseDouble(input[count + 2]));

			String[] lastParamSplitted = splitLastParam(input[count + 3]);
			// An SNR left empty before '*' (e.g. "*7D") becomes NaN.
			if (lastParamSplitted[0].equals(""))
				SAT_SNRS.add(Double.NaN);
			else
				SAT_SNRS.add(Double.parseDouble(lastParamSplitted[0]));
			CHECKSUM = lastParamSplitted[1];
		}

		private String[] splitLastParam(String param) {
			return param.split("\\*");
		}

		@Override
		public String toString() {
			String element = "$GPGSV," + NR_OF_DATAPACKETS + "," + NR_OF_CURRENT_DATAPACKET + "," + NR_OF_SATELLITES_IN_VIEW;
			for (int count = 0; count < SAT_PRNS.size(); count++) {
				element += ("," + String.valueOf(SAT_PRNS.get(count)));
				element += ("," + String.valueOf(SAT_ELEVATIONS.get(count)));
				element += ("," + String.valueOf(SAT_AZIMUTHS.get(count)));
				element += ("," + String.valueOf(SAT_SNRS.get(count)));
			}
			return element + "*" + CHECKSUM;
		}

	}
}
