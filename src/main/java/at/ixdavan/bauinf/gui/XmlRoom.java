/*
 * Room entity holding a map from each adjacent room id to the ids of the transitions linking it,
 * plus its contained areas keyed by integer. Heights come from the areas: the room is uniform only
 * when every area is uniform and all share one height, a point lookup uses the first area
 * containing the point, and the height interval spans all areas. getAdjacentStairs looks up
 * neighbour rooms in the global room map from CompCtrl. Transforms move the outline and every
 * area.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Matrix3x3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class XmlRoom extends XmlEntity {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(XmlRoom.class);
    /**
     * Adjacent rooms of the room. In the Map each room may be associated with
     * many adjacent rooms. The set associated with an adjacent room contains
     * the IDs of the transitions that connect the two rooms.
     */
    private Map<Integer, Set<Integer>> adjacentRooms = new TreeMap<>();
    /**
     * A TreeMap, so areas are always visited by ascending key; this order decides which area
     * answers a point height lookup when areas overlap.
     */
    private TreeMap<Integer, XmlArea> containedAreas = new TreeMap<>();

    public XmlRoom() {
    }

    /**
     * The outer adjacency map is new, but its transition-id sets are the same objects as in r, so
     * adding a transition to an existing neighbour of the copy also changes r. Each area is
     * rebuilt with new XmlArea(...).
     */
    public XmlRoom(XmlRoom r) {
        super(r);
        adjacentRooms = new TreeMap<>(r.adjacentRooms);
        containedAreas = new TreeMap<>();
        for (Iterator<Integer> it = r.containedAreas.keySet().iterator(); it.hasNext();) {
            Integer key = it.next();
            containedAreas.put(key, new XmlArea(r.containedAreas.get(key)));
        }
    }

    /**
     * Adds an adjacent room to the room.
     *
     * @param rID ID of the room that is adjacent to this room.
     * @param tID ID of the transition that connects the two rooms
     */
    public void addAdjacentRoom(
            int rID,
            int tID) {
        // A room listed as adjacent to itself is only logged at debug level and is still added.
        if (rID == getId()) {
            log.debug("Room (" + rID + ") has been added to itself as adjacent room!");
        }

        // The set is created on a neighbour's first transition; the TreeSet drops repeats.
        // addAdjacentRoom(5, 10), (5, 12), (5, 10) leaves {5=[10, 12]}.
        Set<Integer> transitionKeys = adjacentRooms.get(rID);
        if (transitionKeys == null) {
            transitionKeys = new TreeSet<>();
            adjacentRooms.put(rID, transitionKeys);
        }
        transitionKeys.add(tID);
    }

    /**
     * Returns the live map, so changes made by callers change this room.
     */
    public Map<Integer, Set<Integer>> getAdjacentRooms() {
        return adjacentRooms;
    }

    public void addContainedArea(int key, XmlArea area) {
        containedAreas.put(key, area);
    }

    public Map<Integer, XmlArea> getContainedAreas() {
        return containedAreas;
    }

    /**
     * Sorted union of all transition ids over every neighbour; {5=[10, 12], 7=[12]} yields [10,
     * 12].
     */
    public Set<Integer> getTransitions() {
        Set<Integer> transitions = new TreeSet<>();
        Set<Integer> roomKeys = adjacentRooms.keySet();
        for (Iterator<Integer> roomKeysIt = roomKeys.iterator(); roomKeysIt.hasNext();) {
            int roomKey = roomKeysIt.next();
            Set<Integer> transitionKeys = adjacentRooms.get(roomKey);
            for (Iterator<Integer> transIt = transitionKeys.iterator(); transIt.hasNext();) {
                int transKey = transIt.next();
                transitions.add(transKey);
            }
        }
        return transitions;
    }

    @Override
    public String toString() {
        Boolean printVertices = true;
        Boolean printAdjacentRooms = true;
        String text = getId() + "\t" + getLabel() + "\t";
        text += adjacentRooms.size() + "\t";
        if (printAdjacentRooms) {
            text += "[";
            Set<Integer> keys = adjacentRooms.keySet();
            for (Iterator<Integer> it = keys.iterator(); it.hasNext();) {
                int key = it.next();
                text += "[" + key + ", " + adjacentRooms.get(key) + "] ";
            }
            // Drops the space after the last entry, giving for example "[[5, [10, 12]]]"; an empty
            // map gives "[]".
            if (keys.size() > 0) {
                text = text.substring(0, text.length() - 1);
            }
            text += "]";
        }
        if (printVertices) {
            text += super.toString();
        }
        return text;
    }

    @Override
    public boolean existTransitionToRoom(int destRoom) {
        // True whenever the room appears as a neighbour, whatever the type of the linking
        // transitions.
        return adjacentRooms.containsKey(destRoom);
    }

    public List<XmlArea> getAdjacentStairs() {
        List<XmlArea> stairs = new ArrayList<>();
        // Neighbour ids missing from the global room map are skipped without an error.
        Map<Integer, XmlRoom> rooms = CompCtrl.getStaticDataCtrl().getRooms();

        for (Iterator<Integer> it = adjacentRooms.keySet().iterator(); it.hasNext();) {
            Integer roomKey = it.next();
            XmlRoom room = rooms.get(roomKey);
            if (room != null) {
                // area type 1: stairs
                stairs.addAll(room.getAreas(1));
            }
        }
        return stairs;
    }

    /**
     * Returns the areas whose type matches, in ascending key order; an empty list when none match.
     */
    public List<XmlArea> getAreas(int type) {
        List<XmlArea> stairs = new ArrayList<>();

        for (Iterator<XmlArea> aIt = containedAreas.values().iterator(); aIt.hasNext();) {
            XmlArea area = aIt.next();
            if (area.getType() == type) {
                stairs.add(area);
            }
        }
        return stairs;
    }

    public String printContainedAreas() {
        String temp = "room: " + getLabel() + "\t\t";
        Set<Integer> areasKeys = containedAreas.keySet();
        for (Iterator<Integer> areasKeysIt = areasKeys.iterator(); areasKeysIt.hasNext();) {
            int areaKey = areasKeysIt.next();
            temp += containedAreas.get(areaKey).getLabel() + "\t";
        }
        return temp;
    }

    @Override
    public void applyTransform(Matrix3x3 matrix) {
        // The room outline is transformed first, then each contained area with the same matrix.
        super.applyTransform(matrix);
        for (Iterator<XmlArea> it = containedAreas.values().iterator(); it.hasNext();) {
            XmlArea area = it.next();
            area.applyTransform(matrix);
        }
    }

    @Override
    public String getHeightPropertyName() {
        return "Object.Space.StdDbl04";
    }

    @Override
    public boolean hasUniformHeightLevel() {
        // With no areas the room counts as uniform. The first area's height is the reference; any
        // non-uniform area, or any height differing by Double.equals, makes the result false.
        // Heights 2.0, 2.0, 3.0 stop at the third area. The room's own stored height is never
        // consulted here.
        boolean uniformLevel = true;
        Double uniformHeight = null;
        for (Iterator<XmlArea> iterator = containedAreas.values().iterator(); iterator.hasNext();) {
            XmlArea area = iterator.next();
            if (! area.hasUniformHeightLevel()
                    || (uniformHeight != null && ! uniformHeight.equals(area.getHeightLevel()))) {
                uniformLevel = false;
                break;
            } else if (uniformHeight == null) {
                uniformHeight = area.getHeightLevel();
            }
        }

        return uniformLevel;
    }

    /**
     * @return the height of this room in (x,y)
     * @throws RuntimeException
     *             (inside {@link #createNotContainedException}) if the room
     *            <b>DOES NOT</b> contain (x,y)
     */
    @Override
    public Double getHeightLevel(double x, double y) {
        // Only contained areas are searched, so a room without areas, or a point inside the room
        // outline but outside every area, throws. A null height from the matching area also ends
        // in the exception.
        Double returnValue = null;
        Iterator<XmlArea> iterator = containedAreas.values().iterator();
        while (iterator.hasNext()) {
            XmlArea area = iterator.next();
            if (area.contains(x, y)) {
                returnValue = area.getHeightLevel(x, y);
                break;
            }

        }
        if (returnValue == null) {
            throw createNotContainedException(x, y);
        }
        return returnValue;
    }

    /**
     * Note that rooms MUST NOT have heights of Double.NEGATIVE_INFINITY or
     * Double.POSITIVE_INFINITY.
     */
    public double[] getHeightInterval() {
        double[] interval = new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // With no areas both ends come from the room's own height, which must have been set,
        // because unboxing a null Double throws NullPointerException.
        if (containedAreas.isEmpty()) {
            assert hasUniformHeightLevel();
            interval = new double[]{getHeightLevel(), getHeightLevel()};
        } else {
            // Takes the lowest lower bound and the highest upper bound; areas [1, 2] and [1.5, 3]
            // give [1, 3]. The infinite start values are replaced by the first area, which is why
            // infinite heights are excluded.
            for (XmlArea area : containedAreas.values()) {
                double[] areaHeightInterval = area.getHeightInterval();
                interval[0] = Math.min(interval[0], areaHeightInterval[0]);
                interval[1] = Math.max(interval[1], areaHeightInterval[1]);
            }
        }
        return interval;
    }
}
