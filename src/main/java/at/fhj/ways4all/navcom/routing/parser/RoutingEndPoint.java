package at.fhj.ways4all.navcom.routing.parser;

/**
 * Origin or destination of a routing: address, city and coordinate as the XML gives them.
 */
public class RoutingEndPoint {
	private String address;
	private String city;
	private GeoCoord coord;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCoord(GeoCoord coord) {
		this.coord = coord;
	}

	/**
	 * For example "Hauptplatz 1, Graz (47.07,15.43)".
	 */
	@Override
	public String toString() {
		return address + ", " + city + " (" + coord + ")";
	}
}
