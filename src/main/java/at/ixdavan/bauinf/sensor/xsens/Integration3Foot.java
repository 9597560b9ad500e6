/*
 * Reconstructs the track of a foot-mounted sensor by integrating acceleration between moments when
 * the foot is judged to be at rest. For each new sample it scans the look-ahead window for the
 * windowed mean acceleration and a forward-integrated speed. When the current point is the minimum
 * of either one, under thresholds that depend on speed, velocity is zeroed. The displacement
 * gathered since the previous rest is then emitted as interpolated positions, and integration
 * restarts. Totals, velocity and the peak speed are kept in fields across calls.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

public class Integration3Foot extends Integration {
	/**
	 * Rest thresholds for speed magnitude and mean acceleration magnitude, scaled below by
	 * factorVelocity and by the time since the last rest.
	 */
	public static final double V_PRECISION = Prefs.getDouble("xsens.Integration3Foot.V_PRECISION", 0.3);

	public static final double AM_PRECISION = Prefs.getDouble("xsens.Integration3Foot.AM_PRECISION", 0.5);

    public static final double T_STEP_MIN = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MIN", 0.5);

    /**
     * Without a rest for this long, the gathered displacement is discarded.
     */
    public static final double T_STEP_MAX = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MAX", 2.0);

    public static final double MIN_WEG = Prefs.getDouble("xsens.Integration3Foot.MIN_WEG", 0.3);

    /**
     * Time slice used to interpolate positions within one step.
     */
    public static final double MIN_INT = Prefs.getDouble("xsens.Integration3Foot.MIN_INT", 0.1);

    /**
     * Number of samples in each moving average; the window is sized LOOK_AHEAD plus this count.
     */
    public static final int ANZ_NULLWERTE = Prefs.getInt("xsens.Integration3Foot.ANZ_NULLWERTE", 5);

    public static final int LOOK_AHEAD = Prefs.getInt("xsens.Integration3Foot.LOOK_AHEAD", 20);

    /**
     * Coefficients of the cubic a*v^3 + b*v + c that scales the rest thresholds by the peak speed
     * since the last rest.
     */
    public static final double SPEED_FACTOR_A = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_A", 0.06);
    public static final double SPEED_FACTOR_B = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_B", -0.2);
    public static final double SPEED_FACTOR_C = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_C", 1.2);

    /**
     * Reads the same preference key as Integration2Body.IF_TREPPE.
     */
    public static final boolean IF_TREPPE = Prefs.getBoolean("xsens.Integration2Body.IF_TREPPE", true);

    public static final double STUFEN_HOEHE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_HOEHE", 0.15);

    public static final double STUFEN_BREITE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_BREITE", 0.3);

    /**
     * Height changes below this are set to zero at a rest.
     */
    public static final double T_PRECISION = Prefs.getDouble("xsens.Integration3Foot.T_PRECISION", 0.12);

    private Calibration calib = new Calibration(true);

	private double averageAcc;
    private double ds_a;
    private double dt = 0;
    private double deltaWeg = 0;
    private double dstot;
    private double dxtot;
    private double dytot;


    private double dztot;
    private double factorVelocity;
    private double lastSaveAverageAcc;
    /**
     * Highest speed magnitude at the current sample since the last rest.
     */
    private double maxSpeed3D = 0.0;
    private double minAverageAcc;
    private double minSpeed3D;
    private int    nstep = 0;
    private int    nstep_Print = 0;
    private int    nstepold = 0;
    private double saveAverageAcc;
    private double saveSpeed3D;
    private double speed3D;
	private double squareAverageAcc;
    private double squareSpeed;
    private double[] dxyz_w = new double[]{0, 0, 0};
    private double[] dxyz = new double[]{0, 0, 0};
    private double[] speed = new double[]{0, 0, 0};


    /**
     * Sizes the sample window held by the base class.
     */
    public int getNumOfSamplesNeeded() {
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }

    protected Calibration getCalibration() {
        return calib;
    }

    @Override
    public boolean calibrationInitialized() {
        return calib.getStartwerte() != null;
    }

    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        // Only the first call sets up the calibration.
        if (!calibrationInitialized()) {
            calib.setupInitialValue(samples);
        }
    }

    public boolean needsPressureOrGPSData() {
        return false;
    }

    /**
     * Returns positions for every rest detected while consuming data_a, and appends each computed
     * velocity to the list returned by setupForMainLoop.
     */
    public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> data_a) {
        ArrayList<double[]> data_v = setupForMainLoop(data_a);

        ArrayList<RawPosition> data_p = new ArrayList<RawPosition>();

        while (data_a.size() > 0) {
            shiftSamplesAndAddNextFromList(data_a);

            // Sample 1 is the current sample and sample 0 the previous one.
            double dtim = samples.get(1)[0] - samples.get(0)[0];

            // The minima over the look-ahead are rebuilt for every sample, and the previous
            // offset-0 average is kept to test whether it is falling.
            minAverageAcc = 1e10;
            minSpeed3D = 1e10;
            lastSaveAverageAcc = saveAverageAcc;

            for (int counter1 = 0; counter1 < LOOK_AHEAD - 1; counter1++) {

                double[] tmpAverageAcc = new double[]{0, 0, 0};

                // Mean of ANZ_NULLWERTE samples starting at offset counter1.
                for (int counter4 = counter1; counter4 < ANZ_NULLWERTE + counter1; counter4++) {
                    for (int counter2 = 0; counter2 < 3; counter2++) {
                        tmpAverageAcc[counter2] += samples.get(counter4)[counter2 + 1] / ANZ_NULLWERTE;
                    }
                }

                squareAverageAcc = tmpAverageAcc[0] * tmpAverageAcc[0] +
						           tmpAverageAcc[1] * tmpAverageAcc[1] +
						           tmpAverageAcc[2] * tmpAverageAcc[2];
                averageAcc = Math.sqrt(squareAverageAcc);
                minAverageAcc = Math.min(minAverageAcc,averageAcc);

                // speed starts from the current velocity and is integrated forward along the
                // window, so speed3D predicts the speed at each offset.
                for (int col = 1; col < 4; col++) {
                    double dtim2 = samples.get(counter1 + 1)[0] - samples.get(counter1)[0];
                    double dacc2 = (samples.get(counter1 + 1)[col] + samples.get(counter1)[col]) / 2;
                    speed[col-1] = speed[col-1] + dacc2 * dtim2;
                }

                squareSpeed = speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2];
                speed3D = Math.sqrt(squareSpeed);
                minSpeed3D = Math.min(minSpeed3D, speed3D);

                // Offset 0 describes the current point, and its values are compared with the
                // window minima below.
                if (counter1 == 0) {
                    saveAverageAcc = averageAcc;
                    saveSpeed3D = speed3D;
                    maxSpeed3D = Math.max(maxSpeed3D, speed3D);
                }
            }

            // With defaults, a peak speed of 2 gives 0.06*8 - 0.2*2 + 1.2 = 1.28, so V_fact =
            // 0.3*1.28*(1+dt); at a peak speed of 0 the factor is 1.2.
            factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3)
            				 + SPEED_FACTOR_B * maxSpeed3D
            				 + SPEED_FACTOR_C;

            // Before the first step, elapsed time does not widen the thresholds.
            double dtFact = dt;
            if (nstep==0) {
                dtFact = 0;
            }
            double V_fact = V_PRECISION * factorVelocity * (1 + dtFact);
            double AM_fact = AM_PRECISION * factorVelocity * (1 + dtFact);

            // Rest if either the current mean acceleration is the window minimum with low,
            // near-minimal speed and a falling average, or the current speed is the window minimum
            // with low mean acceleration and a small column 3 value. The exact equalities can hold
            // because the minima are taken over the same numbers.
            if (((saveAverageAcc == minAverageAcc) && (saveSpeed3D < V_fact)
            	&& (Math.abs(saveSpeed3D-minSpeed3D) < V_PRECISION*factorVelocity)
            	&& (lastSaveAverageAcc > saveAverageAcc))
                || ((saveSpeed3D == minSpeed3D) && (saveAverageAcc < AM_fact)
                && (Math.abs(samples.get(1)[3]) < AM_PRECISION*AM_fact))){


                // Zero-velocity update: the current sample is integrated from zero velocity.
                for (int counter3 = 1; counter3 < 4; counter3++) {
                	lastResult_inta[counter3] = 0;
                }
                maxSpeed3D = 0;

                double d = samples.get(1)[15];

                ds_a = Math.sqrt(Math.pow(dxyz_w[0], 2) + Math.pow(dxyz_w[1], 2));

                // The vertical change becomes either zero or two stair heights, 2*0.15=0.3 by
                // default, keeping its sign.
                double dh = Math.abs(dxyz_w[2]);
                if (!IF_TREPPE || dh < T_PRECISION) {
                    dxyz_w[2] = 0;
                } else {
                    double delta_h_eff = dxyz_w[2] / dh * 2 * STUFEN_HOEHE;
                    dxyz_w[2] = delta_h_eff;
                }
                dstot = dstot + ds_a;

                nstepold = nstep;
                nstep = nstep + 1;

                // Spreads the step over slices of about MIN_INT. For example, dt=0.75 gives
                // (int)7.5=7 slices of about 0.107 s, each adding a seventh of the displacement,
                // with timestamps running from t-dt+dti up to t.
                int interval = (int)Math.max(1, dt/MIN_INT);
                double dti = dt/interval;
                double dx,dy,dz;
                double dts = samples.get(1)[0]-dt;

                dx = dxyz_w[0]/interval;
                dy = dxyz_w[1]/interval;
                dz = dxyz_w[2]/interval;

                for (int counter3 = 0; counter3 < interval; counter3++) {
                    dxtot += dx;
                    dytot += dy;
                    dztot += dz;
                    dts += dti;

                    data_p.add(new RawPosition(dts, -dytot, dxtot, dztot));
                }

                // Starts integration afresh for the next step.
                for (int counter3 = 0; counter3 < 3; counter3++)
                    dxyz_w[counter3] = 0;
                dt = 0;
                deltaWeg = 0;

            } else {
                // Between rests dt grows; after T_STEP_MAX the displacement is dropped and timing
                // restarts.
                if (dt < T_STEP_MAX) {
                    dt += dtim;
                } else {
                    for (int counter3 = 0; counter3 < 3; counter3++)
                        dxyz_w[counter3] = 0;
                    dt = 0;
                }
            }


            double[] newSampleV = new double[]{samples.get(1)[0],0,0,0};

            // Trapezoidal velocity and per-sample displacement; speed is set to the new velocity,
            // so the next look-ahead scan starts from it.
            for (int counter2 = 1; counter2 < 4; counter2++) {
                double dacc = (samples.get(1)[counter2] + samples.get(0)[counter2]) / 2;
                newSampleV[counter2] = lastResult_inta[counter2] + dacc * dtim;
                speed[counter2-1] = newSampleV[counter2];
                dacc = (newSampleV[counter2] + lastResult_inta[counter2]) / 2;

                dxyz[counter2 - 1] = dacc * dtim;
                dxyz_w[counter2 - 1] = dxyz_w[counter2 - 1] + dxyz[counter2 - 1];

            }

            // Path length since the last rest, reset at each rest.
            deltaWeg = deltaWeg + Math.sqrt(dxyz[0]*dxyz[0]+dxyz[1]*dxyz[1]+dxyz[2]*dxyz[2]);
            data_v.add(newSampleV);


            lastResult_inta = newSampleV;
        }
        return data_p;
    }
}
