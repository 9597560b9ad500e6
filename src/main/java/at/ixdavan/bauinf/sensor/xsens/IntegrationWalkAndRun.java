package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of FIR filters with 3D movement direction.
 * 
 */
public class IntegrationWalkAndRun extends Integration {

	private final double MEAN_THRESHOLD = 2.5;
	private final double STDEV_THRESHOLD = 0.75;
	private final double RUN_THRESHOLD = 3.0;
	private final double[] DISTANCE_SCALING = { 1, -1, 1 };

	/**
	 * Samples which have been processed by the FIR filters.
	 */
	private ArrayList<double[]> samplesWalkAndRun = new ArrayList<double[]>();
	/**
	 * This is the second stage buffer: rows that already carry the run decision in column 6 and
	 * wait for the position stage.
	 */
	private ArrayList<double[]> samplesWalkAndRun_2 = new ArrayList<double[]>();

	/**
	 * Calibration calculations for all acceleration axes (x,y,z).
	 */
	private Calibration calib = new Calibration(false);

	@Override
	public int getNumOfSamplesNeeded() {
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

		/* Loop that puts data from the list in an array */
		while (accSamples.size() > 0) {
			shiftSamplesAndAddNextFromList(accSamples);
			/* get each sample from the list and check, if the device is moving or running */

			int currentIndex = 9;
			double[] currentSample = samples.get(currentIndex);

			double[] accProcessed = new double[13];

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
			accProcessed[11] = 0;
			accProcessed[12] = 0;

			/* Only processing z-axis */
			double mean1z = computeMean(samples, 3, 0, 10);
			double mean2z = computeMean(samples, 3, 9, 10);
			double stdev1z = computeStDev(samples, 3, 0, 10, mean1z);
			double stdev2z = computeStDev(samples, 3, 9, 10, mean2z);

			boolean moveStdev = !(stdev1z < STDEV_THRESHOLD) && !(stdev2z < STDEV_THRESHOLD);
			boolean moveMean = !(Math.abs(mean1z) < MEAN_THRESHOLD && Math.abs(mean2z) < MEAN_THRESHOLD);
			accProcessed[4] = (moveStdev || moveMean) ? 1 : 0;

			// The run flag is set if any of window samples 7 to 11 has a z magnitude of at least
			// 3.0.
			boolean move_1 = !(Math.abs(samples.get(7)[3]) < RUN_THRESHOLD
					&& Math.abs(samples.get(8)[3]) < RUN_THRESHOLD && Math.abs(samples.get(9)[3]) < RUN_THRESHOLD
					&& Math.abs(samples.get(10)[3]) < RUN_THRESHOLD
					&& Math.abs(samples.get(11)[3]) < RUN_THRESHOLD);
			accProcessed[5] = (move_1) ? 1 : 0;

			samplesWalkAndRun.add(accProcessed);
		}

		/**
		 * Write Data to the list for the next algorithm
		 */
		while (samplesWalkAndRun.size() > 0 && samplesWalkAndRun.size() > 20) {
			int centerIndex = 9;
			double[] currentSample = samplesWalkAndRun.get(centerIndex);
			double[] accProcessed = new double[13];

			accProcessed[0] = currentSample[0];
			accProcessed[1] = currentSample[1];
			accProcessed[2] = currentSample[2];
			accProcessed[3] = currentSample[3];
			accProcessed[4] = currentSample[4];
			accProcessed[5] = currentSample[5];
			accProcessed[6] = 0;
			accProcessed[7] = 0;
			accProcessed[8] = 0;
			accProcessed[9] = 0;
			accProcessed[10] = 0;
			accProcessed[11] = 0;
			accProcessed[12] = 0;

			/* a run flag falling from 1 to 0 within the first samples means no run */
			boolean runEnds = (samplesWalkAndRun.get(0)[5] == 1 && samplesWalkAndRun.get(1)[5] == 0)
					|| (samplesWalkAndRun.get(1)[5] == 1 && samplesWalkAndRun.get(2)[5] == 0)
					|| (samplesWalkAndRun.get(2)[5] == 1 && samplesWalkAndRun.get(3)[5] == 0)
					|| (samplesWalkAndRun.get(3)[5] == 1 && samplesWalkAndRun.get(4)[5] == 0)
					|| (samplesWalkAndRun.get(4)[5] == 1 && samplesWalkAndRun.get(5)[5] == 0)
					|| (samplesWalkAndRun.get(5)[5] == 1 && samplesWalkAndRun.get(6)[5] == 0)
					|| (samplesWalkAndRun.get(6)[5] == 1 && samplesWalkAndRun.get(7)[5] == 0)
					|| (samplesWalkAndRun.get(7)[5] == 1 && samplesWalkAndRun.get(8)[5] == 0)
					|| (samplesWalkAndRun.get(8)[5] == 1 && samplesWalkAndRun.get(9)[5] == 0)
					|| (samplesWalkAndRun.get(9)[5] == 1 && samplesWalkAndRun.get(10)[5] == 0);

			// move_2 is true exactly when the run flags of rows 0 to 10 are all 1. A set row 0
			// with no 1-to-0 drop up to row 10 leaves no other case. The result is stored on row
			// 9.
			boolean move_2;
			if (runEnds) {
				move_2 = false;
			} else if (samplesWalkAndRun.get(0)[5] == 0) {
				move_2 = false;
			} else {
				move_2 = true;
			}

			accProcessed[6] = (move_2) ? 1 : 0;
			samplesWalkAndRun_2.add(accProcessed);
			samplesWalkAndRun.remove(0);
		}

		/**
		 * Position calculations in x, y, z, with FIR filter.
		 */
		while (samplesWalkAndRun_2.size() > 200) {
			int centerIndex = 100;
			double[] centerSample = samplesWalkAndRun_2.get(centerIndex);
			double[] previousSample = samplesWalkAndRun_2.get(centerIndex - 1);
			
			boolean secondPattern;
			// If the movement flag is set at all eleven points spaced 10 apart, the run decision
			// of the center decides. Otherwise the FIR pattern is used, as in IntegrationFIR.
			if (samplesWalkAndRun_2.get(centerIndex - 50)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex - 40)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex - 30)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex - 20)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex - 10)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex     )[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex + 10)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex + 20)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex + 30)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex + 40)[4] != 0 &&
				samplesWalkAndRun_2.get(centerIndex + 50)[4] != 0)
			{
				secondPattern = samplesWalkAndRun_2.get(centerIndex)[6] == 1;
			}
			else {
				boolean tmpA = computeFirstPattern(samplesWalkAndRun_2, centerIndex - 11);
				boolean tmpB = computeFirstPattern(samplesWalkAndRun_2, centerIndex);
				boolean tmpC = computeFirstPattern(samplesWalkAndRun_2, centerIndex + 11);

				// This equals tmpB || (tmpA && tmpC).
				secondPattern = (!tmpB && tmpC && tmpA) || (tmpB) || (!tmpB && tmpC && tmpA && tmpB);
			}

			double time = centerSample[0] - previousSample[0];
			if (secondPattern) {
				for (int i = 0; i < 3; i++) {
					// Velocities are kept in columns 7 to 9 and positions in columns 10 to 12,
					// because columns 4 to 6 hold the flags.
					centerSample[i + 7] = centerSample[i + 1] * time + previousSample[i + 7];
				}
			} else {
				centerSample[7] = 0;
				centerSample[8] = 0;
				centerSample[9] = 0;
			}

			double[] position = new double[4];
			position[0] = centerSample[0];
			position[1] = 0;
			position[2] = 0;
			position[3] = 0;
			for (int i = 0; i < 3; i++) {
				double tmpVal = (centerSample[i + 7] * time) * DISTANCE_SCALING[i] + previousSample[i + 10];
				centerSample[i + 10] = tmpVal;
				position[i + 1] = tmpVal;
			}

			// As in IntegrationFIR, position[2] is passed before position[1].
			resultPositions.add(new RawPosition(position[0], position[2], position[1], position[3]));
			// The center shifts to index 99 and becomes previousSample for the next step.
			samplesWalkAndRun_2.remove(0);
		}
		return resultPositions;
	}

	/**
	 * First pattern test method. Used for deciding movement as step or break.
	 * Depending on movement, the center of new position depends with the old position
	 * 
	 * @param samples
	 *            The double-list with all samples
	 * @param centerIndex
	 *            The index, where the computation gets centered
	 * @return True, if the x/y/z axis is in movement
	 */
	private boolean computeFirstPattern(List<double[]> samples, int centerIndex)
	{
		boolean before = samples.get(centerIndex - 5)[4] == 1;
		boolean center = samples.get(centerIndex)[4] == 1;
		boolean after = samples.get(centerIndex + 5)[4] == 1;

		// This equals center || (before && after).
		return (!center && after && before) || (center) || (!center && after && before && center);
	}

	/**
	 * Returns mean value of list of samples
	 * @param mean List of samples
	 * @param axis column of the value in each sample
	 * @param begin index of the first sample
	 * @param count number of samples
	 * @return the mean value
	 */
	private double computeMean(List<double[]> mean, int axis, int begin, int count)
	{
		double result = 0;
		for (int i = 0; i < count; i++) {
			result += (mean.get(begin + i)[axis]);
		}
		return result / count;
	}

	/**
	 * Returns standard deviation of list of samples
	 * @param mean List of samples
	 * @param axis column of the value in each sample
	 * @param begin index of the first sample
	 * @param count number of samples
	 * @param mean2 mean value of the samples
	 * @return the standard deviation
	 */
	private double computeStDev(List<double[]> mean, int axis, int begin, int count, double mean2)
	{
		double result4 = 0;
		for (int i = 0; i < count; i++) {
			double tmp = mean.get(begin + i)[axis] - mean2;
			result4 += (tmp * tmp);
		}

		return Math.sqrt(result4 / count);
	}
}
