package at.ixdavan.bauinf.sensor.xsens;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <pre>
 * Ermittelt die Startwerte und detektiert die Ruhelage
 * </pre> 
 */
public class Calibration
{
	private final static Logger log = Logger.getLogger(Calibration.class);
	
	// File data has the following columns:
	// 0         - sample number
	// 1, 2, 3   - acceleration x, y, z
	// 4, 5, 6   - angular velocity x, y, z [rad/s]
	// 7, 8, 9   - magnetic field x, y, z [Gauss]
	// 10, 11, 12, 13   - quaternions w and x, y, z
	// 14 high frequency
	// 15 orientation
	
	public static final int ADDITIONAL_VALUES_IN_SAMPLE = 8;
	
	/**
	 * 22 entries: the 14 file columns plus ADDITIONAL_VALUES_IN_SAMPLE computed ones. True fields
	 * are averaged into startwerte; false fields get 0 and so pass calib_int unchanged.
	 */
	public static final boolean[] CALIBRATION_MASK = { 
		false, 
		true,  true,  true, 
		true,  true,  true, 
		false, false, false, 
		false, false, false, false, 
		true, true, true, 
		false, false,  false,  false,  false
	};
	
	/** the minimum number of samples for initial value computation */
	public static final int MIN_CALIB_SAMPLES = 100;
	/** the number of samples at the end of the rest period that are not used when setting initial value */
	public static final int CALIB_SAMPLES_TO_DISCARD = 5;
	/** the maximum number of samples for initial value computation */
	public static final int MAX_CALIB_SAMPLES = 3000;
	
	/** maximum deviation of the global z acceleration from 9.81 for a resting sample */
	public static final double Z_THRESHOLD = 0.1;

	/**
	 * the values to subtract from each sample in calib_int (must be set before calling calib_int)
	 */
	private double[] startwerte;
	
	private boolean computeAdditional = false;
	
	/**
	 * 
	 * @param computeAdditionalValues whether the local z acceleration and the yaw angle are added to each sample
	 */
	public Calibration(boolean computeAdditionalValues)
	{
		this.computeAdditional = computeAdditionalValues;
	}
  
	/**
	 * set startwerte
	 * @param s double array containing the startwerte
	 */
	public void setStartwerte(double[] s) { startwerte = s; }
	
	/**
	 * get startwerte
	 * @return startwerte
	 */
	public double[] getStartwerte() {return startwerte;}

	/**
	 * <pre>
	 * transforms each sample to global coordinates and subtracts the startwerte;
	 * the samples are removed from the input list
	 * the array read from file has the following structure:
	 * 0:      number
	 * 1,2,3:  a_x, y, z
	 * 4,5,6:  w_x, y, z
	 * 7,8,9:  m_x, y, z
	 * 10,...,13: quaternion w, x, y, z
	 * // TODO maybe probably better create a service method for usage in GUI
	 * </pre>
	 * @param data_in input array
	 * @return zeroized array
	 */
	public ArrayList<double[]> calib_int(List<double[]> data_in)
	{
	 	// Without startwerte nothing is consumed from the input.
	 	if (startwerte == null)
	 	{
	 		log.error("startwerte has to be set before calib_int(..) can be called");
	 		return new ArrayList<double[]>();
	 	}
	 	
		ArrayList<double[]> calibratedData = new ArrayList<double[]>();
		
		// Empties the input list and keeps its order. startwerte must not be longer than the
		// 22-field sample, or the subtraction overflows.
		while (data_in.size() > 0)
		{
			double[] gSample = createGlobalizedAndProcessedSample(data_in.remove(0));
			
			for (int i = 0; i < startwerte.length; i++)
			{
				gSample[i] -= startwerte[i];
			}
			
			calibratedData.add(gSample);
		}
		return calibratedData;
	}

	/**
	 * computes a global coordinated form 
	 * of the given local coordinated sample.
	 * the additional fields are only filled if computeAdditional is set
	 */
	private final double[] createGlobalizedAndProcessedSample(double[] origSample)
	{
		// create working sample which mathes mask
		double[] workingSample = new double[CALIBRATION_MASK.length];
		
		// copy content without additional values
		int toCopy = Math.min(origSample.length, workingSample.length - ADDITIONAL_VALUES_IN_SAMPLE);
		// Copies at most 14 fields; shorter samples leave the rest at 0, and longer ones are cut.
		System.arraycopy(origSample, 0, workingSample, 0, toCopy);

		
		// first transformations to global
		double[] dxyz_local=new double[3], dxyz_gyro=new double[3], dxyz_magfl=new double[3], dxyz_global;
		
		//Werte werden in Welt-Koordinaten transformiert
		dxyz_local[0]=workingSample[1];
		dxyz_local[1]=workingSample[2]; 
		dxyz_local[2]=workingSample[3];
		dxyz_gyro[0]=workingSample[4];
		dxyz_gyro[1]=workingSample[5];
		dxyz_gyro[2]=workingSample[6];
		dxyz_magfl[0]=workingSample[7];
		dxyz_magfl[1]=workingSample[8];
		dxyz_magfl[2]=workingSample[9];

		
		double w = workingSample[10];
		double x = workingSample[11];
		double y = workingSample[12];
		double z = workingSample[13];
		// Fields 10 to 13 are read as w, x, y, z.
		double[][] rotationq = Quaternion.quatMatrix(w, x, y, z); // TODO nur fuer diesen Zeitpunkt bis Systemumorg
		
		
		dxyz_global = Quaternion.globalCoord(dxyz_local,  rotationq);
		workingSample[1] = dxyz_global[0];
		workingSample[2] = dxyz_global[1];
		workingSample[3] = dxyz_global[2];

		// Angular velocity uses the same rotation as the acceleration.
		dxyz_global = Quaternion.globalCoord(dxyz_gyro,  rotationq);
		workingSample[4] = dxyz_global[0];
		workingSample[5] = dxyz_global[1];
		workingSample[6] = dxyz_global[2];

		// the magnetic field is not transformed
		
		// and additional values
		if (computeAdditional)
		{
			// dxyz_local still holds the untransformed value because it was copied before fields 1
			// to 3 were overwritten.
			workingSample[14] = dxyz_local[2];	// az for peak detection
			
			// xsi yaw
			double xsi_q = Math.atan2((2 * (w*z + x*y)), (1 - (2 * (y*y + z*z))));
			// Yaw in radians, from -π to π. E.g. w = z = 0.7071 and x = y = 0 give atan2(1, 0) =
			// π/2; the identity quaternion gives 0. Fields from 16 on stay 0.
			workingSample[15] = xsi_q;
		}
		
		return workingSample;
	}
	

	/**
	 * searches the samples for a rest period and computes the startwerte from it;
	 * the used samples (or the samples before the current rest period) are removed from data_in
	 * 
	 * @param data_in
	 * @return true if the startwerte have been set
	 */
	public boolean setupInitialValue(ArrayList<double[]> data_in)
	{
		boolean warningNecessary = (!data_in.isEmpty() && data_in.get(0).length != CALIBRATION_MASK.length);
		
		boolean initSuccessful = false;
		ArrayList<double[]> validValues = new ArrayList<double[]>();
		
		int firstValid = 0;
		int lastValid  = 0;
		
		// find a period of time, where the sensor is within certain limits
		// (i.e. is resting) for at least MIN_CALIB_SAMPLES samples
		for (int i = 0; i < data_in.size() && validValues.size() < MAX_CALIB_SAMPLES - 1; i++)
		{
			double[] sample = createGlobalizedAndProcessedSample(data_in.get(i));
			
			// Resting means a global z acceleration between 9.71 and 9.91.
			if (Math.abs(sample[3] - 9.81) <= Z_THRESHOLD)
			{
				lastValid = i;
				validValues.add(sample);
			}
			else
			{
				// A rest run shorter than MIN_CALIB_SAMPLES is dropped and the search restarts
				// after this sample; a long enough run ends the search.
				if (validValues.size() < MIN_CALIB_SAMPLES)
				{
					validValues.clear();
					firstValid = i + 1;	
				}
				else break;
			}
		}
		
		// A rest run that reaches the last sample is not accepted, since it may continue in later
		// data.
		if (validValues.size() >= MIN_CALIB_SAMPLES &&
				(validValues.size() >= MAX_CALIB_SAMPLES - 1 || lastValid != data_in.size() - 1))
		{
			// define the actually used samples for calibration purposes
			firstValid = Math.max(0, lastValid - CALIB_SAMPLES_TO_DISCARD);
			for (int j = 0; j < lastValid - firstValid; j++)
			{
				validValues.remove(validValues.size() - 1);
			}
			
			for (int j = 0; j <= firstValid; j++)
			{
				data_in.remove(0);
			}
			
			// note the last considered sample
			log.info("set initial value, last sample used " + validValues.get(validValues.size() - 1)[0]);

			// calculate the initial values from the valid samples
			setStartwerte(computeInitValue(validValues, validValues.size()));
			initSuccessful = true;
			
			if (warningNecessary)
			{
				String msg = "number of fields in sample (" + data_in.get(0).length + ")";
				msg += "does not match length of calibration mask (" + CALIBRATION_MASK.length + ")";
				log.warn(msg);
			}
		}
		else
		{
			// Only the samples before the current rest run are removed, so a later call with more
			// data can extend that run.
			for (int j = 0; j < firstValid; j++)
			{
				data_in.remove(0);
			}	
		}
		
		return initSuccessful;
	}
  
  /**
   * computes the mean of the masked fields of the given samples; the samples are removed from the list
   * @param samples
   * @param numOfSamples
   * @return the initial values
   */
  private double[] computeInitValue(List<double[]> samples, int numOfSamples)
  {
	  double[] startwerte = new double[CALIBRATION_MASK.length];
	  
	  for (int i = 0; i < startwerte.length; i++)
	   {
		   startwerte[i] = 0.0;
	   }
	  
	  // Each sample is removed while it is summed. E.g. rest z values of 9.80 and 9.82 give a
	  // start value of 9.81, so calib_int turns a later 9.81 into 0. Field 16 is averaged but
	  // never filled, so its start value is 0.
	  for (int counter1 = 0; counter1 < numOfSamples; counter1++)
	  {
		  double[] sample = samples.remove(0);
		  for (int counter2 = 0; counter2 < startwerte.length; counter2++)
		  {
			  startwerte[counter2] += (CALIBRATION_MASK[counter2] ? sample[counter2] : 0.0d); 
		  }
	  }
	  	  
	  for (int i = 0; i < startwerte.length; i++)
	  {
		  // A numOfSamples of 0 would make every masked field NaN.
		  startwerte[i] = (CALIBRATION_MASK[i] ? startwerte[i] / (double) numOfSamples : 0.0d);
	  }
	  
	  return startwerte;
  }
}
