package at.fhj.ways4all.navcom.routing.parser;

/**
 * Origin or destination of a routing: address, city and coordinate as the XML gives them.
 */
public class RoutingEndPoint {
	private String address;
	private String city;
	private GeoCoord coord;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public GeoCoord getCoord() {
		return coord;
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
