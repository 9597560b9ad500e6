/*
 * Derives a baseline from a stretch of samples taken while the sensor rests, then subtracts it
 * from later samples. Each raw sample is first expanded by createGlobalizedAndProcessedSample into
 * an array of CALIBRATION_MASK length. In that array the acceleration and rotation triplets are
 * passed through Quaternion.globalCoord with an identity matrix. setupInitialValue must succeed
 * before calib_int is useful: it finds a long enough resting run, averages the masked fields into
 * startwerte via computeInitValue, and trims the consumed samples from the caller's list.
 */
package at.ixdavan.bauinf.sensor.memsense;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Calibration {
    
    private static final Logger log = Logger.getLogger(Calibration.class);
    
    public final static int MIN_CALIB_SAMPLES = 100;
    /**
     * A resting run must reach MIN_CALIB_SAMPLES to count, and the scan stops collecting at
     * MAX_CALIB_SAMPLES - 1, so at most 2999 samples are gathered.
     */
    public final static int MAX_CALIB_SAMPLES = 3000;
    /**
     * Allowed distance of a processed sample's index-3 value from 9.81 for that sample to count as
     * resting.
     */
    public final static double Z_THRESHOLD = 0.1;
    /**
     * The last this-many samples of a resting run are left out of the average and stay in the
     * caller's list.
     */
    public final static int CALIB_SAMPLES_TO_DISCARD = 5;
    /**
     * Marks which fields get a baseline; unmarked fields keep a baseline of zero, so calib_int
     * leaves them unchanged.
     */
    public final static boolean[] CALIBRATION_MASK;
    /**
     * Slots at the end of the processed sample reserved for derived values; raw input fills only
     * the positions before them.
     */
    public static final int ADDITIONAL_VALUES_IN_SAMPLE = 3;
    
    /**
     * Per-field baseline subtracted by calib_int; null until setupInitialValue succeeds or
     * setStartwerte is called.
     */
    private double[] startwerte = null;
    private boolean computeAdditional = false;
    
    static {
        // Sized from the highest index, so the mask, the baseline and each processed sample share
        // one length (14).
        boolean[] tempArr = new boolean[MemSenseIntegration.ADDITIONAL_3_YAW_MAGN_ARR_IDX + 1];
        tempArr[MemSenseIntegration.TIME_ARR_IDX] = false;
        tempArr[MemSenseIntegration.ACC_X_ARR_IDX] = true;
        tempArr[MemSenseIntegration.ACC_Y_ARR_IDX] = true;
        tempArr[MemSenseIntegration.ACC_Z_ARR_IDX] = true;
        tempArr[MemSenseIntegration.AACC_X_ARR_IDX] = true;
        tempArr[MemSenseIntegration.AACC_Y_ARR_IDX] = true;
        tempArr[MemSenseIntegration.AACC_Z_ARR_IDX] = true;
        tempArr[MemSenseIntegration.MAGN_X_ARR_IDX] = false;
        tempArr[MemSenseIntegration.MAGN_Y_ARR_IDX] = false;
        tempArr[MemSenseIntegration.MAGN_Z_ARR_IDX] = false;
        tempArr[MemSenseIntegration.TEMP_ARR_IDX] = false;
        tempArr[MemSenseIntegration.ADDITIONAL_1_LOCAL_ACCZ_ARR_IDX] = true;
        tempArr[MemSenseIntegration.ADDITIONAL_2_YAW_ACC_ARR_IDX] = true;
        tempArr[MemSenseIntegration.ADDITIONAL_3_YAW_MAGN_ARR_IDX] = true;
        CALIBRATION_MASK = tempArr;
    }
    
    public Calibration(boolean computeAdditionalValues) {
        computeAdditional = computeAdditionalValues;
    }
    
    public void setStartwerte(double[] s) {
        startwerte = s;
    }
    
    public double[] getStartwerte() {
        return startwerte;
    }
    
    /**
     * Drains data_in completely and returns new arrays; without a baseline it logs and returns an
     * empty list, leaving the input untouched.
     */
    public ArrayList<double[]> calib_int(List<double[]> data_in) {
        if (startwerte == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");
            return new ArrayList<double[]>();
        }
        
        double[] gSample;
        ArrayList<double[]> calibratedData = new ArrayList<double[]>();
        while (data_in.size() > 0) {
            gSample = createGlobalizedAndProcessedSample(data_in.remove(0));
            // Runs over the baseline's length, so a baseline given through setStartwerte must not
            // be longer than a processed sample.
            for (int i = 0; i < startwerte.length; i++) {
                gSample[i] -= startwerte[i];
            }
            
            calibratedData.add(gSample);
            
        }
        return calibratedData;
    }
    
    /**
     * Returns true once a baseline is set; on failure only leading samples that cannot start a
     * resting run are removed, so the caller can append data and call again.
     */
    public boolean setupInitialValue(ArrayList<double[]> data_in) {
        boolean warningNecessary = false;
        if (!data_in.isEmpty() && data_in.get(0).length != CALIBRATION_MASK.length) {
            warningNecessary = true;
        }
        boolean initSuccessful = false;
        int firstValid = 0;
        int lastValid = 0;
        int i;
        ArrayList<double[]> validValues = new ArrayList<double[]>();
        double[] sample;
        // A sample outside the threshold ends the current run: a run under MIN_CALIB_SAMPLES is
        // discarded and scanning restarts after that sample, while a longer run stops the scan.
        for (i = 0; i < data_in.size() && (validValues.size() < MAX_CALIB_SAMPLES - 1); i++) {
            sample = createGlobalizedAndProcessedSample(data_in.get(i));
            if (Math.abs(sample[3] - 9.81) <= Z_THRESHOLD) {
                lastValid = i;
                validValues.add(sample);
            } else {
                if (validValues.size() < MIN_CALIB_SAMPLES) {
                    firstValid = i + 1;
                    validValues.clear();
                    continue;
                } else {
                    break;
                }
            }
        }
        
        // A run counts only if long enough and known to be complete, either capped at 2999 samples
        // or followed by a non-resting sample; a run reaching the list's last sample might still
        // continue, so it is left for a later call.
        if ((validValues.size() >= MIN_CALIB_SAMPLES) && ((validValues.size() >= MAX_CALIB_SAMPLES - 1)
                || (lastValid != data_in.size() - 1))) {
            // E.g. a run over indices 0..199 broken at 200: lastValid 199, lastUsed 194, five
            // samples are dropped from validValues and indices 0..194 are removed, so data_in now
            // starts at old index 195.
            int lastUsed = Math.max(0, lastValid - CALIB_SAMPLES_TO_DISCARD);
            for (i = 0; i < lastValid - lastUsed; i++) {
                validValues.remove(validValues.size() - 1);
            }
            for (i = 0; i <= lastUsed; i++) {
                data_in.remove(0);
            }
            log.info("set initial value, last sample used "
                    + validValues.get(validValues.size() - 1)[MemSenseIntegration.TIME_ARR_IDX]);
            
            // computeInitValue empties validValues while averaging.
            this.setStartwerte(computeInitValue(validValues, validValues.size()));
            initSuccessful = true;
            if (warningNecessary) {
                String msg = "number of fields in sample (" + data_in.get(0).length + ")";
                msg = msg + "does not match length of calibration mask (" + CALIBRATION_MASK.length + ")";
                log.warn(msg);
            }
            
        } else {
            // Drops everything before the start of the current run; the run itself stays for the
            // next attempt.
            for (i = 0; i < firstValid; i++) {
                data_in.remove(0);
            }
        }
        return initSuccessful;
    }
    
    /**
     * Consumes the first numOfSamples entries of samples; setupInitialValue always passes at least
     * 95 (100 minus up to 5 discarded).
     */
    private double[] computeInitValue(List<double[]> samples, int numOfSamples) {
        double[] startwerte = new double[CALIBRATION_MASK.length];
        int i;
        for (i = 0; i < startwerte.length; i++) {
            startwerte[i] = 0;
        }
        
        double[] sample;
        for (int counter1 = 0; counter1 < numOfSamples; counter1++) {
            sample = samples.remove(0);
            for (i = 0; i < startwerte.length; i++) {
                if (CALIBRATION_MASK[i]) {
                    startwerte[i] += sample[i];
                }
            }
        }
        
        for (i = 0; i < startwerte.length; i++) {
            if (CALIBRATION_MASK[i]) {
                startwerte[i] = startwerte[i] / numOfSamples;
            }
        }
        return startwerte;
    }
    
    /**
     * Copies at most the first 11 raw fields (mask length minus three), so shorter input leaves
     * trailing fields at zero and longer input is cut; the derived slots start at zero.
     */
    private final double[] createGlobalizedAndProcessedSample(double[] origSample) {
        
        // fixed sensor orientation (identity rotation)
        final double[][] rotationq = { { 1.0, 0.0, 0.0 }, { 0.0, 1.0, 0.0 }, { 0.0, 0.0, 1.0 } };
        
        double[] workingSample = new double[CALIBRATION_MASK.length];
        int toCopy = Math.min(origSample.length, workingSample.length - ADDITIONAL_VALUES_IN_SAMPLE);
        System.arraycopy(origSample, 0, workingSample, 0, toCopy);
        
        double[] dxyz_local = new double[3];
        double[] dxyz_gyro = new double[3];
        double[] dxyz_magfl = new double[3];
        
        // The local vectors are read before the sample is overwritten, so the unrotated z
        // acceleration is still available for the derived slot below.
        dxyz_local[0] = workingSample[MemSenseIntegration.ACC_X_ARR_IDX];
        dxyz_local[1] = workingSample[MemSenseIntegration.ACC_Y_ARR_IDX];
        dxyz_local[2] = workingSample[MemSenseIntegration.ACC_Z_ARR_IDX];
        
        dxyz_gyro[0] = workingSample[MemSenseIntegration.AACC_X_ARR_IDX];
        dxyz_gyro[1] = workingSample[MemSenseIntegration.AACC_Y_ARR_IDX];
        dxyz_gyro[2] = workingSample[MemSenseIntegration.AACC_Z_ARR_IDX];
        
        dxyz_magfl[0] = workingSample[MemSenseIntegration.MAGN_X_ARR_IDX];
        dxyz_magfl[1] = workingSample[MemSenseIntegration.MAGN_Y_ARR_IDX];
        dxyz_magfl[2] = workingSample[MemSenseIntegration.MAGN_Z_ARR_IDX];
        
        //Acclerations
        double[] dxyz_global = Quaternion.globalCoord(dxyz_local, rotationq);
        workingSample[MemSenseIntegration.ACC_X_ARR_IDX] = dxyz_global[0];
        workingSample[MemSenseIntegration.ACC_Y_ARR_IDX] = dxyz_global[1];
        workingSample[MemSenseIntegration.ACC_Z_ARR_IDX] = dxyz_global[2];
        
        //Rotations
        dxyz_global = Quaternion.globalCoord(dxyz_gyro, rotationq);
        workingSample[MemSenseIntegration.AACC_X_ARR_IDX] = dxyz_global[0];
        workingSample[MemSenseIntegration.AACC_Y_ARR_IDX] = dxyz_global[1];
        workingSample[MemSenseIntegration.AACC_Z_ARR_IDX] = dxyz_global[2];
        
        // Only the first derived slot is filled here; the other two stay zero.
        if (computeAdditional) {
            workingSample[MemSenseIntegration.ADDITIONAL_1_LOCAL_ACCZ_ARR_IDX] = dxyz_local[2];
        }
        return workingSample;
        
    }
}
