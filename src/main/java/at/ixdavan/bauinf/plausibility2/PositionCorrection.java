/*
 * Holds a fixed 3D offset that can be applied to a CorrectedPosition, costed by the offset's norm.
 * The static block fills ALL_CORRECTIONS once at class load with every combination of -1, 0 and +1
 * steps of 0.5 per axis, which gives 27 entries, and reuses NEUTRAL_CORRECTION for the zero
 * offset.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class PositionCorrection {

    private static final double CORRECTION_PER_STEP = 0.5;
    private static final int CORRECTION_STEPS = 1;
    /**
     * Must stay above the static block, since static initializers run in textual order and the
     * block adds this instance to the list.
     */
    public static final PositionCorrection NEUTRAL_CORRECTION = new PositionCorrection(0, 0, 0);
    public static final List<PositionCorrection> ALL_CORRECTIONS = new ArrayList<>();

    static {
        for (int i = -CORRECTION_STEPS; i <= CORRECTION_STEPS; i++) {
            for (int j = -CORRECTION_STEPS; j <= CORRECTION_STEPS; j++) {
                for (int k = -CORRECTION_STEPS; k <= CORRECTION_STEPS; k++) {
                    if (i == 0 && j == 0 && k == 0) {
                        ALL_CORRECTIONS.add(NEUTRAL_CORRECTION);
                    } else {
                        double corX = i * CORRECTION_PER_STEP;
                        double corY = j * CORRECTION_PER_STEP;
                        double corZ = k * CORRECTION_PER_STEP;
                        PositionCorrection cor = new PositionCorrection(corX, corY, corZ);
                        ALL_CORRECTIONS.add(cor);
                    }
                }
            }
        }
    }

    private Vector3D correctionVector;

    public PositionCorrection(double x, double y, double z) {
        correctionVector = new Vector3D(x, y, z);
    }

    public double getCost() {
        return correctionVector.norm();
    }

    public CorrectedPosition createCorrected(CorrectedPosition position) {
        // The offset is added to the new instance built from position, not to position itself.
        CorrectedPosition resultPos = new CorrectedPosition(position);
        resultPos.add(correctionVector);
        return resultPos;
    }
}
