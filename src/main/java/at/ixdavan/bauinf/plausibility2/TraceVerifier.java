/*
 * Finds the areas a straight move from a start position reaches, starting in a given area and
 * comparing only x and y.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;

import java.util.Set;

public class TraceVerifier {

    public static final double HEIGHT_CORRECTION_STEP = 0.5;

    public Area testPosition(CorrectedPosition startPos, Area startArea,
                             CorrectedPosition destPos) {
        getDestinationAreas2D(startPos, startArea, destPos);

        return null;
    }

    // only 2D - height is not taken into account
    public Set<Area> getDestinationAreas2D(
            CorrectedPosition startPos, Area startArea, CorrectedPosition destPos) {
       // Reduces both positions to 2D vectors and passes them with the start area to AreaSweep.
       return AreaSweep.sweepToDestinationAreas(startArea, startPos.asVector2D(), destPos.asVector2D());
    }

}
