/*
 * Base for integrators that keeps a sliding window of the last getNumOfSamplesNeeded() samples
 * across calls. setupForMainLoop must run first. It emits a zero start result and buffers incoming
 * samples, possibly over several calls, until the window can be filled; after that,
 * shiftSamplesAndAddNextFromList advances the window one sample at a time.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Integration implements BIMSensorInterface {
  
  private static final Logger log = Logger.getLogger(Integration.class);
  
  
  protected ArrayList<double[]> setupForMainLoop(ArrayList<double[]> data_in) {
    
    ArrayList<double[]> data_v = new ArrayList<double[]>();
    
    // This happens only on the first call that has data: the start result holds the first sample's
    // index 0 followed by zeros, and it is returned once in the output.
    if (lastResult_inta == null && data_in.size() > 0) {
      lastResult_inta = new double[] {data_in.get(0)[0], 0, 0, 0};
      data_v.add(lastResult_inta);
    }
    
    if (samples == null) {
      
      if (tmpInitSamples == null) {
        tmpInitSamples = new ArrayList<double[]>();
      }
      while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && data_in.size() > 0) {
        tmpInitSamples.add(data_in.remove(0));
      }
      
      if (tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1) {
        // The window holds one dummy plus N-1 copies, N entries in total, so the first shift drops
        // the dummy and leaves N real samples. For example, N = 3 buffers 2 samples, and the first
        // shift adds the third.
        samples = new ArrayList<double[]>();
        samples.add(new double[1]); // DUMMY, dropped by the first shift
        for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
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
  
  protected void shiftSamplesAndAddNextFromList(ArrayList<double[]> data_in) {
    // Requires the window to be set up and data_in to be non-empty; the copy keeps later changes
    // to the caller's arrays out of the window.
    samples.remove(0);
    double[] sample = data_in.remove(0);
    double[] sampleCopy = new double[sample.length];
    System.arraycopy(sample, 0, sampleCopy, 0, sample.length);          
    samples.add(sampleCopy);
  }
  
  protected abstract Calibration getCalibration();

  public abstract ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> data_in);
  
  public abstract int getNumOfSamplesNeeded();

  
  private boolean stairReachable = false;
  
  public boolean isStairReachable() {
    return stairReachable;
  }

  @Override
  public void setStairReachable(boolean stairReachable) {
    this.stairReachable = stairReachable;
  }

  
  
  protected double[] lastResult_inta;
  protected ArrayList<double[]> samples;
  private ArrayList<double[]> tmpInitSamples;
  
}
