/*
 * Contract for parsed NMEA sentences: completeness check, packet intake and sentence text.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

public interface NMEAElement {

	public boolean needsMoreInfo();

	public void addNewPacket(String[] input);

	public String toString();

}
