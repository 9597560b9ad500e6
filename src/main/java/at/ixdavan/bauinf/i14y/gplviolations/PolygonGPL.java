package at.ixdavan.bauinf.i14y.gplviolations;

import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon modelled on java.awt.Polygon, without depending on AWT: (x, y) points are treated as
 * (double, double) points in a cartesian plane (in 2D).
 * <p>
 * The polygon handling is done using doubles, especially the contains()-method, instead of using
 * integers; the shape is defined using Vector2D instances (Polygon#setPoints(List)).
 * <p>
 * TODO unit-test: widht=height=0 and points==null or equal lines
 */
public class PolygonGPL implements Polygon {

  private static final int MIN_LENGTH = 4;
  private static final long serialVersionUID = -6460061437900069969L;


  // cached axis-aligned bounding-box (AABB), null while not calculated
  protected Rectangle2D bounds;

  /**
   * Arrays may be longer than npoints; only the first npoints entries are points.
   */
  public double[] xpoints;
  public double[] ypoints;
  public int npoints;

  public PolygonGPL() {
    // Starts with MIN_LENGTH spare slots and no points.
    xpoints = new double[MIN_LENGTH];
    ypoints = new double[MIN_LENGTH];
  }

  public PolygonGPL(final double[] xpoints, final double[] ypoints, final int npoints) {
    // Checked before copying, so an invalid count leaves no half-built polygon.
    if (npoints > xpoints.length || npoints > ypoints.length) {
      throw new IndexOutOfBoundsException("npoints > xpoints.length || npoints > ypoints.length");
    }
    if (npoints < 0) {
      throw new NegativeArraySizeException("npoints < 0");
    }
    this.npoints = npoints;
    // Copies exactly npoints entries, so the caller's arrays are not shared and the first addPoint
    // grows them.
    this.xpoints = copyOf(xpoints, npoints);
    this.ypoints = copyOf(ypoints, npoints);
  }

  public PolygonGPL(final PolygonGPL poly) {
    this.npoints = poly.npoints;
    this.xpoints = copyOf(poly.xpoints, npoints);
    this.ypoints = copyOf(poly.ypoints, npoints);
  }

  public PolygonGPL(final Polygon poly) {
    // Copies coordinates through getPoints.
    this(poly.getPoints());
  }

  public PolygonGPL(final List<? extends Vector2D> points) {
    setPoints(points);
  }


  //
  // non-standard operations
  //

  /**
   * transforms the points of this polygon by the transformation-matrix.
   * 
   * @param matrix
   */
  @Override
  public void applyTransform(Matrix3x3 matrix) {
    // One scratch vector is reused, transformed in place, and written back.
    Vector2D tmpV = new Vector2D();
    for (int i = 0; i < npoints; i++) {
      tmpV.x = xpoints[i];
      tmpV.y = ypoints[i];
      matrix.transform(tmpV, tmpV);
      xpoints[i] = tmpV.x;
      ypoints[i] = tmpV.y;
    }
    bounds = null;
  }


  //
  // standard operations
  //

  public void reset() {
    // Keeps the arrays, so their capacity is reused.
    npoints = 0;
    bounds = null;
  }

  public void invalidate() {
    bounds = null;
  }


  //
  // bounds..
  //

  void calculateBounds(double[] xpoints, double[] ypoints, int npoints) {
    double boundsMinX = Integer.MAX_VALUE;
    double boundsMinY = Integer.MAX_VALUE;
    double boundsMaxX = Integer.MIN_VALUE;
    double boundsMaxY = Integer.MIN_VALUE;
    for (int i = 0; i < npoints; i++) {
      double x = xpoints[i];
      boundsMinX = Math.min(boundsMinX, x);
      boundsMaxX = Math.max(boundsMaxX, x);
      double y = ypoints[i];
      boundsMinY = Math.min(boundsMinY, y);
      boundsMaxY = Math.max(boundsMaxY, y);
    }
    bounds = new Rectangle2D(boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY
        - boundsMinY);
  }

  // TODO shouldn't the Rectangle2D-fields be final?
  void updateBounds(double x, double y) {
    // Widens the cached box to take in (x, y): with x=0, width=2, adding x=-1 gives x=-1, width=3.
    if (x < bounds.x) {
      double width = bounds.width;
      double newWidth = bounds.x - x + width;
      double newX = x;
      bounds = new Rectangle2D(newX, bounds.y, newWidth, bounds.height);
    } else {
      double newWidth = Math.max(bounds.width, x - bounds.x);
      bounds = new Rectangle2D(bounds.x, bounds.y, newWidth, bounds.height);
    }

    if (y < bounds.y) {
      double newHeight = bounds.height + (bounds.y - y);
      double newY = y;
      bounds = new Rectangle2D(bounds.x, newY, bounds.width, newHeight);
    } else {
      double newHeight = Math.max(bounds.height, y - bounds.y);
      bounds = new Rectangle2D(bounds.x, bounds.y, bounds.width, newHeight);
    }
  }

  public void addPoint(double x, double y) {
    if (npoints >= xpoints.length || npoints >= ypoints.length) {
      // TODO why not switch to an ArrayList or use an existing DataStructures
      // such as TreeMap
      int newLength = npoints * 2;
      // Make sure that newLength will be at least MIN_LENGTH and
      // aligned to the power of 2
      if (newLength < MIN_LENGTH) {
        newLength = MIN_LENGTH;
      } else if ((newLength & (newLength - 1)) != 0) {
        // Doubling then rounding down to a power of two still exceeds npoints: 6 points give 12,
        // then 8.
        newLength = Integer.highestOneBit(newLength);
      }

      // TODO recycle memory
      xpoints = copyOf(xpoints, newLength);
      ypoints = copyOf(ypoints, newLength);
    }
    xpoints[npoints] = x;
    ypoints[npoints] = y;
    npoints++;
    // Only a cached box is widened; without one, getBounds2D computes it from all points.
    if (bounds != null) {
      updateBounds(x, y);
    }
  }

  /**
   * Truncates or zero-pads to newLength.
   */
  private double[] copyOf(double[] arrayToCopy, int newLength) {
    double[] copyArr = new double[newLength];
    System.arraycopy(arrayToCopy, 0, copyArr, 0, Math.min(arrayToCopy.length, newLength));

    final int indexLastNonEmpty = arrayToCopy.length;
    for (int idx = indexLastNonEmpty; idx < newLength; idx++) {
      copyArr[idx] = 0;
    }
    return copyArr;
  }

  public Rectangle2D getBounds2D() {
    final Rectangle2D result;
    // An empty polygon gets a new empty box, and nothing is cached.
    if (npoints == 0) {
      result = new Rectangle2D();
    } else {
      if (bounds == null) {
        calculateBounds(xpoints, ypoints, npoints);
      }
      // Returns the cached instance itself, not a copy.
      result = bounds;
    }
    return result;
  }


  /**
   * Tests if a specified {@link Vector2D} is inside the boundary of this polygon.
   * 
   * @param p specified coordinates
   * @return {@code true} if this polygon contains the specified coordinates, {@code p}; {@code
   *         false} otherwise.
   */
  public boolean contains(Vector2D p) {
    return contains(p.x, p.y);
  }

  /**
   * Determines if a point lies within this polygon using the "Crossings Test" algorithm. The
   * polygon {@code xpoints[], ypoints[]} is treated as closed, i.e. the last point is connected
   * to the first one.
   * 
   * @param x the floating point x-coordinate of the test point
   * @param y the floating point y-coordinate of the test point
   * @return {@code true} if the specified point is inside the polygon; {@code false} otherwise.
   */
  @Override
  public boolean contains(final double x, final double y) {
    final boolean result;
    // Fewer than three points never enclose anything, and points outside the box skip the edge
    // walk.
    if (npoints <= 2 || !getBounds2D().contains(x, y)) {
      result = false;
    } else {
      int hits = 0;

      // Starting from the last point makes the first edge the closing edge back to point 0.
      double lastx = xpoints[npoints - 1];
      double lasty = ypoints[npoints - 1];
      double curx, cury;

      // Walk the edges of the polygon
      for (int i = 0; i < npoints; lastx = curx, lasty = cury, i++) {
        curx = xpoints[i];
        cury = ypoints[i];

        // Skipping horizontal edges also keeps the division below from dividing by zero.
        if (cury == lasty) {
          // horizontal lines are ignored
          continue;
        }

        double leftx;
        if (curx < lastx) {
          // Edges lying wholly at or left of x cannot cross a ray running toward +x.
          if (x >= lastx) {
            continue;
          }
          leftx = curx;
        } else {
          if (x >= curx) {
            continue;
          }
          leftx = lastx;
        }

        double test1, test2;
        if (cury < lasty) {
          // The half-open y range counts a vertex shared by two edges only once.
          if (y < cury || y >= lasty) {
            continue;
          }
          if (x < leftx) {
            hits++;
            continue;
          }
          test1 = x - curx;
          test2 = y - cury;
        } else {
          if (y < lasty || y >= cury) {
            continue;
          }
          if (x < leftx) {
            hits++;
            continue;
          }
          test1 = x - lastx;
          test2 = y - lasty;
        }

        // Counts a hit when x lies left of the edge's x at height y.
        if (test1 < test2 / (lasty - cury) * (lastx - curx)) {
          hits++;
        }
      }
      // An odd number of crossings means the point is inside.
      result = ((hits & 1) != 0);
    }
    return result;
  }

  //
  // <Factory>
  //

  /** {@inheritDoc} */
  @Override
  public Polygon createPolygon() {
    return new PolygonGPL();
  }


  /** {@inheritDoc} */
  @Override
  public Polygon createPolygon(final List<? extends Vector2D> points) {
    return new PolygonGPL(points);
  }
  //
  // </Factory>
  //

  @Override
  public Rectangle2D getGeneralBounds() {
    return getBounds2D();
  }

  @Override
  public List<Vector2D> getPoints() {
    // Returns new Vector2D objects; changing them does not change the polygon.
    List<Vector2D> points = new ArrayList<Vector2D>(npoints);
    for (int i = 0; i < npoints; i++) {
      points.add(new Vector2D(xpoints[i], ypoints[i]));
    }
    return points;
  }

  @Override
  public void setPoints(List<? extends Vector2D> points) {
    // Copies coordinates into new arrays sized exactly to the list.
    final int nPointsNew = points.size();

    double[] xPointsNew = new double[nPointsNew];
    double[] yPointsNew = new double[nPointsNew];
    Vector2D[] pointsAsArray = new Vector2D[nPointsNew];
    points.toArray(pointsAsArray);

    for (int i = 0; i < nPointsNew; i++) {
      Vector2D p = pointsAsArray[i];
      xPointsNew[i] = p.x;
      yPointsNew[i] = p.y;
    }

    npoints = nPointsNew;
    xpoints = xPointsNew;
    ypoints = yPointsNew;
    bounds = null;
  }
}
