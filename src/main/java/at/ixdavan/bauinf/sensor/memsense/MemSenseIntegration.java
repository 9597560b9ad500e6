package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

/**
 * Window-based integrator whose calibration also fills the first additional field with the
 * unrotated local z value.
 */
public class MemSenseIntegration extends Integration {
    
    // precision for step determination
    public static final double V_PRECISION = Prefs.getDouble("memsense.MemSenseIntegration.V_PRECISION", 0.3);
    public static final double AM_PRECISION = Prefs.getDouble("memsense.MemSenseIntegration.AM_PRECISION", 0.5);
    // length of step in sec
    public static final double T_STEP_MIN = Prefs.getDouble("memsense.MemSenseIntegration.T_STEP_MIN", 0.5);
    public static final double T_STEP_MAX = Prefs.getDouble("memsense.MemSenseIntegration.T_STEP_MAX", 2.0);
    // length of step in meter
    public static final double MIN_WEG = Prefs.getDouble("memsense.MemSenseIntegration.MIN_WEG", 0.3);
    public static final double MIN_INT = Prefs.getDouble("memsense.MemSenseIntegration.MIN_INT", 0.1);
    // standing still values at beginning
    public static final int ANZ_NULLWERTE = Prefs.getInt("memsense.MemSenseIntegration.ANZ_NULLWERTE", 5);
    
    public static final int LOOK_AHEAD = Prefs.getInt("memsense.MemSenseIntegration.LOOK_AHEAD", 20);
    
    // ========================= parameter for step length estimation
    public static final double SPEED_FACTOR_A = Prefs.getDouble("memsense.MemSenseIntegration.SPEED_FACTOR_A", 0.06);
    public static final double SPEED_FACTOR_B = Prefs.getDouble("memsense.MemSenseIntegration.SPEED_FACTOR_B", -0.2);
    public static final double SPEED_FACTOR_C = Prefs.getDouble("memsense.MemSenseIntegration.SPEED_FACTOR_C", 1.2);
    
    // ========================= parameter for stair detection
    public static final boolean IF_TREPPE = Prefs.getBoolean("memsense.MemSenseIntegration.IF_TREPPE", true);
    // height of stair
    public static final double STUFEN_HOEHE = Prefs.getDouble("memsense.MemSenseIntegration.STUFEN_HOEHE", 0.15);
    // length of stair
    public static final double STUFEN_BREITE = Prefs.getDouble("memsense.MemSenseIntegration.STUFEN_BREITE", 0.30);
    public static final double T_PRECISION = Prefs.getDouble("memsense.MemSenseIntegration.T_PRECISION", 0.12);
    
    private double squareAverageAcc;
    private double averageAcc;
    private double lastSaveAverageAcc;
    private double factorVelocity;
    private double saveAverageAcc;
    private double squareSpeed;
    private double speed3D;
    private double saveSpeed3D;
    private double minSpeed3D;
    private double maxSpeed3D;
    private double minAverageAcc;
    private double dstot;
    private double dxtot;
    private double dytot;
    private double dztot;
    private double ds_a;
    /**
     * Passing true makes processed samples carry the local z acceleration in the first additional
     * field.
     */
    private Calibration calib = new Calibration(true);
    private double dt = 0;
    private double deltaWeg = 0;
    private int nstep = 0;
    /** heading (rad), integrated from the rate of turn about z */
    private double yaw = 0;
    private int nstep_Print = 0;
    private int nstepold = 0;
    private double[] dxyz_w = { 0.0, 0.0, 0.0 };
    private double[] dxyz = { 0.0, 0.0, 0.0 };
    private double[] speed = { 0.0, 0.0, 0.0 };
    
    @Override
    public int getNumOfSamplesNeeded() {
        // With the defaults, 20 + 5 = 25 samples per window; setupForMainLoop collects 24 before
        // building it.
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }
    
    /**
     * Step-based dead reckoning: a step is a peak of the vertical acceleration (above AM_PRECISION
     * and not exceeded within the look-ahead window) at least T_STEP_MIN after the last one. Its
     * length follows from the step frequency, its direction from the integrated rate of turn about
     * z.
     */
    @Override
    public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> arrac) {
        setupForMainLoop(arrac);
        ArrayList<RawPosition> positions = new ArrayList<RawPosition>();

        while (samples != null && arrac.size() > 0) {
            shiftSamplesAndAddNextFromList(arrac);
            double[] previous = samples.get(0);
            double[] candidate = samples.get(1);
            double dtim = candidate[TIME_ARR_IDX] - previous[TIME_ARR_IDX];
            dt += dtim;
            yaw += (previous[AACC_Z_ARR_IDX] + candidate[AACC_Z_ARR_IDX]) / 2 * dtim;

            boolean peak = candidate[ACC_Z_ARR_IDX] > AM_PRECISION;
            for (int i = 2; peak && i < samples.size(); i++) {
                peak = samples.get(i)[ACC_Z_ARR_IDX] <= candidate[ACC_Z_ARR_IDX];
            }
            if (peak && dt > T_STEP_MIN) {
                // a pause longer than T_STEP_MAX counts as the slowest step
                double frequency = 1.0 / Math.min(dt, T_STEP_MAX);
                double stepLength = SPEED_FACTOR_A * frequency * frequency + SPEED_FACTOR_B * frequency + SPEED_FACTOR_C;
                dxtot += Math.cos(yaw) * stepLength;
                dytot += Math.sin(yaw) * stepLength;
                dstot += stepLength;
                nstep++;
                dt = 0;
                positions.add(new RawPosition(candidate[TIME_ARR_IDX], dxtot, dytot, dztot));
            }
        }
        return positions;
    }
    
    @Override
    protected Calibration getCalibration() {
        return calib;
    }
    
    @Override
    public boolean calibrationInitialized() {
        // Becomes true only after setupInitialValue has succeeded.
        return calib.getStartwerte() != null;
    }
    
    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        if (!calibrationInitialized()) {
            calib.setupInitialValue(samples);
        }
    }
}
