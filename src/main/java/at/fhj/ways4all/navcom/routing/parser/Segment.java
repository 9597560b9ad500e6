/*
 * One leg of a route as read by the parser. Distance, duration and transport type are kept as raw
 * text, pointFrom and pointTo are the leg's ends, and coordinates lists its points or is null.
 * getShortDesc and getLongDesc format these for display.
 */
package at.fhj.ways4all.navcom.routing.parser;

import java.util.List;

public class Segment {
	private String distance;
	private String duration;
	private String transporttype;
	private SegmentPoint pointFrom;
	private SegmentPoint pointTo;
	private List<GeoCoord> coordinates;
	
	
	public List<GeoCoord> getCoordinates() {
		return coordinates;
	}
	public void setCoordinates(List<GeoCoord> coordinates) {
		this.coordinates = coordinates;
	}
	public String getTransporttype() {
		return transporttype;
	}
	public void setTransporttype(String transporttype) {
		this.transporttype = transporttype;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public SegmentPoint getPointFrom() {
		return pointFrom;
	}
	public void setPointFrom(SegmentPoint pointFrom) {
		this.pointFrom = pointFrom;
	}
	public SegmentPoint getPointTo() {
		return pointTo;
	}
	public void setPointTo(SegmentPoint pointTo) {
		this.pointTo = pointTo;
	}
	
	/**
	 * For example, transporttype "bus" with point names "A" and "B" gives "bus: A - B". Null
	 * fields print as "null", and pointFrom and pointTo must be set.
	 */
	public String getShortDesc()
	{
		return transporttype+": " +pointFrom.getName() + " - "+ pointTo.getName();
	}
	
	/**
	 * Adds each point's pointdetail in parentheses and then, after a line break, the duration and
	 * distance.
	 */
	public String getLongDesc()
	{
		return transporttype+": " +pointFrom.getName() + "("+pointFrom.getPointdetail()+")- "+ pointTo.getName()+"("+pointTo.getPointdetail()+ ") - \n Duration: "
					+ getDuration() +", Distance: " + getDistance(); 
	}
	
	

	
}
