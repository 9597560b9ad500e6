/*
 * Turns a stream of sensor samples into dead-reckoned positions for a body-worn unit. It detects
 * steps as peaks in column 3 and advances a fixed step length along the heading in column 15.
 * positionFromAcceleration consumes data_a through the inherited sample window, where index 1 is
 * the current sample, index 0 the previous one, and index 2 onward the look-ahead. Between steps
 * it integrates acceleration twice into dxyz_w, and the change since the last step supplies the
 * height used for stair handling. Totals, counters and calibration live in fields, so successive
 * calls continue the same track.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Integration2Body extends Integration {
	private static final Logger log = Logger.getLogger(Integration2Body.class);

    /**
     * Selects the axis mapping used when positions are emitted: 1, 2 and 3 each rotate the track
     * differently, and any other value makes this class emit no positions at all.
     */
    public static final int SENSOR_POSITION = Prefs.getInt("xsens.Integration2Body.SENSOR_POSITION", 3);
    /**
     * A peak in column 3 counts as a step only if it stands more than this above the lowest of the
     * following look-ahead samples.
     */
    public static final double A_DIFF = Prefs.getDouble("xsens.Integration2Body.A_DIFF", 3);
    /**
     * Minimum time since the previous step before another step can be detected; T_DIFF_TREPPE
     * replaces it while isStairReachable() holds.
     */
    public static final double T_DIFF = Prefs.getDouble("xsens.Integration2Body.T_DIFF", 0.6);
    public static final double T_DIFF_TREPPE = Prefs.getDouble("xsens.Integration2Body.T_DIFF_TREPPE", 0.5);

    /**
     * Per-axis bound a sample must stay within to count as quiet and enter the running mean in
     * mittelwert.
     */
    public static final double M_PRECISION = Prefs.getDouble("xsens.Integration2Body.M_PRECISION", 0.3);

    /**
     * If no step is found for this long, the displacement since the last step is discarded and the
     * timers restart.
     */
    public static final double STEP_TIMEINTERVAL = Prefs.getDouble("xsens.Integration2Body.STEP_TIMEINTERVAL", 1.2);

    public static final double ANGLE_INTERVAL = Prefs.getDouble("xsens.Integration2Body.ANGLE_INTERVAL", 2.3);


     /**
      * Number of following samples the current one must not be exceeded by to count as a peak.
      */
     public static final int LOOK_AHEAD_FOR_EXTREMAL = Prefs.getInt("xsens.Integration2Body.LOOK_AHEAD_FOR_EXTREMAL", 7);

     /**
      * Column 5 is integrated only while nstepv lies strictly between NSTEPV_LOW and NSTEPV_HIGH,
      * which with defaults means samples 6 to 29 after a step.
      */
     public static final int NSTEPV_LOW = Prefs.getInt("xsens.Integration2Body.NSTEPV_LOW", 5);

     public static final int NSTEPV_HIGH = Prefs.getInt("xsens.Integration2Body.NSTEPV_HIGH", 30);

 	/**
 	 * With CHECK_DIRECTION on, a step is taken as backward when dvm_local grows by more than this
 	 * from one step to the next.
 	 */
 	public static final double CHECK_V = Prefs.getDouble("xsens.Integration2Body.CHECK_V", 0.1);

 	public static final boolean CHECK_DIRECTION = Prefs.getBoolean("xsens.Integration2Body.CHECK_DIRECTION", false);


    public static final boolean IF_TREPPE = Prefs.getBoolean("xsens.Integration2Body.IF_TREPPE", true);
    public static       double STUFEN_HOEHE   = Prefs.getDouble("xsens.Integration2Body.STUFEN_HOEHE", 0.15);

    public static       double STUFEN_BREITE  = Prefs.getDouble("xsens.Integration2Body.STUFEN_BREITE", 0.3);

    public static final double L_STEP  = Prefs.getDouble("xsens.Integration2Body.L_STEP", 0.9);

    public static final double L_STEP_BACKWARD  = Prefs.getDouble("xsens.Integration2Body.L_STEP_BACKWARD", 0.6);
    /**
     * With defaults, a height change above 0.8*0.15=0.12 together with a horizontal move below
     * 1.2*0.3=0.36 snaps to one stair, and a height change above 1.2*0.15=0.18 is kept as
     * measured.
     */
    public static final double STUFEN_RED_FAKTOR = Prefs.getDouble("xsens.Integration2Body.STUFEN_RED_FAKTOR", 0.8);
    public static final double STUFEN_MULT_FAKTOR = Prefs.getDouble("xsens.Integration2Body.STUFEN_MULT_FAKTOR", 1.2);

    public static       double STOCKWERKS_NIVEAU = Prefs.getDouble("xsens.Integration2Body.STOCKWERKS_NIVEAU", 0.0);

    private double dstot;
    private double dt;
    private double dtl;
    private double dv_local;
    private double dv_local_old;
    private double dvm_local;
    private double dvm_local_old;
    private double dx;
    private double dxtot;
    private double dy;
    private double dytot;
    private double dz;
    private int    naverage;
    private int    nmit;
    private int    nstep;
    private int    nstepv;
    private double xsi_m;
    private Calibration calib = new Calibration(true);
    private double xsi_old = 0;
    private double angle = 0;

    /**
     * The vertical total starts from the configured floor level, read from the same key as
     * STOCKWERKS_NIVEAU.
     */
    private double dztot = Prefs.getDouble("xsens.Integration2Body.STOCKWERKS_NIVEAU", 0.0);

    /**
     * Running double integral of acceleration; dxyz_w_save holds its value at the last step or
     * time-out, so the difference between them is the displacement since then.
     */
    private double[] dxyz_w = new double[]{0, 0, 0};
    private double[] dxyz_w_save = new double[]{0, 0, 0};
    private double[] dxyz = new double[]{0, 0, 0};
    private double dtr = L_STEP;
	private double dtstep = T_DIFF;

    private double dw_gyro = 0;
    /**
     * Running mean of the three acceleration axes over quiet samples since the last step.
     */
    private double[] mittelwert = new double[]{0, 0, 0};

    private double[] average = new double[]{0, 0, 0};

    private boolean toobig = false;
    /**
     * Velocity and displacement histories, filled only while debug logging is enabled.
     */
    private ArrayList<double[]> data_v = new ArrayList<double[]>();
    private ArrayList<double[]> data_d = new ArrayList<double[]>();
    private double[] last_data_d = new double[]{0.0, 0.0, 0.0, 0.0};

    /**
     * The loop reads samples 0 through LOOK_AHEAD_FOR_EXTREMAL+1, so the window needs this many
     * entries.
     */
    public int getNumOfSamplesNeeded() {
        return LOOK_AHEAD_FOR_EXTREMAL + 2;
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
        if (!calibrationInitialized())
            calib.setupInitialValue(samples);
    }

    public boolean needsPressureOrGPSData() {
        return false;
    }

    /**
     * Processes every sample in data_a and returns one position per detected step; positions are
     * running totals, so they continue from earlier calls.
     */
    public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> data_a) {
        setupForMainLoop(data_a);

        double dacc;
        ArrayList<RawPosition> data_p = new ArrayList<RawPosition>();

        while (data_a.size() > 0) {
            shiftSamplesAndAddNextFromList(data_a);

            // Column 3 of the current sample is the signal searched for peaks, and dtim is the
            // time since the previous sample.
            double delta_a = samples.get(1)[3];
            double dtim = samples.get(1)[0] - samples.get(0)[0];

            double diff = 0;

            boolean foundExtremal = true;
            // Only positive values can be step peaks.
            if (delta_a <= 0.0) {
                foundExtremal = false;
            }

            // The loop stops as soon as a later sample is higher; diff then stays partial, but the
            // step test also requires foundExtremal.
            for (int counter = 2;
            	 foundExtremal && counter < LOOK_AHEAD_FOR_EXTREMAL + 2;
            	 counter++) {
                if (samples.get(counter)[3] > samples.get(1)[3])
                    foundExtremal = false;
                diff = Math.max(diff,
                		Math.abs(samples.get(1)[3] - samples.get(counter)[3]));
            }
            dtstep = T_DIFF;
            if(isStairReachable()) {
                dtstep = T_DIFF_TREPPE;
            }
            // Example with defaults: a peak of 5 whose following samples fall to 1.5 gives diff
            // 3.5 > 3, and it is a step if more than 0.6 s have passed since the last one.
            if (foundExtremal && diff > A_DIFF && dt > dtstep) {

                // Before the first step dxyz keeps its earlier contents, which start as zeros.
                if (nstep > 0) {
                    for (int counter3 = 0; counter3 < 3; counter3++) {
                        dxyz[counter3] = dxyz_w[counter3] - dxyz_w_save[counter3];
                    }
                }
                double steplength = Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1]);

                // The heading comes from column 15 of the previous sample and is used as radians
                // by cos and sin.
                xsi_m = samples.get(0)[15];
                angle = xsi_m;

                // At the first step the integrals gathered before it are dropped, so drift from
                // the start does not enter later stair checks.
                if (nstep < 1) {
                    for (int counter3 = 0; counter3 < 3; counter3++)
                        dxyz_w[counter3] = 0;
                    dv_local     = 0;
                    dv_local_old = 0;
                    dvm_local     = 0;
                    dvm_local_old = 0;
                }

                if (naverage > 0) {
                    for (int counter3 = 0; counter3 < 3; counter3++)
                        average[counter3] = mittelwert[counter3];
                }

                double dh = Math.abs(dxyz[2]);

                dtr = L_STEP;
                if (CHECK_DIRECTION) {
                    // A backward step needs at least three earlier steps, so dvm_local_old comes
                    // from a completed step.
                    if (dvm_local - dvm_local_old > CHECK_V && nstep > 2) {
                        dtr = -L_STEP_BACKWARD;
                    }
                }

                // Shortens steps during turns: a heading change of pi/2 scales 0.9 by |cos(pi/4)|,
                // about 0.707, to about 0.64.
                if (nstep > 0) {
                    dtr *= Math.abs(Math.cos((xsi_m - xsi_old) / 2));
                }

                dx = Math.cos(angle) * dtr;
                dy = Math.sin(angle) * dtr;
                dz = 0;

                if (IF_TREPPE && dh > STUFEN_MULT_FAKTOR * STUFEN_HOEHE) {
                    dz = dxyz[2];
                }
                // A short horizontal move with enough height change near a stair is replaced by
                // exactly one stair: STUFEN_BREITE forward and STUFEN_HOEHE up or down, following
                // the sign of dxyz[2].
                if (isStairReachable()
                	&& steplength < STUFEN_MULT_FAKTOR * STUFEN_BREITE
                	&& dh > STUFEN_RED_FAKTOR * STUFEN_HOEHE) {

                    dtr = STUFEN_BREITE;
                    dx = Math.cos(angle) * dtr;
                    dy = Math.sin(angle) * dtr;
                    dz = dxyz[2] / dh * STUFEN_HOEHE;
                }

                dxtot += dx;
                dytot += dy;
                dztot += dz;
                dstot += dtr;
                nstep++;

                // Maps the totals to output axes according to SENSOR_POSITION; the timestamp is
                // the previous sample's time.
                if (SENSOR_POSITION == 1)
                    data_p.add(new RawPosition(samples.get(0)[0], dytot, -dxtot, dztot));
                if (SENSOR_POSITION == 2)
                    data_p.add(new RawPosition(samples.get(0)[0], -dytot, dxtot, dztot));
                if (SENSOR_POSITION == 3)
                    data_p.add(new RawPosition(samples.get(0)[0], -dytot, -dxtot, dztot));

                // Resets the per-step state and stores the current integral as the reference for
                // the next step's displacement.
                xsi_old = xsi_m;
                nmit          = 0;
                naverage     = 0;
                dw_gyro       = 0;
                for (int counter3 = 0; counter3 < 3; counter3++)
                    dxyz_w_save[counter3] = dxyz_w[counter3];
                dtl          = 0;
                dx            = 0;
                dy            = 0;
                dz            = 0;
                dvm_local_old  = dvm_local;
                dvm_local     = 0;
                nstepv        = 0;
                dt            = 0;
            } else {
                // No step here, so the step timers advance, and while under STEP_TIMEINTERVAL the
                // mean of quiet samples is updated.
                dtl += dtim;
                if (dt < STEP_TIMEINTERVAL) {
                    dt += dtim;

                    if (nmit == 0) {
                        for (int counter3 = 0; counter3 < 3; counter3++)
                            mittelwert[counter3] = 0;
                    }

                    if (nstep > 0) {
                        toobig = false;

                        for (int counter3 = 1; counter3 < 4; counter3++) {
                            // A sample is quiet only if all three axes stay within M_PRECISION.
                            if (Math.abs(samples.get(1)[counter3]) > M_PRECISION)
                                toobig = true;
                            }

                        if (!toobig) {
                            nmit++;
                            if (nmit > 10) {
                                naverage++;
                            }
                            for (int counter3 = 0; counter3 < 3; counter3++) {
                                // Incremental mean: samples 0.1 then 0.2 give 0.1, then
                                // (0.1*1+0.2)/2=0.15.
                                mittelwert[counter3] = (mittelwert[counter3] * (nmit - 1)
                                		+ samples.get(1)[counter3 + 1]) / nmit;
                            }
                        }
                    }
                } else {
                    // After STEP_TIMEINTERVAL without a step, the displacement gathered so far is
                    // discarded by moving the reference, and dt restarts.
                    dw_gyro = 0;
                    for (int counter3 = 0; counter3 < 3; counter3++) {
                        dxyz_w_save[counter3] = dxyz_w[counter3];
                    }
                    dvm_local_old = dvm_local;
                    dvm_local    = 0;
                    nstepv        = 0;
                    dt           = 0;
                }
            }


            // newSampleV becomes the velocity at the current sample's time.
            double[] newSampleV = new double[]{samples.get(1)[0], 0, 0, 0};

            double[] data_d_temp = null;
            if(log.isDebugEnabled()) {
            	// The debug displacement series continues from last_data_d and is not affected by
            	// the step resets applied to dxyz_w.
            	data_d_temp = new double[newSampleV.length];
            	System.arraycopy(newSampleV, 0, data_d_temp, 0, newSampleV.length);
            }

            // Trapezoidal integration: velocity uses the mean of the last two accelerations, then
            // displacement uses the mean of the old and new velocity.
            for (int counter2 = 1; counter2 < 4; counter2++) {
                dacc = (samples.get(1)[counter2] + samples.get(0)[counter2]) / 2;
                newSampleV[counter2] = lastResult_inta[counter2] + dacc * dtim;
               	dacc = (newSampleV[counter2] + lastResult_inta[counter2]) / 2;

               	if(log.isDebugEnabled()) {
	               	data_d_temp[counter2] = last_data_d[counter2] + dacc * dtim;
	            }

               	dxyz_w[counter2 - 1] = dxyz_w[counter2 - 1] + dacc * dtim;
            }

            if(log.isDebugEnabled()) {
	            double[] data_v_temp = new double[newSampleV.length];
            	System.arraycopy(newSampleV, 0, data_v_temp, 0, newSampleV.length);
            	data_v.add(data_v_temp);
            	data_d.add(data_d_temp);
            	last_data_d = data_d_temp;
        	}

            // Trapezoidal integral of column 6 since the last step or time-out.
            dw_gyro = dw_gyro + (samples.get(1)[6] + samples.get(0)[6]) * dtim / 2;

            // Column 5 is integrated twice, into dv_local then dvm_local, inside the nstepv
            // window; dvm_local feeds the backward-step test.
            if (nstepv < NSTEPV_HIGH) {
                if (nstepv > NSTEPV_LOW) {
                    dv_local = dv_local + (samples.get(1)[5] + samples.get(0)[5]) * dtim / 2;
                    dvm_local = dvm_local + (dv_local + dv_local_old) * dtim / 2;
                    dv_local_old = dv_local;
                }
                nstepv = nstepv + 1;
            }

            // The new velocity is the base for the next sample.
            lastResult_inta = newSampleV;
        }
        return data_p;
    }

    /**
     * Empty unless debug logging was enabled during processing.
     */
    public ArrayList<double[]> getDataV() {
        return data_v;
    }

    public ArrayList<double[]> getDataD() {
        return data_d;
    }

}
