package at.fhj.ways4all.navcom.database.model;

/**
 * A stored route: its start, its target and the route text, one row of the routes table.
 */
public class Route {

	private String from;
	private String to;
	private String route;

	public Route(String from, String to, String route) {
		this.from = from;
		this.to = to;
		this.route = route;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getRoute() {
		return route;
	}
}
