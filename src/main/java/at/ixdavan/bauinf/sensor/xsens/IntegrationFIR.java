package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of FIR filters with 3D movement direction.
 *
 */
public class IntegrationFIR extends Integration {
	
	private final double MEAN_THRESHOLD = 2.5;
	private final double STDEV_THRESHOLD = 0.75;
	private final double[] DISTANCE_SCALING = {1, -1, 1};
	
	/**
	 * Samples which have been processed by the FIR filters.
	 */
	private ArrayList<double[]> samplesFiltered = new ArrayList<double[]>();
	
	/**
	 * Calibration calculations for all acceleration axes (x,y,z).
	 */
	private Calibration calib = new Calibration(false);
	
	@Override
	public int getNumOfSamplesNeeded() {
		// The z statistics read window indices 0 to 18, so 19 samples is the smallest window that
		// fits.
		return 19;
	}

	@Override
	public void initCalibration(ArrayList<double[]> samples) {
		double[] tmp = new double[14];
		tmp[3] = 9.81;
		calib.setStartwerte(tmp);
	}
	
	@Override
	public boolean calibrationInitialized() {
		return calib.getStartwerte() != null;
	}
	
	@Override
	public boolean needsPressureOrGPSData() {
		return false;
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}
	
	@Override
	public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> accSamples) {
		setupForMainLoop(accSamples);
		ArrayList<RawPosition> resultPositions = new ArrayList<RawPosition>();

		//Loop that puts data from the list in an array
		//get each sample from the list and check, if the device is moving
		while (accSamples.size() > 0) {
			shiftSamplesAndAddNextFromList(accSamples);
			// Index 9 is the middle of the 19-sample window and is shared by both 10-sample
			// halves, 0..9 and 9..18.
			int currentIndex = 9;
			double[] currentSample = samples.get(currentIndex);

			double[] accProcessed = new double[11];
			/*
			 * 	time(ms)	a_x		a_y		a_z		move	vel_x	vel_y	vel_z	pos_x	pos_y	pos_z
			 * 	[0]			[1]		[2]		[3]		[4]		[5]		[6]		[7]		[8]		[9]		[10]
			 */
			accProcessed[0] = currentSample[0];
			accProcessed[1] = currentSample[1];
			accProcessed[2] = currentSample[2];
			accProcessed[3] = currentSample[3];
			accProcessed[4] = 0;
			accProcessed[5] = 0;
			accProcessed[6] = 0;
			accProcessed[7] = 0;
			accProcessed[8] = 0;
			accProcessed[9] = 0;
			accProcessed[10] = 0;

			//Only processing z-axis
			double mean1z = computeMean(samples, 3, 0, 10);
			double mean2z = computeMean(samples, 3, 9, 10);
			double stdev1z = computeStDev(samples, 3, 0, 10, mean1z);
			double stdev2z = computeStDev(samples, 3, 9, 10, mean2z);

			// Moving if both halves have a standard deviation of at least 0.75, or if either half
			// has a mean magnitude of at least 2.5. The negated comparisons count a NaN statistic
			// as moving.
			boolean moveStdev = !(stdev1z < STDEV_THRESHOLD) && !(stdev2z < STDEV_THRESHOLD);
			boolean moveMean = !(Math.abs(mean1z) < MEAN_THRESHOLD && Math.abs(mean2z) < MEAN_THRESHOLD);
			accProcessed[4] = (moveStdev || moveMean) ? 1 : 0;

			samplesFiltered.add(accProcessed);
		}

		/**
		 * Integrate velocity and position for the center sample of the filtered window.
		 */
		while (samplesFiltered.size() > 33) {

			int centerIndex = 16;
			double[] centerSample = samplesFiltered.get(centerIndex);
			double[] previousSample = samplesFiltered.get(centerIndex - 1);

			boolean tmpA = computeFirstPattern(samplesFiltered, centerIndex - 11);
			boolean tmpB = computeFirstPattern(samplesFiltered, centerIndex);
			boolean tmpC = computeFirstPattern(samplesFiltered, centerIndex + 11);

			// This equals tmpB || (tmpA && tmpC), because the third term can never be true.
			boolean secondPattern = (!tmpB && tmpC && tmpA) || (tmpB) || (!tmpB && tmpC && tmpA && tmpB);

			double time = centerSample[0] - previousSample[0];
			if (secondPattern) {
				for (int i = 0; i < 3; i++) {
					// Velocity is acceleration * dt plus the previous velocity, with dt taken from
					// the time column in ms. Example: a = 1, dt = 10, previous velocity 2 gives
					// 12.
					centerSample[i + 5] = centerSample[i + 1] * time + previousSample[i + 5];
				}
			} else {
				centerSample[5] = 0;
				centerSample[6] = 0;
				centerSample[7] = 0;
			}

			double[] position = new double[4];
			position[0] = centerSample[0];
			position[1] = 0;
			position[2] = 0;
			position[3] = 0;
			for (int i = 0; i < 3; i++) {
				// DISTANCE_SCALING flips the sign of the y displacement only.
				double tmpVal = centerSample[i + 5] * time * DISTANCE_SCALING[i] + previousSample[i + 8];
				centerSample[i + 8] = tmpVal;
				position[i + 1] = tmpVal;
			}

			// The constructor receives position[2] before position[1], so the y and x values are
			// passed in swapped order.
			resultPositions.add(new RawPosition(position[0], position[2], position[1], position[3]));
			// Removing the head moves this center to index 15, where it serves as previousSample
			// for the next step. The integration therefore chains across iterations.
			samplesFiltered.remove(0);
		}
		return resultPositions;
	}

	/**
	 *
	 * @param samples	The double-list with all samples
	 * @param centerIndex	The index, where the computation gets centered
	 * @return	True, if the first pattern is true
	 */
	private boolean computeFirstPattern(List<double[]> samples, int centerIndex) {
		boolean before = samples.get(centerIndex - 5)[4] == 1;
		boolean center = samples.get(centerIndex)[4] == 1;
		boolean after = samples.get(centerIndex + 5)[4] == 1;

		// This equals center || (before && after): a gap of one flag between two set flags is
		// bridged.
		return (!center && after && before) || (center) || (!center && after && before && center);
	}

	private double computeMean(List<double[]> mean, int axis, int begin, int count) {

		/* compute mean */
		double result = 0;
		for (int i = 0; i < count; i++) {
			result += (mean.get(begin + i)[axis]);
		}
		return result / count;
	}

	private double computeStDev(List<double[]> mean, int axis, int begin, int count, double mean2) {

		/* compute standard deviation */
		double result4 = 0;
		for (int i = 0; i < count; i++) {
			double tmp = mean.get(begin + i)[axis] - mean2;
			result4 += (tmp * tmp);
		}
		return Math.sqrt(result4 / count);
	}
}
