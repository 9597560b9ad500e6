/*
 * Holds one parsed trip: the origin and destination end points plus the route between them. The
 * parser fills it through the setters, and show prints it.
 */
package at.fhj.ways4all.navcom.routing.parser;

public class Routing {
	private RoutingEndPoint origin;
	private RoutingEndPoint destination;
	private Route route;

	

	public RoutingEndPoint getOrigin() {
		return origin;
	}

	public void setOrigin(RoutingEndPoint origin) {
		this.origin = origin;
	}

	public RoutingEndPoint getDestination() {
		return destination;
	}

	public void setDestination(RoutingEndPoint destination) {
		this.destination = destination;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * Prints both end points through their toString, then delegates to Route.show and prints the
	 * segments at indices 1, 2 and 0, in that order.
	 */
	void show()
	{
		System.out.println("Route:  \n---------------");
		System.out.print("von " );
		System.out.print(getOrigin());	
		System.out.print(" nach " );
		System.out.println(getDestination());	
		System.out.println("---------------");
		route.show();
		route.showSegment(1);
		route.showSegment(2);
		route.showSegment(0);

	}
	
}
