/*
 * Converts an IPS region into one ParserResult per floor of the region's first building, each
 * holding XmlArea, XmlRoom and XmlTransition maps. convert handles the floors in order: it turns
 * every area into an XmlArea, stored both per floor and in the shared allAreas map, then groups
 * areas into rooms by parent room label and merges their outlines, then builds the floor's own
 * transitions into the transitions field. Once every floor exists, insertGlobalTransitions adds
 * the cross-floor connections to both floors involved. All transition ids come from one counter
 * that is never reset, so they keep rising across floors.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class IpsToSpeedikonConverter {

    /**
     * Transition map of the floor being filled; convert gives each floor a new one, and
     * insertGlobalTransitions repoints it at a floor's existing map before building each
     * cross-floor transition.
     */
    TreeMap<Integer, XmlTransition> transitions;
    /**
     * Next free transition id, shared by local, cross-floor and extra free-space transitions.
     */
    private int uniqueTransitionID = 0;

    /**
     * Every converted area of all floors, keyed by IPS area id; createXmlRooms and its
     * connected-area step look areas up here, so a floor's areas must be converted before its
     * rooms are built.
     */
    TreeMap<Integer, XmlArea> allAreas = new TreeMap<Integer, XmlArea>();
    private List<Connection> connectionsBetweenFloors;
    private Region ipsRegion;

    /**
     * Calls get(0) on the region's buildings, so the region must contain at least one building.
     */
    public IpsToSpeedikonConverter(Region ipsRegion) {
        //assume that the first building holds all connections between the floors
        this.connectionsBetweenFloors = ipsRegion.getChildren().get(0).getConnections();
        this.ipsRegion = ipsRegion;
    }

    /**
     * Results are in the order the first building lists its floors; insertGlobalTransitions uses
     * floor numbers taken from node ids as indexes into this list, so a floor's number must equal
     * its position here.
     */
    public ArrayList<ParserResult> convert() {
        ArrayList<ParserResult> parsedFiles = new ArrayList<ParserResult>();
        //loop over all children 
        for (Floor ipsFloor : ipsRegion.getChildren().get(0).getChildren()) {
            TreeMap<Integer, XmlArea> currentAreas = new TreeMap<Integer, XmlArea>(); //holds the areas of the currently iterated floor
            transitions = new TreeMap<Integer, XmlTransition>(); //holds the transitions of the currently iterated floor

            ParserResult convertedFile = new ParserResult();
            //get floor level from floor label
            Double floorLevel = getFloorLevel(ipsFloor.getLabel());
            //holds all rooms of the current floor
            TreeMap<Integer, XmlRoom> rooms = new TreeMap<Integer, XmlRoom>();
            //Loop over all children (rooms) of the current parent (floor)
            for (Area area : ipsFloor.getChildren()) {
                // All areas of the floor are converted before any room is built, because room
                // building reads them back through allAreas.
                XmlArea xmlArea = convertIpsAreaToXmlArea(area);
                allAreas.put(area.getId(), xmlArea);
                currentAreas.put(area.getId(), xmlArea);
            }

            // createXmlRooms sorts the floor's child list in place by area id.
            rooms = createXmlRooms(ipsFloor.getChildren());
            // Writes into the transitions map created at the start of this iteration.
            createXmlTransitions(ipsFloor.getConnections(), ipsFloor.getChildren());
            convertedFile.setFloorLevel(floorLevel);
            convertedFile.setAreas(currentAreas);
            convertedFile.setRooms(rooms);
            convertedFile.setTransitions(transitions);
            parsedFiles.add(convertedFile);
        }
        // Runs only after the loop because a cross-floor connection writes into the results of two
        // floors.
        insertGlobalTransitions(parsedFiles);
        return parsedFiles;
    }

    /**
     * creates the XML Rooms with the contained areas and appropriate polygon
     *
     * @param ipsAreas
     * @return
     */
    private TreeMap<Integer, XmlRoom> createXmlRooms(List<Area> ipsAreas) {
        TreeMap<Integer, XmlRoom> rooms = new TreeMap<Integer, XmlRoom>();
        // Processing areas in ascending id order fixes the order in which their outlines are
        // merged into each room.
        Collections.sort(ipsAreas, new AreaComparator());
        for (Area area : ipsAreas) {
            // skip this one specific area
            if (area.getId() == 5206329) {
                continue;
            }
            XmlArea xmlArea = allAreas.get(area.getId());
            // The room key is the parent that convertIpsAreaToXmlArea parsed from the area's room
            // label, so all areas sharing a label end up in one room.
            int roomlabel = xmlArea.getParent();
            XmlRoom room;
            if (rooms.containsKey(roomlabel)) {
                room = rooms.get(roomlabel);
                // An area may already be in the room through an earlier area's connected-area
                // step; merging its outline again is skipped in that case.
                if (!room.getContainedAreas().containsKey(area.getId())) {
                    room.setPoints(addPoints(room.getPoints(), xmlArea.getPoints()));
                }
            } else {
                room = new XmlRoom();
                room.setId(roomlabel);
                room.setPoints(xmlArea.getPoints());

                // A new room takes its height only from its first area, and only when that area
                // has one uniform level.
                if (xmlArea.hasUniformHeightLevel()) {
                    room.setHeightLevel(xmlArea.getHeightLevel());
                }
            }
            room.addContainedArea(area.getId(), xmlArea);
            // Connected areas with the same room label join the room at once and merge their
            // outline once; when they come up later in the sorted loop, the containment checks
            // prevent a second merge.
            for (Area a : area.getConnectedAreas()) {
                if (area.getRoomLabel().equals(a.getRoomLabel())) {
                    XmlArea a_xml = allAreas.get(a.getId());
                    if (!room.getContainedAreas().containsKey(a_xml.getId())) {
                        room.setPoints(addPoints(room.getPoints(), a_xml.getPoints()));
                    }
                    room.addContainedArea(a_xml.getId(), a_xml);
                }

            }
            rooms.put(roomlabel, room);
        }
        return rooms;
    }

    /**
     * Inserts transitions between the different floors (parsedFiles) of the
     * ipsRegion
     *
     * @param parsedFiles
     */
    private void insertGlobalTransitions(ArrayList<ParserResult> parsedFiles) {
        for (Connection connection : this.connectionsBetweenFloors) {
            Iterator<Connection.LinePair> pairIterator = connection.iterator();
            while (pairIterator.hasNext()) {
                Connection.LinePair pair = pairIterator.next();
                NodeId id1 = pair.line1;
                NodeId id2 = pair.line2;

                NodeId floorNode1 = id1.getAncestorId(IPSNodeType.FLOOR);
                NodeId floorNode2 = id2.getAncestorId(IPSNodeType.FLOOR);

                // The last segment of each floor node id is used directly as an index into both
                // the building's floors and parsedFiles.
                int floorNr1 = extractID(floorNode1);
                int floorNr2 = extractID(floorNode2);
                // The search list joins the areas of both floors so that the area of either line
                // can be found.
                List<Area> ipsAreas = ipsRegion.getChildren().get(0).getChild(floorNr1).getChildren();
                ipsAreas.addAll(ipsRegion.getChildren().get(0).getChild(floorNr2).getChildren());
                transitions = parsedFiles.get(floorNr1).getTransitions();
                XmlTransition transition = createXMLTransition(pair, ipsAreas);
                // The same XmlTransition object goes under one id into both floors' maps, so a
                // change made through one floor shows in the other.
                parsedFiles.get(floorNr1).getTransitions().put(this.uniqueTransitionID, transition);
                parsedFiles.get(floorNr2).getTransitions().put(uniqueTransitionID, transition);

                this.uniqueTransitionID++;
            }

        }
    }

    /**
     * Creates the XmlTransition elements based on the given Connection list and
     * the related areas
     *
     * @param connections
     * @param ipsAreas
     */
    private void createXmlTransitions(List<Connection> connections, List<Area> ipsAreas) {
        for (Connection connection : connections) {
            Iterator<Connection.LinePair> pairIterator = connection.iterator();
            while (pairIterator.hasNext()) {
                Connection.LinePair pair = pairIterator.next();
                XmlTransition transition = createXMLTransition(pair, ipsAreas);
                // The key is read after createXMLTransition returns, so if that call added a
                // free-space transition and advanced the counter, the key still equals the id set
                // on this transition.
                transitions.put(this.uniqueTransitionID, transition);
                this.uniqueTransitionID++;
            }

        }
    }

    /**
     * Creates the XMLTransition for a given pair of lines(which define a
     * transition) and the given list of areas.
     *
     * @param pair
     * @param ipsAreas
     * @return
     */
    private XmlTransition createXMLTransition(Connection.LinePair pair,
            List<Area> ipsAreas) {
        XmlTransition transition = new XmlTransition();
        transition.setType(getTransitionType(pair));
        NodeId id1 = pair.line1;
        NodeId id2 = pair.line2;
        // Each line's area is the AREA ancestor of its node id; getArea returns null if that area
        // is not in ipsAreas, and the label access below then throws.
        NodeId areaNode1 = id1.getAncestorId(IPSNodeType.AREA);
        NodeId areaNode2 = id2.getAncestorId(IPSNodeType.AREA);
        int area1ID = extractID(areaNode1);
        int area2ID = extractID(areaNode2);
        Area area1 = getArea(ipsAreas, area1ID);
        Area area2 = getArea(ipsAreas, area2ID);
        // For example, areas labelled A and B give the label A_B.
        transition.setLabel(area1.getLabel() + "_" + area2.getLabel());
        transition.setArea1OID(area1.getId());
        transition.setArea2OID(area2.getId());
        // A flat side sets the height: for flat with flat or ramp with flat it is the flat area's
        // height, for flat with ramp it is area1's height; two ramps use area2's first line
        // height; any other pair of types leaves the height unset.
        if (area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.FLAT)) {
            transition.setHeightLevel(area1.getHeight());
        } else if (area1.getAreaType().equals(Area.AreaType.RAMP) && area2.getAreaType().equals(Area.AreaType.FLAT)) {
            transition.setHeightLevel(area2.getHeight());
            // For these ramp labels an extra transition to free space (area2 OID 0) goes into
            // this.transitions and consumes one id first. When called from
            // insertGlobalTransitions, that map is the floor of area1's line.
            if (area1.getLabel().equals("128_b") || area1.getLabel().equals("129_a") || area1.getLabel().equals("329_a_b")) {
                XmlTransition transitionNew = new XmlTransition();
                transitionNew.setType(getTransitionType(pair));
                transitionNew.setId(this.uniqueTransitionID);
                transitionNew.setLabel(area1.getLabel() + "_" + 1);
                transitionNew.setArea1OID(area1.getId());
                transitionNew.setArea2OID(0);
                transitionNew.setToFreeSpace(true);
                if (area1.getLabel().equals("329_a_b")) {
                    transitionNew.setHeightLevel(11.61);
                } else {
                    transitionNew.setHeightLevel(0.61);
                }

                Line line1 = getCurrentLine(area1.getConnectedLines(), id1);

                transitionNew.setPoints(createTransPoly(line1));
                this.transitions.put(this.uniqueTransitionID, transitionNew);
                this.uniqueTransitionID++;

            }

        } else if (area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.RAMP)) {
            transition.setHeightLevel(area1.getHeight());
        } else if (area1.getAreaType() == Area.AreaType.RAMP && area2.getAreaType() == Area.AreaType.RAMP) {
            List<Line> lines1 = area1.getConnectedLines();
            List<Line> lines2 = area2.getConnectedLines();
            // Index 1 is the first non-NaN line height among area2's connected lines, or 0 when
            // every one is NaN.
            transition.setHeightLevel(getUpperAndLowerHeight(lines1, lines2)[1]);
        }
        // This runs after any extra free-space transition has taken an id, so this transition gets
        // the counter's current value.
        transition.setId(uniqueTransitionID);
        // The geometry comes from line1 only, looked up among area1's connected lines by node id.
        Line line = getCurrentLine(area1.getConnectedLines(), id1);
        transition.setPoints(createTransPoly(line));
        return transition;
    }

    /**
     * For each list, returns the height of the first line that is not NaN, or 0 if there is none;
     * heights NaN, 2.5, 3.0 give 2.5.
     */
    private double[] getUpperAndLowerHeight(List<Line> lines1, List<Line> lines2) {
        double firstVal = 0d;
        double secondVal = 0d;
        for (Line line : lines1) {
            if (!Double.isNaN(line.getHeight())) {
                firstVal = line.getHeight();
                break;
            }
        }
        for (Line line : lines2) {
            if (!Double.isNaN(line.getHeight())) {
                secondVal = line.getHeight();
                break;
            }
        }
        return new double[]{firstVal, secondVal};
    }

    /**
     * Linear search by id; returns null when no area matches.
     */
    private Area getArea(List<Area> ipsAreas, int area1id) {
        for (Area area : ipsAreas) {
            if (area.getId().equals(area1id)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Linear search by node id equality; returns null when no line matches.
     */
    private Line getCurrentLine(List<Line> list, NodeId id) {
        for (Line line : list) {
            if (line.getNodeId().equals(id)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Parses the text after the last dot of the node id's string form, so x.y.12 gives 12; with no
     * dot, lastIndexOf gives -1 and the whole string is parsed, and any non-numeric tail throws
     * NumberFormatException.
     */
    private int extractID(NodeId node) {
        String idAsString = node.toString();
        int lastPoint = idAsString.lastIndexOf(".");
        return Integer.parseInt(idAsString.substring(lastPoint + 1, idAsString.length()));
    }

    /**
     * GLUE maps to 0, DOOR and ELEVATOR both to 1, WINDOW to 2, LADDER to 3 and any other type to
     * -1.
     */
    private int getTransitionType(Connection.LinePair pair) {
        int i;
        switch (pair.type) {
            case GLUE:
                i = 0;
                break;
            case DOOR:
                i = 1;
                break;
            case WINDOW:
                i = 2;
                break;
            case LADDER:
                i = 3;
                break;
            case ELEVATOR:
                i = 1;
                break;
            default:
                i = -1;
        }
        return i;
    }

    /**
     * The list holds P1, P1, P2, P2, so the transition polygon has zero width and lies along the
     * line.
     */
    private List<Vector2D> createTransPoly(Line line) {
        List<Vector2D> points = new ArrayList<Vector2D>();
        points.add(line.getP1().asVector());
        points.add(line.getP1().asVector());
        points.add(line.getP2().asVector());
        points.add(line.getP2().asVector());
        return points;
    }

    /**
     * adds the points contained in pointsToAdd to the currentPoints list
     *
     * @param currentPoints
     * @param pointsToAdd
     * @return
     */
    private List<Vector2D> addPoints(List<Vector2D> currentPoints, List<Vector2D> pointsToAdd) {
        List<Vector2D> points = new ArrayList<Vector2D>();
        // Both point lists are wrapped as polygons and merged by attachPolygon, and the merged
        // polygon's points are returned.
        Polygon2D currentPolygon = new Polygon2D(currentPoints);
        Polygon2D newPolygon = new Polygon2D(pointsToAdd);
        currentPolygon = attachPolygon(currentPolygon, newPolygon);
        points = currentPolygon.getPoints();
        return points;
    }

    /**
     * Takes each polygon's vertices as the p1 of its lines, finds the first current vertex that
     * the new polygon also has, rotates the new vertices so that shared vertex comes first,
     * inserts them all at that position and closes the ring by repeating the first vertex. With no
     * shared vertex, position ends at the current count and the new vertices are appended.
     */
    private Polygon2D attachPolygon(Polygon2D currentPolygon, Polygon2D newPolygon) {
        List<Line2D> currentLines = currentPolygon.getLines();
        List<Line2D> newLines = newPolygon.getLines();
        List<Vector2D> currentPoints = new ArrayList<Vector2D>();
        for (Line2D line : currentLines) {
            currentPoints.add(line.p1());
        }
        List<Vector2D> newPoints = new ArrayList<Vector2D>();
        for (Line2D line : newLines) {
            newPoints.add(line.p1());
        }
        int position = 0;
        for (Vector2D point : currentPoints) {
            if (newPoints.contains(point)) {
                // rotate the new points so that the shared point comes first
                int index = newPoints.indexOf(point);
                for (int count = 0; count < index; count++) {
                    Vector2D p = newPoints.remove(0);
                    newPoints.add(p);
                }
                break;
            }
            position++;
        }
        // Example: current A, B, C and new D, B, E; B matches at position 1, the new list becomes
        // B, E, D, and the result is A, B, E, D, B, C, A.
        currentPoints.addAll(position, newPoints);
        currentPoints.add(currentPoints.get(0));
        currentPolygon.setPoints(currentPoints);

        return currentPolygon;
    }

    private static class AreaComparator implements Comparator<Area> {

        @Override
        public int compare(Area o1, Area o2) {
            // Orders areas by ascending id through the sign of the id difference.
            return (int) Math.signum(o1.getId() - o2.getId());
        }
    }

    /**
     * Parses the floor label to get the floor level.
     *
     * @param floorLabel
     * @return
     */
    private Double getFloorLevel(String floorLabel) {
        // A label such as Floor plan at 3,5m becomes 3.5 after the replacements; any other
        // leftover text makes parseDouble throw.
        return Double.parseDouble(floorLabel.replace("Floor plan at ", "").replace("m", "").replace(",", "."));
    }

    /**
     * Area types map to numeric types: FLAT 0, RAMP 2, VARYING_HEIGHT 3, RAMP_MOVING 4,
     * FLAT_SURROUNDING_AREA 5, RAMP_SURROUNDING_AREA 6; only FLAT areas get a height level here.
     */
    private XmlArea convertIpsAreaToXmlArea(Area areaToConvert) {
        XmlArea area = new XmlArea();
        switch (areaToConvert.getAreaType()) {
            case FLAT:
                area.setHeightLevel(areaToConvert.getHeight());
                area.setTye(0);
                break;
            case RAMP:
                area.setTye(2);
                break;
            case VARYING_HEIGHT:
                area.setTye(3);
                break;
            case RAMP_MOVING:
                area.setTye(4);
                break;
            case FLAT_SURROUNDING_AREA:
                area.setTye(5);
                break;
            case RAMP_SURROUNDING_AREA:
                area.setTye(6);
                break;
        }
        
        // The room label must be an integer string because it becomes the room key; otherwise
        // parseInt throws.
        area.setParent(Integer.parseInt(areaToConvert.getRoomLabel()));
        area.setId(areaToConvert.getId());
        // Both the id and the OID are set to the IPS area id.
        area.setOID(areaToConvert.getId());
        area.setLabel(areaToConvert.getLabel());

        Polygon2D poly = areaToConvert.createPoly();

        area.setPoints(poly.getPoints());

        return area;
    }
}
