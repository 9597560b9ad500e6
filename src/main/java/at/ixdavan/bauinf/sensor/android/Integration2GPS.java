package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step-based dead reckoning from acceleration samples. GPS heading and position corrections are
 * applied per step, and heights come from barometer or stair steps. Output rows are {time, x, y,
 * z}.
 */
public class Integration2GPS extends Integration
{
	private static final Logger log = Logger.getLogger(Integration2GPS.class);
	
	/**
	 * Mounting position of the sensor. Positions are written to the output
	 * only for the values 1 and 2.
	 */
	private static final int SENSOR_POSITION =        
		Prefs.getInt("android.Integration2Body.SENSOR_POSITION", 2);

	/**
	 * Min. acceleration difference to the peak sample for detection of steps
	 */
	private static final double A_DIFF  =        
			  Prefs.getDouble("android.Integration2Body.A_DIFF", 3.0);

	/**
	 * Min. time between 2 consecutive steps  
	 */
	private static final double T_DIFF  =        
			Prefs.getDouble("android.Integration2Body.T_DIFF", 0.6);
	
	private static final double T_DIFF_TREPPE  =        
			Prefs.getDouble("android.Integration2Body.T_DIFF_TREPPE", 0.5);

	/**
	 * Min. time between 2 consecutive steps   
	 */
	public static final double T_STEP_MIN  =        
			Prefs.getDouble("android.Integration2Body.T_STEP_MIN", 0.5);

	/**
	 * Min. distance between 2 subsequent steps 	 
	 */
	public static final double MIN_WEG =  
			Prefs.getDouble("android.Integration2Body.MIN_WEG", 0.3); 
	
	/**
	 * Time interval for accumulating variables between steps. [s]	 
	 */
	public static final double MIN_INT =  
			Prefs.getDouble("xsens.Integration3Foot.MIN_INT", 0.1); 
	
	/**
	 * Max. time between 2 conseqeuntive steps within a walk; otherwise it stops and begins
	 * anew accumulation of all integrated values.
	 */
	private static final double STEP_TIMEINTERVAL =   
			Prefs.getDouble("android.Integration2Body.STEP_TIMEINTERVAL", 1.2);
	
	/**
	 * Number of samples to check if a new extremal is reached.
	 */
	private static final int LOOK_AHEAD_FOR_EXTREMAL = 
			Prefs.getInt("android.Integration2Body.LOOK_AHEAD_FOR_EXTREMAL", 7);
	
	/**
	 * Index of first sample from start of a step
	 * from which the local velocity is integrated.
	 */
	private static final int NSTEPV_LOW =   
			Prefs.getInt("android.Integration2Body.NSTEPV_LOW", 5);
	
	/**
	 * Index of last sample from start of a step
	 * after which the local velocity is no longer integrated.
	 */
	private static final int NSTEPV_HIGH =  
			Prefs.getInt("android.Integration2Body.NSTEPV_HIGH", 30);

	
	/**
	 * Min. change of the local displacement between two steps
	 * above which a backward step is assumed.
	 */
	private static final double CHECK_V =   
			Prefs.getDouble("android.Integration2Body.CHECK_V", 0.1);
	
	/**
	 * Check if moving direction is changed. (true/false).
	 * It is checked if the local displacement integrated over the samples
	 * between NSTEPV_LOW and NSTEPV_HIGH grows by more than CHECK_V. 
	 * If yes, then direction is changed.
	 */
	private static final boolean CHECK_DIRECTION =     
			Prefs.getBoolean("android.Integration2Body.CHECK_DIRECTION", false);
	
	/**
	 * Enable stair handling 
	 */
	private static final boolean IF_TREPPE =     
			Prefs.getBoolean("android.Integration2Body.IF_TREPPE", true);
	
	/**
	 * Stair height, in [m] 
	 */
	private static final double STUFEN_HOEHE =    
			Prefs.getDouble("android.Integration2Body.STUFEN_HOEHE", 0.15);
	
	/**
	 * Stair width, in [m] 
	 */
	private static final double STUFEN_BREITE =   
			Prefs.getDouble("android.Integration2Body.STUFEN_BREITE", 0.3);
	
	/**
	 * Average length of a step, in [m]
	 */
	private static final double L_STEP =          
			Prefs.getDouble("android.Integration2Body.L_STEP", 0.9);

	/**
	 * Length of a step when walking backward, in [m]
	 */
	private static final double L_STEP_BACKWARD =  
			Prefs.getDouble("android.Integration2Body.L_STEP_BACKWARD", 0.6);
	
	/**
	 * Factor for stair reduction
	 */
	private static final double STUFEN_RED_FAKTOR =   
			Prefs.getDouble("android.Integration2Body.STUFEN_RED_FAKTOR", 0.8);
	
	
	// ======== Logging and GPS settings ============
	
	/**
	 * Log zero velocity update data.
	 */
	public static final boolean LOG_ZUPT = 
			Prefs.getBoolean("xsens.Integration3Foot.LOG_ZUPT", false);
	
	/**
	 * Print step data to the standard output.
	 */
	public static final boolean LOG_STEP = 
			Prefs.getBoolean("xsens.Integration3Foot.LOG_STEP", false);
	
	/**
	 * Print height data to the standard output.
	 */
	public static final boolean LOG_PRESSURE = 
			Prefs.getBoolean("xsens.Integration3Foot.LOG_PRESSURE", true);
	
	/**
	 * Output if data for position will be only from GPS, e.g. as reference data,
	 * or not only from IMU.
	 */
	public static final boolean GPS_ONLY = 
			Prefs.getBoolean("store_only_GPS_data", false);
	
	/**
	 * Output if data for position will be from GPS and IMU, 
	 * or not only from IMU.
	 */
	public static final boolean GPS_DATA = 
			Prefs.getBoolean("GPS_data_are_available", true);
	
	/**
	 * Determine if initial angle estimation from GPS data shall be used. 
	 */
	public static final boolean INIT_GPS_ANGLE = 
			Prefs.getBoolean("GPS_initial_angle_estimation", true);
	
	/**
	 * Determine if position catching from GPS data shall be used. 
	 */
	public static final boolean GPS_CATCH = 
			Prefs.getBoolean("GPS_position_catching", true);
	
	/**
	 * Determine if permanent angle correction from GPS data shall be used. 
	 */
	public static final boolean GPS_RESTART = 
			Prefs.getBoolean("GPS_permanent_angle_estimation", true);
	
	/**
	 * Walked distance after which the correction matrix
	 * for the initial angle estimation will be determined. [m]
	 */
	public static final double INIT_ANGLE_DIST = 
			Prefs.getDouble("initial_angle_GPS_distance", 5);
	
	
	/**
	 * Initial radius for GPS catch. 
	 * If GPS_CATCH is true, a catch may be performed with 
	 * proper heading estimation. [m]
	 */
	public static final double GPS_CATCH_RADIUS = 
			Prefs.getDouble("catch_radius_for_GPS", 1.0);
	
	/**
	 * Maximum radius for possible GPS catch. 
	 * If GPS_CATCH is true, a catch may be performed with 
	 * proper heading estimation. [m]
	 */
	public static final double MAX_CATCH_RADIUS = 
			Prefs.getDouble("maximum_catch_for_GPS", 7.0);
	
	/**
	 * GPS quality parameter for variation of maximum radius
	 */
	public static final double GPS_QUAL_FUNCT =	
			Prefs.getDouble("GPS_quality_parameter", 1.3);
	
	/**
	 * Max. angle diff. between current moving direction and given direction from GPS. [rad]
	 */
	public static final double GPS_CATCH_ANGLE = 
			Prefs.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
	
	/**
	 * Value of the average angles for permanent angle corrections. 
	 * The minimum average is 0.14 rad by default  
	 */
	public static final double GPS_MIN_AV_ANGLE =  
			Prefs.getDouble("minimum_average_angles", 0.14);
	
	/**
	 * Value of the average angles for permanent angle corrections. 
	 * The maximum average is 14.3° or 0.25 rad  
	 */
	public static final double GPS_MAX_AV_ANGLE =  
			Prefs.getDouble("maximum_average_angles", 0.25);
	
	/**
	 * Value of the standard deviation for permanent angle corrections 
	 * in rad units
	 */
	public static final double GPS_STAND_DEV =
			Prefs.getDouble("standard_deviation_threshold", 0.15);
	
	/**
	 * Minimum value of the resulting angle correction [deg]
	 */
	public static final double GPS_MIN_HEADING =	
			Prefs.getDouble("minimum_heading_threshold", 18.0);
	
	/**
	 * Maximum value of the heading difference between two 
	 * velocity vectors. 0.05 rad = 2.865 deg
	 */
	public static final double GPS_MAX_HEAD_DIF =	
			Prefs.getDouble("maximum_heading_difference_threshold", 0.05);
	
	/**
	 * Maximum value of the difference between the previous and 
	 * the current step
	 */
	public static final double GPS_STEP_DIFF =
			Prefs.getDouble("step_length_threshold_for_GPS", 0.55);
	
	/**
	 * Maximum value for the curvature in the current GPS trajectory
	 */
	public static final double GPS_CURV = 	
			Prefs.getDouble("curvature_threshold_for_GPS", 0.02);
	
	/**
	 * Number of stored values for the angle calibration
	 */
	public static final int	GPS_ANGLES =  
			Prefs.getInt("number_of_values_for_angle_calibrations", 5);
	
	
	// ======== Settings for Barometer =============
	
	public static final boolean BARO_ONLY = 
			Prefs.getBoolean("store_only_baro_data", true);
	
	public static final boolean BARO_DATA_FUSION = 
			Prefs.getBoolean("do_Baro_data_fusion", false);
	
	/**
	 * Stack size for barometer filter 
	 */
	public static final int BSTACK = 
			Prefs.getInt("size_of_barometer_stack", 5);
	
	/**
	 * Stack size for barometer filter in a step
	 */
	public static final int BSTEPSTACK = 
			Prefs.getInt("size_of_vertical_step_stack", 3);
	
	/**
	 * Inital height over the ground. [m]
	 */
	public static final double INITIAL_HEIGHT =
			Prefs.getDouble("initial_height", 2.6);
	
	/**
	 * Minimum distance between outputed position values. [m]
	 */
	public static final double POS_INTERVAL =
			Prefs.getDouble("position_filter_minimal_distance", 0.5);
	
	public static final boolean BIM_INTERACTION =
			Prefs.getBoolean("do_plausibility_check", false);
	
	public static final boolean ANGLE_ESTIMATION =
			Prefs.getBoolean("perform_initial_angle_estimation", false);
	
	/**
	 * The distance for calculation of the initial heading [m]
	 */
	public static final double START_DISTANCE =
			Prefs.getDouble("initial_angle_test_distance", 3);
	
	
	
	private int nAllStep;
	private int nstep;
	private int nstepv;
	private int nxsi;
	private Calibration calib = new Calibration();
	private double xsi_m;
	private double xsi_old = 0.0;
	private double dt = 1.0;
	private double dx;
	private double dxtot;
	private double angle = 0.0; 
	private double dy;
	private double dytot;	
	private double dz;
	private double ds_w = 0.0;
	private double ztot;
	private double xtot;
	private double xtot_old;
	private double ytot;
	private double ytot_old;
	private double dztot = Prefs.getDouble("android.Integration2Body.STOCKWERKS_NIVEAU", 0.0);
	private double dstot;
	private double[] dxyz_w = {0.0, 0.0, 0.0};
	private double vZ2_Min = 100000.0;
	private double vZ;
	private double dtr = L_STEP;
	private double dtstep = T_DIFF;
	private double dtl;
	private double dv_local;
	private double dv_local_old;
	private double dvm_local;
	private double dvm_local_old;
	private boolean step = false;
	
	private boolean startDirectionGPS = false;
	private boolean currentGPSDirection = true;
	
	private double xPosGPS;
	private double yPosGPS;
	private double xPosIMU;
	private double yPosIMU;
	
	private int nGPS = 0;
	private int parCounter = 0;
	private int nRealStep = 0;
	private int corrCounter = 0;
	
	private double xGPS_Old;
	private double yGPS_Old;
	private double xGPS_Start = 0.0;
	private double yGPS_Start = 0.0;
	private double s0X;
	private double s0Y;
	private double distance = 0.0;
	private double deltaWeg = 0.0;
	private double r11 = 1.0;
	private double r12 = 0.0;
	private double r21 = 0.0;
	private double r22 = 1.0;
	private double r11_loc = 1.0;
	private double r12_loc = 0.0;
	private double r21_loc = 0.0;
	private double r22_loc = 1.0;	
	private double xtot_Start;
	private double ytot_Start;
	private double xtot_End;
	private double ytot_End;
	private double[] xy_GPS = {0.0, 0.0, 0.0};    // x and y from GPS data
	private double avLastAngles;
	private double standDev;
	private double fact1;
	private double fact2;
	private double fact;
	private double avCurvature;
	private double[] xy = new double[4];
	private double stepLengthGPS;
	private double stepLengthIMU;
	private double stepLengthDiff;
	private double dxIMU_GPS;
	private double dyIMU_GPS;
	private double radIMU_GPS;
	private double radi_old;
	private double radDev;
	private double radD_old;
	private double curvature;
	private double catchGPS;
	private double r12_test;
	
	private double angleIMU;
	private double angleGPS;
	private double angleDiff;
	private double factorGPS;
	
	/**
	 * averageValue(lastAngles, 3) needs GPS_ANGLES ≥ 3.
	 */
	private double[] lastAngles = new double[GPS_ANGLES];
	private double[] lastCurvatures = new double[GPS_ANGLES];
	private double[][] lastCoordinates;
	
	{
		// Each row holds {xtot, ytot, gpsX, gpsY}, newest first.
		int[] resdim = {GPS_ANGLES, 4};
		lastCoordinates = (double[][]) Array.newInstance(double.class, resdim);
	}
	
	
	// ========= Baro Parameter =========
	private double validBaro = 0.0;
	private double height;
	private double startBaro;
	
	private double[] lastBaros = new double[BSTACK];
	private double[] lastHeight = new double[BSTEPSTACK];
	
	
	/* Für Debugging */
	private ArrayList<double[]> data_v = new ArrayList<double[]>();
	private ArrayList<double[]> data_d = new ArrayList<double[]>();
	private double[] last_data_d = {0.0, 0.0, 0.0, 0.0};

	
	@Override
	public int getNumOfSamplesNeeded()
	{
		// Sample 0 is the previous sample, sample 1 is the peak candidate, and samples 2 to
		// LOOK_AHEAD+1 are the look-ahead. With the default of 7, that is 9 samples.
		return LOOK_AHEAD_FOR_EXTREMAL + 2;
	}
	
	@Override
	protected Calibration getCalibration()
	{
		return calib;
	}
	
	@Override
	public boolean calibrationInitialized()
	{
		return calib.getStartwerte() != null;
	}
	
	@Override
	public void initCalibration(ArrayList<double[]> samples)
	{
		// Calibration is set up once; later calls are ignored.
		if (calibrationInitialized()) return;
		calib.setupInitialValue(samples);
	}
	
	public ArrayList<double[]> getDataV(){
		return data_v;
	}
	
	public ArrayList<double[]> getDataD(){
		return data_d;
	}
	
	
	@Override
	public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> accSamples)
	{
		setupForMainLoop(accSamples);
		ArrayList<double[]> data_p = new ArrayList<double[]>();
		
		// With GPS heading estimation off, the initial heading counts as already set, so the
		// estimation block never runs.
		if (GPS_DATA && !INIT_GPS_ANGLE) {
			startDirectionGPS = true;
		}
		
		while (accSamples.size() > 0)
		{
			shiftSamplesAndAddNextFromList(accSamples);
			
			double dtime = samples.get(1)[0] - samples.get(0)[0];

			double diff = 0.0;
			boolean foundExtremal = true;
			
			double[] s0 = samples.get(0);
			double[] s1 = samples.get(1);
			
			/*
			 *  take new GPS signals
			 */
			if (GPS_DATA){
				// GPS is used only when column 17 is nonzero in both samples. Columns 18 and 19
				// hold the coordinates.
				if (s0[17] != 0.0 && s1[17] != 0.0){
					
					// x and y GPS positions at the begin of predition step
					if (nGPS == 0){
						// The first GPS fix becomes the local origin. All later GPS positions are
						// offsets from it.
						s0X = s0[18];
						s0Y = s0[19];
					}
						
					Coordinate coord1 = new Coordinate(s0[18],s0[19]);
					Coordinate coord2 = new Coordinate(s1[18],s1[19]);
					Vector2D geoVector = coord1.getDelta2D(coord2);
			
					Coordinate coordStart = new Coordinate(s0X, s0Y);
	
					// Position of the current coordinates calculated in local coordinate system
					Vector2D cCoord1 = coordStart.getDelta2D(coord1);
					Vector2D cCoord2 = coordStart.getDelta2D(coord2);
	
					nGPS = nGPS + 1;
					distance = distance + geoVector.norm();
	
					if (geoVector.x != 0 && geoVector.y != 0)
					{
						// x_GPS = x_n + x_u * (s1[0] - dt) / dtime
						xy_GPS[0] = 
								(cCoord2.x - cCoord1.x) * (samples.get(1)[0] - s1[0]) / dtime
								+ cCoord2.x;
						
						// y_GPS = y_n + y_u * (s1[0] - dt) / dtime
						xy_GPS[1] = 
								(cCoord2.y - cCoord1.y) * (samples.get(1)[0] - s1[0]) / dtime
								+ cCoord2.y;
					}       
				}
			}
			
			
			/*
			 *  Take the baro data
			 *  Include barometer stack
			 *  check the height of the current data
			 */
			if (BARO_DATA_FUSION || BARO_ONLY){
	
				// Set start values
				if (nstep == 0){
					if (samples.get(0)[20] != 0.0){
						startBaro = samples.get(0)[20];
					}
					
					validBaro = startBaro;
					for (int counter3 = 0; counter3 < BSTACK; counter3++){
						lastBaros[counter3] = validBaro;
					}
					
					ztot = INITIAL_HEIGHT;
				}
				
				// Select the valid barometer data	
				if (samples.get(1)[20] > 80000){
					// If no valid reading has been seen yet, the first one becomes the height
					// reference.
					if (validBaro == 0.0){
						startBaro = samples.get(1)[20];
					}
					validBaro = samples.get(1)[20];					
					
					//  Use a barometer stack hat for evaluating new data 
					fillStack(lastBaros, BSTACK, samples.get(1)[20]);
					//New data is valid
					for (int counter3 = 0; counter3 < BSTACK; counter3++){
						// Entries below the threshold, such as the zero seeds from a missing start
						// value, are replaced so they cannot pull the average down.
						if (lastBaros[counter3] < 80000){
							lastBaros[counter3] = validBaro;
						}
					}
				}
				else {
					fillStack(lastBaros, BSTACK, validBaro);
					// New data is unacceptable, use old (and valid) data instead
				}	
			}
			
			
			
			// Column 3 must exceed 2 before sample 1 can be a peak.
			if (samples.get(1)[3] <= 2)		 // aMaxIst <= 2
			{
				foundExtremal = false;
			}
			int counter = 2;
			// Sample 1 counts as a peak only if none of the look-ahead samples is larger. diff is
			// the largest drop from the peak within the window.
			while (foundExtremal && counter < LOOK_AHEAD_FOR_EXTREMAL + 2)
			{
				if (samples.get(counter)[3] > samples.get(1)[3])
				{
					foundExtremal = false;
				}
				
				// Calculation of the velocity between in 3D
				double dacc2 = (samples.get(counter - 1)[3] + samples.get(counter)[3]) / 2;
				double dti = samples.get(counter)[0] - samples.get(counter - 1)[0];
				vZ = vZ + dacc2 * dti;
				vZ2_Min = Math.min(vZ2_Min, vZ * vZ);
				
				diff = Math.max(diff, Math.abs(samples.get(1)[3] - samples.get(counter)[3]));  // 1 enthält das Maximum
				counter++;
			}
			
			dtstep = T_DIFF;
    	    if (isStairReachable()) {
    	    	dtstep = T_DIFF_TREPPE;
    	    }
			
			/* A step is detected if a peak with a sufficient acceleration difference
			 * is found and enough time has passed since the last step
			 */
			if (foundExtremal && (diff > A_DIFF) && (dt > dtstep))
			{
				/* Set step checker to true */
				step = true;
				
				// The average is replaced at once by the current heading, so a zero nxsi has no
				// effect on the result.
				xsi_m = xsi_m/nxsi;
				// Column 12 is a heading in degrees.
				angle = s0[12] * Math.PI    / 180;   
				xsi_m = angle;    // Benutze immer den aktuallen Winkel

					// Before the first step, the displacement and local-velocity sums are cleared
					// so movement before walking is ignored.
					if (nstep < 1){
						for (int counter3 = 0; counter3 < 3; counter3++){
							dxyz_w[counter3] = 0.0;
						}
						dv_local = 0.0;
						dv_local_old = 0.0;
						dvm_local = 0.0;
						dvm_local_old = 0.0;
					}
					
					// dh is the vertical displacement integrated since the last step. With the
					// defaults, a step counts as a stair once dh reaches 0.8 · 0.15 = 0.12 m.
					double dh = Math.abs(dxyz_w[2]);		// Stufenhöhe
					
					// The user walks horizontally 
					if ((!IF_TREPPE && !isStairReachable()) || dh < STUFEN_RED_FAKTOR * STUFEN_HOEHE)
					{
						dtr = L_STEP;
						
						// Check walking back
						if (CHECK_DIRECTION) {   
							if (dvm_local - dvm_local_old > CHECK_V && nstep > 2)
							{
								dtr = -L_STEP_BACKWARD;
							}
						}
						
						// Reihenfolge wichtig
						if (nstep > 0){
							// The step is shortened by half the heading change since the last
							// step. For example, 0.9 m after a 60° turn becomes 0.9·cos 30° ≈ 0.78
							// m. The abs keeps the backward sign set above, so this must come
							// after that check. It is skipped on the first step, because xsi_old
							// has no earlier heading yet.
							dtr = dtr * Math.abs(Math.cos((xsi_m - xsi_old)/2));	// In xsi_delta den aktuellen winkel ziehen
						}
						dx = Math.cos(angle) * dtr;
						dy = Math.sin(angle) * dtr;						
						dz = 0;
					}
					else    // The user walks stairs
					{
						dtr = STUFEN_BREITE;    // Wenn Treppe wird angenommen Fuß setzt auf
						dx = Math.cos(angle) * dtr;
						dy = Math.sin(angle) * dtr;
						// dz has the opposite sign of the integrated vertical displacement and
						// always has the size of one stair. For example, dxyz_w[2] = -0.2 gives dz
						// = +0.15.
						dz = -dxyz_w[2]/dh * STUFEN_HOEHE;
					}
					// dstot grows for every detected step, including those rejected below. It
					// drives the GPS distance thresholds.
					dstot = dstot + dtr;         //Schrittlänge auf den Weg aufsummiert
				    nstep++;
				    deltaWeg = Math.sqrt(dxyz_w[0]*dxyz_w[0] + dxyz_w[1]*dxyz_w[1] + dxyz_w[2]*dxyz_w[2]);
				    
				    // End of a step, update the position
					if (dt > T_STEP_MIN && deltaWeg > MIN_WEG){    // Wenn kein Fehlstep
						
						// Only steps with enough time and distance move the position. nRealStep
						// and nAllStep count only these steps.
						nRealStep++;
						nAllStep++;
						xtot_old = xtot;
						ytot_old = ytot;
						
						radi_old = radIMU_GPS;
						radD_old = radDev;
						
						/*
						 * Include barometer here
						 */
						if ((BARO_DATA_FUSION || BARO_ONLY) && validBaro != 0.0){
							
							// Include single barometer value
							height = - (averageValue(lastBaros, BSTACK) - startBaro)*0.08;
							
							//Include height over one step since from the last step
							fillStack(lastHeight, BSTEPSTACK, height);
							// The height is smoothed over the last BSTEPSTACK steps.
							height = averageValue(lastHeight, BSTEPSTACK);

							
						}
						
						/*
						 * Alternating the x y
						 * Include additional data points in sensor integration,
						 * in case that a sensor data frame takes more than two steps:
						 * the movement since the last step is split into intervals of MIN_INT.
						 */
						 int interval = (int) Math.max(1, dt/MIN_INT);
						 // The displacement is split into intervals of about MIN_INT. For example,
						 // dt = 0.75 s with MIN_INT = 0.1 gives 7 intervals, each one seventh of
						 // dxyz_w. The Math.max keeps at least one interval when dt < MIN_INT.
						 double dti = dt / interval;
						 double dts = samples.get(1)[0] - dt;
						 double dx_rot;
						 double dy_rot;
						 // These locals hide the fields dx, dy and dz. The position moves by the
						 // integrated displacement dxyz_w, split evenly. The step-model dx, dy and
						 // dz set above are not used here.
						 double dx = dxyz_w[0] / interval;
						 double dy = dxyz_w[1] / interval;
						 double dz = dxyz_w[2] / interval;
						 for (int counter3 = 0; counter3 < interval; counter3++){
							
							// Apply the local rotation from the GPS heading correction
							if (GPS_RESTART && GPS_DATA){  
								// The local GPS correction rotates each new increment before it is
								// summed, so it only bends the track from now on. The global
								// rotation r below rotates the whole summed track.
								dx_rot = r11_loc * dx + r12_loc * dy;
								dy_rot = r21_loc * dx + r22_loc * dy;
								
								dxtot = dxtot + dx_rot;     // Summiere die Strecken zusammen
								dytot = dytot + dy_rot;
							}
							else{
							
								dxtot = dxtot + dx;     // Summiere die Strecken zusammen
								dytot = dytot + dy;
							}
							
							xtot = r11 * dxtot + r12 * dytot;
							ytot = r21 * dxtot + r22 * dytot;

							dztot = dztot + dz;
							dts = dts + dti;
							
							// Set height values
							if (!BARO_DATA_FUSION && !BARO_ONLY) {
								ztot = INITIAL_HEIGHT + dztot;
							}
							// Using barometer
							if (BARO_DATA_FUSION && validBaro != 0.0 && dxyz_w[2] != 0.0)
							{
								ztot = INITIAL_HEIGHT + height;	
							}
							// Only barometer
							if (BARO_ONLY && validBaro != 0.0)
							{
								ztot = INITIAL_HEIGHT + height;
							}	
							
							// Intermediate points are written for every interval but the last. The
							// final point of the step is written after the GPS correction below.
							if (!GPS_ONLY && counter3 != interval - 1){
								if (SENSOR_POSITION == 1) data_p.add(new double[]{samples.get(0)[0], ytot, xtot, ztot});
								if (SENSOR_POSITION == 2) data_p.add(new double[]{samples.get(0)[0], -ytot, xtot, ztot});
							}
							
						 }

					    /*
					     *  Get the values for heading and distance between GPS points 
					     *  calculated with IMU and GPS signals.  
					     */
					    if (GPS_DATA && nGPS != 0 && dstot > 2 * INIT_ANGLE_DIST){
					    	// Angles between two previous positions using IMU signal
							angleIMU = Math.atan2(xtot - xtot_old, ytot_old - ytot);							
							// The IMU displacement is turned into GPS axes (east = x, north = -y)
							// so that atan2 compares the same frame as angleGPS.
							stepLengthIMU = Math.hypot(xtot - xtot_old, ytot_old - ytot);
							
							// Angles between two previous positions using GPS signal
							angleGPS = Math.atan2(xy_GPS[1] - yGPS_Old, xy_GPS[0] - xGPS_Old);
							stepLengthGPS = Math.hypot(xy_GPS[1] - yGPS_Old, xy_GPS[0] - xGPS_Old);
				
							// Heading difference between the IMU and the GPS positions
							angleDiff = Math.abs(angleIMU - angleGPS);
							// This wraps the difference into [0, π], so headings just either side
							// of ±π compare as close.
							if (angleDiff > Math.PI){
								angleDiff = 2 * Math.PI - angleDiff;
							}
							stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);
					
							// IMU y points along negative GPS x, so adding ytot gives the x offset
							// between IMU and GPS.
							dxIMU_GPS = xy_GPS[0] + ytot;
							dyIMU_GPS = xy_GPS[1] - xtot;
							radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
							// radDev and curvature are the first and second differences of the
							// IMU–GPS distance per step length. They use the distances saved
							// before this step.
							radDev = (radIMU_GPS - radi_old) / dtr;
							curvature = (radDev - radD_old) / dtr;
							
							// Positions of IMU and GPS position
							xy[0] = xtot;
							xy[1] = ytot;
							xy[2] = xy_GPS[0];
							xy[3] = xy_GPS[1];
							
							corrCounter++;
							
							// Fill stack with coordinates
							fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
							
							// Fill stack with angle difference
							fillStack(lastAngles, GPS_ANGLES, angleDiff);
					        
							//	Calculate the average (last three) heading difference between the IMU and the GPS positions
							avLastAngles = averageValue(lastAngles, 3);
							
							// Calculate the standard deviation for the heading difference between the IMU and the GPS positions
							standDev = standardDeviation(lastAngles, GPS_ANGLES);
							
							// Fill stack with curvature differences
							fillStack(lastCurvatures, GPS_ANGLES, curvature);
							
							// Calculate the average curvatures
							avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
					        
					        // fact1 and fact2 each run linearly from GPS_QUAL_FUNCT at 0 down to 1
					        // at their threshold, and stay at 1 above it. With standDev = 0.075,
					        // fact1 = 1.3 − 0.3·0.5 = 1.15. The largest correction radius is
					        // therefore 7 · 1.3 · 1.3 ≈ 11.8 m.
					        fact = GPS_QUAL_FUNCT;
					        //  Changes of angle standard deviation
					        if (standDev <= GPS_STAND_DEV){
					        	fact1 =  fact + (1 - fact) * standDev/GPS_STAND_DEV; }
					        else { fact1 = 1;}

		      				// Changes of the average curvature
		      				if (Math.abs(avCurvature) <= GPS_CURV){
		      					fact2 = fact + (1 - fact) * (Math.abs(avCurvature)/GPS_CURV); }
		       				else {fact2 = 1;}
		      				
		      				xGPS_Old = xy_GPS[0];
		      				yGPS_Old = xy_GPS[1];

					        if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF){
					        	parCounter += 1;
					        }
					        else {
					        	parCounter = 0;}
							
					        factorGPS = parCounter;
					        // The catch radius grows by GPS_CATCH_RADIUS for each step in a row
					        // where the heading and step length agree. For example, 3 matching
					        // steps give 3 m, up to MAX_CATCH_RADIUS. One mismatch sets it back to
					        // 0.
					        catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);
					        
					        /*
					         * 	GPS catch routine:
					         *  the position is moved to the GPS point if the headings of
					         *  IMU and GPS match and the GPS point lies within the catch radius.
					         */
				        
					        if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS){
					        	parCounter = 0;
					        	// The catch moves the position onto the GPS point in the IMU axes
					        	// (IMU x is GPS y, IMU y is negative GPS x). dxtot and dytot are
					        	// then rebuilt with the transpose of r, so the next r·(dxtot,
					        	// dytot) gives back this point. That only works while r keeps the
					        	// rotation form r22 = r11 and r21 = -r12.
					        	xtot = xy_GPS[1];
					        	ytot = -xy_GPS[0];
					        	dxtot = r11 * xtot + r21 * ytot;
					        	dytot = r12 * xtot + r22 * ytot;
					        }	
					        /*
				        	 * Condition for permanent heading estimation
				        	 */
					        else if (GPS_RESTART && Math.abs(avCurvature) <= GPS_CURV 
					        		 && corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS * fact1 * fact2
					      		     && standDev < GPS_STAND_DEV 
					      		     && avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE	 ){
					        	
				        		parCounter = 0;
				        		corrCounter = 0;
					        	xtot = xy_GPS[1];
				        		ytot = - xy_GPS[0];
					        	dxtot = r11 * xtot + r21 * ytot;
					        	dytot = r12 * xtot + r22 * ytot;
		
					        	// The stack is newest first, so the last row holds the oldest
					        	// stored IMU and GPS positions.
					        	xtot_Start = lastCoordinates[GPS_ANGLES-1][0];
					        	ytot_Start = lastCoordinates[GPS_ANGLES-1][1];
					        	xGPS_Start = lastCoordinates[GPS_ANGLES-1][2];
					        	yGPS_Start = lastCoordinates[GPS_ANGLES-1][3];
					        	xtot_End = lastCoordinates[0][0];
					        	ytot_End = lastCoordinates[0][1];
					        	
					        	//	Calculate the direction for the GPS signal
					        	double dxStartGPS, dyStartGPS;
					        	dxStartGPS = xy_GPS[0] - xGPS_Start;
					        	dyStartGPS = xy_GPS[1] - yGPS_Start;
					        	xPosGPS = dxStartGPS / Math.hypot(dxStartGPS, dyStartGPS);
					        	yPosGPS = dyStartGPS / Math.hypot(dxStartGPS, dyStartGPS);
					        	
					        	//	Calculate the direction for the IMU signal
					        	double dxtotStart, dytotStart;
					        	dxtotStart = xtot_End - xtot_Start;
					        	dytotStart = ytot_Start - ytot_End;
					        	xPosIMU = dytotStart / Math.hypot(dxtotStart, dytotStart);
					        	yPosIMU = dxtotStart / Math.hypot(dxtotStart, dytotStart);
					        	
					        	// This solves the 2x2 rotation that maps the unit IMU direction
					        	// over the stacked steps onto the unit GPS direction. Both
					        	// directions run from the oldest stack entry to now. An xPosIMU of
					        	// zero divides by zero.
					        	r12_test = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
					        	// Clearing currentGPSDirection marks a pending local correction.
					        	// It is checked and applied after this step's position is written.
					        	if ( (Math.abs(r12_test - r12)-angleDiff) < GPS_MAX_HEAD_DIF){	
					        		currentGPSDirection = false;
	                        	}
					        }
					    }
					    
					    
						// Rows are {time, ytot, xtot, ztot}. Sensor position 2 negates y, and any
						// other position writes no IMU rows.
						if (!GPS_ONLY){
							if (SENSOR_POSITION == 1) data_p.add(new double[]{samples.get(0)[0], ytot, xtot, ztot});
							if (SENSOR_POSITION == 2) data_p.add(new double[]{samples.get(0)[0], -ytot, xtot, ztot});
						}
						else data_p.add(new double[]{samples.get(0)[0], xy_GPS[0], xy_GPS[1], ztot});
						
						if (GPS_DATA){
							// Initial heading estimation from GPS data
							if (INIT_GPS_ANGLE && !startDirectionGPS && dstot >= INIT_ANGLE_DIST){
								startDirectionGPS = true;
								if (nGPS != 0){
									xPosGPS = xy_GPS[0] / Math.hypot(xy_GPS[0], xy_GPS[1]);
									yPosGPS = xy_GPS[1] / Math.hypot(xy_GPS[0], xy_GPS[1]);
									xPosIMU = -dytot / Math.hypot(dxtot, dytot);
									yPosIMU = dxtot / Math.hypot(dxtot, dytot);
									// This is the initial rotation from the total IMU track to the
									// GPS position relative to the GPS origin. r12 is solved
									// first, r11 follows from the first row, and r21 and r22 come
									// from the rotation form. It runs only once, when
									// startDirectionGPS is first set.
									r12 = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
									r21 = -r12;
									r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
									r22 = r11;
								}
							}
							// Permanent heading correction from GPS data
							if (GPS_RESTART && !currentGPSDirection){
								currentGPSDirection = true;
								// The local correction is applied only if its angle reaches
								// GPS_MIN_HEADING minus the current IMU–GPS distance, or if the
								// heading error is large on average. For example, 18 − 5 m gives
								// 13°.
								if (nGPS != 0 && (Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS
										|| avLastAngles > GPS_MAX_AV_ANGLE)){
									r12_loc = r12_test;
									r21_loc = -r12_loc;
									r11_loc = (xPosGPS - yPosIMU * r12_loc) / xPosIMU;
									r22_loc = r11_loc;
								}
							}
						}
                        
						if (LOG_STEP){	
							printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, INITIAL_HEIGHT + dztot, radIMU_GPS, xy_GPS[0], xy_GPS[1],
									angleIMU, angleGPS, angleDiff, catchGPS,
									stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev, r11, r11_loc,
									avCurvature, avLastAngles, MAX_CATCH_RADIUS * fact1 * fact2);
						}
						if (LOG_PRESSURE){
							printHeight(samples.get(1), nAllStep, dt, angle, xtot, ytot, dztot + INITIAL_HEIGHT, ztot);
						}
				  }
					
				// Reset variables and prepare for next step
				xsi_old = xsi_m;
				xsi_m = 0.0;
				nxsi = 0;
				dtl = 0.0;
				dx = 0.0;
				dy = 0.0;
				dz = 0.0;
				dvm_local_old = dvm_local;
				dvm_local = 0.0;
				nstepv = 0;
				dt = 0.0;
				for (int counter3 = 0; counter3 < 3; counter3++){
					dxyz_w[counter3] = 0.0;
				}
			}
			else     // no step
			{
				dtl += dtime;
				// If no step comes within STEP_TIMEINTERVAL, heading and timing are reset. The
				// next step then needs dt > dtstep again from zero.
				if (dt < STEP_TIMEINTERVAL)
				{
					dt += dtime;
					nxsi++;
					xsi_m += samples.get(1)[12] * Math.PI    / 180;
				}
				else
				{
					xsi_m = 0.0;
					nxsi = 0;
					dvm_local_old = dvm_local;
					dvm_local = 0.0;
					nstepv = 0;
					dt = 0.0;
				}
			}
			
			/*
			 * Integrating acceleration in x, y, z to receive velocities [m/s]
			 */
			double[] newSampleV = new double[4];
			newSampleV[0] = samples.get(1)[0];  // t
			newSampleV[1] = 0.0;
			newSampleV[2] = 0.0;
			newSampleV[3] = 0.0;
			
			double[] data_d_sample = null;
			if (log.isDebugEnabled())
			{
				data_d_sample = new double[newSampleV.length];
				System.arraycopy(newSampleV, 0, data_d_sample, 0, newSampleV.length);
			}
			
			for (int col = 1; col < 4; col++)  // [x, y and z]  
			{
				double dacc2 = (samples.get(1)[col] + samples.get(0)[col]) / 2;
				newSampleV[col] = lastResult_inta[col] + dacc2 * dtime;
				
				// At the beginning of each step the vertical velocity
				// and the vertical displacement are set to 0
				if (step)
				{
					// At a step, vertical velocity and displacement restart at zero. The flag is
					// cleared only after the z column is handled.
					if (col == 3)
					{
						newSampleV[3] = 0.0;
						dxyz_w[2] = 0.0;
						step = false;
					}
				}
				
				double dacc3 = (newSampleV[col] + lastResult_inta[col]) / 2;
				
				if (log.isDebugEnabled())
					data_d_sample[col] = last_data_d[col] + dacc3 * dtime;
				
				// dxyz_w holds the displacement since the last step and is cleared at every step.
				dxyz_w[col-1] = dxyz_w[col-1] + dacc3 *  dtime;   // Checking the direction changing in each step
			}
			
			if (log.isDebugEnabled()){
				double[] data_v_sample = new double[newSampleV.length];
				System.arraycopy(newSampleV, 0, data_v_sample, 0, newSampleV.length);
				data_v.add(data_v_sample);
				data_d.add(data_d_sample);
				last_data_d = data_d_sample;	
			}
					
			// Integrate the local velocity between NSTEPV_LOW and NSTEPV_HIGH samples of a step
			if (nstepv < NSTEPV_HIGH){
				// Only samples NSTEPV_LOW+1 to NSTEPV_HIGH−1 after a step are counted (6 to 29
				// with the defaults). Column 5 is integrated twice.
				if (nstepv > NSTEPV_LOW) {
					dv_local = dv_local + (samples.get(1)[5] + samples.get(0)[5]) * dtime/2;
					dvm_local = dvm_local + (dv_local + dv_local_old) * dtime/2;
					dv_local_old = dv_local;
				}
				nstepv = nstepv + 1;
			}
					
			// Save old velocities to last velocities in local array	
			lastResult_inta = newSampleV;
			
			// Each peak search starts its vertical velocity from the latest integrated value.
			vZ = lastResult_inta[3];

		}
		return data_p;	//Output = positions, x and y trajectory	
	}
		
	/**
	 * This is a shift register: the new value goes to index 0 and the oldest is dropped. nValues
	 * must not exceed the array length.
	 */
	private static void fillStack(double[] stack, int nValues, double newValue){
		for (int counter = nValues - 1; counter >= 1; counter--) {
			stack[counter] = stack[counter - 1];
		}
		stack[0] = newValue;
	}
		
	private static void fillCoordStack(double[][] stack, int nValues, double[] newValue){
		for (int count = 0; count < 4; count++) {
			for (int counter = nValues - 1; counter >= 1; counter--){
					stack[counter][count] = stack[counter - 1][count];
			}
			stack[0][count] = newValue[count];
		}
	}
	
	public static double standardDeviation(double[] values, int nValues){

		double avValue = averageValue(values, nValues);
		double sum2 = 0.0;
		for (int counter = 0; counter < nValues; counter++) {
			sum2 += Math.pow(values[counter] - avValue, 2);
		}
		// This is the sample deviation (n − 1). An nValues of 1 gives 0/0, which is NaN.
		double standDev = Math.sqrt(sum2/(nValues - 1));
		return standDev;
	}
		
	public static double averageValue(double[] values, int nValues){	
		double avValue = 0.0;
		for (int counter = 0; counter < nValues; counter++) {
			avValue += values[counter];
		}
		// An nValues of 0 returns NaN.
		return avValue / nValues;
	}

	public void printSteps(double time, int nAllStep, double dt, double dstot,
			double xtot, double ytot, double ztot, double dztot, double radIMU_GPS, double x_GPS, double y_GPS, 
			double angleIMU, double angleGPS, double angleDiff, double catchGPS,
			double stepLengthIMU, double stepLengthGPS, double stepLengthDiff, double standDev,
			double r11, double r11_loc, double avCurvature, double avLastAngles, double radHeading)
	{	
		
		// -ytot is printed before xtot, the same axis order as the position output.
		System.out.println("Step\t" + time + "\t" + nAllStep + "\t" + dt + "\t" + dstot + "\t" + -ytot + "\t" + xtot + "\t"
				+ ztot + "\t" + dztot + "\t" + radIMU_GPS + "\t" + x_GPS + "\t" + y_GPS + "\t"
				+ Math.toDegrees(angleIMU) + "\t" + Math.toDegrees(angleGPS) + "\t" + angleDiff + "\t"
				+ catchGPS + "\t" + stepLengthIMU + "\t" + stepLengthGPS + "\t" + stepLengthDiff + "\t"
				+ standDev + "\t" + Math.toDegrees(Math.acos(r11)) + "\t" + Math.toDegrees(Math.acos(r11_loc)) + "\t"  
				+ avCurvature + "\t" + avLastAngles + "\t" + radHeading);    
	}
		
	public void printZUPT(int nstep, double[] samples, double saveSpeed3D,  
			double saveAverageAcc, double factorVelocity, double minSpeed3D, 
			double minAverageAcc, double dt, double deltaWeg, double maxSpeed3D,
			double[] dxyz_w, double dxtot, double dytot, double dztot,
			double V_fact, double AM_fact, boolean isStair, double mark, boolean c1, boolean c2,  
			boolean c3, boolean c4, boolean c5, boolean c6)    
	{
		System.out.println(nstep + "\t" + samples[0] + "\t" + samples[1] + "\t" + samples[2] + "\t" 
				+ samples[3] + "\t" + saveSpeed3D + "\t" + saveAverageAcc + "\t" + factorVelocity + "\t" 
				+ minSpeed3D + "\t" + minAverageAcc + "\t" + dt + "\t" +  deltaWeg + "\t" 
				+ maxSpeed3D + "\t" + dxyz_w[0] + "\t" + dxyz_w[1] + "\t" + dxyz_w[2] +  "\t"
				+ dxtot + "\t" + dytot + "\t" + dztot +  "\t" +
				V_fact + "\t" + AM_fact + "\t" + isStair +  "\t" + mark + "\t" + c1 + "\t" + c2 + "\t" +  
				c3 + "\t" + c4 + "\t" + c5 + "\t" + c6);
	}
	
	public void printHeight(double[] s1, int nAllStep, double dt, double angle, double xtot, double ytot, 
			double dztot, double heightBaro)
	{

		System.out.println("Height\t"+  s1[0] + "\t" + nAllStep + "\t" + dt + "\t" + Math.toDegrees(angle) + "\t"
				+ -ytot + "\t" + xtot + "\t" + dztot + "\t" + heightBaro + "\t" + 
				s1[20] + "\t" + s1[21]);  
	}
	
}
