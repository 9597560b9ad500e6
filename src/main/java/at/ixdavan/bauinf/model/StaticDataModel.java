package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Observer;
import at.ixdavan.bauinf.utils.ObserverManager;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Model storing static data like rooms and transitions.
 */
public class StaticDataModel {
	
	/** Default interval tolerance for the height constraint. */
	public static final double DEFAULT_INTERVAL_3D = 1.0;

	private static final Logger log = Logger.getLogger(StaticDataModel.class);

	/** 
	 * The floorlevel of the freespace.
	 */
	private double freespaceLevel;

	/** ID to XmlRoom map; stores the data of the whole XML file. */
	private TreeMap<Integer, XmlRoom> rooms =  new TreeMap<Integer, XmlRoom>();
	/** ID to XmlTransition map; stores the data of the whole XMLfile. */
	private TreeMap<Integer, XmlTransition> transitions =  new TreeMap<Integer, XmlTransition>();

	/** The observers of the data. */
	private ObserverManager<Observer<Object>, Object> listeners = 
			new ObserverManager<Observer<Object>, Object>();

	/**
	 * Adds an observer which is notified if the data has changed.
	 * @param listener the listener to add.
	 */
	public void addListener(final Observer<Object> listener) {
		this.listeners.addObserver(listener);
	}
	
	/**
	 * Stores and replaces all data.
	 * @param completeSemantics all the semantics of the model. Is not null.
	 */
	public void resetModelData(final ParserResult completeSemantics) {
		// The parser's maps are stored as they are, and getRooms and getTransitions hand out these
		// same instances.
		this.rooms = completeSemantics.getRooms();
		this.transitions = completeSemantics.getTransitions();
		this.freespaceLevel = completeSemantics.getFloorLevel();
		log.debug("reset model data");
		// Observers receive null as the argument and must re-read the data themselves.
		this.listeners.notifyAll(null);
	}

	/**
	 * This method returns all elements corresponging to the virtual floor ID.
	 * @param <E> XmlEntity or subclass.
	 * @param elements all elements.
	 * @param virtualFloor the floor ID. Is not null.
	 * @return all matching elements of the parameter elements.
	 */
	public static final <E extends XmlEntity> List<E> getMatchingElements(
			final Collection<E> elements, final String virtualFloor) {
		
		// virtualFloor must not be null because equals is called on it. Entities with a null floor
		// ID never match.
		List<E> matchingElements = new ArrayList<E>(elements.size());
		
		for (Iterator<E> it = elements.iterator(); it.hasNext();) {
			E entity = it.next();

			if (virtualFloor.equals(entity.getVirtualFloorId())) {
				matchingElements.add(entity);
			}
		}
		return matchingElements;
	}

	/**
	 * Returns the room a position is in.
	 * @param pos the position to check.
	 * @param heightTolerance the height interval (+z, -z) in which the position is validated to true for an area.
	 * @return the room the position is in. Can be null if the search was not successfull.
	 */
	public XmlRoom getRoomByPosition(final Vector3D pos, final double heightTolerance) {
		return getRoomByPosition(pos.x, pos.y, pos.z, heightTolerance);
	}


	/**
	 * Returns the room in which the parameter position is contained by.
	 * @param x the position on the x axis.
	 * @param y the position on the y axis.
	 * @param z the position on the z axis.
	 * @param heightTolerance the height interval (+z, -z) in which the position is validated to true for an area.
	 * @return the XmlRoom in which the parameter position is contained by.
	 * 			Can be null if no room was found.
	 */
	public XmlRoom getRoomByPosition(final double x, final double y,
																	final double z, final double heightTolerance) {

		XmlRoom foundRoom = null;

		log.trace("getRoomByPositon method");

		// check of X and Y position in rooms
		List<XmlRoom> xyCorrectRooms = getEntities(this.rooms.values(), x, y, null);

		//height check of area in room
		for (Iterator<XmlRoom> it = xyCorrectRooms.iterator(); it.hasNext();) {

			XmlRoom room = it.next();

			log.debug("contains position, room: " + room.getId());

			// Rooms are visited in ascending ID order, so the first room with a matching area
			// wins. A room that contains (x, y) but has no matching area is passed over.
			Set<Integer> containedAreas = room.getContainedAreas().keySet();
			for (Iterator<Integer> iter = containedAreas.iterator(); iter.hasNext();) {

				int areaKey = iter.next();
				XmlArea area = room.getContainedAreas().get(areaKey);

				// area types 1 and 2 are checked against their height interval, all others against their height level
				if (area.getType() != 1 && area.getType() != 2) {
					log.debug("height test 1 for area: "+area.getLabel()+",   height: "+area.getHeightLevel());
					if ((z >= (area.getHeightLevel() - heightTolerance)) &&
							(z <= (area.getHeightLevel() + heightTolerance) ) && area.contains(x, y)) {
						foundRoom = room;
						return room;
					}
					
				} else if (area.getType() == 1 || area.getType() == 2) {
					log.debug("height test 2 for area: "+area.getLabel()+",   height: "+z);
					// Both ends of the interval are widened. For example, [0.0, 3.0] with
					// tolerance 1.0 accepts z from -1.0 to 4.0.
					double[] minMaxHeight = area.getHeightInterval();
					if ((z >= (minMaxHeight[0] - heightTolerance)) &&
							(z <= (minMaxHeight[1] + heightTolerance)) && area.contains(x, y)) {
						foundRoom = room;
						return room;
					}
				}
				
			}
		}
		return foundRoom;
	}

	/**
	 * Return entity at defined (x, y) coordinates and virtual floor id.
	 * @param x the position on the x axis.
	 * @param y the position on the y axis.
	 * @param virtualFloorId the floor ID on which the entity resides.
	 * @return the entity at position (x, y) on defined virtual floor id. Can be null.
	 */
	public XmlEntity getEntity(final double x, final double y, final String virtualFloorId) {

		XmlEntity returnVal = null;
		List<XmlEntity> foundEntities = new ArrayList<XmlEntity>();
		foundEntities.addAll(getEntities(this.rooms.values(), x, y, virtualFloorId));
		foundEntities.addAll(getEntities(this.transitions.values(), x, y, virtualFloorId));

		// Rooms and transitions count together, so any two matches on the floor throw. No match
		// returns null.
		if (foundEntities.size() > 1) {
			String msg = "more than one entity matches coordinates (" + x + ", " + y + ") "
							+ "and floor id: '" + virtualFloorId + "' (";
			for (Iterator<XmlEntity> it = foundEntities.iterator(); it.hasNext();) {
				msg += it.next().getLabel() + " ";
			}
			msg += ")";
			throw new RuntimeException(msg);
		} else	if (foundEntities.size() == 1) {
			returnVal = foundEntities.get(0);
		}
		return returnVal;
	}

	/**
	 * Returns the entites at defined (x, y) coordinates.
	 * @param x the position on the x axis.
	 * @param y the position on the y axis.
	 * @return the entities at position (x, y).
	 *  The list is empty if there is none.
	 */
	public List<XmlEntity> getEntities(final double x, final double y) {
		List<XmlEntity> foundEntities = new ArrayList<XmlEntity>();
		foundEntities.addAll(getEntities(this.rooms.values(), x, y, null));
		foundEntities.addAll(getEntities(this.transitions.values(), x, y, null));
		return foundEntities;
	}


	/**
	 * Helpermethod to to reduce creation of same for loops inside an method.
	 * @param <E> XmlEntity or subclass.
	 * @param list the list with the objects. Is not null.
	 * @param x the position on the x axis.
	 * @param y the position on the y axis.
	 * @param virtualFloorId the floor ID on which the search should be done.
	 * 	Can be null. If null the method getVirtualFloorId() is not checked.
	 * @return the list with matching entities. Is not null and may be empty.
	 */
	private <E extends XmlEntity> List<E> getEntities(final Collection<E> list, final double x,
																									final double y, final String virtualFloorId) {

		List<E> foundEntities = new ArrayList<E>();

		for (Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			E e = iterator.next();
			// containment is tested first, and the floor filter compares by equals.
			if (e.contains(x, y) && (virtualFloorId == null || virtualFloorId.equals(e.getVirtualFloorId()))) {
				foundEntities.add(e);
			}
		}
		return foundEntities;
	}

	/**
	 * Returns rooms.
	 * @return the rooms. Is not null.
	 */
	public Map<Integer, XmlRoom> getRooms() {
		// This returns the live map, not a copy, until the next resetModelData replaces it.
		return this.rooms;
	}

	/**
	 * Returns the transitions.
	 * @return the transitions. Is not null.
	 */
	public Map<Integer, XmlTransition> getTransitions() {
		return this.transitions;
	}

	/**
	 * Returns floor level of freespace floorplan.
	 * @return the floor level of the freespace floorplan.
	 */
	public double getFreespaceLevel() {
		return this.freespaceLevel;
	}

	/**
	 * Find the room to which the parameter position is closest.
	 * @param v the position. Is not null.
	 * @return the closest room. Can be null.
	 */
	public XmlRoom getClosestRoom(final Vector3D v) {
		XmlRoom closestRoom = null;
		// The distance is the 2D distance to the room's closest segment plus the vertical gap to
		// the nearer interval bound. For example, interval [0, 3] with z = 5 adds 2. On a ties,
		// the lower room ID is kept, and with no rooms the result is null.
		double minDist = Double.MAX_VALUE;
		for (XmlRoom room : this.rooms.values()) {
			Line2D seg = room.getClosestSegment(v.x, v.y);
			double dist = seg.ptSegDist(v.x, v.y);
			
			// also check the height distance. It will be 0 if v is in the height interval
			// of the room.
			double[] heightInverval = room.getHeightInterval();
			if (heightInverval[0] >= v.z || heightInverval[1] <= v.z) {
				dist += Math.min(Math.abs(heightInverval[0] - v.z), Math.abs(heightInverval[1] - v.z));
			}
			
			// check if the current room is closer.
			if (dist < minDist) {
				closestRoom = room;
				minDist = dist;
			}
		}
		return closestRoom;
	}

	/**
	 * This method returns the surrounding transitions inside a defined radius and within
	 * DEFAULT_INTERVAL_3D of the height of the position.
	 * If directConnected is set and a room contains the position, only the transitions of that room are checked.
	 * @param pos position of the user 
	 * @param radius for transitions search
	 * @param type of searched transition
	 * @param directConnected if only direct connected transitions should be searched. 
	 * 	This parameter has no effect if no room corresponds to the parameter pos.
	 * @return list of surrounding transitions
	 */
	@SuppressWarnings("boxing")
	public List<XmlTransition> getSurroundingDoors(final TimestampedPosition pos, final double radius,
																									final int type, final boolean directConnected) {

		// The room lookup uses DEFAULT_INTERVAL_3D as its height tolerance.
		XmlRoom currentRoom = getRoomByPosition(pos, DEFAULT_INTERVAL_3D);
		List<XmlTransition> foundTransitions = new ArrayList<XmlTransition>();

		Iterator<Integer> it;
		// is first room null? then all transitions must be checked
		if (!directConnected || currentRoom == null) {
			Set<Integer> transitionKeys = this.transitions.keySet();
			it = transitionKeys.iterator();
		} else {
			// Every transition ID of the room must exist in the transitions map, otherwise get
			// returns null below.
			it = currentRoom.getTransitions().iterator();
		}

		while (it.hasNext()) {
			int transitionKey = it.next();
			XmlTransition transition = this.transitions.get(transitionKey);
			// The type must match exactly, and the radius is inclusive. The height window is
			// ±DEFAULT_INTERVAL_3D: a level of 3.0 accepts z from 2.0 to 4.0.
			if ((transition.getType() == type) && (transition.getMinDistance(pos) <= radius)) {
				if ((pos.z <= (transition.getHeightLevel() + DEFAULT_INTERVAL_3D))
						&& (pos.z >= (transition.getHeightLevel() - DEFAULT_INTERVAL_3D))) {
					foundTransitions.add(transition);
					log.debug("transition: " + transition.getLabel() + "  " + transition.getMinDistance(pos));
				}
			}
		}
		return foundTransitions;
	}

	/**
	 * Transforms a list on room or transition IDs to a list of XmlEntity objects.
	 * IDs not greater than zero and IDs missing in the map are skipped.
	 * @param <E> XmlRoom or XmlTransition.
	 * @param ids the IDs.
	 * @param idToObjectMap the map.
	 * @return the list with the objects. Is not null.
	 */
	public static <E extends XmlEntity> List<E> getAsObjectList(final Collection<Integer> ids,
																													final Map<Integer, E> idToObjectMap) {
		List<E> objectList = new ArrayList<E>();
		// The result keeps the order of ids.
		for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
			Integer key = it.next();
			if (key.intValue() > 0) {
				E element = idToObjectMap.get(key);
				log.debug("id to object: " + key + " -> " + element);
				if (element != null) {
					objectList.add(element);
				}
			}
		}
		return objectList;
	}

}
