/*
 * Plain holder for one segment end as the parser reads it: name, pointdetail, linestop, direction,
 * date and time strings. A field whose element is absent in the XML stays null. Nothing here is
 * parsed into numbers or dates.
 */
package at.fhj.ways4all.navcom.routing.parser;

public class SegmentPoint {
	private String name;
	private String pointdetail;
	private String linestop;
	private String direction;
	private String datString;
	private String timString;
	
	
 public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPointdetail() {
		return pointdetail;
	}
	public void setPointdetail(String pointdetail) {
		this.pointdetail = pointdetail;
	}
	public String getLinestop() {
		return linestop;
	}
	public void setLinestop(String linestop) {
		this.linestop = linestop;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getDatString() {
		return datString;
	}
	public void setDatString(String datString) {
		this.datString = datString;
	}
	public String getTimString() {
		return timString;
	}
	public void setTimString(String timString) {
		this.timString = timString;
	}
	

}
