package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Node for a building floor area.
 * Has children of type {@link Line}
 * Has one parent of type {@link Floor}.
 *
 */
public class Area extends IPSNode<Floor, Line> {

    private static final Logger log = Logger.getLogger(Area.class);

    /**
     * Types for floor areas
     *
     */
    public static enum AreaType {
        /**
         * Planar area
         */
        FLAT,
        /**
         * Sloping area
         */
        RAMP,
        /**
         * Area with varying height
         */
        VARYING_HEIGHT,
        /**
         * Moving sloping area
         */
        RAMP_MOVING,
        /**
         * Planar surrounding area
         */
        FLAT_SURROUNDING_AREA,
        /**
         * Sloping surrounding area
         */
        RAMP_SURROUNDING_AREA;

        /**
         * Groups area types by how their height is stored: one constant value, two border lines
         * with height values, or no single value at all.
         */
        public enum HeightProperty {
            CONSTANT,
            FIXED_INTERVAL,
            VARYING;
        }

        /**
         * Get the right enum
         *
         * @param s string
         * @return the corresponding enum
         * @throws RuntimeException if the string matches no type
         */
        public static AreaType fromString(String s) {
            // Matches the toString form, which is lower case with hyphens, e.g. "ramp-moving"; the
            // enum name "RAMP_MOVING" is not accepted and throws.
            AreaType result = null;
            for (AreaType type : AreaType.values()) {
                if (type.toString().equals(s)) {
                    result = type;
                    break;
                }
            }
            if (result == null) {
                throw new RuntimeException("unknown type: " + s);
            }
            return result;
        }

        /**
         * @return the default value for an area
         */
        public static AreaType getDefault() {
            return FLAT;
        }

        /**
         * Checks if this is the default value
         *
         * @return true if this is a default type
         */
        public boolean isDefault() {
            return this == getDefault();
        }

        /**
         * @param s type as string
         * @return true if the type exists, otherwise false
         */
        public static boolean isValidType(final String s) {
            // Same matching rule as fromString, but returns false instead of throwing.
            boolean valid = false;
            for (AreaType type : AreaType.values()) {
                if (type.toString().equals(s)) {
                    valid = true;
                    break;
                }
            }
            return valid;
        }

        public boolean hasConstantHeight() {
            return getHeightProperty() == HeightProperty.CONSTANT;
        }
        public boolean hasLinesWithHeight() {
            // The same set as FIXED_INTERVAL in getHeightProperty; keep the two in step when a
            // type is added.
            return this == RAMP || this == RAMP_MOVING || this == RAMP_SURROUNDING_AREA;
        }
        public boolean hasVaryingHeight() {
            return this == VARYING_HEIGHT;
        }
        public HeightProperty getHeightProperty() {
            switch (this) {
                case FLAT:
                case FLAT_SURROUNDING_AREA:
                    return HeightProperty.CONSTANT;
                case RAMP:
                case RAMP_MOVING:
                case RAMP_SURROUNDING_AREA:
                    return HeightProperty.FIXED_INTERVAL;
                case VARYING_HEIGHT:
                    return HeightProperty.VARYING;
            }
            // Reached only if a constant is added without a case above.
            throw new RuntimeException("unknown type: " + this);
        }
        public boolean isSurroundingArea() {
            return this == FLAT_SURROUNDING_AREA || this == RAMP_SURROUNDING_AREA;
        }

        @Override
        public String toString() {
            // Inverse of fromString: "RAMP_SURROUNDING_AREA" becomes "ramp-surrounding-area".
            // Changing this changes which strings fromString and isValidType accept.
            String s = super.toString().replace('_', '-');
            return s.toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * A new area is FLAT with a NaN height, so a height has to be set before getHeight() gives a
     * usable value.
     */
    private AreaType areaType = AreaType.getDefault();
    private String roomLabel = "";
    /**
     * A constant height for area types with constant height.
     * Use NaN if not set.
     */
    private double height = Double.NaN;

    public Area(int id) {
        super(id);
    }

    @Override
    public IPSNodeType getType() {
        return IPSNodeType.AREA;
    }

    /**
     * Gets the constant height for this area.
     * This can be used instead of {@link #getHeight(double, double)}, if it is certain that this area has a constant height.
     * @return a constant height for this area.
     * @throws IllegalStateException if this Area does not have a constant height.
     */
    public double getHeight() {
        // Only FLAT and FLAT_SURROUNDING_AREA pass. The field can still be NaN if setHeight was
        // never called; the assert catches that only with assertions enabled.
        if (!areaType.hasConstantHeight()) {
            throw new IllegalStateException("This area (" + getNodeId() + ") has no height value");
        }
        assert !Double.isNaN(height);
        return height;
    }

    /**
     * Gets a height for this area at the given position.
     * For sloping areas the height is interpolated between the two lines with height values.
     * @param x x coordinate of a point that has to lie within this area.
     * @param y y coordinate of a point that has to lie within this area.
     * @return height for this area.
     * @throws IllegalStateException for {@link AreaType#VARYING_HEIGHT}
     */
    public double getHeight(double x, double y) {
        // Constant types ignore x and y. FIXED_INTERVAL types interpolate between their two height
        // lines.
        if (areaType == AreaType.VARYING_HEIGHT) {
            throw new IllegalStateException("This area (" + getNodeId() + ") is of type " + AreaType.VARYING_HEIGHT);
        }
        return areaType.hasConstantHeight() ? height : computeHeight(x, y);
    }

    /**
     * Gets the height interval of this area.
     * @return a double with two entries: 1. lower height, 2. upper height
     * @throws RuntimeException for {@link AreaType#VARYING_HEIGHT}
     */
    public double[] getHeightInterval() {
        double[] interval = {0, 0};

        switch (areaType.getHeightProperty()) {
            case CONSTANT:
                interval[0] = interval[1] = getHeight();
                return interval;
            case FIXED_INTERVAL:
                // getLinesWithHeight returns the lower line first, so entry 0 is the lower bound.
                List<Line> lines = getLinesWithHeight();
                interval[0] = lines.get(0).getHeight();
                interval[1] = lines.get(1).getHeight();
                return interval;
            case VARYING:
                // Falls through to the exception after the switch.
                break;
            default:
                throw new RuntimeException("Unknown type: " + areaType);
        }
        throw new RuntimeException("Not implemented for type: " + areaType);
    }

	/**
	 * Weights by distance to the two height lines. Example: the low line is at 0, the upper line
	 * is at 3, and the point is 1 away from the low line and 2 from the upper line. Then lowWeight
	 * = 2/3 and the result is 0 + (1/3)*3 = 1. A point at distance 0 from both lines gives 0/0,
	 * which is NaN.
	 */
	private double computeHeight(double x, double y) {
        Vector2D p = new Vector2D(x, y);

        //find the two lines with a height
        List<Line> hLines = getLinesWithHeight();
        assert hLines.size() == 2;

        Line lowLine = hLines.get(0);
        Line upLine = hLines.get(1);
        // Non-parallel lines only log a warning; the interpolated value is still returned.
        if (!new LinesTest(lowLine.asLine2D(), upLine.asLine2D()).areLinesParallel()) {
            log.warn("lines with height values are not parallel: Imprecise height value to be returned. area: " + getNodeId());
        }
        double distToLowLine = GeometricToolkit.getClosestPointOnSegment(lowLine.asLine2D(), p).dist(p);
        double distToUpLine = GeometricToolkit.getClosestPointOnSegment(upLine.asLine2D(), p).dist(p);
        double heightDelta = upLine.getHeight() - lowLine.getHeight(); //TODO: problem will occur with non-parallel lines
        double lowWeight = distToUpLine / (distToUpLine + distToLowLine);
        return lowLine.getHeight() + (1 - lowWeight) * heightDelta;
    }

    /**
     * Collects the border lines with a non-NaN height. Exactly two are expected. The single swap
     * that puts the lower one first relies on that count.
     */
    private List<Line> getLinesWithHeight() {
        List<Line> hLines = new ArrayList<Line>();
        for (Line line : getChildren()) {
            if (!Double.isNaN(line.getHeight())) {
                hLines.add(line);
            }
        }
        assert hLines.size() == 2;
        if (hLines.get(0).getHeight() > hLines.get(1).getHeight()) {
            Collections.reverse(hLines);
        }
        return hLines;
    }

    /**
     * Sets the height of this area as a constant.
     * Note that the value currently set for {@link AreaType} is not changed automatically.
     * So this has to be done manually if it is a fall back situation, e.g. a RAMP is converted to a FLAT area because
     * of geometric problems.
     */
    public void setHeight(double height) {
        // No type check: the value is stored even for ramp or varying types, where getHeight(x, y)
        // does not read it.
        this.height = height;
    }

    /**
     * Sets the height to {@link Double#NaN}.
     */
    public void removeHeight() {
        this.height = Double.NaN;
    }

    /**
     * Get the type of the area.
     *
     * @return the type of the area
     */
    public AreaType getAreaType() {
        return areaType;
    }

    /**
     * Set the type of the area.
     *
     * @param type type for the area
     */
    public void setAreaType(AreaType type) {
        // The stored height and the line heights are left as they are; the caller keeps them
        // consistent with the new type.
        areaType = type;
    }

    /**
     * Gets the label of the room, for which this area is created.
     * @return label of room
     */
    public String getRoomLabel() {
        return roomLabel;
    }

    /**
     * Sets the label of the room, for which this area is created.
     * @param roomLabel label of room
     */
    public void setRoomLabel(String roomLabel) {
        this.roomLabel = roomLabel;
    }

    public Line getNextLine(Line l) {
    	return this.getNeighborLine(l, true);
    }

    public Line getPreviousLine(Line l) {
    	return this.getNeighborLine(l, false);
    }

    private Line getNeighborLine(Line l, boolean nextLine) {
        assert (l.isDescendantOf(this));
        List<Line> border = getChildren();
        int returnOffset;
        if (nextLine) {
            returnOffset = 1;
        } else {
            returnOffset = border.size() - 1; // one less... to not use modulo for negative values
        }
        for (int i = 1; i <= border.size(); i++) {
            int accessIndex = i % border.size();// to allow wrapping
            if (l == border.get(accessIndex)) {
                return border.get((i + returnOffset) % border.size());// to allow wrapping
            }
        }
        throw new NoSuchElementException();//thrown if the line is not part of this area
    }

    /**
     * Returns the border of the polygon which is given by the lines in the defined order (clockwise, anti-clockwise)
     *
     * @return a copy of the list of this area's border lines
     */
    public List<Line> getBorder() {
        // getChildren returns a new list, so edits to it do not change the area; use setBorder.
        return getChildren();
    }

    /**
     * Get the vertices of the area.
     * This is equal to the list begins with the p1 points of the {@link Line}s of this Area.
     *
     * @return Vertices of this area
     */
    public List<Vector2D> getVertices() {
        // Vertex i is P1 of line i. This is only a closed outline if each line starts where the
        // previous one ends.
        if (!isLineOrderOk()) {
            throw new RuntimeException("line order not ok in area: " + this.toString());
        }
        List<Line> border = getChildren();
        List<Vector2D> pointList = new ArrayList<Vector2D>(border.size() * 2);
        for (int i = 0; i < border.size(); i++) {
            Line line = border.get(i);
            pointList.add(line.getP1().asVector());
        }
        return pointList;
    }

    /**
     * Sets the new border of the area.
     * If the order is wrong, subsequent algorithms might produce wrong results.
     * This creates the parent-child references.
     * The border must have at least 3 lines.
     *
     * @param border newBorder the List of lines which have now this area as a parent
     */
    public void setBorder(List<Line> border) {
        // Fewer than 3 lines cannot enclose an area. setChildren drops all current lines and
        // re-parents the new ones.
        if (border.size() < 3) {
            throw new IllegalArgumentException("a areas border must have at least 3 lines");
        }
        super.setChildren(border);
    }

    /**
     * Gets a new list of connected lines in the area.
     *
     * @return new list with connected lines connected to the border of this area
     */
    public List<Line> getConnectedLines() {
        List<Line> conLines = new ArrayList<Line>();
        for (Line line : getChildren()) {
            if (line.isConnected()) {
                conLines.add(line);
            }
        }
        return conLines;
    }

    /**
     * Use this function to check whether this area is connected to other areas.
     * The returned set contains all areas that are connected to this area via connected lines.
     *
     * @return the set of areas that are connected to this area
     */
    public Set<Area> getConnectedAreas() {
        // The set collapses several connected lines that lead to the same area into one entry.
        Set<Area> conAreas = new HashSet<Area>();
        for (Line line : getConnectedLines()) {
            List<Line> linesConnectedToThisArea = line.getConnectedLines();
            for (Line otherAreaLine : linesConnectedToThisArea) {
                conAreas.add(otherAreaLine.getParent());
            }
        }

        return conAreas;
    }

    /**
     * Tests whether the point specified by (x,y) lies within the bounding path of this area.
     */
    public boolean contains(double x, double y) {
        // Builds a new polygon on every call. It throws like getVertices if the line order is
        // broken.
        return createPoly().contains(x, y);
    }

    /**
     * Returns a point stored in this area, which is geometric equal to {@code p}.
     * As IPS-Points are used to describe relations in areas, some algorithm must be able
     * to get these matching points (or at least one of them) by a given point.
     *
     * @param p the matching point must be geometric equal. It might be referenced by line1 and line2 of this area.
     * @return geometric-equal point that is stored in this area (has to be referenced by either one of the lines).
     */
    public Point getMatchingPolyPoint(Point p) {
        // p is compared by identity. The result is the other Point object at the same corner: for
        // P1 of line i, it is P2 of line i-1; for P2 of line i, it is P1 of line i+1. If no line
        // references p, the result stays null.
        Point foundPoint = null;

        List<Line> border = getChildren();
        final int NUM_OF_LINES = border.size();
        for (int i = 0; i < NUM_OF_LINES && foundPoint == null; i++) {
            Line line = border.get(i);
            if (p == line.getP1()) {
                // Adding NUM_OF_LINES keeps the index non-negative: for i=0 with 4 lines,
                // (0-1+4)%4 = 3.
                int foundIndex = (i - 1 + NUM_OF_LINES) % NUM_OF_LINES;
                foundPoint = border.get(foundIndex).getP2();
            } else if (p == line.getP2()) {
                int foundIndex = (i + 1) % NUM_OF_LINES;
                foundPoint = border.get(foundIndex).getP1();
            }
        }
        assert foundPoint.geomEqual(p);

        return foundPoint;
    }

    /**
     * Creates a polygon object from the vertices specified in the vertices field.
     *
     * @return a polygon from the vertices
     */
    public Polygon2D createPoly() {
        return new Polygon2D(getVertices());
    }

    /**
     * The lines of this area have to be in a defined order (clockwise, anti-clockwise).
     *
     * @return true if each line starts where the previous line ends
     */
    public boolean isLineOrderOk() {
        List<Line> border = getChildren();
        return isLineOrderOk(border);
    }

    /**
     * See {@link #isLineOrderOk()}
     *
     * @return true if each line starts where the previous line ends
     */
    public static boolean isLineOrderOk(List<Line> border) {
        // Starting with the last line checks the closing edge as well. Points are compared
        // geometrically, not by identity. An empty list throws on get(-1).
        Line lastLine = border.get(border.size() - 1);
        for (int i = 0; i < border.size(); i++) {
            Line line = border.get(i);
            if (!line.getP1().geomEqual(lastLine.getP2())) {
                return false;
            }
            lastLine = line;
        }

        return true;
    }

    /**
     * Builds a string of line pairs of the area, the lines (line pairs) that do not match, {@link #isLineOrderOk}, are marked with an error.
     * For debugging purposes bad areas can be printed using this function when building the model.
     *
     * @param onlyProblemLinePair if true, only the problem line pairs are printed
     * @return the list of line pairs
     */
    public static String printLines(List<Line> border, boolean onlyProblemLinePair) {
        StringBuilder buf = new StringBuilder();
        // Same pairing as isLineOrderOk, starting with the pair (last, first).
        Line lastLine = border.get(border.size() - 1);
        boolean problemLine;
        for (int i = 0; i < border.size(); i++) {
            Line line = border.get(i);
            problemLine = !line.getP1().geomEqual(lastLine.getP2());
            if (!onlyProblemLinePair || problemLine) {
                buf.append( lastLine.toStringVerbose() );
                buf.append( problemLine ? " <!!!> " : " <=> " );
                buf.append( line.toStringVerbose() );
                buf.append( "\n" );
            }
            lastLine = line;
        }

        return buf.toString();
    }

}
