/*
 * Base for integration strategies. Subclasses supply the calibration and the position algorithm,
 * and share a sliding sample window and the last velocity row. setupForMainLoop must fill the
 * window before shiftSamplesAndAddNextFromList slides it by one input sample at a time. The window
 * holds getNumOfSamplesNeeded entries, and while it is still short every input sample is held
 * back, so the main loop sees none.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Integration implements BIMSensorInterface {

    private static final Logger log = Logger.getLogger(Integration.class);
    /**
     * Last velocity row [time, vx, vy, vz]. It is seeded with zero velocities at the first sample
     * time seen.
     */
    protected double[] lastResult_inta;
    protected ArrayList<double[]> samples;
    private ArrayList<double[]> tmpInitSamples;
    private boolean stairReachable = false;
    
    /**
     * Buffers input samples across calls until getNumOfSamplesNeeded - 1 are held, then builds the
     * window from copies of them. Example with N = 9: a first call with 5 samples buffers all 5
     * and leaves data_in empty. A later call with 10 samples takes 3, builds the window, and
     * leaves 7. The returned list holds the seed row only on the very first call.
     */
    protected ArrayList<double[]> setupForMainLoop(ArrayList<double[]> data_in) {
        ArrayList<double[]> data_v = new ArrayList<double[]>();
        
        if (lastResult_inta==null && data_in.size()>0) {
            lastResult_inta = new double[] {data_in.get(0)[0],        0,0,0};
            data_v.add(lastResult_inta);
        }
        if (samples == null) {
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<double[]>();
            }
            while (tmpInitSamples.size() < getNumOfSamplesNeeded() -1 && data_in.size()>0) {
                tmpInitSamples.add(data_in.remove(0));
            }
            if (tmpInitSamples.size() >= getNumOfSamplesNeeded() -1) {
                samples = new ArrayList<double[]>();
                // A one-field placeholder sits in slot 0, so the first shift drops it and the
                // window then holds N real samples.
                samples.add(new double[1]); 
                for (int i=0;i < getNumOfSamplesNeeded() - 1;i++) {
                    double[] sample = tmpInitSamples.remove(0);
                    double[] sampleCopy = new double[sample.length]; 
                    System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
                    samples.add(sampleCopy);
                }
                if (tmpInitSamples.size() != 0) {
                    log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                tmpInitSamples = null;
            }
        }
        return data_v;
    }
    
    /**
     * Needs a built window and a non-empty inList. The oldest entry is dropped and a copy of the
     * next input is appended.
     */
    protected void shiftSamplesAndAddNextFromList(ArrayList<double[]> inList) {
        samples.remove(0);
        double[] sample = inList.remove(0);
        double[] sampleCopy = new double[sample.length]; 
        System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
        samples.add(sampleCopy);
    }

    public boolean isStairReachable() {
        return stairReachable;
    }

    @Override
    public void setStairReachable(boolean stairReachable) {
        this.stairReachable = stairReachable;
    }
    
    public abstract boolean calibrationInitialized();
    
    protected abstract Calibration getCalibration();
 
    public abstract int getNumOfSamplesNeeded();

    public abstract void initCalibration(ArrayList<double[]> samples);

    public abstract ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> acc);
}
