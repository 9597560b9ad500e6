package at.ixdavan.bauinf.utils;

/**
 * Axis-aligned rectangle in double precision, without depending on AWT: (x, y) is the corner
 * with the smallest coordinates, width and height extend it in positive direction.
 */
public class Rectangle2D {

    public double x;
    public double y;
    public double width;
    public double height;

    /**
     * Creates an empty rectangle at (0, 0).
     */
    public Rectangle2D() {
    }

    public Rectangle2D(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return true if width or height is not positive
     */
    public boolean isEmpty() {
        return (width <= 0.0) || (height <= 0.0);
    }

    /**
     * Tests if (px, py) lies inside; the lower and left edges count as inside, the upper and right
     * ones not.
     */
    public boolean contains(double px, double py) {
        return !isEmpty() && px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * Tests if the interiors of this and r overlap.
     */
    public boolean intersects(Rectangle2D r) {
        if (isEmpty() || r.isEmpty()) {
            return false;
        }
        return r.x + r.width > x && r.y + r.height > y && r.x < x + width && r.y < y + height;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[x=" + x + ",y=" + y + ",w=" + width + ",h=" + height + "]";
    }
}
