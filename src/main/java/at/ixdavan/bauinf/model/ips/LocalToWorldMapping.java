/*
 * Maps local 3D positions to global coordinates (easting, northing, altitude and a zone) and back,
 * using a 4x4 homogeneous matrix and its inverse. addPointMapping collects local/global pairs and
 * clears the cached matrices. isReadyToTransform then builds them lazily from at least three
 * pairs. For the x and y axes, a pure translation is used when the global-minus-local offsets are
 * nearly constant. Otherwise a least-squares fit via QR decomposition is used. The z axis always
 * gets an average-offset translation. toGlobal and toLocal throw IllegalStateException unless a
 * build has succeeded, so callers should check isReadyToTransform first.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecomposition;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class LocalToWorldMapping {

    private static final Logger log = Logger.getLogger(LocalToWorldMapping.class);

    /**
     * 
     * Max. distortion is calculated as maxY(diff) - minY(diff) <=
     * MAX_TRANSLATION_DISTORTION * avgY(diff)
     */
    public static final double MAX_TRANSLATION_DISTORTION = 0.01;

    /**
     * Tolerance for checking that the bottom row of a fitted 3x3 matrix is (0, 0, 1).
     */
    private static final double MAX_AFFINE_TRANSFORM_DISTORTION = 1e-8;

    /**
     * Shared template: every method that needs a fresh matrix takes a copy, so this instance is
     * never modified.
     */
    private static final Array2DRowRealMatrix IDENTITY_4x4;

    /**
     * Has no point mappings, so toGlobal falls back to the fake zone; both directions use the same
     * matrix object.
     */
    public static final LocalToWorldMapping IDENTITY;

    static {
        RealMatrix identity = MatrixUtils.createRealIdentityMatrix(4);
        // The false flag wraps the array without copying it; getData already returned a new array.
        IDENTITY_4x4 = new Array2DRowRealMatrix(identity.getData(), false);
        IDENTITY = new LocalToWorldMapping();
        // Setting the matrix directly makes isReadyToTransform true without any point mappings,
        // and makes isIdentity true.
        IDENTITY.localToGlobal = IDENTITY_4x4.copy();
        IDENTITY.globalToLocal = IDENTITY.localToGlobal;
    }

    // the fake zone is used when no point mappings exist
    public static final String FAKE_ZONE_LETTER = "T";
    public static final int FAKE_ZONE_NUMBER = 33;

    // transformation matrices
    private RealMatrix globalToLocal;
    /**
     * Both are null until createTransformMatrix succeeds, and are reset to null by every new
     * mapping; globalToLocal is the inverse of localToGlobal.
     */
    private RealMatrix localToGlobal;

    // list with mapped points
    private List<PointMapping> mappedPoints = new ArrayList<PointMapping>();

    /**
     * One local/global pair of positions. The arrays are indexed by the axis constants (0 =
     * x/easting, 1 = y/northing, 2 = z/altitude) for the offset analysis and the fitting.
     */
    public static class PointMapping {
        private final double[] local;
        private final double[] global;
        private final Coordinate globalCoord;
        private final boolean manuallyCreated;

        public PointMapping(Vector3D local, Coordinate global,
                boolean manuallyCreated) {
            this.local = local.asArray();
            this.global = new double[]{global.getEasting(),
                    global.getNorthing(), global.getAltitude()};
            this.globalCoord = global;
            this.manuallyCreated = manuallyCreated;
        }

        public boolean isManuallyCreated() {
            return manuallyCreated;
        }

        public Vector3D getLocal() {
            return new Vector3D(local);
        }

        public Coordinate getGlobal() {
            return new Coordinate(globalCoord);
        }
    }

    /**
     * Validates the mapping before adding it: the zone must equal that of the first mapping and
     * the altitude must be valid. A rejected mapping leaves the state unchanged. Clearing both
     * matrices forces a rebuild on the next isReadyToTransform.
     */
    public void addPointMapping(Vector3D local, Coordinate global,
            boolean manuallyCreated) {
        if (mappedPoints.size() > 0) {
            Coordinate refCoordinate = mappedPoints.get(0).globalCoord;
            if (!refCoordinate.zonesEqual(global)) {
                throw new IllegalArgumentException("Zones not equal: "
                        + refCoordinate.getZone() + " vs. "
                        + global.getZone());
            }
        }

        if (!global.isAltitudeValid()) {
            throw new IllegalArgumentException("Altitude must be set");
        }

        mappedPoints.add(new PointMapping(local, global, manuallyCreated));

        localToGlobal = null;
        globalToLocal = null;
    }

    /**
     * Throws when empty; otherwise returns a new list holding the same PointMapping objects.
     */
    public List<PointMapping> getPointMappings() {
        if (mappedPoints.isEmpty()) {
            throw new IllegalStateException("There exists no mapping");
        }
        return new ArrayList<PointMapping>(mappedPoints);
    }

    /**
     * If the build fails, the matrices stay null, so each later call tries again. Distortion
     * errors from the translation checks are RuntimeExceptions that propagate out of this call.
     */
    public boolean isReadyToTransform() {
        return localToGlobal != null || createTransformMatrix();
    }

    public boolean isNonIdentityTransformReady() {
        return isReadyToTransform() && !isIdentity();
    }

    /**
     * Exact element-wise comparison with the identity; gives false while no matrix is built.
     */
    public boolean isIdentity() {
        return IDENTITY_4x4.equals(localToGlobal);
    }

    private static final int X_AXIS = 0;
    private static final int Y_AXIS = 1;
    private static final int Z_AXIS = 2;

    /**
     * Bit flags set by analyzePoints for axes whose offsets are a near-constant translation.
     */
    private static final int X_ONLY_TRANSLATED = 1;
    private static final int Y_ONLY_TRANSLATED = 1 << 1;

    /**
     * The zone comes from the first mapping, because addPointMapping keeps all mappings in that
     * zone.
     */
    public Coordinate toGlobal(Vector3D local) {
        Vector3D global = transform(localToGlobal, local, new Vector3D());
        Coordinate refCoordinate =
                mappedPoints.isEmpty() ? null
                        : mappedPoints.get(0).globalCoord;

        String zLetter;
        if (refCoordinate != null) {
            zLetter = refCoordinate.getZoneLetter();
        } else {
            // zone does not matter for IDENTITY
            zLetter = FAKE_ZONE_LETTER;
        }
        int i = refCoordinate != null ? refCoordinate.getZoneNumber()
                : FAKE_ZONE_NUMBER;
        return new Coordinate(global.x, global.y, zLetter, i, global.z);
    }

    /**
     * The z input is set to 0, so the resulting altitude has no meaning and is marked invalid.
     */
    public Coordinate toGlobal(Vector2D local) {
        Vector3D local3D = new Vector3D(local.x, local.y, 0);
        Coordinate global = toGlobal(local3D);
        global.invalidateAltitude();
        return global;
    }

    public Vector3D toLocal(Coordinate global) {
        Vector3D toTransform =
                new Vector3D(global.getEasting(), global.getNorthing(),
                        global.getAltitude());
        // The input vector is reused as the destination, so no second vector is allocated.
        return transform(globalToLocal, toTransform, toTransform);
    }

    public Vector2D toLocal2D(Coordinate global) {
        Vector3D toTransform =
                new Vector3D(global.getEasting(), global.getNorthing(), 0);
        transform(globalToLocal, toTransform, toTransform);
        return new Vector2D(toTransform);
    }

    /**
     * Appends w = 1 so the fourth matrix column acts as a translation; the fourth entry of the
     * result is dropped.
     */
    private static final Vector3D transform(RealMatrix matrix, Vector3D src,
            Vector3D dst) {
        if (matrix == null) {
            throw new IllegalStateException("transformation matrix == null");
        }
        RealVector v =
                new ArrayRealVector(new double[]{src.x, src.y, src.z, 1}, false);
        RealVector result = matrix.operate(v);
        if (log.isTraceEnabled()) {
            log.trace("operation matrix: " + matrix + " maps: " + src + " -> "
                    + result);
        }
        dst.x = result.getEntry(0);
        dst.y = result.getEntry(1);
        dst.z = result.getEntry(2);

        return dst;
    }

    /**
     * Needs at least three mappings. The 2D matrix is multiplied by a z translation built from the
     * altitude offsets, then inverted through QR. Both fields are assigned only after the inverse
     * succeeds, so a failure leaves both null.
     */
    private boolean createTransformMatrix() {
        boolean successful = false;
        if (mappedPoints.size() < 3) {
            // Not possible to create 2D (affine) transform
        } else {
            try {
                RealMatrix localToGlobal2D = create2DTransformMatrix();
                // hack we need to handle the z component here as well
                RealMatrix zTranslation =
                        createTranslationMatrix(mappedPoints, Z_AXIS);
                RealMatrix tmpLocalToGlobal =
                        localToGlobal2D.multiply(zTranslation);
                DecompositionSolver inverseFactory =
                        new QRDecompositionImpl(tmpLocalToGlobal).getSolver();
                globalToLocal = inverseFactory.getInverse();
                localToGlobal = tmpLocalToGlobal;
                successful = true;
                log.debug("localToGlobal mapping matrix: " + localToGlobal);
            } catch (InvalidMatrixException ime) {
                log.error(
                        "could not create local to global coordinate mapping: ",
                        ime);
                // leave the transformation matrices unset
            }
        }
        return successful;
    }

    /**
     * Chooses a model per axis from the analyzePoints flags. With both flags, only translations
     * are used. With one flag, that axis is translated and the other gets a scale-and-offset fit.
     * With neither flag, a full affine fit mixes x and y. The factors touch different rows, so the
     * multiplication order does not change the result.
     */
    private RealMatrix create2DTransformMatrix() {
        int pairTypes = analyzePoints(mappedPoints);

        RealMatrix resulting = null;
        if ((pairTypes & X_ONLY_TRANSLATED) != 0
                && (pairTypes & Y_ONLY_TRANSLATED) != 0) {
            RealMatrix xTranslation =
                    createTranslationMatrix(mappedPoints, X_AXIS);
            RealMatrix yTranslation =
                    createTranslationMatrix(mappedPoints, Y_AXIS);
            resulting = xTranslation.multiply(yTranslation);
        } else if ((pairTypes & X_ONLY_TRANSLATED) != 0) {
            RealMatrix xTranslation =
                    createTranslationMatrix(mappedPoints, X_AXIS);
            RealMatrix yTransform =
                    create1DTransformMatrix(mappedPoints, Y_AXIS);
            resulting = xTranslation.multiply(yTransform);
        } else if ((pairTypes & Y_ONLY_TRANSLATED) != 0) {
            RealMatrix xTransform =
                    create1DTransformMatrix(mappedPoints, X_AXIS);
            RealMatrix yTranslation =
                    createTranslationMatrix(mappedPoints, Y_AXIS);
            resulting = xTransform.multiply(yTranslation);
        } else {
            resulting = createGeneralMatrix(mappedPoints);
        }
        return resulting;
    }

    /**
     * Builds N x 3 matrices with rows [x, y, 1] for local and [easting, northing, 1] for global.
     * Each global column is solved in the least-squares sense, and the coefficients become one row
     * of the 3x3 result. Example: global = local + (100, 200) gives rows (1, 0, 100), (0, 1, 200)
     * and (0, 0, 1). Local points on one straight line make the columns dependent, and the solver
     * throws.
     */
    private static RealMatrix createGeneralMatrix(List<PointMapping> pointMap) {
        RealMatrix localMatrix = new Array2DRowRealMatrix(pointMap.size(), 3);
        localMatrix.setColumnVector(2,
                new ArrayRealVector(pointMap.size(), 1.0));
        RealMatrix globalMatrix = localMatrix.copy();
        PointMapping pair;
        for (int row = 0; row < pointMap.size(); ++row) {
            pair = pointMap.get(row);
            for (int col = 0; col < 2; ++col) {
                localMatrix.setEntry(row, col, pair.local[col]);
                globalMatrix.setEntry(row, col, pair.global[col]);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("matrix with local points: " + localMatrix);
            log.debug("matrix with global points: " + globalMatrix);
        }

        RealMatrix resulting = null;
        try {
            QRDecomposition qrDecomposition = new QRDecompositionImpl(
                    localMatrix);
            DecompositionSolver solver = qrDecomposition.getSolver();

            resulting = new Array2DRowRealMatrix(3, 3);
            RealVector result;
            for (int i = 0; i < 3; ++i) {
                result = solver.solve(globalMatrix.getColumnVector(i));
                resulting.setRowVector(i, result);
            }
        } catch (InvalidMatrixException ime) {
            resulting = null;
            String msg =
                    "could not create local to global coordinate mapping: local ";
            msg += localMatrix + " global " + globalMatrix;
            log.error(msg, ime);
            // The exception is logged with both matrices and rethrown to createTransformMatrix,
            // which catches it.
            throw ime;
        }
        return resulting == null ? null : expandTo4D(resulting);
    }

    /**
     * Fits global = s * local + t on one axis and writes s on that axis's diagonal entry and t
     * into its translation column. Example: local 0, 10, 20 mapped to global 5, 25, 45 gives s = 2
     * and t = 5.
     */
    private static RealMatrix create1DTransformMatrix(
            List<PointMapping> pointMap, int axis) {
        RealMatrix localMatrix = new Array2DRowRealMatrix(pointMap.size(), 2);
        localMatrix.setColumnVector(1,
                new ArrayRealVector(pointMap.size(), 1.0));
        RealMatrix globalMatrix = localMatrix.copy();
        PointMapping pair;
        for (int row = 0; row < pointMap.size(); ++row) {
            pair = pointMap.get(row);
            localMatrix.setEntry(row, 0, pair.local[axis]);
            globalMatrix.setEntry(row, 0, pair.global[axis]);
        }
        if (log.isDebugEnabled()) {
            log.debug("matrix with local points: " + localMatrix);
            log.debug("matrix with global points: " + globalMatrix);
        }

        RealMatrix resulting = null;
        try {
            QRDecomposition qrDecomposition = new QRDecompositionImpl(
                    localMatrix);
            DecompositionSolver solver = qrDecomposition.getSolver();
            resulting = IDENTITY_4x4.copy();
            RealVector row = solver.solve(globalMatrix.getColumnVector(0));
            resulting.setEntry(axis, axis, row.getEntry(0));
            resulting.setEntry(axis, 3, row.getEntry(1));

        } catch (InvalidMatrixException ime) {
            resulting = null;
            String msg =
                    "could not create local to global coordinate mapping: local ";
            msg += localMatrix + " global " + globalMatrix;
            log.error(msg, ime);
            throw ime;
        }
        return resulting;
    }

    /**
     * Rejects the axis when the spread of offsets exceeds 1% of the average's magnitude; otherwise
     * it returns an identity matrix with the average offset as translation. With an average of 0,
     * only a spread of exactly 0 passes.
     */
    private static RealMatrix createTranslationMatrix(
            List<PointMapping> pointMap, int axis) {
        double[] properties = analyzeComponent(pointMap, axis);
        // The tolerance scales with the average offset. Example: deltas 1000, 1005 and 1008 have
        // an average of 1004.33 and a spread of 8, which is within the limit of 10.04. The
        // magnitude of the average is used, so a negative average is handled the same way.
        if (properties[2] - properties[1] > Math.abs(properties[0])
                * MAX_TRANSLATION_DISTORTION) {
            String msg =
                    "Too much distortion in translation. avg = "
                            + properties[0];
            msg += " min. delta = " + properties[1] + " max. delta = "
                    + properties[2];
            throw new RuntimeException(msg);
        }
        RealMatrix resulting = IDENTITY_4x4.copy();
        resulting.setEntry(axis, 3, properties[0]);
        return resulting;
    }

    /**
     * Copies the 2x2 linear part (rows and columns 0 to 1, inclusive) and the translation column
     * into the 4x4 identity, so the z row and the bottom row stay unchanged.
     */
    private static RealMatrix expandTo4D(RealMatrix transform2D) {
        Array2DRowRealMatrix result =
                (Array2DRowRealMatrix) IDENTITY_4x4.copy();

        if (!isAffineTransform(transform2D)) {
            throw new RuntimeException("Not affine 2D transform: "
                    + transform2D);
        }

        transform2D.copySubMatrix(0, 1, 0, 1, result.getDataRef());
        result.setEntry(0, 3, transform2D.getEntry(0, 2));
        result.setEntry(1, 3, transform2D.getEntry(1, 2));

        return result;
    }

    /**
     * Accepts only a 3x3 matrix whose last row is within 1e-8 of (0, 0, 1); once ok is false, the
     * short-circuit skips the entry check.
     */
    private static boolean isAffineTransform(RealMatrix transform2D) {
        boolean ok =
                transform2D.isSquare()
                        && transform2D.getColumnDimension() == 3;
        double[] affineValues = {0, 0, 1};
        for (int i = 0; i < transform2D.getColumnDimension(); ++i) {
            if (!(ok && Math.abs(affineValues[i]
                    - transform2D.getEntry(2, i)) < MAX_AFFINE_TRANSFORM_DISTORTION)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns {average, minimum, maximum} of global minus local on one axis. Example: offsets 3, 5
     * and 7 give {5, 3, 7}. An empty list would give NaN for the average.
     */
    private static double[] analyzeComponent(List<PointMapping> pointMap,
            int axis) {
        double summedDelta = 0;
        double minDelta = Double.MAX_VALUE;
        double maxDelta = -Double.MAX_VALUE;
        double delta;
        for (PointMapping pair : pointMap) {
            delta = pair.global[axis] - pair.local[axis];
            summedDelta += delta;
            if (delta < minDelta) {
                minDelta = delta;
            }
            if (delta > maxDelta) {
                maxDelta = delta;
            }
        }
        return new double[]{summedDelta / pointMap.size(), minDelta, maxDelta};
    }

    /**
     * The average is compared with its sign here, so an axis with a negative average offset is
     * never flagged and gets a fitted transform instead.
     */
    private static int analyzePoints(List<PointMapping> pointMap) {
        int result = 0;
        double[] xAnalyzed = analyzeComponent(pointMap, X_AXIS);
        double[] yAnalyzed = analyzeComponent(pointMap, Y_AXIS);
        // At least as strict as the test in createTranslationMatrix, so an axis flagged here never throws there.
        if ((xAnalyzed[2] - xAnalyzed[1]) <= xAnalyzed[0]
                * MAX_TRANSLATION_DISTORTION) {
            result |= X_ONLY_TRANSLATED;
            log.debug("x-axis: only translation");
        }
        if ((yAnalyzed[2] - yAnalyzed[1]) <= yAnalyzed[0]
                * MAX_TRANSLATION_DISTORTION) {
            result |= Y_ONLY_TRANSLATED;
            log.debug("y-axis: only translation");
        }
        return result;
    }

    @Override
    public String toString() {
        // Shows the local-to-global matrix, or a placeholder while none is built.
        return localToGlobal != null ? localToGlobal.toString() : "Mapping: null";
    }
}
