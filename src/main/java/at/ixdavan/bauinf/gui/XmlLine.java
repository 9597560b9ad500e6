/*
 * Line segment with an optional layer name, stored as a Line2D made by Line2DFactory. It can
 * transform its endpoints by a matrix, and a static helper intersects the infinite lines through
 * two segments.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

public class XmlLine implements XmlShape {

    private static final long serialVersionUID = 1L;
    private String layer;
    private Line2D geometry;

    public XmlLine(double x1, double y1, double x2, double y2) {
        geometry = Line2DFactory.newLine(x1, y1, x2, y2);
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String l) {
        layer = l;
    }

    public double getX1() {
        return geometry.x1();
    }

    public double getY1() {
        return geometry.y1();
    }

    public double getX2() {
        return geometry.x2();
    }

    public double getY2() {
        return geometry.y2();
    }

    public static Vector2D intersection(Line2D line1, Line2D line2) {
        double x1, x2, x3, x4;
        double y1, y2, y3, y4;
        x1 = line1.x1();
        y1 = line1.y1();
        x2 = line1.x2();
        y2 = line1.y2();
        x3 = line2.x1();
        y3 = line2.y1();
        x4 = line2.x2();
        y4 = line2.y2();

        // A nearly vertical segment gets x2 shifted by 0.001, so the later divisions by (x2 - x1)
        // never divide by zero; such a line is treated as very steep.
        if (Math.abs(x2 - x1) <= 0.001) {
            x2 += 0.001;
        }
        if (Math.abs(x4 - x3) <= 0.001) {
            x4 += 0.001;
        }
//Werte Yi an der Y-Achse
        double d1 = y1 + (y2 - y1) * ((-1.0) * x1 / (x2 - x1));
        // d1 and d2 are the y values where each line crosses x = 0. For (1,1)-(3,5): d1 = 1 + 4 *
        // (-1 / 2) = -1 and k1 = 2, giving y = 2x - 1.
        double d2 = y3 + (y4 - y3) * ((-1.0) * x3 / (x4 - x3));
        // slopes of both lines
        double k1 = (y2 - y1) / (x2 - x1);
        double k2 = (y4 - y3) / (x4 - x3);
        // Near-parallel lines get k1 nudged, so k1 - k2 is never zero and the result is a distant
        // point instead of an infinite or NaN value.
        if (Math.abs(k1 - k2) <= 0.001) {
            k1 += 0.001;
        }
        // Solves k1 * x + d1 = k2 * x + d2. With y = 2x - 1 and the line through (0,3) and (3,0)
        // (d2 = 3, k2 = -1): x = 4 / 3 and y = 5 / 3.
        double x = (d2 - d1) / (k1 - k2);
        double y = k1 * x + d1;
        return new Vector2D(x, y);
    }

    @Override
    public void applyTransform(Matrix3x3 matrix) {
        // Both endpoints are read and passed through matrix.transform before setLine writes them
        // back together.
        Vector2D p1Transformed = geometry.p1();
        matrix.transform(p1Transformed);
        Vector2D p2Transformed = geometry.p2();
        matrix.transform(p2Transformed);
        geometry.setLine(p1Transformed, p2Transformed);
    }

    @Override
    public String toString() {
        return "[(" + geometry.x1() + ", " + geometry.y1() + "); (" + geometry.x2() + ", " + geometry.y2() + ")]";
    }
}
