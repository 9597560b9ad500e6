/*
 * Pedestrian dead reckoning. A step is detected as a peak in vertical world-frame acceleration
 * over a look-ahead window, and each step adds a fixed length along the heading in field 12. When
 * the vertical displacement since the last step is large enough, a stair tread with height is
 * added instead. Between steps, acceleration is integrated by the trapezoidal rule into velocity
 * and the displacement dxyz_w, which decides that choice. Tuning values come from Prefs once, at
 * class load, and all state persists across calls. Cumulative [time, x, y, z] rows are emitted
 * only at detected steps.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Integration2Body extends Integration{
    private static final Logger log = Logger.getLogger(Integration2Body.class);
            
    /**
     * Value 1 outputs (dytot, dxtot), and value 2 outputs (-dytot, dxtot). Any other value emits
     * no positions.
     */
    private static final int SENSOR_POSITION =
        Prefs.getInt("android.Integration2Body.SENSOR_POSITION", 2);
    
    /**
     * Smallest required gap between the peak and the lowest vertical acceleration in the
     * look-ahead window.
     */
    private static final double A_DIFF =
        Prefs.getDouble("android.Integration2Body.A_DIFF", 3.0);
    
    /**
     * Minimum time since the last step. T_DIFF_TREPPE replaces it while isStairReachable is set.
     */
    private static final double T_DIFF =
        Prefs.getDouble("android.Integration2Body.T_DIFF", 0.6);
    private double dtstep;
    private static final double T_DIFF_TREPPE =
        Prefs.getDouble("android.Integration2Body.T_DIFF_TREPPE", 0.5);
    
    /**
     * After this long without a step, the heading sum and the forward-velocity integral are reset.
     */
    private static final double STEP_TIMEINTERVAL =
        Prefs.getDouble("android.Integration2Body.STEP_TIMEINTERVAL", 1.2);
    /**
     * The candidate is compared against the next 7 samples.
     */
    private static final int LOOK_AHEAD_FOR_EXTREMAL =
        Prefs.getInt("android.Integration2Body.LOOK_AHEAD_FOR_EXTREMAL", 7);
    
    /**
     * After each step, field 5 is integrated only while nstepv is between 6 and 29.
     */
    private static final int NSTEPV_LOW =
        Prefs.getInt("android.Integration2Body.NSTEPV_LOW", 5);
    private static final int NSTEPV_HIGH =
        Prefs.getInt("android.Integration2Body.NSTEPV_HIGH", 30);
    /**
     * Growth of dvm_local over its previous value beyond this marks a backward step, but only when
     * CHECK_DIRECTION is set and more than 2 steps have been taken.
     */
    private static final double CHECK_V =
        Prefs.getDouble("android.Integration2Body.CHECK_V", 0.1);
    private int nstepv;
    private double dv_local, dv_local_old, dvm_local, dvm_local_old;
    
    private static final boolean CHECK_DIRECTION =
        Prefs.getBoolean("android.Integration2Body.CHECK_DIRECTION", false);
    
    private static final boolean IF_TREPPE =
            Prefs.getBoolean("android.Integration2Body.IF_TREPPE", true);
    /**
     * The stair branch is taken when |dxyz_w[2]| ≥ 0.8 × 0.15 = 0.12.
     */
    private static final double STUFEN_HOEHE =
        Prefs.getDouble("android.Integration2Body.STUFEN_HOEHE", 0.15);
    private static final double STUFEN_BREITE =
            Prefs.getDouble("android.Integration2Body.STUFEN_BREITE", 0.3);
    private static final double L_STEP =
            Prefs.getDouble("android.Integration2Body.L_STEP", 0.9);
    private double dtr = L_STEP;
    private static final double L_STEP_BACKWARD =
            Prefs.getDouble("android.Integration2Body.L_STEP_BACKWARD", 0.6);
    private static final double STUFEN_RED_FAKTOR =
            Prefs.getDouble("android.Integration2Body.STUFEN_RED_FAKTOR", 0.8);
    
    /**
     * dt is the time since the last step. It starts at 1, so the first peak passes the 0.6 time
     * check.
     */
    private double dx, dy, dz, dxtot, dytot, dztot, dtl, dt,
                   dstot, xsi_old, xsi_m, angle, ds_w;
    
    private int nxsi, nstep;
    
    private double[] dxyz_w;
    
    private double vZ, vZ2_Min;
    
    private Calibration calib;
    
    private boolean step;
    
    /**
     * Velocity and displacement traces, filled only while debug logging is enabled.
     */
    private ArrayList<double[]> data_v, data_d;
    
    private double[] last_data_d;
    

    public Integration2Body() {
        calib = new Calibration();

        xsi_old = 0;
        dt = 1;
        angle = 0;
        ds_w = 0;
        // dztot starts at the floor level read from prefs, not at zero.
        dztot = Prefs.getDouble("android.Integration2Body.STOCKWERKS_NIVEAU", 0);
        dxyz_w = new double[] {0,0,0};
        vZ2_Min = 100000;
        dtr = L_STEP;
        dtstep = T_DIFF;
        step = false;

        data_v = new ArrayList<double[]>();
        data_d = new ArrayList<double[]>();
        last_data_d = new double[] {0,0,0,0};
    }
    
    @Override
    public int getNumOfSamplesNeeded() {
        // One previous sample, the candidate, and LOOK_AHEAD_FOR_EXTREMAL samples after it, giving
        // 9 by default.
        return LOOK_AHEAD_FOR_EXTREMAL +2;
    }

    @Override
    protected Calibration getCalibration() {
        return calib;
    }
    
    @Override
    public boolean calibrationInitialized() {
        return calib.getStartwerte()!=null;
    }

    /**
     * Repeated calls after success do nothing.
     */
    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        if(!calibrationInitialized()) {
            calib.setupInitialValue(samples);
        }
    }

    @Override
    public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> acc) {
        // If the window cannot be filled yet, acc is drained into the buffer and the loop below is
        // skipped.
        setupForMainLoop(acc);
        ArrayList<double[]> data_p = new ArrayList<double[]>();
        
        while (acc.size() > 0) {
            shiftSamplesAndAddNextFromList(acc);
            // Slot 0 is the previous sample and slot 1 is the candidate examined in this pass.
            double dtime = samples.get(1)[0]-samples.get(0)[0];

            // a step is a local maximum of the vertical acceleration within the look-ahead window
            double diff = 0;
            boolean foundExtremal = true;
            // A candidate whose calibrated vertical acceleration is 2 or below is never a step.
            if (samples.get(1)[3]<=2) {
                foundExtremal = false;
            }
                
            // Any later sample higher than the candidate rejects it. diff keeps the largest gap,
            // and vZ is integrated forward over the window.
            for (int counter=2; foundExtremal && counter < LOOK_AHEAD_FOR_EXTREMAL+2; counter++) {
                if (samples.get(counter)[3] > samples.get(1)[3]) {
                    foundExtremal = false;
                }
                double dacc2 = ( samples.get(counter-1)[3] + samples.get(counter)[3] ) /2;
                double dti = samples.get(counter)[0] - samples.get(counter-1)[0];
                vZ += ( dacc2 * dti );
                vZ2_Min = Math.min(vZ2_Min, vZ*vZ);
                
                diff = Math.max(diff, Math.abs(samples.get(1)[3] - samples.get(counter)[3]) );
            }
            dtstep = T_DIFF;
            if (isStairReachable()) {
                dtstep = T_DIFF_TREPPE;
            }
            
            // Example: a candidate of 5.0 with a window low of 1.5 gives diff 3.5 > 3.0, and with
            // dt 0.7 > 0.6 a step is counted.
            if(foundExtremal && diff > A_DIFF && dt > dtstep) {
                step = true;
                // The averaged heading is overwritten at once by the heading of the previous
                // sample.
                xsi_m /= nxsi;
                angle = samples.get(0)[12]*Math.PI/180;
                xsi_m = angle;
                // Before the first step, the displacement and velocity accumulators are cleared.
                if (nstep < 1) {
                    for(int counter3=0;counter3<3;counter3++) {
                        dxyz_w[counter3] = 0;
                    }
                    dv_local=0;
                    dv_local_old=0;
                    dvm_local=0;
                    dvm_local_old=0;
                }

                double dh = Math.abs(dxyz_w[2]);
                // && binds tighter than ||. With IF_TREPPE true, the stair branch therefore
                // follows from dh ≥ 0.12 alone, whatever isStairReachable returns.
                if (!IF_TREPPE && !isStairReachable() || dh < STUFEN_RED_FAKTOR*STUFEN_HOEHE) {
                    dtr = L_STEP;
                    if(CHECK_DIRECTION && (dvm_local - dvm_local_old) > CHECK_V && nstep > 2) {
                        dtr = -L_STEP_BACKWARD;
                    }
                    if(nstep > 0) {
                        // The step is shortened by half the heading change. A 60° turn gives 0.9 ×
                        // cos 30° ≈ 0.78.
                        dtr = dtr*Math.abs(Math.cos((xsi_m-xsi_old)/2));
                    }
                    dx = Math.cos(angle) *dtr;
                    dy = Math.sin(angle) *dtr;
                    dz = 0;
                } else {
                    // stair step: fixed tread width, height direction from the vertical displacement
                    dtr = STUFEN_BREITE;
                    dx = Math.cos(angle) *dtr;
                    dy = Math.sin(angle) *dtr;
                    // dz has magnitude STUFEN_HOEHE and the sign opposite to dxyz_w[2].
                    dz = -dxyz_w[2] / dh * STUFEN_HOEHE;
                }
                dxtot += dx;
                dytot += dy;
                dztot += dz;
                dstot += dtr;
                nstep += 1;
                        
                // Positions carry the time of the sample before the candidate.
                if (SENSOR_POSITION==1){
                    data_p.add(new double[] {samples.get(0)[0], dytot, dxtot, dztot });
                }
                if (SENSOR_POSITION==2) {
                    data_p.add(new double[] {samples.get(0)[0], -dytot, dxtot, dztot });
                }
                        
                // Every per-step accumulator restarts so the next step is measured on its own.
                xsi_old = xsi_m;
                xsi_m = 0;
                nxsi = 0;
                dtl = 0;
                dx = 0;
                dy = 0;
                dz = 0;
                dvm_local_old = dvm_local;
                dvm_local = 0;
                nstepv = 0;
                dt = 0;
                for (int counter3=0; counter3<3; counter3++) {
                    dxyz_w[counter3] = 0;
                }
                
            } else {
                // With no step, time is accumulated and headings are summed until
                // STEP_TIMEINTERVAL passes, after which those sums reset.
                dtl += dtime;

                if (dt < STEP_TIMEINTERVAL ) {
                    dt += dtime;
                    nxsi += 1;
                    xsi_m += samples.get(1)[12]*Math.PI/180;
                } else {
                    xsi_m = 0;
                    nxsi = 0;
                    dvm_local_old = dvm_local;
                    dvm_local = 0;
                    nstepv = 0; 
                    dt = 0;
                }
            }

            // integrate acceleration to velocity and displacement (trapezoidal rule)
            double[] newSampleV = new double[4];
            // The velocity row is stamped with the candidate's time.
            newSampleV[0] = samples.get(1)[0];
            newSampleV[1] = 0;
            newSampleV[2] = 0;
            newSampleV[3] = 0;
            
            double[] data_d_sample = null;
            if(log.isDebugEnabled()) {
                data_d_sample = new double[newSampleV.length];
                System.arraycopy(newSampleV, 0, data_d_sample, 0,
                        newSampleV.length);
            }

            // Velocity is the last velocity plus the mean acceleration × dtime. Displacement then
            // adds the mean velocity × dtime. Example: mean acceleration 1 over 0.02 s raises
            // velocity by 0.02.
            for (int col = 1; col < 4; col++) {
                double dacc2 = ( samples.get(1)[col] + samples.get(0)[col] ) /2;
                newSampleV[col] = lastResult_inta[col] + dacc2 * dtime;
                
                // On a step sample, the vertical velocity and vertical displacement restart at
                // zero, so the next step's height change is measured from here. The step flag is
                // cleared only here.
                if(step && col == 3) {
                    newSampleV[3] = 0;
                    dxyz_w[2] = 0;
                    step = false;
                }
                
                double dacc3 = ( newSampleV[col]+lastResult_inta[col] ) /2;
                if(log.isDebugEnabled()) {
                    data_d_sample[col] = last_data_d[col] + dacc3 * dtime;
                }

                dxyz_w[col-1] = dxyz_w[col-1] + dacc3 * dtime;
            }
            
            if(log.isDebugEnabled()) {
                double[] data_v_sample = new double[newSampleV.length];
                System.arraycopy(newSampleV, 0, data_v_sample, 0,
                        newSampleV.length);
                data_v.add(data_v_sample);
                data_d.add(data_d_sample);

                last_data_d = data_d_sample;
            }

            // The field-5 velocity and its integral dvm_local feed the backward-step check.
            if (nstepv < NSTEPV_HIGH) {
                if (nstepv > NSTEPV_LOW) {
                    dv_local += (samples.get(1)[5] + samples.get(0)[5]) * dtime / 2;
                    dvm_local += (dv_local + dv_local_old) * dtime / 2;
                    dv_local_old = dv_local;
                }
                nstepv += 1;
            }

            // vZ restarts from the current vertical velocity for the next look-ahead integration.
            lastResult_inta = newSampleV;
            vZ = lastResult_inta[3];
        }
        
        return data_p;
    }

    /**
     * Both getters return the live trace lists, which stay empty unless debug logging is enabled.
     */
    public ArrayList<double[]> getDataV() {
        return data_v;
    }

    public ArrayList<double[]> getDataD() {
        return data_d;
    }

}
