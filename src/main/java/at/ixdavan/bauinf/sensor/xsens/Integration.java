package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base for integration algorithms. It buffers the first samples and then keeps a sliding window of
 * getNumOfSamplesNeeded() entries in samples.
 */
public abstract class Integration implements BIMSensorInterface {
	public static final int ACC_X_ARR_IDX = 1;		// accX, indexes in the array created in positionFromAcceleration (implementation of BIMSensorInterface)
	public static final int ACC_Y_ARR_IDX = 2;		// accY
	public static final int ACC_Z_ARR_IDX = 3;		// accZ
	public static final int QUAT_W_ARR_IDX = 10;	// quaternion w
	public static final int QUAT_X_ARR_IDX = 11;	// quaternion x
	public static final int QUAT_Y_ARR_IDX = 12;	// quaternion y
	public static final int QUAT_Z_ARR_IDX = 13;	// quaternion z
	public static final int AACC_X_ARR_IDX = 4;		// aligned x-acc
	public static final int AACC_Y_ARR_IDX = 5;		// aligned y-acc
	public static final int AACC_Z_ARR_IDX = 6;		// aligned z-acc
	public static final int MAGN_X_ARR_IDX = 7;		// magnetometer x-axis
	public static final int MAGN_Y_ARR_IDX = 8;		// magnetometer y-axis
	public static final int MAGN_Z_ARR_IDX = 9;		// magnetometer z-axis
	/**
	 * Time is at index 0; setupForMainLoop reads it from the first incoming sample.
	 */
	public static final int TIME_ARR_IDX = 0;		// time in s
	
	public static final int ADDITIONAL_1_LOCAL_ACCZ_ARR_IDX = 14;		// not increasing with constant acc (vibration on floor)
	public static final int ADDITIONAL_2_YAW_ACC_ARR_IDX = 15;
	public static final int ADDITIONAL_3_YAW_MAGN_ARR_IDX = 16;		// difference between GPS direction (from acceleration) and magnetometer (1 before crossing, 2 after crossing)
	public static final int GPS_VALID_ARR_IDX = 17;		// 0: not valid, 1: valid
	public static final int GPS_X_LAT_ARR_IDX = 18;		// GPS latitude
	public static final int GPS_Y_LONG_ARR_IDX = 19;		// GPS longitude
	public static final int PRESSURE_ARR_IDX = 20;		// hPa
	public static final int PRESSURE_VALID_ARR_IDX = 21;	// 0: not valid, 1: valid
	private static final Logger log = Logger.getLogger(Integration.class);

	protected ArrayList<double[]> samples;		// this contains the samples 
	private ArrayList<double[]> tmpInitSamples;	// temporary save first samples 
	private boolean stairReachable = false;
	protected double[] lastResult_inta;	// contains the last position and velocities put out by the integration algorithm
	
	protected abstract Calibration getCalibration();

	/**
	 * Implementation need to implement this to clear old calibration and 
	 * samples if true let the algorithm re-calibrate
	 * @param data
	 */
	public abstract void initCalibration(ArrayList<double[]> data);
	
	/**
	 * @return the number of samples needed for the position computation
	 */
	public abstract int getNumOfSamplesNeeded();
	
	/**
	 * @return true if pressure or GPS data is needed
	 */
	public abstract boolean needsPressureOrGPSData();
	
    /**
     * returns true if the calibration is already finished
     * @return
     */
	public abstract boolean calibrationInitialized();
	
	/**
	 * is called for every new sample (normally 100Hz)
	 * some algorithm initializations and the integration is done
	 */
	public abstract ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> data);
	
	/**
	 * is called from the different algorithm implementations
	 * handles all the steps that need to be done before the algorithm itselfs runs
	 * 
	 * @param data_in
	 * @return
	 */
	protected ArrayList<double[]> setupForMainLoop(ArrayList<double[]> data_in) {

		ArrayList<double[]> data_v = new ArrayList<double[]>();

		// On the first non-empty call only, this seeds the last result with the first sample's
		// time and zero values and returns it. Later calls return an empty list.
		if (this.lastResult_inta == null && data_in.size() > 0) {
			this.lastResult_inta = new double[] { data_in.get(0)[0], 0, 0, 0 };
			data_v.add(this.lastResult_inta);
		}
		
		if (this.samples == null) {
			
			if (this.tmpInitSamples == null) {
				this.tmpInitSamples = new ArrayList<double[]>();
			}
			
			// Moves samples out of the caller's list, so data_in shrinks. The buffer persists
			// across calls until it holds getNumOfSamplesNeeded() - 1 samples.
			while (this.tmpInitSamples.size() < this.getNumOfSamplesNeeded() - 1 && data_in.size() > 0) {
				// copy samples from data_in to fill tmp samples
				this.tmpInitSamples.add(data_in.remove(0));
			}
			
			if (this.tmpInitSamples.size() >= this.getNumOfSamplesNeeded() - 1) {
				
				// samples can be copied to the class attribute
				this.samples = new ArrayList<double[]>();
				// With this placeholder, samples holds getNumOfSamplesNeeded() entries. For
				// example, 5 needed gives 1 placeholder plus 4 copies.
				this.samples.add(new double[1]);	// this is just there because at one point in the algorithm tmp results are added
				
				double[] sample, sampleCopy;
				
				// add and remove samples from ArrayLists
				for (int i = 0; i < this.getNumOfSamplesNeeded() - 1; i++) {
					sample = this.tmpInitSamples.remove(0);
					// The copy keeps later changes to the caller's arrays out of the window.
					sampleCopy = new double[sample.length];
					System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
					
					this.samples.add(sampleCopy);
				}
				
				if (this.tmpInitSamples.size() != 0) {
					log.error("tmpInitSamples should be empty, size = " + this.tmpInitSamples.size());
				}
				// Null marks buffering as finished; from here on samples is non-null and this
				// block is skipped.
				this.tmpInitSamples = null;
			}
		}

		return data_v;

	}
	
	/**
	 * Keeps the window size constant. It requires samples to be set and data_in non-empty,
	 * otherwise remove(0) throws. The first shift drops the placeholder.
	 */
	protected void shiftSamplesAndAddNextFromList(ArrayList<double[]> data_in) {
		
		// remove first element and add new one at the end
		this.samples.remove(0);
		
		double[] sample = data_in.remove(0);
		double[] sampleCopy = new double[sample.length];
		System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
		this.samples.add(sampleCopy);
	}
	
	public boolean isStairReachable() {
		return stairReachable;
	}
	
	@Override
	public void setStairReachable(boolean stairReachable) {
		this.stairReachable = stairReachable;
	}
	
}
