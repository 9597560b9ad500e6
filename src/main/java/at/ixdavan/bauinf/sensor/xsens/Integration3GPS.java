/*
 * Turns a stream of inertial samples into a track of positions by integrating acceleration twice
 * and closing each stride when the foot is detected at a standstill, then steering that
 * dead-reckoned track with GPS fixes and, optionally, barometric height. positionFromAcceleration
 * does all the work: for each incoming sample it shifts the window, updates the GPS offset and the
 * pressure stack, integrates speeds over a look-ahead to test for a standstill, and, for an
 * accepted stride, rotates it into the output frame, compares it with GPS to decide on snapping or
 * re-estimating heading, and appends RawPosition entries. All running totals live in instance
 * fields, so one instance follows one continuous walk.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;

public class Integration3GPS extends Integration {
	/**
	 * Stride-detection thresholds, each read once from Prefs when the class loads and fixed
	 * afterwards; the values given here are the defaults.
	 */
	public static final double V_PRECISION = Prefs.getDouble("xsens.Integration3Foot.V_PRECISION", 0.3);
	public static final double AM_PRECISION = Prefs.getDouble("xsens.Integration3Foot.AM_PRECISION", 0.5);
	public static final double T_STEP_MIN = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MIN", 0.5);
	public static final double T_STEP_MAX = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MAX", 2.0);
	public static final double MIN_WEG = Prefs.getDouble("xsens.Integration3Foot.MIN_WEG", 0.3);
	public static final double MIN_INT = Prefs.getDouble("xsens.Integration3Foot.MIN_INT", 0.1);

	/**
	 * ANZ_NULLWERTE is the width of the moving acceleration average and LOOK_AHEAD the number of
	 * window positions scanned in the standstill test; together they size the window that
	 * getNumOfSamplesNeeded requests.
	 */
	public static final int ANZ_NULLWERTE = Prefs.getInt("xsens.Integration3Foot.ANZ_NULLWERTE", 5);
	public static final int LOOK_AHEAD = Prefs.getInt("xsens.Integration3Foot.LOOK_AHEAD", 20);

	// Adaptiver Geschwindigkeitsfaktor:
	public static final double SPEED_FACTOR_A = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_A", 0.06);
	public static final double SPEED_FACTOR_B = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_B", -0.2);
	public static final double SPEED_FACTOR_C = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_C", 1.2);

	// Treppen
	public static final boolean IF_TREPPE = Prefs.getBoolean("xsens.Integration3Foot.IF_TREPPE", true);
	public static final double STUFEN_HOEHE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_HOEHE", 0.15);
	public static final double STUFEN_BREITE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_BREITE", 0.3);
	public static final double T_PRECISION = Prefs.getDouble("xsens.Integration3Foot.T_PRECISION", 0.12);

	// Generelle Parameter
	public static final boolean LOG_ZUPT = Prefs.getBoolean("xsens.Integration3Foot.LOG_ZUPT", false);
	public static final boolean LOG_STEP = Prefs.getBoolean("xsens.Integration3Foot.LOG_STEP", false);
	public static final boolean LOG_PARAMETERS = Prefs.getBoolean("xsens.Integration3Foot.LOG_PARAMETERS", true);
	/**
	 * GPS_ONLY makes the output carry raw GPS offsets instead of the integrated track, while
	 * BARO_ONLY and BARO_DATA_FUSION choose when barometric height replaces integrated height.
	 */
	public static final boolean GPS_ONLY = Prefs.getBoolean("store_only_GPS_data", false);
	public static final boolean GPS_DATA = Prefs.getBoolean("GPS_data_are_available", true);
	public static final boolean INIT_GPS_ANGLE = Prefs.getBoolean("GPS_initial_angle_estimation", true);
	public static final boolean GPS_CATCH = Prefs.getBoolean("GPS_position_catching", true);
	public static final boolean GPS_RESTART = Prefs.getBoolean("GPS_permanent_angle_estimation", true);
	public static final double INIT_ANGLE_DIST = Prefs.getDouble("initial_angle_GPS_distance", 5.0);
	public static final double GPS_CATCH_RADIUS = Prefs.getDouble("catch_radius_for_GPS", 1.0);
	public static final double MAX_CATCH_RADIUS = Prefs.getDouble("maximum_catch_for_GPS", 7.0);
	public static final double GPS_QUAL_FUNCT = Prefs.getDouble("GPS_quality_parameter", 1.3);
	public static final double GPS_CATCH_ANGLE = Prefs.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
	public static final double GPS_MIN_AV_ANGLE = Prefs.getDouble("minimum_average_angles", 0.14);
	public static final double GPS_MAX_AV_ANGLE = Prefs.getDouble("maximum_average_angles", 0.25);
	public static final double GPS_STAND_DEV = Prefs.getDouble("standard_deviation_threshold", 0.15);
	public static final double GPS_MIN_HEADING = Prefs.getDouble("minimum_heading_threshold", 18.0);
	public static final double GPS_MAX_HEAD_DIF = Prefs.getDouble("maximum_heading_difference_threshold", 0.05);
	public static final double GPS_STEP_DIFF = Prefs.getDouble("step_length_threshold_for_GPS", 0.55);
	public static final double GPS_CURV = Prefs.getDouble("curvature_threshold_for_GPS", 0.02);
	/**
	 * Sizes the stacks of heading differences, curvatures and coordinate pairs, and is the number
	 * of compared strides required before a heading re-estimate.
	 */
	public static final int GPS_ANGLES = Prefs.getInt("number_of_values_for_angle_calibrations", 5);
	public static final boolean BARO_ONLY = Prefs.getBoolean("store_only_baro_data", true);
	public static final boolean BARO_DATA_FUSION = Prefs.getBoolean("do_Baro_data_fusion", false);
	/**
	 * Pressure readings are averaged over BSTACK passes, and the derived heights again over
	 * BSTEPSTACK accepted strides.
	 */
	public static final int BSTACK = Prefs.getInt("size_of_barometer_stack", 5);
	public static final int BSTEPSTACK = Prefs.getInt("size_of_vertical_step_stack", 3);
	public static final double INITIAL_HEIGHT = Prefs.getDouble("initial_height", 2.6);
	public static final double POS_INTERVAL = Prefs.getDouble("position_filter_minimal_distance", 0.5);
	public static final boolean BIM_INTERACTION = Prefs.getBoolean("do_plausibility_check", false);
	public static final boolean ANGLE_ESTIMATION = Prefs.getBoolean("perform_initial_angle_estimation", false);
	public static final double START_DISTANCE = Prefs.getDouble("initial_angle_test_distance", 3.0);

	/**
	 * save* hold the values at the first look-ahead position of the current pass, min* the minimum
	 * over all look-ahead positions, and maxSpeed3D the peak speed since the last standstill.
	 */
	private double saveSpeed3D, saveAverageAcc;
	private double minSpeed3D, minAverageAcc;
	private double averageAcc, speed3D, curvature;
	private double maxSpeed3D;
	private Calibration calib = new Calibration(true);

	/**
	 * Rows hold IMU x, IMU y, GPS x and GPS y of the last GPS_ANGLES compared strides, with the
	 * newest at row 0.
	 */
	private double[][] lastCoordinates;
	/**
	 * s0X and s0Y are the first GPS fix and the origin of all GPS offsets; dxtot and dytot sum
	 * strides before the global rotation, and xtot and ytot are the totals after it.
	 */
	private double s0X, s0Y, xtot, ytot, dztot, dxtot, dytot;
	private double xtot_old, ytot_old;
	private double lastSaveAverageAcc;
	private double xPosIMU, xPosGPS, yPosIMU, yPosGPS;

	/**
	 * dt is the time since the last standstill, dsIMU the horizontal length of the last closed
	 * stride, and dstot the sum of those lengths, rejected strides included.
	 */
	private double dt = 0.0, dsIMU, dstot, dhp = 0.0;
	private double factorVelocity, dxIMU_GPS, dyIMU_GPS, radIMU_GPS;
	private double radi_old, radDev, radD_old, avCurvature, xGPS_old, yGPS_old;

	private double r12_test;

	private double standDev, height;
	private double fact, fact1, fact2;
	/**
	 * nstep counts every detected standstill, accepted or not; nAllStep counts only accepted
	 * strides.
	 */
	private int nstep = 0, nstepold = 0;
	private int nAllStep;
	/**
	 * dxyz_w sums displacement since the last standstill, dxyz holds one sample's displacement,
	 * and speed is the current velocity, which each look-ahead uses as its starting point.
	 */
	private double dxyz_w[] = {0.0, 0.0, 0.0};
	private double dxyz[] = {0.0, 0.0, 0.0};
	private double speed[] = {0.0, 0.0, 0.0};
	/**
	 * Stays false until the initial heading has been fitted from GPS, and is copied into every
	 * emitted RawPosition.
	 */
	private boolean startDirectionGPS = false;
	/**
	 * Set to false when a heading re-estimate is queued; the GPS history block of the same stride
	 * applies the estimate and sets it back to true.
	 */
	private boolean currentGPSDirection = true;
	private int nGPS = 0;
	private double squareSpeed, squareAverageAcc;
	/**
	 * parCounter counts consecutive strides that agree with GPS in direction and length and widens
	 * the catch radius; corrCounter counts compared strides since the last re-estimate.
	 */
	private int parCounter = 0, nRealStep = 0, corrCounter = 0;
	private double xtot_Start, xtot_End, ytot_Start, ytot_End;
	private double xGPS_Start = 0.0, yGPS_Start = 0.0, distance = 0.0;
	private double deltaWeg = 0.0;
	/**
	 * Global rotation [[r11, r12], [r21, r22]] from the IMU frame to the GPS frame, applied to the
	 * summed stride; it is the identity until the initial estimate.
	 */
	private double r11 = 1.0, r12 = 0.0, r21 = 0.0, r22 = 1.0;
	/**
	 * Local rotation applied to each stride increment before summing when GPS_RESTART is on; it
	 * starts as the identity.
	 */
	private double r11_loc = 1.0, r12_loc = 0.0, r21_loc = 0.0, r22_loc = 1.0;
	private double catchGPS;
	private double angleDiff, angleGPS, angleIMU, stepLengthDiff, stepLengthIMU, stepLengthGPS;
	/**
	 * GPS offset of the latest usable fix from the first fix, kept unchanged while later samples
	 * bring no usable fix.
	 */
	private double[] xy_GPS = {0.0, 0.0, 0.0};
	private double[] xy = new double[4];
	/**
	 * Newest-first stacks that start zero-filled, so averages taken early on are pulled toward
	 * zero.
	 */
	private double[] lastAngles = new double[GPS_ANGLES];
	private double[] lastCurvatures = new double[GPS_ANGLES];
	private double avLastAngles;
	private double factorGPS;

	/**
	 * ztot is the emitted height, startBaro the reference pressure reading, and validBaro the
	 * latest reading above 80000, or 0 until such a reading is seen.
	 */
	private double ztot, startBaro, validBaro;
	private double[] lastBaros;
	private double[] lastHeight;

	/**
	 * Sizes the history stacks from the configured counts; a validBaro of 0 marks that no valid
	 * pressure reading has arrived yet.
	 */
	public Integration3GPS() {
		lastCoordinates = new double[GPS_ANGLES][4];
		validBaro = 0.0;
		lastBaros = new double[BSTACK];
		lastHeight = new double[BSTEPSTACK];
	}

	/**
	 * The look-ahead reads window entries up to index LOOK_AHEAD + ANZ_NULLWERTE - 3, which is 22
	 * with the defaults, so the 25 requested samples cover it.
	 */
	public int getNumOfSamplesNeeded() {
		return LOOK_AHEAD + ANZ_NULLWERTE;
	}

	protected Calibration getCalibration() {
		return calib;
	}

	public boolean calibrationInitialized() {
		return calib.getStartwerte() != null;
	}

	/**
	 * Sets up the calibration from these samples only while getStartwerte is null; once it is set,
	 * later calls change nothing.
	 */
	public void initCalibration(ArrayList<double[]> samples) {
		if (!calibrationInitialized())
			calib.setupInitialValue(samples);
	}
	
	/**
	 * Always true, because each sample's GPS columns 17 to 19 and pressure column 20 are read.
	 */
	@Override
	public boolean needsPressureOrGPSData() {
		return true;
	}

	/**
	 * Consumes accSamples until the list is empty and returns the emitted positions, while
	 * appending one [time, vx, vy, vz] row per sample to the list from setupForMainLoop. Sample
	 * columns read: 0 time, 1 to 3 acceleration, 17 GPS flag, 18 and 19 GPS coordinates, 20
	 * pressure.
	 */
	public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> accSamples) {
		ArrayList<double[]> data_v = setupForMainLoop(accSamples);
		ArrayList<RawPosition> data_p = new ArrayList<RawPosition>();

		// Without the initial GPS heading estimation, the track counts as aligned from the start.
		if (!INIT_GPS_ANGLE)
			startDirectionGPS = true;

		while (accSamples.size() > 0) {
			shiftSamplesAndAddNextFromList(accSamples);

			// dtime is the spacing of the two oldest window samples, which form the pair
			// integrated in this pass.
			double dtime = samples.get(1)[0] - samples.get(0)[0];

			// The minima restart high on every pass so that the look-ahead loop below sets them.
			minAverageAcc = 1E10;
			minSpeed3D = 1E10;

			// Keeps the previous pass's acceleration level for the falling-acceleration part of
			// the standstill rule.
			lastSaveAverageAcc = saveAverageAcc;

			if (GPS_DATA) {
				double[] s0 = samples.get(0);
				double[] s1 = samples.get(1);
				// Both window samples need a nonzero GPS flag; the first such fix becomes the
				// origin s0X, s0Y.
				if ((s0[17] != 0) && (s1[17] != 0)) {
					if (nGPS == 0) {
						s0X = s0[18];
						s0Y = s0[19];
					}

					Coordinate c0 = new Coordinate(s0[18], s0[19]);
					Coordinate c1 = new Coordinate(s1[18], s1[19]);

					Vector2D delta = c0.getDelta2D(c1);
					Coordinate c00 = new Coordinate(s0X, s0Y);
					Vector2D position0 = c00.getDelta2D(c0);
					Vector2D position1 = c00.getDelta2D(c1);

					nGPS++;

					distance += delta.norm();

					// xy_GPS changes only when the fix moved in both components, so a repeated fix
					// leaves the previous offset in place.
					if (delta.x != 0.0 && delta.y != 0) {
						xy_GPS[0] = (position1.x - position0.x) * (samples.get(1)[0] - s1[0]) / dtime + position1.x;
						xy_GPS[1] = (position1.y - position0.y) * (samples.get(1)[0] - s1[0]) / dtime + position1.y;
					}
				}
			}

			if (BARO_DATA_FUSION || BARO_ONLY) {

				// Until the first standstill, the stack is refilled with the start reading on
				// every pass and the height is reset to INITIAL_HEIGHT.
				if (nstep == 0) {
					if (samples.get(0)[20] != 0)
						startBaro = samples.get(0)[20];
					validBaro = startBaro;
					for (int counter3 = 0; counter3 < BSTACK; counter3++) {
						lastBaros[counter3] = validBaro;
					}
					ztot = INITIAL_HEIGHT;
				}
				// Readings above 80000 count as valid: the first one becomes startBaro if none has
				// been set, and stack entries below the threshold are overwritten so they do not
				// drag the average down.
				if (samples.get(1)[20] > 80000.0) {
					if (validBaro == 0)
						startBaro = samples.get(1)[20];
					validBaro = samples.get(1)[20];

					fillStack(lastBaros, BSTACK, samples.get(1)[20]);
					for (int counter3 = 0; counter3 < BSTACK; counter3++) {
						if (lastBaros[counter3] < 80000.0)
							lastBaros[counter3] = validBaro;
					}
				} else {
					// A low or missing reading repeats the last valid one; a 0 reading, for
					// instance, pushes validBaro again.
					fillStack(lastBaros, BSTACK, validBaro);
				}
			}

			// Look-ahead: for each of LOOK_AHEAD - 1 positions, average ANZ_NULLWERTE
			// accelerations and integrate velocity forward with trapezoids; these speed values are
			// scratch only, and the real integration below overwrites them.
			for (int counter1 = 0; counter1 < LOOK_AHEAD - 1; counter1++) {

				// Mittelwert fuer Nullpunktswerte:
				double[] tmpAverageAcc = new double[3];

				tmpAverageAcc[0] = 0.0;
				tmpAverageAcc[1] = 0.0;
				tmpAverageAcc[2] = 0.0;
				// Moving mean over entries counter1 to counter1 + ANZ_NULLWERTE - 1; with
				// defaults, counter1 = 3 averages entries 3 to 7.
				for (int counter4 = counter1; counter4 < (ANZ_NULLWERTE + counter1); counter4++) {
					for (int counter3 = 0; counter3 < 3; counter3++) {
						tmpAverageAcc[counter3] += samples.get(counter4)[counter3 + 1] / ANZ_NULLWERTE;
					}
				}

				// Betrag der Beschleunigung:
				squareAverageAcc = tmpAverageAcc[0] * tmpAverageAcc[0] + tmpAverageAcc[1] * tmpAverageAcc[1] + tmpAverageAcc[2] * tmpAverageAcc[2];
				averageAcc = Math.sqrt(squareAverageAcc);

				// neues Minimum (direkt):
				minAverageAcc = Math.min(minAverageAcc, averageAcc);

				for (int col = 1; col < 4; col++) {

					double dtim2 = samples.get(counter1 + 1)[0] - samples.get(counter1)[0];

					double dacc2 = (samples.get(counter1 + 1)[col] + samples.get(counter1)[col]) / 2.0;

					speed[col - 1] = speed[col - 1] + dacc2 * dtim2;
				}

				// Betrag der Geschwindigkeit:
				squareSpeed = speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2];
				speed3D = Math.sqrt(squareSpeed);

				// neues Minimum (direkt):
				minSpeed3D = Math.min(minSpeed3D, speed3D);

				// abspeichern:
				if (counter1 == 0) {
					// Position 0 describes the current sample, so its values feed the standstill
					// test and the stride's peak speed.
					saveAverageAcc = averageAcc;
					saveSpeed3D = speed3D;
					maxSpeed3D = Math.max(maxSpeed3D, speed3D);
				}

			}

			// adaptiver Geschwindigkeitsfaktor:
			factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C;

			// Zeitschritt etc:
			double dtFact = dt;
			// Before the first standstill dt has no meaning, so the thresholds get no time boost.
			if (nstep == 0)
				dtFact = 0.0;

			// Korrektur abhaengig von Vort und Gange:
			double V_fact = V_PRECISION * factorVelocity * (1.0 + dtFact);
			// factorVelocity is a cubic in the stride's peak speed: with defaults a peak of 1.0
			// gives 0.06 - 0.2 + 1.2 = 1.06, so after dt = 0.5 the limit V_fact is 0.3 * 1.06 *
			// 1.5 = 0.477 and AM_fact is 0.5 * 1.06 * 1.5 = 0.795; longer strides loosen both
			// limits.
			double AM_fact = AM_PRECISION * factorVelocity * (1.0 + dtFact);

			// How far the current speed lies above the lowest speed reached in the look-ahead.
			double speedDiff = Math.abs(saveSpeed3D - minSpeed3D);

			if (LOG_ZUPT) {

				// c1 to c6 reproduce the parts of the standstill rule for the log row.
				boolean c1 = false; // (saveAverageAcc == minAverageAcc)
				if (saveAverageAcc == minAverageAcc)
					c1 = true;

				boolean c2 = false; // (speedDiff < V_PRECISION * factorVelocity)
				if (speedDiff < V_PRECISION * factorVelocity)
					c2 = true;

				boolean c3 = false; // (saveSpeed3D < V_fact)
				if (saveSpeed3D < V_fact)
					c3 = true;

				boolean c4 = false; // (lastSaveAverageAcc > saveAverageAcc)
				if (lastSaveAverageAcc > saveAverageAcc)
					c4 = true;

				boolean c5 = false; // (saveSpeed3D == minSpeed3D)
				if (saveSpeed3D == minSpeed3D)
					c5 = true;

				boolean c6 = false; // (saveAverageAcc < AM_fact)
				if (saveAverageAcc < AM_fact)
					c6 = true;

				double mark = 0.0;
				// mark flags the first logged row after a new standstill.
				if (nstep > nstepold)
					mark = 0.1;
				nstepold = nstep;

				printZUPT(nstep, samples.get(1), saveSpeed3D, saveAverageAcc, factorVelocity, minSpeed3D, minAverageAcc, dt, deltaWeg, maxSpeed3D, dxyz_w, dxtot, dytot, dztot, V_fact, AM_fact, isStairReachable(), mark, c1, c2, c3, c4, c5, c6);
			}

			// soll S U H schritt abgeschlossen werden?
			if ((saveAverageAcc == minAverageAcc && saveSpeed3D < V_fact && speedDiff < V_PRECISION * factorVelocity && lastSaveAverageAcc > saveAverageAcc) || (saveSpeed3D == minSpeed3D && saveAverageAcc < AM_fact && Math.abs(samples.get(1)[3]) < AM_PRECISION * AM_fact)) {

				// Beschleunigung sofort Null, Zeit Null
				int counter3;
				// A standstill is accepted either when the acceleration level is at its look-ahead
				// minimum and falling while speed is low and close to its minimum, or when speed
				// is at its minimum and both the acceleration level and the third acceleration
				// column are small; zeroing lastResult_inta resets velocity for the next
				// integration.
				for (counter3 = 1; counter3 < 4; counter3++)
					lastResult_inta[counter3] = 0.0;
				// Resetting the peak speed makes the next stride's factorVelocity reflect only
				// that stride.
				maxSpeed3D = 0.0;

				// Realzeit Startwert fuer Reinitialisierung Integration im Buffer:
				double d = samples.get(1)[15];

				// eine Schrittlaenge:
				dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

				dhp += dxyz_w[2]; // Hoehe
				// Vertical drift of this stride, used for the stair test.
				double dh = Math.abs(dxyz_w[2]);

				// A drift of at least T_PRECISION becomes a full two-step stair rise in its
				// direction (with defaults, -0.2 becomes -2 * 0.15 = -0.3); smaller drifts count
				// as level ground.
				if ((IF_TREPPE) && (!(dh < T_PRECISION))) {

					// Korrektur Hoehe in Treppenlehre:
					double delta_h_eff = (dxyz_w[2] / dh) * 2.0 * STUFEN_HOEHE;
					dxyz_w[2] = delta_h_eff;

				} else {
					dxyz_w[2] = 0.0;
				}

				// Summe aller Schritte:
				dstot += dsIMU;

				// nstepold lags one behind so the log can mark this stride.
				nstepold = nstep;
				nstep++;

				// Strides shorter than T_STEP_MIN seconds or with less than MIN_WEG of path still
				// count in nstep and dstot, but they emit nothing and leave the track unchanged.
				if ((dt > T_STEP_MIN) && (deltaWeg > MIN_WEG)) {

					nRealStep++;
					nAllStep++;

					xtot_old = xtot;
					ytot_old = ytot;

					// The previous values are kept so that radDev and curvature below are
					// differences between strides.
					radi_old = radIMU_GPS;
					radD_old = radDev;

					if ((BARO_DATA_FUSION || BARO_ONLY) && validBaro != 0) {
						// The pressure drop below startBaro times 0.08 gives the height (a stack
						// mean 25 below start yields 2.0), which is then averaged over the last
						// BSTEPSTACK strides.
						height = -(averageValue(lastBaros, BSTACK) - startBaro) * 0.08;

						fillStack(lastHeight, BSTEPSTACK, height);
						height = averageValue(lastHeight, BSTEPSTACK);

					}

					// The stride is split into pieces of about MIN_INT seconds: dt = 0.95 gives
					// (int) 9.5 = 9 pieces of 0.1056 s, timed from the stride start; even a tiny
					// dt gives one piece.
					int interval = (int) Math.max(1, dt / MIN_INT);
					double dti = dt / interval;
					double dts = samples.get(1)[0] - dt;
					double dx = dxyz_w[0] / interval;
					double dy = dxyz_w[1] / interval;
					double dz = dxyz_w[2] / interval;
					// Every piece advances the totals, but only the first interval - 1 are emitted
					// here; the last one is emitted after the GPS check, which may snap it.
					for (counter3 = 0; counter3 < interval; counter3++) {

						// With continuous correction, each increment is turned by the local
						// rotation first, and then the sum is turned by the global one.
						if (GPS_RESTART && GPS_DATA) {
							double dx_loc = r11_loc * dx + r12_loc * dy;
							double dy_loc = r21_loc * dx + r22_loc * dy;
							dxtot += dx_loc;
							dytot += dy_loc;
						} else {
							dxtot += dx;
							dytot += dy;
						}
						xtot = r11 * dxtot + r12 * dytot;
						ytot = r21 * dxtot + r22 * dytot;
						dztot += dz;

						dts += dti;

						// Height source: integrated drift without a barometer; with fusion,
						// barometric height only on stair strides; with BARO_ONLY, barometric
						// height whenever a valid reading exists.
						if (!BARO_DATA_FUSION && !BARO_ONLY) {
							ztot = INITIAL_HEIGHT + dztot;
						}
						if (BARO_DATA_FUSION && validBaro != 0 && dxyz_w[2] != 0.0) {
							ztot = INITIAL_HEIGHT + height;

						}
						if (BARO_ONLY && validBaro != 0) {
							ztot = INITIAL_HEIGHT + height;

						}
						// GPS_ONLY suppresses the intermediate points.
						if (!GPS_ONLY && counter3 != interval - 1)
							data_p.add(new RawPosition(dts, -ytot, xtot, ztot, startDirectionGPS));

					}

					// GPS Kursbestimmung:
					if (GPS_DATA && nGPS != 0 && dstot > 2.0 * INIT_ANGLE_DIST) {

						// Stride heading and length in the output frame, compared with the GPS
						// movement since the previous compared stride.
						angleIMU = Math.atan2(xtot - xtot_old, ytot_old - ytot);
						stepLengthIMU = Math.hypot((xtot - xtot_old), (ytot_old - ytot));

						angleGPS = Math.atan2((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));
						stepLengthGPS = Math.hypot((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));

						// Folded into 0 to π: 3.0 and -3.0 differ by 6.0, which becomes 2π - 6.0 ≈
						// 0.283.
						angleDiff = Math.abs(angleIMU - angleGPS);
						if (angleDiff > Math.PI)
							angleDiff = 2.0 * Math.PI - angleDiff;

						stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);

						// Offset from the output position (-ytot, xtot) to the GPS offset;
						// radIMU_GPS is their distance, radDev its change per unit of stride
						// length, and curvature the change of radDev.
						dxIMU_GPS = xy_GPS[0] + ytot;
						dyIMU_GPS = xy_GPS[1] - xtot;
						radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
						radDev = (radIMU_GPS - radi_old) / dsIMU;

						curvature = (radDev - radD_old) / dsIMU;

						xy[0] = xtot;
						xy[1] = ytot;
						xy[2] = xy_GPS[0];
						xy[3] = xy_GPS[1];

						corrCounter++;

						// avLastAngles averages only the three newest heading differences, while
						// standDev covers all GPS_ANGLES of them.
						fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
						fillStack(lastAngles, GPS_ANGLES, angleDiff);
						avLastAngles = averageValue(lastAngles, 3);
						standDev = standardDeviation(lastAngles, GPS_ANGLES);

						fillStack(lastCurvatures, GPS_ANGLES, curvature);
						avCurvature = averageValue(lastCurvatures, GPS_ANGLES);

						// dynamischer radius:
						fact = GPS_QUAL_FUNCT;

						// Each quality factor falls linearly from GPS_QUAL_FUNCT at zero to 1 at
						// its threshold and stays 1 above it; with defaults, standDev 0.075 gives
						// 1.3 - 0.3 * 0.5 = 1.15, and the product of both factors scales the
						// re-estimate radius.
						if (standDev <= GPS_STAND_DEV) {
							fact1 = fact + (1 - fact) * standDev / GPS_STAND_DEV;
						} else {
							fact1 = 1.0;
						}
						if (Math.abs(avCurvature) <= GPS_CURV) {
							fact2 = fact + (1 - fact) * Math.abs(avCurvature) / GPS_CURV;
						} else {
							fact2 = 1.0;
						}
						xGPS_old = xy_GPS[0];
						yGPS_old = xy_GPS[1];

						// The catch radius grows by GPS_CATCH_RADIUS per consecutive agreeing
						// stride, capped at MAX_CATCH_RADIUS; three agreeing strides allow 3.0
						// with defaults, and any disagreement drops it to 0.
						if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF) {
							parCounter++;
						} else {
							parCounter = 0;
						}
						factorGPS = parCounter;
						catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);

						// Snap: setting xtot to GPS y and ytot to minus GPS x makes the emitted
						// (-ytot, xtot) equal the GPS offset, and the transposed global matrix
						// maps it back into dxtot and dytot so that the next rotation, for a pure
						// rotation matrix, lands on the same point.
						if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS) {
							parCounter = 0;

							xtot = xy_GPS[1];
							ytot = -xy_GPS[0];

							dxtot = r11 * xtot + r21 * ytot;
							dytot = r12 * xtot + r22 * ytot;

						} else if (GPS_RESTART && Math.abs(avCurvature) <= GPS_CURV && corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS * fact1 * fact2 && standDev < GPS_STAND_DEV && avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE) {
							parCounter = 0;
							corrCounter = 0;

							xtot = xy_GPS[1];
							ytot = -xy_GPS[0];

							dxtot = r11 * xtot + r21 * ytot;
							dytot = r12 * xtot + r22 * ytot;

							// Row GPS_ANGLES - 1 is the oldest stored pair; the direction from it
							// to the current GPS offset and to the newest IMU point gives the unit
							// vectors for the rotation fit.
							xtot_Start = lastCoordinates[GPS_ANGLES - 1][0];
							ytot_Start = lastCoordinates[GPS_ANGLES - 1][1];

							xGPS_Start = lastCoordinates[GPS_ANGLES - 1][2];
							yGPS_Start = lastCoordinates[GPS_ANGLES - 1][3];

							xtot_End = lastCoordinates[0][0];
							ytot_End = lastCoordinates[0][1];

							double dxStartGPS = xy_GPS[0] - xGPS_Start;
							double dyStartGPS = xy_GPS[1] - yGPS_Start;
							xPosGPS = dxStartGPS / Math.hypot(dxStartGPS, dyStartGPS);
							yPosGPS = dyStartGPS / Math.hypot(dxStartGPS, dyStartGPS);

							double dxtotStart = xtot_End - xtot_Start;
							double dytotStart = ytot_Start - ytot_End;
							xPosIMU = dytotStart / Math.hypot(dxtotStart, dytotStart);
							yPosIMU = dxtotStart / Math.hypot(dxtotStart, dytotStart);

							// Same rotation fit as the initial estimate; the update is queued only
							// when it differs from the current r12 by less than GPS_MAX_HEAD_DIF
							// beyond the present heading difference.
							r12_test = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);

							if (Math.abs(r12_test - r12) - angleDiff < GPS_MAX_HEAD_DIF)
								currentGPSDirection = false;

						}
					}

					// in Koordinaten umrechnen:
					if (!GPS_ONLY) {
						// Closing point of the stride at its end time; in GPS_ONLY mode it is the
						// raw GPS offset at the sample time instead.
						data_p.add(new RawPosition(dts, -ytot, xtot, ztot, startDirectionGPS));
					} else // Rohdaten:
					{
						data_p.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
					}

					// GPS geschichte initiieren:
					if (GPS_DATA) {

						// After INIT_ANGLE_DIST of stride length, fit the heading once by solving
						// xG = r11 xI + r12 yI and yG = -r12 xI + r11 yI for r12 and then r11; IMU
						// direction (1, 0) with GPS direction (0, 1) gives r12 = -1 and r11 = 0.
						// Without any fix the flag still flips, but the rotation stays the
						// identity.
						if (INIT_GPS_ANGLE && !startDirectionGPS && dstot >= INIT_ANGLE_DIST) {
							startDirectionGPS = true;

							if (nGPS != 0) {
								xPosGPS = xy_GPS[0] / Math.hypot(xy_GPS[0], xy_GPS[1]);
								yPosGPS = xy_GPS[1] / Math.hypot(xy_GPS[0], xy_GPS[1]);

								xPosIMU = -dytot / Math.hypot(dxtot, dytot);
								yPosIMU = dxtot / Math.hypot(dxtot, dytot);

								r12 = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);

								r21 = -r12;
								r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
								r22 = r11;
							}
						}
						// permanente nachrfuehrung:
						if (GPS_RESTART && !(currentGPSDirection)) {
							// A queued fit reaches the local rotation only if its angle in degrees
							// is at least GPS_MIN_HEADING minus the current GPS distance, or if
							// heading differences are large; r12_test = 0.5 is 30°, which passes
							// at radIMU_GPS = 2, where the threshold is 16.
							currentGPSDirection = true;

							if (nGPS != 0 && (Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS || avLastAngles > GPS_MAX_AV_ANGLE)) {
								r12_loc = r12_test;
								r21_loc = -r12_loc;

								r11_loc = (xPosGPS - yPosIMU * r12_loc) / xPosIMU;

								r22_loc = r11_loc;
							}
						}

					}

					// Ausgabe der Schritte
					if (LOG_STEP) {
						printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, INITIAL_HEIGHT + dztot, radIMU_GPS, xy_GPS[0], xy_GPS[1], angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev, r11, r11_loc, avCurvature, avLastAngles, MAX_CATCH_RADIUS * fact1 * fact2);
					}
				}

				// geschichte wieder von vorne....:
				for (counter3 = 0; counter3 < 3; counter3++)
					dxyz_w[counter3] = 0.0;
				dt = 0.0;
				deltaWeg = 0.0;

			} else {
				// Without a standstill the stride timer keeps running; once it passes T_STEP_MAX
				// the stride is discarded and timing restarts, so motion without a standstill
				// never forms one long stride.
				if (dt < T_STEP_MAX) {
					dt += dtime;
				} else {
					for (int counter3 = 0; counter3 < 3; counter3++)
						dxyz_w[counter3] = 0.0;
					dt = 0.0;
					deltaWeg = 0.0;
				}
			}

			// geschwindigkeit, Beschleunigung und Weg nun:
			double[] newSampleV = new double[4];
			// newSampleV is [time, vx, vy, vz] for the newer sample of the pair.
			newSampleV[0] = samples.get(1)[0];
			newSampleV[1] = 0.0;
			newSampleV[2] = 0.0;
			newSampleV[3] = 0.0;

			// Mittelwerte der Beschleunigung fuer richtige Geschwindigkeiten

			for (int col = 1; col < 4; col++) {
				// Trapezoid of accelerations gives velocity starting from lastResult_inta (zero
				// right after a standstill); the trapezoid of the old and new velocities gives
				// displacement, which is added to the stride sum.
				double dacc2 = (samples.get(1)[col] + samples.get(0)[col]) / 2.0;

				newSampleV[col] = lastResult_inta[col] + dacc2 * dtime;

				// The next look-ahead starts from this velocity.
				speed[col - 1] = newSampleV[col];

				// Weg gemittelt aus Geschwindigkeitsdifferenzen
				double dacc3 = (newSampleV[col] + lastResult_inta[col]) / 2.0;

				// Wegintegration pro Zykluszeit:
				dxyz[col - 1] = dacc3 * dtime;

				// Wegintegration ueber Schrittzeit:
				dxyz_w[col - 1] += dxyz[col - 1];
			}

			// Weg zum letzten ZUPT
			deltaWeg += Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);

			data_v.add(newSampleV);
			// Becomes the starting velocity of the next pass.
			lastResult_inta = newSampleV;

			// Tab seperierte Ausgabe der Parameter ...
			if (LOG_PARAMETERS && nstep == 1) {
				// The parameters are printed on every pass while exactly one standstill has been
				// counted.
				printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS, MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, POS_INTERVAL, BIM_INTERACTION, ANGLE_ESTIMATION, START_DISTANCE);
			}

		}
		return data_p;
	}

	/**
	 * Pushes newValue to index 0 and shifts the first nValues entries up by one, dropping the
	 * oldest: {a, b, c} with d becomes {d, a, b}.
	 */
	private static void fillStack(double[] stack, int nValues, double newValue) {
		for (int counter = nValues - 1; counter >= 1; counter--) {
			stack[counter] = stack[counter - 1];
		}
		stack[0] = newValue;
	}

	/**
	 * Same push for each column of a row stack: row 0 takes newValue and the former row nValues -
	 * 1 is lost.
	 */
	private static void fillCoordStack(double[][] stack, int nValues, double[] newValue) {
		for (int count = 0; count < 4; count++) {
			for (int counter = nValues - 1; counter >= 1; counter--) {
				stack[counter][count] = stack[counter - 1][count];
			}
			stack[0][count] = newValue[count];
		}
	}

	/**
	 * Sample standard deviation with divisor nValues - 1: {1, 2, 3} gives a sum of squares of 2,
	 * then 2 / 2 = 1, so the result is 1.
	 */
	public static double standardDeviation(double[] values, int nValues) {

		double avValue = averageValue(values, nValues);
		double sum2 = 0.0;
		for (int counter = 0; counter < nValues; counter++) {
			sum2 += Math.pow((values[counter] - avValue), 2.0);
		}
		double standDev = Math.sqrt(sum2 / (nValues - 1));

		return standDev;
	}

	/**
	 * Mean of the first nValues entries; nValues may be smaller than the array, as with the
	 * three-entry heading average.
	 */
	public static double averageValue(double[] values, int nValues) {
		double avValue = 0.0;
		for (int counter = 0; counter < nValues; counter++) {
			avValue += values[counter];
		}
		return avValue / nValues;
	}

	/**
	 * One tab-separated stride row, with the position given as (-ytot, xtot) like the output and
	 * the rotation angles as acos of r11 and r11_loc in degrees, so their sign is not shown.
	 */
	public void printSteps(double time, int nAllStep, double dt, double dstot, double xtot, double ytot, double ztot, double dztot, double radIMU_GPS, double x_GPS, double y_GPS, double angleIMU, double angleGPS, double angleDiff, double catchGPS, double stepLengthIMU, double stepLengthGPS, double stepLengthDiff, double standDev, double r11, double r11_loc, double avCurvature, double avLastAngles, double radHeading) {
		System.out.println("Step" + "\t" + time + "\t" + nAllStep + "\t" + dt + "\t" + dstot + "\t" + -ytot + "\t" + xtot + "\t" + ztot
				+ "\t" + dztot + "\t" + radIMU_GPS + "\t" + x_GPS + "\t" + y_GPS + "\t" + Math.toDegrees(angleIMU) + "\t" + Math.toDegrees(angleGPS) + "\t" + angleDiff + "\t" + catchGPS + "\t" + stepLengthIMU + "\t" + stepLengthGPS + "\t" + stepLengthDiff + "\t" + standDev + "\t" + Math.toDegrees(Math.acos(r11)) + "\t" + Math.toDegrees(Math.acos(r11_loc)) + "\t" + avCurvature + "\t" + avLastAngles + "\t" + radHeading);
	}

	/**
	 * One tab-separated row per pass with the first four sample columns, the standstill inputs and
	 * the flags c1 to c6.
	 */
	public void printZUPT(int nstep, double[] samples, double saveSpeed3D, double saveAverageAcc, double factorVelocity, double minSpeed3D, double minAverageAcc, double dt, double deltaWeg, double maxSpeed3D, double[] dxyz_w, double dxtot, double dytot, double dztot, double V_fact, double AM_fact, boolean isStair, double mark, boolean c1, boolean c2, boolean c3, boolean c4, boolean c5, boolean c6) {
		System.out.println(nstep + "\t" + samples[0] + "\t" + samples[1] + "\t" + samples[2] + "\t" + samples[3] + "\t" + saveSpeed3D + "\t" + saveAverageAcc + "\t" + factorVelocity + "\t" + minSpeed3D + "\t" + minAverageAcc + "\t" + dt + "\t" + deltaWeg + "\t" + maxSpeed3D + "\t" + dxyz_w[0] + "\t" + dxyz_w[1] + "\t" + dxyz_w[2] + "\t" + dxtot + "\t" + dytot + "\t" + dztot + "\t" + V_fact + "\t" + AM_fact + "\t" + isStair + "\t" + mark + "\t" + c1 + "\t" + c2 + "\t" + c3 + "\t" + c4 + "\t" + c5 + "\t" + c6);
	}

	/**
	 * Prints all settings in four labelled groups; its parameters shadow the static fields of the
	 * same names.
	 */
	private void printParam(double V_PRECISION, double AM_PRECISION, double T_STEP_MIN, double T_STEP_MAX, double MIN_WEG, double MIN_INT, int ANZ_NULLWERTE, int LOOK_AHEAD, double SPEED_FACTOR_A, double SPEED_FACTOR_B, double SPEED_FACTOR_C, boolean IF_TREPPE, double STUFEN_HOEHE, double STUFEN_BREITE, double T_PRECISION, boolean GPS_ONLY, boolean GPS_DATA, boolean INIT_GPS_ANGLE, boolean GPS_CATCH, boolean GPS_RESTART, double INIT_ANGLE_DIST, double GPS_CATCH_RADIUS, double MAX_CATCH_RADIUS, double GPS_CATCH_ANGLE, double GPS_STAND_DEV, double GPS_MIN_HEADING, double GPS_STEP_DIFF, double GPS_CURV, int GPS_ANGLES, double gps_max_head_dif, double gps_min_av_angle, double gps_max_av_angle, double gps_qual_funct, boolean baro_only, boolean baro_data_fusion, int bstack, int bstepstack, double initial_height, double pos_interval, boolean bim_interaction, boolean angle_estimation, double start_distance) {
		System.out.println("General Parameters" + "\n" + "POS_INTERVAL" + "\t" + pos_interval + "\t" + "BIM_INTERACTION" + "\t" + bim_interaction + "\t" + "ANGLE_ESTIMATION" + "\t" + angle_estimation + "\t" + "START_DISTANCE" + "\t" + start_distance);
		System.out.println("Integration3Foot Parameters" + "\n" + "V_PRECISION" + "\t" + V_PRECISION + "\t" + "AM_PRECISION" + "\t" + AM_PRECISION + "\t" + "T_STEP_MIN" + "\t" + T_STEP_MIN + "\t" + "T_STEP_MAX" + "\t" + T_STEP_MAX + "\t" + "MIN_WEG" + "\t" + MIN_WEG + "\t" + "MIN_INT" + "\t" + MIN_INT + "\n" + "ANZ_NULLWERTE" + "\t" + ANZ_NULLWERTE + "\t" + "LOOK_AHEAD" + "\t" + LOOK_AHEAD + "\t" + "SPEED_FACTOR_A" + "\t" + SPEED_FACTOR_A + "\t" + "SPEED_FACTOR_B" + "\t" + SPEED_FACTOR_B + "\t" + "SPEED_FACTOR_C" + "\t" + SPEED_FACTOR_C + "\t" + "IF_TREPPE" + "\t" + IF_TREPPE + "\n" + "STUFEN_HOEHE" + "\t" + STUFEN_HOEHE + "\t" + "STUFEN_BREITE" + "\t" + STUFEN_BREITE + "\t" + "T_PRECISION" + "\t" + T_PRECISION);
		System.out.println("GPS Fusion Parameters" + "\n" + "GPS_ONLY" + "\t" + GPS_ONLY + "\t" + "GPS_DATA" + "\t" + GPS_DATA + "\t" + "INIT_GPS_ANGLE" + "\t" + INIT_GPS_ANGLE + "\t" + "GPS_CATCH" + "\t" + GPS_CATCH + "\t" + "GPS_RESTART" + "\t" + GPS_RESTART + "\t" + "INIT_ANGLE_DIST" + "\t" + INIT_ANGLE_DIST + "\n" + "GPS_CATCH_RADIUS" + "\t" + GPS_CATCH_RADIUS + "\t" + "MAX_CATCH_RADIUS" + "\t" + MAX_CATCH_RADIUS + "\t" + "GPS_CATCH_ANGLE" + "\t" + GPS_CATCH_ANGLE + "\t" + "GPS_STAND_DEV" + "\t" + GPS_STAND_DEV + "\t" + "GPS_MIN_HEADING" + "\t" + GPS_MIN_HEADING + "\t" + "GPS_STEP_DIFF" + "\t" + GPS_STEP_DIFF + "\n" + "GPS_CURV" + "\t" + GPS_CURV + "\t" + "GPS_ANGLES" + "\t" + GPS_ANGLES + "\t" + "GPS_MAX_HEAD_DIF" + "\t" + gps_max_head_dif + "\t" + "GPS_MIN_AV_ANGLE" + "\t" + gps_min_av_angle + "\t" + "GPS_MAX_AV_ANGLE" + "\t" + gps_max_av_angle + "\t" + "GPS_QUAL_FUNCT" + "\t" + gps_qual_funct);
		System.out.println("Barometer Fusion Parameters" + "\n" + "BARO_ONLY" + "\t" + baro_only + "\t" + "BARO_DATA_FUSION" + "\t" + baro_data_fusion + "\t" + "BSTACK" + "\t" + bstack + "\t" + "BSTEPSTACK" + "\t" + bstepstack + "\t" + "INITIAL_HEIGHT" + "\t" + initial_height);
	}
}
