/*
 * Finds a still stretch of samples, averages it into startwerte, and later subtracts startwerte
 * from each sample after rotating its acceleration into the world frame. setupInitialValue, or
 * setStartwerte, must run first. Until then calib_int logs an error and returns an empty list
 * without touching its input. Both methods remove the samples they consume from the list passed
 * in, so callers keep the unconsumed rest.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class Calibration {

    /**
     * A still run must hold at least 50 samples, and the scan stops once 299 (MAX - 1) have been
     * collected.
     */
    public static final int MIN_CALIB_SAMPLES = 50;
    public static final int MAX_CALIB_SAMPLES = 300;
    /**
     * A sample counts as still when its rotated acceleration norm is at most 9.81 + 0.8 = 10.61.
     * There is no lower bound.
     */
    public static final double ACCELERATION_THRESHOLD = 0.8;
    
    private static final Logger log = Logger.getLogger(Calibration.class);
    /**
     * Only fields 1-6 and 13 are averaged. The other startwerte stay 0, so calib_int leaves the
     * time and angle fields unchanged.
     */
    public static final boolean[] CALIBRATION_MASK =
        new boolean[] {
            false,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            true
        };

    private double[] startwerte;
    public void setStartwerte(double[] s) {
        startwerte = s;
    }
    public double[] getStartwerte() {
        return startwerte;
    }

    
    /**
     * Every sample is removed from data_in, rotated, and has startwerte subtracted field by field.
     * The subtraction runs over startwerte.length, so shorter samples would throw.
     */
    public ArrayList<double[]> calib_int(List<double[]> data_in) {
        ArrayList<double[]> calibratedData;
        if (startwerte == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");
            calibratedData = new ArrayList<double[]>();
        } else {
            calibratedData = new ArrayList<double[]>();
            while (data_in.size() > 0) {
                double[] gSample = globalizeAndProcessSample(data_in.remove(0));
                for (int i=0;i<startwerte.length;i++) {
                    gSample[i]-=startwerte[i];
                }
                calibratedData.add(gSample);
            }
        }
        return calibratedData;
    }
    
    /**
     * Scans for a run of consecutive still samples. A moving sample restarts the run, unless 50
     * have already been gathered, in which case the scan stops. Success needs at least 50 and a
     * run known to be finished, meaning it hit 299 or ended before the last sample. Example: 60
     * still samples followed by a moving one at index 60 gives lastValid 59, success, and 59
     * samples removed. If those 60 still samples are the whole list, the run may continue in the
     * next batch, so setup fails.
     */
    public boolean setupInitialValue(ArrayList<double[]> data_in) {
        boolean initSuccessful = false;
        ArrayList<double[]> validValues = new ArrayList<double[]>();
        int firstValid = 0;
        int lastValid = 0; 
        for (int i=0;i<data_in.size()
         && validValues.size() < MAX_CALIB_SAMPLES-1;i++) {
            double[] sample = globalizeAndProcessSample(data_in.get(i));
            Vector3D accAsVec = new Vector3D(sample[1], sample[2], sample[3]);
            if (accAsVec.norm() - 9.81 
                    <= ACCELERATION_THRESHOLD) {
                lastValid = i;
                validValues.add(sample);
            } else {
                if (validValues.size() >= MIN_CALIB_SAMPLES) {
                    break;
                }
                firstValid = i+1;
                validValues.clear();
            }
        }
        if (validValues.size() >= MIN_CALIB_SAMPLES
           && (validValues.size() >= MAX_CALIB_SAMPLES-1
              || lastValid != data_in.size()-1)) {
            // Removes samples 0 to lastValid-1, so the last still sample becomes the head of the
            // list.
            for (int i=0;i<lastValid;i++) {
                data_in.remove(0);
            }
            log.info("set initial value, samples used: " + validValues.size());
            setStartwerte(computeInitValue(validValues, validValues.size()));
            initSuccessful = true;
        } else {
            if (validValues.size() < MIN_CALIB_SAMPLES) {
                log.debug("not enough valid samples: " + validValues.size()
                        + " (needed: " + MIN_CALIB_SAMPLES + ")");
            }
            // On failure only the samples before the current still run are dropped, so that run
            // can be retried when more data arrives.
            for (int i=0;i<firstValid;i++) {
                data_in.remove(0);
            }
        }
        return initSuccessful;
    }
    
    /**
     * The masked fields are averaged by adding sample/numOfSamples for each sample, and each
     * sample is removed from the list. Example: 50 samples with field 1 = 0.2 give 50 × 0.2/50 =
     * 0.2.
     */
    private double[] computeInitValue(List<double[]> samples, int numOfSamples) {
        // A length mismatch is only logged and the computation goes on.
        if (samples.get(0).length != CALIBRATION_MASK.length) {
            log.error("number of fields in sample does not match length of calibration mask.");
        }
        double[] startwerte = new double[CALIBRATION_MASK.length];
        Arrays.fill(startwerte, 0.0d);
        for (int counter1 = 0; counter1 < numOfSamples; counter1++) {
            double[] sample = samples.remove(0);
            for (int i = 0; i < startwerte.length; i++) {
                if (CALIBRATION_MASK[i]) {
                    startwerte[i]+=sample[i]/numOfSamples;
                }
            }
        }
        
        return startwerte;
    }
    
    /**
     * Fields 1-3 are replaced by the rotated acceleration and every other field is copied. The
     * angles are read in degrees. When all three angles are zero the matrix is the identity and
     * the acceleration is unchanged.
     */
    private final double[] globalizeAndProcessSample(double[] origSample) {

        double[] workingSample = new double[origSample.length];
        System.arraycopy(origSample, 0, workingSample, 0, origSample.length);

        // rotate the acceleration (fields 1-3) into the world frame using the orientation angles (fields 10-12)
        double beta = Math.toRadians(origSample[10]);
        double sinBeta = Math.sin(beta);
        double cosBeta = Math.cos(beta);
        double alpha = Math.toRadians(origSample[11]);
        double sinAlpha = Math.sin(alpha);
        double cosAlpha = Math.cos(alpha);
        double gamma = Math.toRadians(origSample[12]);
        double sinGamma = Math.sin(gamma);
        double cosGamma = Math.cos(gamma);


        double RX11 = (cosGamma*cosAlpha - sinGamma*sinBeta*sinAlpha)*origSample[1];
        double RX12 = (-sinGamma*cosBeta)*origSample[2];
        double RX13 = (-cosAlpha*sinBeta*sinGamma + sinAlpha*cosGamma)*origSample[3];
        double RX21 = (sinBeta*sinAlpha*cosGamma - cosAlpha*sinGamma)*origSample[1];
        double RX22 = (cosGamma*cosBeta)*origSample[2];
        double RX23 = (cosGamma*sinBeta*cosAlpha + sinGamma*sinAlpha)*origSample[3];
        double RX31 = (cosBeta*sinAlpha)*origSample[1];
        double RX32 = (-sinBeta)*origSample[2];
        double RX33 = (cosBeta*cosAlpha)*origSample[3];

        workingSample[1] = RX11 + RX12 + RX13;
        workingSample[2] = RX21 + RX22 + RX23;
        workingSample[3] = RX31 + RX32 + RX33;

        return workingSample;
    }

}
