/*
 * Builds a Routing object from a DOM Document that describes a trip. parse is the entry point: it
 * reads the origin and destination elements into RoutingEndPoint objects, then reads the first
 * route element and its segment elements into Segment objects with end points and coordinate
 * lists. The route field is shared state: parseRoute replaces it, parseSegments appends to it, and
 * the getRouteArray methods read it. parse must therefore run before those getters or getRouting.
 * Every leaf value comes from getNodeValue as raw text.
 */
package at.fhj.ways4all.navcom.routing.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RoutingXmlParser {
	

	static final String ROUTING_END_POINT_ORIGIN ="origin";
	static final String ROUTING_END_POINT_DESTINATION ="destination";
	static final String POINT_FROM = "";
	static final String POINT_TO = "";
	
	private String xmlString;
	private Routing routing;
	private Document doc;
	private Route route;
	
	
	public RoutingXmlParser(Document doc) {
		this.doc=doc;
	}
	
	public void parse()
	{
		routing = new Routing();
		route = new Route();
		
		routing.setOrigin(this.parseOriginDestination("origin"));
		routing.setDestination(this.parseOriginDestination("destination"));
		this.parseRoute();
		routing.setRoute(route);
		routing.show();
		
		

	}
	
	
	/**
	 * Searches the whole subtree of node and returns the text of the first child of the first
	 * descendant named tagName. A nested element with the same name can win if it comes first in
	 * document order. Returns null when there is no such element or it has no children. node must
	 * be a non-null Element, otherwise the cast or the lookup fails.
	 */
	private String getNodeValue(String tagName, Node node) 
	{
		String tagValue =null;
		
		Element element = (Element) node;
		NodeList nl = element.getElementsByTagName(tagName);
		
		if(nl.getLength()>0 && nl.item(0).getNodeName().equalsIgnoreCase(tagName))
		{
			if (nl.item(0).getFirstChild() != null)
			{
				tagValue= nl.item(0).getFirstChild().getNodeValue();
			}
			
			
		}
	
		return tagValue; 
	}
	
	
	/**
	 * Reads the first element named mode anywhere in the document. lat and lon are required: a
	 * missing value gives null to Double.parseDouble, which throws, and non-numeric text also
	 * throws.
	 */
	private RoutingEndPoint parseOriginDestination(String mode) {

		
		RoutingEndPoint routingPoint =new RoutingEndPoint();

		// prüfung mode
		if(!(mode.equals( ROUTING_END_POINT_ORIGIN) || mode.equals( ROUTING_END_POINT_DESTINATION))) // standardwert setzen
		{
			mode =ROUTING_END_POINT_ORIGIN; // = standardwert!
		}
			
		//do parsing
		NodeList nl = doc.getElementsByTagName(mode);
		routingPoint.setAddress(getNodeValue("address", nl.item(0)));
		routingPoint.setCity(getNodeValue("city",nl.item(0)));
		double lat = Double.parseDouble(getNodeValue("lat",nl.item(0)));
		double lon = Double.parseDouble(getNodeValue("lon",nl.item(0)));
		routingPoint.setCoord(new GeoCoord(lat, lon));
		
		System.out.println(routingPoint.toString());
		
		return routingPoint;

	}
	
	/**
	 * Only the first route element is used; its duration, distance and changes stay unparsed text.
	 */
	private void parseRoute()
	{
		route = new Route();
		NodeList nodesRoute = doc.getElementsByTagName("route");
		route.setDuration(getNodeValue("duration", nodesRoute.item(0)));
		route.setDistance(getNodeValue("distance", nodesRoute.item(0)));
		route.setChanges(getNodeValue("changes", nodesRoute.item(0)));
		// getElementsByTagName matches descendants at any depth, so every segment element under
		// the route is collected, in document order.
		NodeList nodeListSeg = ((Element)nodesRoute.item(0)).getElementsByTagName("segment");
		
		parseSegments(nodeListSeg);
		
	}


	/**
	 * Each segment is appended to the shared route in list order, so segment i of the document
	 * becomes index i of the segment list.
	 */
	private void parseSegments(NodeList nl) {
		for(int i=0; i<nl.getLength();i++ )
		{
			// segment füllen!
			Segment routeSegment = new Segment();
			routeSegment.setDuration(getNodeValue("duration", nl.item(i)));
			routeSegment.setDistance(getNodeValue("distance", nl.item(i)));
			routeSegment.setTransporttype(getNodeValue("transporttype", nl.item(i)));
			
			// Only the first pointfrom and the first pointto inside the segment are read, through
			// parseSegmentPoint.
			NodeList nodepoint = ((Element) nl.item(i)).getElementsByTagName("pointfrom");
			routeSegment.setPointFrom(	parseSegmentPoint( nodepoint));
			nodepoint = ((Element) nl.item(i)).getElementsByTagName("pointto");
			routeSegment.setPointTo(	parseSegmentPoint( nodepoint));
			
			NodeList nlCoords = ((Element) nl.item(i)).getElementsByTagName("point");
			routeSegment.setCoordinates(parseCoordinates(nlCoords));
			
			route.addSegment(routeSegment);
		}
	}

	/**
	 * Returns null, not an empty list, when there are no point elements, so Segment.getCoordinates
	 * can be null. Each point needs numeric lat and lon.
	 */
	private List<GeoCoord> parseCoordinates(
			NodeList nlCoords) {
		
		double lat, lon;
		List<GeoCoord> coordsList =null;
		
		// Check node if coordinates are empty
		if (nlCoords.getLength() != 0)
		{
			coordsList = new ArrayList<GeoCoord>();
			for(int i=0; i<nlCoords.getLength();i++)
			{
				lat = Double.parseDouble(getNodeValue("lat",nlCoords.item(i)));
				lon = Double.parseDouble(getNodeValue("lon",nlCoords.item(i)));
				coordsList.add(new GeoCoord(lat,lon));
			
			}
			return coordsList;
		}
		else
		{
			System.out.println("no coords");
			return coordsList;
		}
		
	}

	/**
	 * nl must hold at least one element, because item(0) is the only one read. Sub-elements that
	 * are absent leave the matching field null.
	 */
	private SegmentPoint parseSegmentPoint(NodeList nl) {
		SegmentPoint sp = new SegmentPoint();
		sp.setName(getNodeValue("name", nl.item(0)));
		sp.setPointdetail(getNodeValue("pointdetail", nl.item(0)));
		sp.setLinestop(getNodeValue("linestop", nl.item(0)));
		sp.setDirection(getNodeValue("direction", nl.item(0)));
		sp.setDatString(getNodeValue("date", nl.item(0)));
		sp.setTimString(getNodeValue("time", nl.item(0)));	
			
		
		return sp;
	}
	
	/**
	 * Returns one short description per segment, in segment order. For example, three segments
	 * give an array of length 3.
	 */
	public String[] getRouteArray()
	{
		List<Segment> sl = route.getSegmentList();
		String[] ar = new String[sl.size()];
		
		for(int i = 0; i<sl.size();i++)
		{
			ar[i] = sl.get(i).getShortDesc();
		}	
		
		return ar;
	}
	
	/**
	 * Same as getRouteArray, but each entry uses getLongDesc.
	 */
	public String[] getRouteArrayLongDescription()
	{
		List<Segment> sl = route.getSegmentList();
		String[] ar = new String[sl.size()];
		
		for(int i = 0; i<sl.size();i++)
		{
			ar[i] = sl.get(i).getLongDesc();
		}	
		
		return ar;
	}
	
	/**
	 * Returns null until parse has run.
	 */
	public Routing getRouting()
	{
		return this.routing;
	}
	

}
