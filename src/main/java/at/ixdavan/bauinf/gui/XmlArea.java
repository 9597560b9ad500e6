package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class XmlArea extends XmlEntity {

	/**
	 * Only SPACE has a single height level. STAIR and RAMP interpolate between transitions, and
	 * the other types throw on height queries.
	 */
	public static final int SPACE = 0;
	public static final int STAIR = 1;
	public static final int RAMP = 2;
	public static final int ESCALATOR = 3;
	public static final int WENTLETRAP = 4;

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(XmlArea.class);

	private int OID;
	private int parent;
	private int type = XmlArea.SPACE;
	/**
	 * Order matters: the first two ids are the ends used for interpolation and for the height
	 * interval.
	 */
	private List<Integer> adjacentTransitions = new ArrayList<Integer>();
	private double step_height;
	private double step_length;

	public XmlArea() {
	}

	/**
	 * Copies only the fields declared here; the transition list is copied, not shared.
	 */
	public XmlArea(final XmlArea a) {
		this.OID = a.OID;
		this.parent = a.parent;
		this.type = a.type;
		this.adjacentTransitions = new ArrayList<Integer>(a.adjacentTransitions);
		this.step_height = a.step_height;
		this.step_length = a.step_length;
	}

	public void addAdjacentTransition(final int key) {
		// Duplicates are ignored, so the first two ids stay distinct ends.
		if (!adjacentTransitions.contains(key)) {
			adjacentTransitions.add(key);
		}
	}

	/**
	 * Do not modify the list this method returns!
	 * 
	 * @return the ids of the adjacent transitions
	 */
	public List<Integer> getAdjacentTransitions() {
		// The live list; changing it changes the transitions used for height computation.
		return adjacentTransitions;
	}

	public void setOID(final int id) {
		OID = id;
	}

	public int getOID() {
		return OID;
	}

	public void setParent(final int parentID) {
		parent = parentID;
	}

	public int getParent() {
		return parent;
	}

	public void setTye(final int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setStepHeight(final double height) {
		this.step_height = height;
	}

	public double getStepHeight() {
		return this.step_height;
	}

	public void setStepLength(final double length) {
		this.step_length = length;
	}

	public double getStepLength() {
		return this.step_length;
	}

	@Override
	public String toString() {
		// Tab-separated columns: id, OID, label, parent, height (or a note for sloped areas),
		// type.
		String text = "";

		text += super.getId() + "\t" + OID + "\t";

		text += super.getLabel() + "\t" + parent + "\t\t";

		text += hasUniformHeightLevel() ? super.getHeightLevel() : "different height levels";

		text += "\t" + type;

		return text;
	}

	public String printAdjacentTransitions() {
		String text = "";
		Iterator<Integer> transitionsIt = adjacentTransitions.iterator();
		while (transitionsIt.hasNext()) {
			text += String.valueOf(transitionsIt.next()) + "\t";
		}
		return text;
	}

	@Override
	public String getHeightPropertyName() {
		return "Object.Area.Dimension6";
	}

	@Override
	public boolean existTransitionToRoom(final int destRoom) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<XmlArea> getAdjacentStairs() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<XmlArea> getAreas(final int type) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Set<Integer> getTransitions() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean hasUniformHeightLevel() {
		return this.type == SPACE;
	}

	@Override
	public Double getHeightLevel(final double x, final double y) {
		Double returnValue;

		if (hasUniformHeightLevel()) {
			returnValue = super.getHeightLevel(x, y);
		} else if (this.type == STAIR || this.type == RAMP) {
			// Points outside the area are rejected before interpolating.
			if (!contains(x, y)) {
				throw createNotContainedException(x, y);
			}

			// Check if area has exactly two transitions. Resulting sub-height
			// levels depend on interpolation between exactly these two
			// transitions.
			if (getAdjacentTransitions().size() != 2) {
				// convert ids to transition objects
				List<Integer> ids = getAdjacentTransitions();
				String idString = "";
				for (Integer id : ids) {
					XmlTransition tr = CompCtrl.getStaticDataCtrl().getTransitions().get(id);
					idString += tr.getLabel() + " (" + id + ") ";
				}

				String msg = "Cannot interpolate height if not exactly two transitions exist. Available transitions: " + idString;
				throw new RuntimeException(msg);
			}

			// get/create necessary auxiliary objects
			Map<Integer, XmlTransition> transitions = CompCtrl.getStaticDataCtrl().getTransitions();
			XmlTransition transition1 = transitions.get(getAdjacentTransitions().get(0));
			XmlTransition transition2 = transitions.get(getAdjacentTransitions().get(1));

			Vector2D b1 = transition1.getPolyBarycentre();
			Vector2D b2 = transition2.getPolyBarycentre();

			// (xvector, yvector) is the stair direction from b1 to b2. (x + yvector, y - xvector)
			// is a second point on the perpendicular through (x, y).
			double xvector = b2.x - b1.x;
			double yvector = b2.y - b1.y;

			double xpos = x + yvector;
			double ypos = y - xvector;

			Vector2D pos2 = new Vector2D(xpos, ypos);

			Line2D stair = Line2DFactory.newLine(b1.x, b1.y, b2.x, b2.y);
			Line2D vector = Line2DFactory.newLine(x, y, pos2.x, pos2.y);

			double b1_b2 = b1.dist(b2);

			// The perpendicular meets the stair line at the projection of (x, y), so ip_b1 is the
			// distance along the stair from b1.
			Vector2D intersectionPoint = XmlLine.intersection(stair, vector);
			double ip_b1 = intersectionPoint.dist(b1.x, b1.y);

			double verticalDistance = Math.abs(transition1.getHeightLevel() - transition2.getHeightLevel());
			// Example: b1=(0,0) at height 0, b2=(10,0) at height 3, point (4,2): the projection is
			// (4,0), ratio 0.4, height 0 + 0.4 * 3 = 1.2.
			double ratio = ip_b1 / b1_b2;

			// ratio * verticalDistance is always subtracted or added according to which is the upper level.
			if (transition1.getHeightLevel() >= transition2.getHeightLevel()) {
				returnValue = transition1.getHeightLevel() - ratio * verticalDistance;
			}
			else {
				returnValue = transition1.getHeightLevel() + ratio * verticalDistance;
			}

		} else {
			// in this case it is undefined to ask the height of an area with height difference regarding stairs etc.
			throw new RuntimeException("Cannot interpolate height for type=" + this.type + " (not implemented)");
		}

		return returnValue;
	}
	
	/**
	 * Computes the (x|y) position of a user inside the area based on the 
	 * provided height
	 * @param height
	 * @return
	 */
	public CorrectedPosition getXYPosition(double height) {
		// Needs at least one adjacent transition; with only one, its barycentre is returned.
		if(this.type != XmlArea.STAIR && this.type != XmlArea.RAMP) {
			throw new RuntimeException("only makes sense on stairs and ramps");
		}

		// get transitions
		XmlTransition transition1 = CompCtrl.getStaticDataCtrl().getTransitions().get(this.adjacentTransitions.get(0));
		if (this.adjacentTransitions.size() < 2) {
			// one-plane area: the position of its only transition
			Vector2D single = transition1.getPolyBarycentre();
			CorrectedPosition singlePos = new CorrectedPosition();
			singlePos.x = single.x;
			singlePos.y = single.y;
			return singlePos;
		}
		XmlTransition transition2 = CompCtrl.getStaticDataCtrl().getTransitions().get(this.adjacentTransitions.get(1));
		CorrectedPosition tempPos = new CorrectedPosition();
		Vector2D up;
		Vector2D down;

		// get up and down transition
		if(transition1.getHeightLevel() > transition2.getHeightLevel()) {
			up = transition1.getPolyBarycentre();
			down = transition2.getPolyBarycentre();
		}
		else {
			up = transition2.getPolyBarycentre();
			down = transition1.getPolyBarycentre();
		}

		// calculate the vector from the down to the upper layer
		double xVector = up.x - down.x;
		double yVector = up.y - down.y;

		// get the minimum and maximum height of the area
		double[] minMaxHeight = this.getHeightInterval();

		// calculate the step progress value
		double progress = height/(minMaxHeight[1] - minMaxHeight[0]);

		// calculate the x and y position according to the progress
		if (height > 0) {
			// progress is height over the area's height span, e.g. span [0,3] and height 1.5 give
			// 0.5, halfway from down to up. A span of zero makes progress infinite or NaN.
			tempPos.x = down.x + progress * xVector;
			tempPos.y = down.y + progress * yVector;

			log.debug("ascending");

		}
		else {
			// For height <= 0 the walk starts at up, and a negative progress moves back towards
			// down, e.g. -0.5 lands halfway.
			tempPos.x = up.x + progress * xVector;
			tempPos.y = up.y + progress * yVector;
		}

		return tempPos;
	}

	/**
	 * Returns the height interval which is covered by the bounding polygon of this area as [lowest, highest]. For
	 * non-uniform areas the heights are derived from the adjacent XmlTransitions.
	 * 
	 * @return
	 */
	public double[] getHeightInterval() {
		// Check if it has uniform height. If so, same height as current area.
		double[] interval = new double[] {0.0, 0.0};
		// Uniform areas return [h, h].
		if (hasUniformHeightLevel()) { 
			interval = new double[] {getHeightLevel(), getHeightLevel()};
		}
		// Check if it has non-uniform height. If so, compute valid height interval based on it's adjacent transitions.
		else {
			// if area is non-uniform and does not contain a valid transition it is invalid.
			if (this.adjacentTransitions.size() <= 0) {
				String msg = "Area with non-uniform height level has no valid transition attached. " + this.toString();  
				throw new RuntimeException(msg);
			}
			
			// at least one valid transition exists, therefore at least one height level can be added
			Map<Integer, XmlTransition> transitions = CompCtrl.getStaticDataCtrl().getTransitions();
			// Only the first two ids count; further transitions are ignored.
			interval[0] = transitions.get(this.adjacentTransitions.get(0)).getHeightLevel();
			
			// if there are two or more adjacent transitions add second height level
			boolean secondHeightOk = false;
			if (this.adjacentTransitions.size() > 1) {
				XmlTransition transition2 = transitions.get(this.adjacentTransitions.get(1));
				// A missing second transition is handled like having only one.
				if (transition2 != null) {
					interval[1] = transition2.getHeightLevel();
					secondHeightOk = true;
				}
			}
			
			// some content has areas linked with only one transition. these areas are considered as
			// one-plane-areas.
			if (!secondHeightOk) {
				// With one usable transition, a flat interval and a warning are returned instead
				// of an exception.
				double height = interval[0];
				interval[1] = height;

				// more detailed warning message for these potentially unmodelled-correctly or -differently areas
				String msg = "XmlArea does not have two adjacent transitions as expected. Not fully modelled? ";
				msg += "Return [" + height + ", " + height + "]. Area: " + toString(); 
					
				log.warn(msg);
			}	
			
			// If area is non-uniform sort the lowest level to the first entry.
			if (interval[0] > interval[1])
				interval = new double[] {interval[1], interval[0]};					
		}
		
		// Returned in ascending order, e.g. transitions at 3.0 and 0.0 give [0.0, 3.0].
		return interval;
	}
}
