/*
 * Base for integrations that turn calibrated samples into positions, supplying shared array-index
 * constants and a sliding window of recent samples. On the first call with data, setupForMainLoop
 * emits an origin point. It then buffers input across calls until getNumOfSamplesNeeded() - 1
 * samples exist, and builds the window from them. Subclasses then call
 * shiftSamplesAndAddNextFromList once per new sample, which keeps the window length fixed.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Integration implements BIMSensorInterface {
    
    public static final int TIME_ARR_IDX = 0;
    public static final int ACC_X_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataArrIdx();
    public static final int ACC_Y_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCY.getDataArrIdx();
    public static final int ACC_Z_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataArrIdx();
    public static final int AACC_X_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROX.getDataArrIdx();
    public static final int AACC_Y_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROY.getDataArrIdx();
    public static final int AACC_Z_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROZ.getDataArrIdx();
    public static final int MAGN_X_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNX.getDataArrIdx();
    public static final int MAGN_Y_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNY.getDataArrIdx();
    public static final int MAGN_Z_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNZ.getDataArrIdx();
    public static final int TEMP_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TEMP.getDataArrIdx();
    /**
     * Derived slots appended after the sensor fields; Calibration sizes its arrays from the last
     * of these.
     */
    public static final int ADDITIONAL_1_LOCAL_ACCZ_ARR_IDX = 11;
    public static final int ADDITIONAL_2_YAW_ACC_ARR_IDX = 12;
    public static final int ADDITIONAL_3_YAW_MAGN_ARR_IDX = 13;
    
    private final static Logger log = Logger.getLogger(Integration.class);
    /**
     * First result, holding the first sample's time and three zero coordinates; it is created once
     * and returned only by the call that creates it.
     */
    protected double[] lastResult_inta;
    /**
     * Sliding window of copied samples, null until enough samples have been buffered.
     */
    protected ArrayList<double[]> samples;
    /**
     * Collects samples across calls until the window can be built; null again once it is.
     */
    private ArrayList<double[]> tmpInitSamples;
    
    /**
     * Only stored and returned here.
     */
    private boolean stairReachable = false;
    
    protected abstract Calibration getCalibration();

    /**
     * Consumes input samples only while the window is being built; afterwards data_in is left as
     * is.
     */
    protected ArrayList<double[]> setupForMainLoop(ArrayList<double[]> data_in) {
        ArrayList<double[]> data_v = new ArrayList<double[]>();
        if (lastResult_inta == null) {
            if (data_in.size() > 0) {
                lastResult_inta = new double[] { (data_in.get(0))[TIME_ARR_IDX], 0.0, 0.0, 0.0 };
                data_v.add(lastResult_inta);
            }
        }
        
        if (samples == null) {
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<double[]>();
            }
            while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && data_in.size() > 0) {
                tmpInitSamples.add(data_in.remove(0));
            }
            // E.g. with getNumOfSamplesNeeded() of 25, 24 samples are buffered; the window gets a
            // dummy entry plus those 24, and every shift then keeps it at 25.
            if (tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1) {
                samples = new ArrayList<double[]>();
                samples.add(new double[1]); // placeholder, removed by the first shift
                double[] sample, sampleCopy;
                for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
                    sample = tmpInitSamples.remove(0);
                    sampleCopy = new double[sample.length];
                    // Copies keep the window independent of later changes to the input arrays.
                    System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
                    samples.add(sampleCopy);
                } 
                if (tmpInitSamples.size() != 0) {
                    log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                tmpInitSamples = null;
            }
        }// end if (samples == null)
        return data_v;
    }

    /**
     * Requires a built window and a non-empty data_in; it drops the oldest entry and appends a
     * copy of the next input sample.
     */
    protected void shiftSamplesAndAddNextFromList(ArrayList<double[]> data_in) {
        samples.remove(0);
        double[] sample = data_in.remove(0);
        double[] sampleCopy = new double[sample.length];
        System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
        samples.add(sampleCopy);
    }
    
    public abstract ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> data_in);
    
    public boolean isStairReachable() {
        return stairReachable;
    }
    
    @Override
    public void setStairReachable(boolean stairReachable) {
        this.stairReachable = stairReachable;
    }
    
    public abstract void initCalibration(ArrayList<double[]> dataIn);
    
    public abstract boolean calibrationInitialized();
    
    public abstract int getNumOfSamplesNeeded();
}
