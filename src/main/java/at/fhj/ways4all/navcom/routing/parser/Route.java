package at.fhj.ways4all.navcom.routing.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of a routing: its totals as the XML gives them and its segments in order.
 */
public class Route {
	private String duration;
	private String distance;
	private String changes;
	private List<Segment> segmentList = new ArrayList<Segment>();

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setChanges(String changes) {
		this.changes = changes;
	}

	public void addSegment(Segment segment) {
		segmentList.add(segment);
	}

	public List<Segment> getSegmentList() {
		return segmentList;
	}

	/**
	 * Prints the totals.
	 */
	void show() {
		System.out.println("Duration: " + duration + ", Distance: " + distance + ", Changes: " + changes
				+ ", Segments: " + segmentList.size());
	}

	/**
	 * Prints the long description of segment index; an index the route doesn't have prints nothing.
	 */
	void showSegment(int index) {
		if (index >= 0 && index < segmentList.size()) {
			System.out.println(segmentList.get(index).getLongDesc());
		}
	}
}
