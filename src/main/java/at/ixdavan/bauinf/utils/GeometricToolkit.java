package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometric toolkit consisting of various
 * static methods to calculate geometric
 * stuff.
 */
public class GeometricToolkit {

    public static final int MILLI_METER_IN_METER = 1000;
    
    /**
     * calculates the angle from the direction of the first
     * line to the direction of the second line and returns
     * it as double in radians (0 <= x < 2 * pi)
     * 
     * @param line1
     * @param line2
     * @return
     */
    public static final double getAngle(Line2D line1, Line2D line2) {
	return getAngle(line1.p1(), line1.p2(), line2.p1(), line2.p2());
    }
    
    /**
     * calculates the angle between a Line2D and a line
     * defined by two points 
     * 
     * @param line
     * @param p1
     * @param p2
     * @return
     */
    public static final double getAngle(Line2D line, Vector2D p1, Vector2D p2) {
	return getAngle(line.p1(), line.p2(), p1, p2);
    }
    
    /**
     * Angle counterclockwise (with y pointing up) from direction v1p1->v1p2 to v2p1->v2p2, in [0,
     * 2*pi). Both partial angles lie in [0, 2*pi), so their difference lies in (-2*pi, 2*pi).
     * Adding 2*pi before the modulo keeps the result non-negative. For example, a1 = 3*pi/2 and a2
     * = pi/2 give -pi, which is returned as pi.
     */
    public static final double getAngle(Vector2D v1p1, Vector2D v1p2, Vector2D v2p1, Vector2D v2p2) {
	double a1 = GeometricToolkit.getAngle(v1p1, v1p2);
	double a2 = GeometricToolkit.getAngle(v2p1, v2p2);
	double angleDiff = a2 - a1;
	angleDiff = (2*Math.PI + angleDiff) % (2*Math.PI);
	return angleDiff;
    }

    /**
     * Same as the Vector2D variant but works on the projections to the xy plane; z is ignored.
     */
    public static final double getAngle2D(Vector3D v1p1, Vector3D v1p2, Vector3D v2p1, Vector3D v2p2) {
	double a1 = GeometricToolkit.getAngle(v1p1.asVector2D(), v1p2.asVector2D());
	double a2 = GeometricToolkit.getAngle(v2p1.asVector2D(), v2p2.asVector2D());
	double angleDiff = a2 - a1;
	angleDiff = (2*Math.PI + angleDiff) % (2*Math.PI);
	return angleDiff;
    }
    
    /**
     * Direction of orig->dest, measured from the positive x axis. atan2 yields (-pi, pi]; the
     * shift by 2*pi and the modulo map it to [0, 2*pi). For example, an offset of (0,-1) gives
     * -pi/2, which is returned as 3*pi/2. Equal points give atan2(0,0), i.e. 0.
     */
    public static final double getAngle(Vector2D orig, Vector2D dest) {
	double alpha = Math.atan2(dest.y-orig.y,dest.x-orig.x);
      alpha = (2*Math.PI + alpha) % (2*Math.PI);
	return alpha;
    }
    
    /**
     * converts the angle radian into degrees
     * 
     * @param alpha the angle in radian
     * @return the angle in degrees
     */
    public static final double radianToDegree(double alpha) {
	return 180.0 * alpha /  Math.PI;
    }
    
    /**
     * converts the angle degree into radian
     * 
     * @param alpha the angle in degrees
     * @return the angle in radian
     */
    public static final double degreeToRadian(double alpha) {
	return Math.PI * alpha / 180.0;
    }

    /**
     * returns the length of the line
     * 
     * @param line
     * @return
     */
    public static final double length(Line2D line) {
	return dist2D(line.x1(), line.y1(), line.x2(), line.y2());
    }
    
    public static final double slope(Line2D line) {
	return slope(line.x1(), line.y1(), line.x2(), line.y2());
    }

    public static final double slope(Vector2D p1, Vector2D p2) {
	return slope(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * returns the slope of the segment
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static final double slope(double x1, double y1, double x2, double y2) {
	// Differences are taken as p1 minus p2. A vertical segment gives +infinity when y1 > y2 and
	// -infinity when y1 < y2. Coincident points give 0 instead of NaN.
	double xD = x1-x2, slope, yD = y1-y2;
	if (xD == 0) {
	    xD=0;
	    // we are looking at a y axis parallel line
	    if (yD>xD) {
		slope = Double.POSITIVE_INFINITY;
	    } else if (yD==0) {
		// line points are congruent
		slope = 0.0;
	    } else {
		slope = Double.NEGATIVE_INFINITY;
	    }
	} else { 
	    slope = yD/xD;
	}
	return slope;
    }
    
    /**
     * 
     * @param p1
     * @param p2
     * @return
     */
    public static final double dist2D(double[] p1, double[] p2) {
	return dist2D(p1[0], p1[1], p2[0], p2[1]);
    }
    
    /**
     * 
     * @param p1
     * @param x
     * @param y
     * @return
     */
    public static final double dist2D(double[] p1, double x, double y) {
	return dist2D(p1[0], p1[1], x, y);
    }
    

    /**
     * Computes the euclidian distance between two
     * 2D points
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static final double dist2D(double x1, double y1, double x2, double y2) {
	double xD = x1-x2, yD = y1-y2;
	return Math.sqrt(xD*xD+yD*yD);
    }
    
    
    /**
     * Squared distance without the square root; comparing squared distances gives the same order
     * as comparing distances.
     */
    public static final double sqDist2D(double x1, double y1, double x2, double y2) {
	double xD = x1-x2, yD = y1-y2;
	return xD*xD+yD*yD;
    }
    

    /**
     * 
     * @param x1
     * @param y1
     * @param z1
     * @param x2
     * @param y2
     * @param z2
     * @return
     */
    public static final double dist3D(double x1, double y1, double z1, double x2, double y2, double z2) {
	double 
	    xD = x1-x2, 
	    yD = y1-y2,
	    zD = z1-z2;
	// xD ends up holding dx^2 + dy^2, and yD is reused for dz^2.
	xD *= xD; yD *= yD;
	xD += yD;yD=zD*zD; //use xD as last result
	return Math.sqrt(xD+  yD);
    }
    
    /**
     * return true if both lines have exactly the same
     * points coordinates in the same order
     * 
     * @param line1
     * @param line2
     * @return
     */
    public static boolean linesExactlyEqual(Line2D line1, Line2D line2) {
	// Exact double comparison with no tolerance; NaN coordinates never compare equal.
	return (line1.x1() == line2.x1() && line1.y1() == line2.y1()
		    &&
		line1.x2() == line2.x2() && line1.y2() == line2.y2());
    }
    
    /**
     * return true if both lines have exactly the same
     * points coordinates, in the same or in reversed order
     * 
     * @param line1
     * @param line2
     * @return true if both lines have same endpoints
     */
	public static boolean linesEqual(Line2D line1, Line2D line2) {
	return (linesExactlyEqual(line1, line2) ||
		(line1.x1() == line2.x2() && line1.y1() == line2.y2()
			&&
		line1.x2() == line2.x1() && line1.y2() == line2.y1()));
    }
    
    /**
     * returns the point on the line segment that is closest to
     * the given point
     * 
     * @param line the segment under consideration
     * @param p	the point in question
     * @return the point
     */
    public static Vector2D getClosestPointOnSegment(Line2D line, Vector2D p) {
    	Vector2D p1 = new Vector2D(line.x1(), line.y1());
    	Vector2D p2 = new Vector2D(line.x2(), line.y2());
    	return getClosestPointOnSegment(p1, p2, p);
    }
    
    /**
     * returns the point on the line segment that is closest to
     * the given point
     * 
     * @param a the first endpoint of the segment
     * @param b the second endpoint of the segment
     * @param p	the point in question
     * @return the closest point
     */
    public static Vector2D getClosestPointOnSegment(Vector2D a, Vector2D b, Vector2D p) {
    	// Projects p onto the line through a and b and clamps the parameter to [0, 1], so points
    	// beyond an end map to that endpoint. For example, a=(0,0), b=(4,0), p=(6,3) give scale
    	// 1.5, which is clamped to 1 and returns (4,0).
    	Vector2D ab = b.createSubtracted(a), closestPoint;
    	
    	// A zero-length segment has no direction, so the result is a point equal to a.
    	if (ab.norm() > 0) {
	    	Vector2D ap = p.createSubtracted(a);
	    	double apDotab = ap.dotProduct(ab),
	    	   abDotab = ab.dotProduct(ab);
	    		   
	    	double scale = apDotab / abDotab;
	    	
	    	if (scale < 0) {
	    		scale = 0;
	    	} else if (scale > 1){
	    		scale = 1;
	    	}
	    	
	    	closestPoint = (ab.scale(scale)).add(a);
    	} else {
    		closestPoint = ab.setTo(a);
    	}
    	
    	return closestPoint;
    }
    
    /**
     * computes the intersection points between two circle (if it exists) in the
     * plane given by the centers and the radia of the two circles
     * @param center1	the center of the first circle
     * @param radius1	the radius of the first circle
     * @param center2	the center of the second circle
     * @param radius2	the radius of the second circle
     * @param computeAlternative specifies whether an alternative solution should be
     * computed in case no intersection exists
     * @return a List of Vector2D containing the two intersection points (when there
     * is no intersection and an alternative is computed, a single point lying between
     * the borders of the two circles)
     */
	public static List<Vector2D> circleIntersections(Vector2D center1,
			double radius1, Vector2D center2, double radius2, boolean computeAlternative) {
		// Stays empty when the circles do not intersect and no alternative is requested.
		List<Vector2D> intersections = new ArrayList<Vector2D>();
		
		Vector2D c1c2 = center2.createSubtracted(center1);
		double centerDist = c1c2.norm();
		// Equal or undefined centers would divide by zero below.
		if (Double.isNaN(centerDist) || centerDist == 0) {
			throw new RuntimeException("The two circles are not allowed to have the same center point"); 
		} else if (!(centerDist < radius1 + radius2 && radius1 < centerDist + radius2 && radius2 < centerDist + radius1)) {
			if (computeAlternative) {
				if (centerDist >= radius1 + radius2) {
					// in case that the two circles do not intersect, there 
					// is no pair of points on the two parametrization lines
					// where a distance function between the two circles' 
					// midpoints would be 0 .. therefore for estimating, we
					// take a point between the two circles' midpoints on
					// the line between the two midpoints
					double ratio = radius1 + centerDist - radius2;
					// Places the point midway between the near borders, which lie r1 and d - r2
					// from center1. For example, r1=1, r2=3, d=10 give (1+10-3)/20 = 0.4, i.e. 4
					// along the center line, midway between 1 and 7.
					ratio /= (2 * centerDist);
					Vector2D betweenCircles = c1c2.createScaled(ratio).add(center1);
					
					intersections.add(betweenCircles);
				} else {
					/*
					 * in case that one circle is inside the other, we take a
					 * point on the line going from the bigger circle's midpoint
					 * through the smaller circle's midpoint, in the middle between
					 * the border of the big circle and the far border of the
					 * small circle
					 */
					Vector2D cSmall = (radius1 < radius2) ? center1 : center2,
							cBig = (radius1 < radius2) ? center2 : center1;
					double smallerRadius = (radius1 < radius2) ? radius1 : radius2,
							biggerRadius = (radius1 < radius2) ? radius2 : radius1;
					Vector2D bigToSmall = cSmall.createSubtracted(cBig);
					// The big border lies R from cBig and the far border of the small circle lies
					// d + r from it, so the midpoint is (R + d + r)/2. For example, R=10, r=1, d=2
					// give 13/4 = 3.25 times the offset of length 2, i.e. 6.5, midway between 3
					// and 10.
					double ratio = biggerRadius + centerDist + smallerRadius;
					ratio /= (2 * centerDist);
					Vector2D betweenCircles = bigToSmall.createScaled(ratio);
					betweenCircles = betweenCircles.add(cBig);
					
					intersections.add(betweenCircles);
				}
			}
		} else {
			double h, p, q;
		
			double term = radius1 * radius1;
			term = (term - (radius2*radius2)) / centerDist;
			// q is the distance from center2 to the chord's foot on the center line, (d^2 - r1^2 +
			// r2^2)/(2d). h is half the chord, and p = (d - q)/d places the foot along
			// center1->center2. For example, centers (0,0) and (8,0) with both radii 5 give q=4,
			// h=3, p=0.5 and the points (4,3) and (4,-3).
			q = centerDist - term;
			q *= 0.5;
			
			term = radius2 * radius2;
			
			h = Math.sqrt(term - (q*q));
			p = (centerDist - q) / centerDist;
			
			Vector2D p1, p2, hProd;
			Vector2D pProd = c1c2.createScaled(p);
			// Perpendicular to the center line; the two results lie h to either side of the
			// chord's foot.
			hProd = new Vector2D(c1c2.y, -c1c2.x);
			h /= hProd.norm();
			hProd.scale(h);
			
			p1 = ((center1.createAdded(pProd)).add(hProd));
			p2 = ((center1.createAdded(pProd)).subtract(hProd));
			intersections.add(p1);
			intersections.add(p2);
		}	
		
		return intersections;
	}
	
	public static boolean linesHaveCommonEndpoint(Line2D line1, Line2D line2) {
		Vector2D p1L1 = line1.p1(), p2L1 = line1.p2(),
			p1L2 = line2.p1(), p2L2 = line2.p2();
		
		// Endpoints must match by Vector2D.equals; no tolerance is applied here.
		return (p1L1.equals(p1L2) || p1L1.equals(p2L2) ||
				p2L1.equals(p1L2) || p2L1.equals(p2L2));
	}
}
