/*
 * Holds one navigation entry: name, title, color, screen area, indent text, an untyped value and
 * the screen corner it occupies. POSITION maps the four corners to array indices 0 to 3 and back,
 * with NONE as -1. Constructors chain down to the four-argument one, defaulting to gray and
 * POSITION.NONE.
 */
package at.fhj.ways4all.navcom.common.model;

import android.graphics.Color;
import android.graphics.RectF;

public class NavItem {

    public enum POSITION {
        TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT, NONE;

        // Array position for Array Item[getPosition().getIndex()]
        public int getIndex() {
            switch (this) {
                case TOPLEFT:
                    return 0;
                case TOPRIGHT:
                    return 1;
                case BOTTOMLEFT:
                    return 2;
                case BOTTOMRIGHT:
                    return 3;
                case NONE:
                default:
                    // NONE gives -1, so a caller using it as an array index gets an
                    // ArrayIndexOutOfBoundsException; check for NONE first.
                    return -1;
            }
        }

        // Position for Index
        public POSITION getPosition(int index) {
            // Instance method whose result ignores the receiver; any constant can be used to call
            // it, and indices outside 0 to 3 give NONE.
            switch (index) {
                case 0:
                    return TOPLEFT;
                case 1:
                    return TOPRIGHT;
                case 2:
                    return BOTTOMLEFT;
                case 3:
                    return BOTTOMRIGHT;
                default:
                    return NONE;
            }
        }
    }

    private POSITION position = POSITION.NONE;
    private String name = null;
    private String title = null;
    /**
     * Stays 0 only if set that way; every constructor writes it, gray by default.
     */
    private int color = 0;
    /**
     * Null until setArea is called, so callers reading it must handle null.
     */
    private RectF area = null;
    private String indent = null;
    /**
     * Untyped payload; callers must cast it to whatever type they stored.
     */
    private Object value = null;

    public NavItem(String name, String title, POSITION position, int color) {
        this.name = name;
        this.title = title;
        this.position = position;
        this.color = color;
    }

    public NavItem(String name, String title, POSITION position) {
        this(name, title, position, Color.GRAY);
    }

    public NavItem() {
        this(null, null, POSITION.NONE);
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public POSITION getPosition() {
        return position;
    }

    public int getColor() {
        return color;
    }

    public RectF getArea() {
        return area;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPosition(POSITION position) {
        this.position = position;
    }

    public void setArea(RectF area) {
        this.area = area;
    }

    public String getIndent() {
        return indent;
    }

    public void setIndent(String indent) {
        this.indent = indent;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
