/*
 * Transition between two rooms, typed by integer constants for door, opening, window, ladder or
 * elevator, holding both room ids and the area ids on either side. Height uniformity depends only
 * on the type: windows, ladders and elevators are non-uniform, and for them a point height lookup
 * returns NaN with a warning instead of throwing. The room-oriented queries from XmlEntity return
 * false or throw "not implemented".
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class XmlTransition extends XmlEntity {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(XmlTransition.class);
    /**
     * Type codes stored in the type field, which defaults to WITH_DOOR.
     */
    public static final int WITH_DOOR = 0;
    public static final int WITHOUT_DOOR = 1;
    public static final int WINDOW = 2;
    public static final int LADDER = 3;
    public static final int ELEVATOR = 4;
    private boolean toFreeSpace = false;
    private int type = WITH_DOOR;
    private boolean distinctive;

    private int room1;
    private int room2;
    private int area1OID;
    private int area2OID;

    public XmlTransition() {
    }

    /**
     * Copies the base entity state through super, then every transition field.
     */
    public XmlTransition(XmlTransition t) {
        super(t);
        this.distinctive = t.distinctive;
        this.room1 = t.room1;
        this.room2 = t.room2;
        this.toFreeSpace = t.toFreeSpace;
        this.type = t.type;
        this.area1OID = t.area1OID;
        this.area2OID = t.area2OID;
    }

    /**
     * Changing the type changes hasUniformHeightLevel, so after switching to WINDOW, LADDER or
     * ELEVATOR, getHeightLevel() and setHeightLevel throw while the old stored height stays in the
     * field.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setToFreeSpace(boolean param) {
        toFreeSpace = param;
    }

    public boolean getToFreeSpace() {
        return toFreeSpace;
    }

    public void setArea1OID(int area) {
        area1OID = area;
    }

    public int getArea1OID() {
        return area1OID;
    }

    public void setArea2OID(int area) {
        area2OID = area;
    }

    public int getArea2OID() {
        return area2OID;
    }

    public void setDistinctive(boolean dis) {
        distinctive = dis;
    }

    public boolean getDistinctive() {
        return distinctive;
    }

    public void setRoom1(int r1) {
        room1 = r1;
    }

    public int getRoom1() {
        return room1;
    }

    public void setRoom2(int r2) {
        room2 = r2;
    }

    public int getRoom2() {
        return room2;
    }

    @Override
    public double getMinDistance(Vector3D pos) {
        // Result comes unchanged from the inherited method; the distance is only logged at trace
        // level.
        double minDist = super.getMinDistance(pos);
        if (log.isTraceEnabled()) {
            log.trace("minimum distance to " + this.getLabel() + ": " + minDist + " m");
        }
        return minDist;
    }

    @Override
    public String toString() {
        String text = super.getId() + "\t" + super.getLabel() + "\t";
        // The uniformity test guards the call, because getHeightLevel() throws for windows,
        // ladders and elevators.
        text += hasUniformHeightLevel() ? super.getHeightLevel() : "different height levels";
        text += this.toFreeSpace + "\t" + this.type;
        text += "\t" + this.area1OID + "\t" + room1 + "\t" + this.area2OID + "\t" + room2;
        text += " " + super.toString();
        return text;
    }

    @Override
    public String getHeightPropertyName() {
        return "Object.Area.Dimension6";
    }

    @Override
    public boolean existTransitionToRoom(int destRoom) {
        // Always false: a transition keeps no adjacency of its own.
        return false;
    }

    @Override
    public List<XmlArea> getAdjacentStairs() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public List<XmlArea> getAreas(int type) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public Set<Integer> getTransitions() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public boolean hasUniformHeightLevel() {
        // Uniform for WITH_DOOR, WITHOUT_DOOR and any code other than 2, 3 or 4.
        return ! (type == WINDOW || type == LADDER || type == ELEVATOR);
    }

    /**
     * Note: it is not yet implemented to calculate the height of windows,
     * ladders, and elevators
     */
    @Override
    public Double getHeightLevel(double x, double y) {
        Double d;
        // Non-uniform types get Double.NaN, so callers must test with Double.isNaN. Uniform types
        // return the stored height for any x and y, without the containment check that XmlEntity
        // applies.
        if (! hasUniformHeightLevel()) {
            log.warn("getHeightLevel(x,y) is not yet implemented for windows, ladders, and elevators. Returns Double.NaN");
            d = Double.NaN;
        } else {
            d = super.getHeightLevel();
        }
        return d;
    }

}
