/*
 * Keeps one pair of parallelism and identity tolerances and builds a LinesTest for any two lines
 * with them, so every pair tested through one factory uses the same thresholds.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;

public class LinesTestFactory {

    private double parallelismTolerance;
    private double identityTolerance;

    
    public LinesTestFactory(double parallelismTolerance, double identityTolerance) {
	this.parallelismTolerance = parallelismTolerance;
	this.identityTolerance = identityTolerance;
    }
    
    public LinesTest testLines(Line2D line1, Line2D line2) {
	return new LinesTest(line1, line2, this.parallelismTolerance, this.identityTolerance);
    }
    
}
