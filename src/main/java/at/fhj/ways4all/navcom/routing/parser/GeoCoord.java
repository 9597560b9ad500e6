/*
 * Holds one coordinate and prints it as "lat,lon": 47.07 and 15.43 print "47.07,15.43".
 */
package at.fhj.ways4all.navcom.routing.parser;

/**
 * Latitude and longitude in degrees.
 */
public class GeoCoord {
	private double lat;
	private double lon;

	public GeoCoord(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public String toString() {
		return lat + "," + lon;
	}
}
