/*
 * Calibrates raw sample arrays in two steps: it rotates each sample's acceleration into global
 * coordinates using the quaternion at indices 10-13, then subtracts per-index initial values.
 * Those initial values come from berechneStartwerte, which averages a fixed number of leading
 * samples, or from setupInitialValue, which looks for a run of samples whose global z acceleration
 * lies within 0.4 of -9.81. calib_int needs startwerte to be set before it runs. Most methods
 * remove the samples they use from the caller's list.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Calibration {
  
  
  private static final Logger log = Logger.getLogger(Calibration.class);
  



  
  public static final int MIN_CALIB_SAMPLES = 1;
  public static final int MAX_CALIB_SAMPLES = 100;  
  

  
  public static final int CALIBRATION_VERSION_1 = 1;
  public static final int CALIBRATION_VERSION_2 = 2;
  public static final int CALIBRATION_VERSION_3 = 3;
  
  public final int SELECTED_CALIBRATION_VERSION;
  public final int MAGIC_CALIBRATION_NUM;

  public Calibration(int calibVersion) {
    SELECTED_CALIBRATION_VERSION = calibVersion;
    // With version 1, calib_int subtracts initial values at indices 1 to 6; with every other
    // version it subtracts only indices 1 to 3, the globalized acceleration.
    MAGIC_CALIBRATION_NUM = SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_1 ? 7 : 4;
  }




  public void setStartwerte(double[] menge) {
    startwerte = menge;
  }
  
  public double[] getStartwerte() {
    return startwerte;
  }
  
  public ArrayList<double[]> calib_int(List<double[]> data_in) {
    ArrayList<double[]> calibratedData;
    
    // Without initial values nothing is calibrated: an error is logged, an empty list is returned
    // and data_in is left untouched.
    if (startwerte == null) {
      log.error("startwerte has to be set before calib_int(..) can be called");
      calibratedData = new ArrayList<double[]>();
    } else {

      /*
       * 1. globalize sample
       * 2. subtract initial value
       */
      calibratedData = new ArrayList<double[]>();
      
      // Drains data_in: each sample is removed, globalized and shifted, so the caller's list ends
      // empty and the result keeps the input order.
      while (data_in.size() > 0) {
        double[] gSample = globalizeSample(data_in.remove(0));
        for (int i = 1; i < MAGIC_CALIBRATION_NUM; i++) {
          gSample[i] -= startwerte[i];
        }
        calibratedData.add(gSample);
      }
      
    }
    
    return calibratedData;
    
  }


  
  /**
   * calculating global coordinates
   * @param origSample
   * @return globalized sample
   */
  private final double[] globalizeSample(double[] origSample) {
    
    // Works on a copy so the caller's array stays unchanged; the input needs at least 14 entries.
    double[] workingSample = new double[origSample.length];
    System.arraycopy(origSample, 0, workingSample, 0, origSample.length);

    double[] dxyz_local = new double[3];
    double[] dxyz_magfl = new double[3];
    
    double w, x, y, z;
    w = workingSample[10];
    x = workingSample[11];
    y = workingSample[12];
    z = workingSample[13];
    dxyz_local[0] = workingSample[1]; // accel. x
    dxyz_local[1] = workingSample[2]; // accel. y
    dxyz_local[2] = workingSample[3]; // accel. z
    
    dxyz_magfl[0] = workingSample[7]; // mag. field x
    dxyz_magfl[1] = workingSample[8]; // mag. field y
    dxyz_magfl[2] = workingSample[9]; // mag. field z

    // rotationq ... local system to global system
    double[][] rotationq = Quaternion.quatMatrix(w, x, y, z);
    
    // calculating global accel.
    double[] dxyz_global = Quaternion.globalCoord(dxyz_local, rotationq);
    workingSample[1] = dxyz_global[0];
    workingSample[2] = dxyz_global[1];
    workingSample[3] = dxyz_global[2];
    
    // Index 5 is overwritten with the local, unrotated z acceleration, and for versions 2 and 3
    // index 4 receives the yaw, so the input values at these indices are lost.
    workingSample[5] = dxyz_local[2];
    

    
    if ( (SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_3) || (SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_2) ) {
      
      double yaw, yaw_global, xsi_q; 
      
      // angle between x-axis of the local system and the global system
      xsi_q = Math.atan2(rotationq[1][0], rotationq[0][0]);
      // angle to rotate local system to global orientation
      yaw = -xsi_q;
      workingSample[4] = yaw;
      
      
      if (SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_2) {
        
        double[] vec = new double[3];
        vec[0] = -rotationq[2][0];
        vec[1] = -rotationq[2][1];
        vec[2] = -rotationq[2][2];
        
        double[][] orientation = Messpunkt.rotMatrix(vec, dxyz_magfl);
        yaw_global = Math.atan2(orientation[1][0], orientation[0][0]);
      }
    }

    return workingSample;
    
  }

  
  /**
   * calculates initial values for calibration (ignoring orthogonal acceleration)
   * @param numberOfSamplesToBeUsed
   * @return initial values (usually array size is 10)
   */
  public double[] berechneStartwerte(List<double[]> data_in, int numberOfSamplesToBeUsed) {
    
    double[] startwerte2;
    
    // Returns null and consumes nothing when too few samples are available; otherwise it removes
    // the first numberOfSamplesToBeUsed samples from data_in. The result is only returned, not
    // stored in startwerte.
    if (data_in.size() < numberOfSamplesToBeUsed) {
      startwerte2 = null;
      
    } else {
      
      int counter1;
      LinkedList<double[]> globalized_data_list = new LinkedList<double[]>();
      
      for (counter1 = 0; counter1 < numberOfSamplesToBeUsed; counter1++) {
        globalized_data_list.add(globalizeSample(data_in.remove(0)));
      }
      startwerte2 = computeInitValue(globalized_data_list, numberOfSamplesToBeUsed);
    }
    return startwerte2;
  }

  private double[] computeInitValue(List<double[]> samples, int numOfSamples) {
    
    int counter2;
    // Index 0 stays 0, and indices 1 to 9 get the mean over the first numOfSamples samples, which
    // are removed from the list; with numOfSamples 0 the divisions give NaN.
    double[] startwerte2 = new double[10];
    
    for (counter2 = 0; counter2 < 10; counter2++) {
      startwerte2[counter2] = 0;
    }
    
    // sum up the samples
    for (int counter1 = 0; counter1 < numOfSamples; counter1++) {
      double[] sample = samples.remove(0);
      for (counter2 = 1; counter2 < 10; counter2++) {
        startwerte2[counter2] += sample[counter2];
      }
    }
    
    // Mittelwert errechnen
    for (counter2 = 1; counter2 < 10; counter2++) {
      startwerte2[counter2] /= numOfSamples;
    }
    return startwerte2;
  }
  
  public boolean setupInitialValue(ArrayList<double[]> data_in) {
    
    boolean initSuccessful = false;
    
    ArrayList<double[]> validValues = new ArrayList<double[]>();
    
    double[] sample;
    int i;
    int firstValid = 0;
    int lastValid = 0;
    
    // Collects up to 99 globalized valid samples. Once at least one valid sample is held, an
    // invalid sample ends the scan; before that, the run restarts after the invalid sample.
    for (i = 0; i < data_in.size() && validValues.size() < (MAX_CALIB_SAMPLES - 1); i++) {
      sample = globalizeSample(data_in.get(i));
      if (Math.abs(sample[3] - (-9.81)) <= Z_THRESHOLD) {
        lastValid = i;
        validValues.add(sample);
      } else {
        if (validValues.size() >= MIN_CALIB_SAMPLES) {
          break;
        } else {
          firstValid = i+1;
          validValues.clear();
        }
      }
    }

    // A run is accepted if it reached 99 samples or ended before the last input sample. A run that
    // reaches the end of the data might still grow, so in that case only the samples before it are
    // dropped and a later call retries.
    if (validValues.size() >= MIN_CALIB_SAMPLES && (validValues.size() >= MAX_CALIB_SAMPLES - 1 || (lastValid != data_in.size() -1))) {

      // Drops up to the last five valid samples, without going before the run's start. For
      // example, with a run at indices 2 to 20 and index 21 invalid, lastUsed is 15, validValues
      // keeps indices 2 to 15 (14 samples) and data_in loses indices 0 to 15.
      int lastUsed = Math.max(firstValid, (lastValid - 5));
      // remove back part of retrieved samples
      for (i = 0; i < lastValid - lastUsed; i++) {
        validValues.remove((validValues.size() - 1));
      }
      // remove front part of retrieved samples
      for (i = 0; i <= lastUsed; i++) {
        data_in.remove(0);
      }
      log.info("set initial value, last sample used " + validValues.get(validValues.size() - 1)[0]);
      this.setStartwerte(computeInitValue(validValues, validValues.size()));
      initSuccessful = true;
    
    } else {
      // remove samples which are not in the target range
      for (i = 0; i < firstValid; i++) {
        data_in.remove(0);
      }
    }
    return initSuccessful;
  }  

  
  public static final double Z_THRESHOLD = 0.4;
  private double[] startwerte;
}
