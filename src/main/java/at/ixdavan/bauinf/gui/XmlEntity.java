/*
 * Base type for the rooms and transitions read from the XML file: it adds an id, label,
 * designation, virtual floor id, one stored height level and a position relation to the polygon
 * outline it inherits. Each subclass decides through hasUniformHeightLevel whether the single
 * stored height is meaningful. The height getters and the setter check that first and throw a
 * RuntimeException when it is false, so subclasses with varying heights must override
 * getHeightLevel(x, y). Equality and hashing use only the id.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Prefs;

import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

/**
 * An abstract class describing an general entity of the XML file. A entity can
 * be a room or a transition.
 */
public abstract class XmlEntity extends Polygon2D implements XmlShape {

    /**
     * Unique identifier of the entity.
     */
    private int id = -1;
    /**
     * Plain descriptive strings, copied as they are and never checked here.
     */
    private String label;
    private String designation;
    private String virtualFloorId;

    /**
     * Stays null until setHeightLevel is called, so both height getters can return null for an
     * entity whose height was never set.
     */
    private Double heightLevel = null;
    /**
     * Starts as NOT_RELATED; nothing in this class changes it except the setter.
     */
    private PositionRelation posRelation = PositionRelation.NOT_RELATED;

    public static enum PositionRelation {
        CURRENT_ROOM,
        ADJACENT_TO_ROOM,
        NOT_RELATED;
    }

    public XmlEntity() {
    }

    /**
     * Copies every field of e and passes e's points to setPoints; whether the new polygon shares
     * those points depends on setPoints.
     */
    public XmlEntity(XmlEntity e) {
        this.id = e.id;
        this.label = e.label;
        this.designation = e.designation;
        this.heightLevel = e.heightLevel;
        this.virtualFloorId = e.virtualFloorId;
        this.posRelation = e.posRelation;
        this.setPoints(e.getPoints());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getVirtualFloorId() {
        return virtualFloorId;
    }

    public void setVirtualFloorId(String virtualFloorId) {
        this.virtualFloorId = virtualFloorId;
    }

    public abstract String getHeightPropertyName();

    public abstract boolean existTransitionToRoom(int destRoom);

    public abstract List<XmlArea> getAdjacentStairs();

    public abstract List<XmlArea> getAreas(int i);

    public abstract Set<Integer> getTransitions();

    /**
     * @return true, if all areas of the room have identical height
     */
    public abstract boolean hasUniformHeightLevel();

    /**
     * The uniformity check runs before the field is read, so a non-uniform entity never exposes a
     * stale stored height; the message includes the class name and toString() to identify the
     * entity.
     */
    public Double getHeightLevel() {
        if (! hasUniformHeightLevel()) {
            String msg = "getHeightLevel() cannot be called on entities with non-uniform height level. class="
                    + getClass().getName();
            msg = msg + toString();
            throw new RuntimeException(msg);
        }
        return heightLevel;
    }

    /**
     * Uniformity is tested before containment, so a non-uniform entity fails with the "should be
     * overwritten" message even for a point outside it. For a uniform entity every contained point
     * gets the same stored height.
     */
    public Double getHeightLevel(double x, double y) {
        if (! hasUniformHeightLevel()) {
            throw new RuntimeException("getHeightLevel(x,y) should be overwritten by entities with non-uniform height level.");
        }
        if (! contains(x, y)) {
            throw createNotContainedException(x, y);
        }
        return heightLevel;
    }

    /**
     * Refuses to store a height while the entity reports non-uniform heights; a value stored
     * earlier stays in the field unchanged.
     */
    public void setHeightLevel(Double heightLevel) {
        if (! hasUniformHeightLevel()) {
            throw new RuntimeException("setHeightLevel(..) cannot be called on entities with non-uniform height level.");
        } else {
            this.heightLevel = heightLevel;
        }
    }

    public PositionRelation getPosRelation() {
        return posRelation;
    }

    public void setPosRelation(PositionRelation posRelation) {
        this.posRelation = posRelation;
    }


    /**
     * Returns the exception without throwing it, so callers write "throw
     * createNotContainedException(x, y)". For x = 1.5, y = 2 the text ends with the entity's
     * toString() followed by "(1.5, 2)", with digits formatted by Prefs.getDoubleFormat().
     */
    protected RuntimeException createNotContainedException(double x, double y) {
        NumberFormat format = Prefs.getDoubleFormat();
        String s = toString();
        String s1 = format.format(x) + ", " + format.format(y) + ")";
        return new RuntimeException("No height level determined! This entity ("
                + s + ") DOES NOT contain the given coordinates (" + s1);
    }

    /**
     * Determines whether to entities are equal or not. Entities are considered
     * equal if the other object is an instance of this entity's class and the
     * ids are identical.
     */
    @Override
    public boolean equals(Object o) {
        boolean val = false;
        // isInstance rejects null and objects of other classes, so an XmlRoom and an XmlTransition
        // with the same id are not equal. The test uses this object's class, so a.equals(b) can
        // differ from b.equals(a) when one class extends the other.
        if (getClass().isInstance(o)) {
            XmlEntity room = (XmlEntity) o;
            val = id == room.getId();
        }

        return val;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal entities always share an id; all entities still at
        // the default id -1 hash alike.
        return id;
    }
}
