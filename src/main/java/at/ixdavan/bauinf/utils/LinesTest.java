package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Intersection analysis of two segments, computed once in the constructor; the getters only read
 * stored results. The parameter s runs from 0 at line1.p1 to 1 at line1.p2.
 */
public class LinesTest {

    /**
     * tolerance to believe two points or lines are identical
     */
    public static final double DEFAULT_IDENTITY_TOLERANCE = 1e-6;
	/**
	 * tolerance to accept lines as parallel
	 */
	public static final double DEFAULT_PARALLELISM_TOLERANCE = 1e-6;

	private static final Logger log = Logger.getLogger(LinesTest.class);
    private static final NumberFormat format = NumberFormat.getNumberInstance();
    static {
    	format.setMaximumFractionDigits(2);
    	format.setMinimumFractionDigits(2);
    }

	private boolean intersectionWithinSegments = false;
	private Vector2D intersection = null;
	private boolean intersetionIsLine1Endpoint = false;
	private boolean intersetionIsLine2Endpoint = false;
	private boolean linesParallel = false;
	private boolean linesIdentitcal = false;
	private Line2D commonSegment = null;

	private double sLine2Start;

	private double sLine2End;

	private double sLine1Intersection = -1;

	/**
	 * first line of test
	 */
	private final Line2D line1;
	/**
	 * second line of test
	 */
	private final Line2D line2;
	private final double parallelismTolerance;
	private final double identityTolerance;

	public LinesTest(Line2D line1, Line2D line2, double parallelismTolerance, double identityTolerance) {
	    this.line1 = line1;
	    this.line2 = line2;
	    this.parallelismTolerance = parallelismTolerance;
	    this.identityTolerance = identityTolerance;
	    compute();
	}
	
	public LinesTest(Line2D line1, Line2D line2) {
	    this(line1, line2, DEFAULT_PARALLELISM_TOLERANCE, DEFAULT_IDENTITY_TOLERANCE);
	}

	/**
	 * returns the first line of the test
	 * 
	 * @return
	 */
	public Line2D getLine1() {
	    return this.line1;
	}

	/**
	 * returns the second line of the test
	 * 
	 * @return
	 */
	public Line2D getLine2() {
	    return this.line2;
	}
    
    /**
     * returns true if the (possible) intersection of the
     * two lines lies within the line segments 1 and 2,
     * that means that the line segments crosses
     * each other's path.
     * CAUTION: if this test returns false that does not
     * imply that no intersection exists.
     *
     */
    public boolean isIntersectionWithinSegments() {
    	// Parallel lines without a single common point leave intersection null, so these flags
    	// then have no meaning.
    	if (this.intersection == null) {
    		throw new IllegalStateException("No intersection available.");
    	}
    	return intersectionWithinSegments;
    }
    

    /**
     * true if linesTest reveals that intersection lies
     * on start or end point of line 1
     * 
     * @return
     */
    public boolean isIntersectionLine1Endpoint() {
    	if (this.intersection == null) {
    		throw new IllegalStateException("No intersection available.");
    	}
    	return this.intersetionIsLine1Endpoint;
    }
    
    /**
     * true if linesTest reveals that intersection lies
     * on start or end point of line 2
     * 
     * @return
     */
    public boolean isIntersectionLine2Endpoint() {
    	if (this.intersection == null) {
    		throw new IllegalStateException("No intersection available.");
    	}
    	return this.intersetionIsLine2Endpoint;
    }
    
    /**
     * returns true if intersection is common endpoint of line1
     * and line2
     * 
     * @return
     */
    public boolean isIntersectionCommonEndpoint() {
	// Throws, like the two getters it calls, when no intersection exists.
	return isIntersectionLine1Endpoint() && isIntersectionLine2Endpoint();
    }
    
    /**
     * the intersection of the two lines
     * 
     * @return
     */
	public Vector2D getIntersection() {
		return this.intersection;
	}

	/**
	 * true if linesTest revealed an intersection
	 * 
	 * @return
	 */
	public boolean intersect() {
		return this.intersection != null;
	}

	/**
	 * true if lines are parallel
	 * 
	 * @return
	 */
	public boolean areLinesParallel() {
	    return this.linesParallel;
	}

	/**
	 * true if both lines lie on the same straight
	 * line (within the identity tolerance)
	 * 
	 * @return
	 */
	public boolean areLinesIdentitcal() {
	    return this.linesIdentitcal;
	}

	/**
	 * returns the common segment of lines one and two.
	 * will return null if no common segment exists.
	 * if the common segment covers line1, line1
	 * itself is returned
	 * 
	 * @return
	 */
	public Line2D getCommonSegment() {
		return this.commonSegment;
	}

	public boolean haveCommonSegment() {
		return this.commonSegment != null;
	}

	/**
	 * if the two lines are identical, this method
	 * returns the parameter of the start point of line 2
	 * (taken in the direction of line 1) on line 1,
	 * where the parametrization of point P on line1
	 * is:
	 * P = line1.p1 + (line1.p2-line1.p1)*s
	 * 
	 * @return the parameter s
	 */
	public double getLine2p1Parameter() {
	    if (!this.linesIdentitcal) {
	    	throw new IllegalStateException("This parameter only exists if lines are identical.");
	    }
	    return this.sLine2Start;
	}

	/**
	 * @see LinesTest#getLine2p1Parameter()
	 * @return the parameter s of the end point of line 2
	 */
	public double getLine2p2Parameter() {
	    if (!this.linesIdentitcal) {
	    	throw new IllegalStateException("This parameter only exists if lines are identical.");
	    }
	    return this.sLine2End;
	}

	/**
	 * returns the parameter of the intersection point on line 1
	 * 
	 * @return
	 */
	public double getLine1Parameter() {
		if (this.intersection == null) {
			throw new IllegalStateException("Without intersection this parameter does not exist.");
		} else {
		    return this.sLine1Intersection;
		}
	}
	
	/**
	 * if computing the line test for the same line1 and line2 with given
	 * maxTolerance results in parallel lines, a binary search between
	 * minTolerance and maxTolerance is performed during which
	 * new line tests are made every step
	 * 
	 * @param minTolerance
	 * @param maxTolerance
	 * @param precision
	 * @return the smallest parallel tolerance at which the lines are still
	 * parallel, up to the given precision; if lines not parallel at maximum
	 * tolerance, returns -1
	 */
	public double getParallelMinTolerance(double minTolerance, double maxTolerance, 
	    double precision) {
		// Identity tolerance 0, since only the parallelism result matters in these probes.
		LinesTest intervalTest = new LinesTest(this.line1, this.line2, maxTolerance, 0.0);
	    if (intervalTest.areLinesParallel()) {
		// do binary search
			double lowerT = minTolerance,
				upperT = maxTolerance;
	
		int iterationCount = 0;
		while (true) {
			iterationCount++;		
		    // calculate new precision value in the middle
		    // between interval borders
		    double borderTolerance = lowerT+(upperT-lowerT)/2.0;
		    LinesTest borderLineTest = new LinesTest(this.line1, this.line2, borderTolerance, 0.0);
		    if (borderLineTest.areLinesParallel()) {
				// check for fitting precision, that means:
				// return this tolerance as minimum for the lines
				// to get intersecting lines
				// (difference between upperT-lowerT < precision)
				upperT = borderTolerance;
				// Returns once the interval is narrower than precision; each probe builds a
				// complete new LinesTest.
				if (upperT-lowerT < precision) {
				    double returnVal = borderTolerance;
	    	    	log.debug("iterations needed:"+iterationCount);	    		    
				    return returnVal;
				}
		    } else {
				// calculate new upper border value
				// so it's interval length is still the
				// same as before, but it's going to be
				// searched on upper half of current level
				// [ ... lowerT ... borderT ... upperT ...]
				upperT = 2*borderTolerance-lowerT;
				lowerT = borderTolerance;
		    }
		}
	    }
	    
	    return -1;
	}
	
	/**
	 * computes the line test revealing intersection points and common
	 * segment information
	 */
	private void compute() {
        final Vector2D p = new Vector2D(this.line1.x1(), this.line1.y1());
        final Vector2D u = (new Vector2D(this.line1.x2(), this.line1.y2()))
            .subtract(p);
        
        final Vector2D q = new Vector2D(this.line2.x1(), this.line2.y1());
        final Vector2D v = (new Vector2D(this.line2.x2(), this.line2.y2()))
            .subtract(q);
	
        // Unnormalised determinant, used as the divisor for s and t below.
        final double divDet = u.y * v.x - u.x * v.y;
        
        final Vector2D uNormed = u.createScaled(1.0/u.norm());
        final Vector2D vNormed = v.createScaled(1.0/v.norm());
        // The cross product of the unit directions is the sine of the angle between the lines, so
        // the parallelism tolerance does not depend on segment lengths.
        final double divDetNormed = vNormed.crossProduct(uNormed);
        
 	   // The tolerance band is inclusive on both sides.
 	   if (divDetNormed <= this.parallelismTolerance 
 	    	   && divDetNormed >= -this.parallelismTolerance) {
	            this.linesParallel = true;
	            processParallelLines(p, u);
        } else {
            this.linesParallel = false;
            
            final double s = ((q.y - p.y) * v.x - (q.x - p.x) * v.y) / divDet,
            	t = ((q.y - p.y) * u.x - (q.x - p.x) * u.y) / divDet;

            // The range is inclusive, so touching at an endpoint counts as within.
            this.intersectionWithinSegments = s >= 0 && s <= 1 && t >=0 && t <= 1;
            
            // compute intersection
            final Vector2D tmpP = u.createScaled(s).add(p);
            this.sLine1Intersection = s;
            // A non-finite crossing that passed the tolerance test is handled as parallel.
            if (Double.isInfinite(tmpP.x) || Double.isInfinite(tmpP.y)) {
            	// set lines parallel and process them if there is an error
            	String msg = "lines not parallel but no finite intersection point exists ";
            	msg += "(" + tmpP.x + ", " + tmpP.y + "): ";
            	msg += "line1: [" + this.line1.x1() + ", "
            				+ this.line1.y1() + " -> "
            				+ this.line1.x2() + ", "
            				+ this.line1.y2() + "]  ";
            	msg += "line2: [" + this.line2.x1() + ", "
            				+ this.line2.y1() + " -> "
            				+ this.line2.x2() + ", "
            				+ this.line2.y2() + "]  ";
            	
            	log.error(msg);
            	this.linesParallel = true;
	            processParallelLines(p, u);
            } else {
            	this.intersection = doIntersectionEndpointMatching(tmpP);
            }
        }
	}

	
	/**
	 * computing and checking the intersection point concerning
	 * possible coinciding on one or both of the lines endpoints
	 * 
	 * @param tmpP
	 * @return
	 */
	private Vector2D doIntersectionEndpointMatching(Vector2D tmpP) {
		Vector2D tmpIntersection = null;
        this.intersetionIsLine1Endpoint = true; 
        if (tmpP.dist(this.line1.x1(), this.line1.y1()) <= 
        	this.identityTolerance) {
        	tmpIntersection = this.line1.p1();
        } else if (tmpP.dist(this.line1.x2(), this.line1.y2()) <= 
        	this.identityTolerance) {
        	tmpIntersection = this.line1.p2();
        } else {
        	this.intersetionIsLine1Endpoint = false;
        }
        
        this.intersetionIsLine2Endpoint = true;
        if (tmpP.dist(this.line2.x1(), this.line2.y1()) <= 
        	this.identityTolerance) {
        	if (tmpIntersection == null) {
        		tmpIntersection = this.line2.p1();
        	}
        } else if (tmpP.dist(this.line2.x2(), this.line2.y2()) <= 
            	this.identityTolerance) {
        	if (tmpIntersection == null) {
        		tmpIntersection = this.line2.p2();
        	}
        } else {
        	this.intersetionIsLine2Endpoint = false;
        }
        
        return tmpIntersection != null ? tmpIntersection : tmpP;
	}

	
	/**
	 * Called only with linesParallel set. Identity requires all four endpoints to lie within
	 * identityTolerance of the other line.
	 */
	private void processParallelLines(Vector2D p, Vector2D u) {
		// check if lines are identical (using tolerance
        // of linesTest)
        this.linesIdentitcal = this.line1.ptLineDist(this.line2.p1()) <=
                        this.identityTolerance
            && this.line1.ptLineDist(this.line2.p2()) <= 
            	this.identityTolerance
            && this.line2.ptLineDist(this.line1.p1()) <=
            	this.identityTolerance
            && this.line2.ptLineDist(this.line1.p2()) <=
            	this.identityTolerance;
        
        if (this.linesIdentitcal) {
            Vector2D pStart = new Vector2D(this.line2.x1(), this.line2.y1());
            Vector2D pEnd = new Vector2D(this.line2.x2(), this.line2.y2());
            
            // if line2 is reversed, reverse start and end points 
            // therefore for comparison below
	        // line2 runs against line1 if its direction has a negative dot product with line1's
	        boolean wrongOrder = pEnd.createSubtracted(pStart).dotProduct(u) < 0;
	            
	         if (wrongOrder) {
	        	Vector2D tmpV = pStart;
	        	pStart = pEnd;
	        	pEnd = tmpV;
	         }
	            
	        this.sLine2Start = pStart.createSubtracted(p).dotProduct(u)/u.dotProduct(u);
	        this.sLine2End = pEnd.createSubtracted(p).dotProduct(u)/u.dotProduct(u);
	        
	        if (this.sLine2Start > this.sLine2End) {
				throw new RuntimeException("start point after end point!");
	        }
	        
	        // [sLine2Start, sLine2End] overlaps [0, 1]; touching counts.
	        if (this.sLine2Start <= 1 && this.sLine2End >= 0) {
	            // compute common segment
	        	// determine start point of common segment
				Vector2D startPoint = getSegmentStartPoint(p, u, this.sLine2Start);
				Vector2D endPoint = getSegmentEndPoint(p, u, this.sLine2End);
		            	
				// A zero-length overlap is reported as an intersection, not as a common segment.
				if (startPoint.equals(endPoint)) {
				    // the common part of both lines is a single point,
				    // so it is taken as intersection
				    this.intersection = doIntersectionEndpointMatching(startPoint);
				    
				    if (this.intersection.equals(this.line1.p1())) {
				    	this.sLine1Intersection = 0;
				    } else if (this.intersection.equals(this.line1.p2())) {
				    	this.sLine1Intersection = 1;
				    }
				    this.intersectionWithinSegments = true;
				} else {
				    if (startPoint.equals(this.line1.p1()) 
				    	&& endPoint.equals(this.line1.p2())) {
				    	this.commonSegment = this.line1;
				    } else {
				    	this.commonSegment = Line2DFactory.newLine(startPoint, endPoint);
				    }
				}
	        }
		}
	}

	private Vector2D getSegmentStartPoint(Vector2D p, Vector2D u,
		double sLine2Start) {
		Vector2D startPoint = null;
		if (sLine2Start >= 0) {
		    // line 2 starts somewhere on line 1
		    Vector2D tmpV = u.createScaled(sLine2Start).add(p);
		    if (tmpV.dist(this.line1.p1()) <= this.identityTolerance) {
				tmpV = p;
		    } else if (tmpV.dist(this.line1.p2()) <= this.identityTolerance) {
		    	tmpV = new Vector2D(this.line1.p2());
		    } 
		    startPoint = tmpV;
		} else if (sLine2Start < 0) {
		    // line 2 starts beyond segment 1
		    // therefore the common segment
		    // starts at segment 1 start point
			startPoint = this.line1.p1();
		}
		return startPoint;
	}

	/**
	 * Counterpart of getSegmentStartPoint for the end of the overlap, clamped to line1.p2.
	 */
	private Vector2D getSegmentEndPoint(Vector2D p, Vector2D u,
		double sLine2End) {
		Vector2D endPoint = null;
		if (sLine2End <= 1) {
		    Vector2D tmpV = u.createScaled(sLine2End).add(p);
		    if (tmpV.dist(this.line1.p2()) <= this.identityTolerance) { 
		    	tmpV = new Vector2D(this.line1.p2());
		    } else if (tmpV.dist(this.line1.p1()) <= this.identityTolerance) {
				tmpV = p;
		    } 
		    endPoint = tmpV;
		} else if (sLine2End > 1) {
		    // line 2 ends beyond segment 1
		    endPoint = this.line1.p2();
		}
		return endPoint;
	}
	
	public String toString() {
		 return "line 1: " + this.line1.toString(LinesTest.format) + " line 2: " + this.line2.toString(LinesTest.format);
	}

	/**
	 * Compares only the two lines; tolerances and results are not compared.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof LinesTest) {
			LinesTest other = (LinesTest) o;
			result = this.line1.equals(other.line1) && this.line2.equals(other.line2);
		}
		
		return result;
	}

}
