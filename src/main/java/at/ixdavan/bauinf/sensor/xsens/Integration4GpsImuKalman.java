/*
 * Turns a stream of sensor samples into a track of positions by integrating three acceleration
 * columns into velocity and displacement, and emitting a step each time a rest phase is found. At
 * each rest phase the velocity is reset to zero (ZUPT). The displacement gathered since the
 * previous rest phase is rotated by a 2D heading matrix and written out as several evenly spaced
 * positions. GPS fixes, taken relative to the first fix, fix the initial heading, can snap the
 * track onto GPS, and re-estimate a local rotation for later steps. An optional Kalman filter
 * smooths the GPS position using each step's speed and yaw. Pressure readings are averaged in
 * small stacks to give height; all totals live in instance fields and carry over between calls to
 * positionFromAcceleration.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;

/**
 * Every tunable value below is read once from Prefs when the class loads, using the shown default
 * when the key is absent. Changing them needs a restart of the class, not a new instance.
 */
public class Integration4GpsImuKalman extends Integration {
	
	//Integration Parameter
	public static final double V_PRECISION = Prefs.getDouble("xsens.Integration3Foot.V_PRECISION", 0.3);
	/**
	 * Scales the acceleration threshold AM_fact and enters the vertical-acceleration test a second
	 * time. With defaults at rest (factorVelocity 1.2, dt 0), AM_fact is 0.5*1.2 = 0.6 and the
	 * vertical limit is 0.5*0.6 = 0.3.
	 */
	public static final double AM_PRECISION = Prefs.getDouble("xsens.Integration3Foot.AM_PRECISION", 0.5);
  /**
   * A rest phase yields an output step only if more than this many seconds have passed since the
   * previous rest phase.
   */
  public static final double T_STEP_MIN = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MIN", 0.5);
  /**
   * If no rest phase is found before dt reaches this value, the gathered displacement is thrown
   * away and timing restarts.
   */
  public static final double T_STEP_MAX = Prefs.getDouble("xsens.Integration3Foot.T_STEP_MAX", 2.0);
  /**
   * Minimum 3D path length (deltaWeg) between rest phases for a step to be emitted.
   */
  public static final double MIN_WEG = Prefs.getDouble("xsens.Integration3Foot.MIN_WEG", 0.3);
  /**
   * Target duration of each sub-position inside a step; a 0.83 s step gives (int)8.3 = 8
   * sub-positions.
   */
  public static final double MIN_INT = Prefs.getDouble("xsens.Integration3Foot.MIN_INT", 0.1);
	/**
	 * Length of the moving average of acceleration vectors used in rest detection.
	 */
	public static final int ANZ_NULLWERTE = Prefs.getInt("xsens.Integration3Foot.ANZ_NULLWERTE", 5);
	/**
	 * Number of window start offsets examined ahead of the current sample; together with
	 * ANZ_NULLWERTE this sets how many samples getNumOfSamplesNeeded asks for.
	 */
	public static final int LOOK_AHEAD = Prefs.getInt("xsens.Integration3Foot.LOOK_AHEAD", 20);
	/**
	 * Coefficients of factorVelocity = A*v^3 + B*v + C, where v is the peak speed of the current
	 * step. With defaults, v=0 gives 1.2, v=1 gives 1.06 and v=2 gives 1.28.
	 */
	public static final double SPEED_FACTOR_A = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_A", 0.06);
	public static final double SPEED_FACTOR_B = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_B", -0.2);
	public static final double SPEED_FACTOR_C = Prefs.getDouble("xsens.Integration3Foot.SPEED_FACTOR_C", 1.2);
  /**
   * When true, vertical step displacements are quantised to plus or minus twice STUFEN_HOEHE
   * instead of being dropped.
   */
  public static final boolean IF_TREPPE = Prefs.getBoolean("xsens.Integration3Foot.IF_TREPPE", true);
  public static final double STUFEN_HOEHE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_HOEHE", 0.15);
  public static final double STUFEN_BREITE = Prefs.getDouble("xsens.Integration3Foot.STUFEN_BREITE", 0.3);
  /**
   * Vertical displacement per step below this magnitude counts as flat and is zeroed; at or above
   * it the stair branch applies.
   */
  public static final double T_PRECISION = Prefs.getDouble("xsens.Integration3Foot.T_PRECISION", 0.12);
  /**
   * Switches for the tab-separated console output of printZUPT, printSteps and printParam.
   */
  public static final boolean LOG_ZUPT = Prefs.getBoolean("xsens.Integration3Foot.LOG_ZUPT", false);
	public static final boolean LOG_STEP = Prefs.getBoolean("xsens.Integration3Foot.LOG_STEP", false);
	public static final boolean LOG_PARAMETERS = Prefs.getBoolean("xsens.Integration3Foot.LOG_PARAMETERS", true);
  
	// GPS Parameter
	public static final boolean GPS_ONLY = Prefs.getBoolean("store_only_GPS_data", false);
	/**
	 * Enables reading GPS from sample columns 17 to 19 and all GPS-based corrections.
	 */
	public static final boolean GPS_DATA = Prefs.getBoolean("GPS_data_are_available", true);
  /**
   * When false, startDirectionGPS starts as true, so the one-time initial heading from GPS is
   * never computed.
   */
  public static final boolean INIT_GPS_ANGLE = Prefs.getBoolean("GPS_initial_angle_estimation", true);
  /**
   * Enables snapping the IMU position onto the GPS position when both agree closely.
   */
  public static final boolean GPS_CATCH = Prefs.getBoolean("GPS_position_catching", true);
  /**
   * Enables re-estimating the local rotation r*_loc. When set together with GPS_DATA, step
   * increments pass through that rotation before the global one.
   */
  public static final boolean GPS_RESTART = Prefs.getBoolean("GPS_permanent_angle_estimation", true); 
  /**
   * Path length in metres after which the initial heading is set. GPS comparison and Kalman
   * filtering start only at twice this, 10 m with the default.
   */
  public static final double INIT_ANGLE_DIST = Prefs.getDouble("initial_angle_GPS_distance", 5.0);
  /**
   * The snap radius grows by this many metres per consecutive matching step and is capped by
   * MAX_CATCH_RADIUS; three matches give 3.0 m.
   */
  public static final double GPS_CATCH_RADIUS = Prefs.getDouble("catch_radius_for_GPS", 1.0);
  public static final double MAX_CATCH_RADIUS = Prefs.getDouble("maximum_catch_for_GPS", 7.0);
  /**
   * Upper end of the quality factors fact1 and fact2. They fall linearly from this value at zero
   * spread to 1.0 at the threshold.
   */
  public static final double GPS_QUAL_FUNCT = Prefs.getDouble("GPS_quality_parameter", 1.3);
  /**
   * Radian tolerance on the IMU-versus-GPS step direction, used both to count matches and to allow
   * a snap.
   */
  public static final double GPS_CATCH_ANGLE = Prefs.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
  /**
   * The average recent angle mismatch must lie strictly between these bounds for a local rotation
   * re-estimate.
   */
  public static final double GPS_MIN_AV_ANGLE = Prefs.getDouble("minimum_average_angles", 0.14);
  public static final double GPS_MAX_AV_ANGLE = Prefs.getDouble("maximum_average_angles", 0.25);
  /**
   * Ceiling on the spread of recent angle mismatches for the re-estimate, and the scale for fact1.
   */
  public static final double GPS_STAND_DEV = Prefs.getDouble("standard_deviation_threshold", 0.15);
  /**
   * Degrees. A new local rotation is adopted only if its angle reaches this value minus the
   * current GPS offset in metres.
   */
  public static final double GPS_MIN_HEADING = Prefs.getDouble("minimum_heading_threshold", 18);
  /**
   * Tolerance used to flag a re-estimated heading as pending adoption.
   */
  public static final double GPS_MAX_HEAD_DIF = Prefs.getDouble("maximum_heading_difference_threshold", 0.05);
  /**
   * Largest step-length difference in metres between IMU and GPS that still counts as a matching
   * step.
   */
  public static final double GPS_STEP_DIFF = Prefs.getDouble("step_length_threshold_for_GPS", 0.55);
  /**
   * Ceiling on the average curvature for the re-estimate, and the scale for fact2.
   */
  public static final double GPS_CURV = Prefs.getDouble("curvature_threshold_for_GPS", 0.02);
  /**
   * Size of the angle, curvature and coordinate stacks. It is also the count of comparisons needed
   * before a re-estimate.
   */
  public static final int GPS_ANGLES = Prefs.getInt("number_of_values_for_angle_calibrations", 5);
  
  // Barometer Parameter
  public static final boolean BARO_ONLY = Prefs.getBoolean("store_only_baro_data", true);
  /**
   * With fusion on, barometer height replaces ztot only on steps whose quantised vertical
   * displacement is nonzero.
   */
  public static final boolean BARO_DATA_FUSION = Prefs.getBoolean("do_Baro_data_fusion", false);
  /**
   * Lengths of the moving averages over raw pressure (BSTACK) and over per-step heights
   * (BSTEPSTACK).
   */
  public static final int BSTACK = Prefs.getInt("size_of_barometer_stack", 5);
  public static final int BSTEPSTACK = Prefs.getInt("size_of_vertical_step_stack", 3);
  
  // Kalman Filter Parameter
  public static final boolean USE_KALMAN_FILTER = Prefs.getBoolean("use_kalman_filter", true);
	/**
	 * These switches become the validity flags for the position and velocity measurements passed
	 * to the Kalman filter.
	 */
	public static final boolean USE_GPS_IN_KALMAN = Prefs.getBoolean("use_GPS_in_kalman", true);
	public static final boolean USE_IMU_IN_KALMAN = Prefs.getBoolean("use_IMU_in_kalman", true);
	/**
	 * Noise levels given to the filter constructor. The system value is also passed again on every
	 * filter() call.
	 */
	public static final double STD_DEV_SYSTEM_m_s2 = Prefs.getDouble("system_m_s2", 1.01);
	public static final double STD_DEV_GPS_X_m = Prefs.getDouble("GPS_X_m", 5.1);
	public static final double STD_DEV_GPS_Y_m = Prefs.getDouble("GPS_Y_m", 5.1);
	public static final double STD_DEV_SPEED_m_s = Prefs.getDouble("speed_m_s", 2.11);
	public static final double STD_DEV_COMPASS_deg = Prefs.getDouble("compass_deg", 0.2);
  
	// General Parameter
  public static final double INITIAL_HEIGHT = Prefs.getDouble("initial_height", 2.6);

  public static final double POS_INTERVAL = Prefs.getDouble("position_filter_minimal_distance", 0.5);
  public static final boolean BIM_INTERACTION = Prefs.getBoolean("do_plausibility_check", false);
  public static final boolean ANGLE_ESTIMATION = Prefs.getBoolean("perform_initial_angle_estimation", false);
  public static final double START_DISTANCE = Prefs.getDouble("initial_angle_test_distance", 3.0);

    
	/**
	 * Holds start values set up once by initCalibration; calibrationInitialized reports whether
	 * they exist.
	 */
	private Calibration calib =  new Calibration(true);
	/**
	 * Seconds since the last rest phase; reset to zero at each rest phase or timeout.
	 */
	private double dt=0;
	/**
	 * Running sum of unquantised vertical step displacements.
	 */
	private double dhp=0;
	/**
	 * Counts every rest phase detected, including those rejected as steps. nstepold keeps the
	 * previous count for the log marker.
	 */
	private int nstep=0;
	private int nstepold=0;
	/**
	 * Displacement integrated since the last rest phase; cleared at each rest phase and on
	 * timeout.
	 */
	private double [] dxyz_w={0.0,0.0,0.0};
	private double [] dxyz={0.0,0.0,0.0};
	/**
	 * Working velocity. The look-ahead loop integrates it forward, then the per-sample integration
	 * overwrites it.
	 */
	private double [] speed={0.0,0.0,0.0};
	
	// Step detection state
	private double averageAcc;
	private double squareAverageAcc;
	private double minAverageAcc;
	private double saveAverageAcc;
	private double lastSaveAverageAcc;
	private double speed3D;
	private double squareSpeed;
	private double minSpeed3D;
	private double maxSpeed3D;
	private double saveSpeed3D;
	/**
	 * Scale from the cubic in peak speed that loosens or tightens both rest thresholds.
	 */
	private double factorVelocity;
	private int nAllStep;
	/**
	 * Horizontal path summed over all rest phases. It gates the initial heading, the Kalman filter
	 * and the GPS comparison.
	 */
	private double dstot;
	/**
	 * Current position in the internal frame; RawPosition receives it as (-ytot, xtot).
	 */
	private double xtot;
	private double ytot;
	private double ztot;
	/**
	 * Position at the previous accepted step, used for step heading, step length and step speed.
	 */
	private double xtot_old;
	private double ytot_old;
	
	//GPS Parameter
	private boolean startDirectionGPS=false;
	/**
	 * Set false when a re-estimated heading is pending; consumed later in the same step.
	 */
	private boolean currentGPSDirection=true;
	private int nGPS=0;
	/**
	 * Number of consecutive steps whose direction and length match GPS; it drives the snap radius.
	 */
	private int parCounter=0;
	private int nRealStep=0;
	private int corrCounter=0;
	private double distance=0;
	private double deltaWeg=0;
	/**
	 * Global rotation applied to the accumulated totals. Identity until the initial GPS heading
	 * replaces it.
	 */
	private double r11=1.0;
	private double r12=0.0;
	private double r21=0.0;
	private double r22=1.0;
	/**
	 * Local rotation applied to each step increment before accumulation, when GPS_RESTART is on.
	 */
	private double r11_loc=1.0;
	private double r12_loc=0.0;
	private double r21_loc=0.0;
	private double r22_loc=1.0;
	/**
	 * Latest GPS position relative to the first fix; replaced by the Kalman estimate when
	 * filtering runs.
	 */
	private double [] xy_GPS={0.0,0.0,0.0};
	/**
	 * Copy of xy_GPS taken before the Kalman filter overwrites it, kept for logging.
	 */
	private double [] xy_GPS_only={0.0,0.0,0.0};
	/**
	 * Packs (xtot, ytot, GPS x, GPS y) for one push onto lastCoordinates.
	 */
	private double [] xy=new double[4];
	private double [] lastAngles=new double[GPS_ANGLES];
	private double avLastAngles;
	private double standDev;
	private double xGPS_old;
	private double yGPS_old;
	private double [] lastCurvatures=new double[GPS_ANGLES];
	private double avCurvature;
	private double fact1;
	private double fact2;
	private double fact; 
	private double dsIMU;
	private double curvature;
	private double radIMU_GPS;
  private double dxtot;
  private double dytot;
  private double dztot;
  private double dxIMU_GPS;
  private double dyIMU_GPS;
  private double radi_old;
  private double radDev;
  private double radD_old;
  /**
   * Newest entry sits at index 0 and the oldest at GPS_ANGLES-1.
   */
  private double [][] lastCoordinates=new double[GPS_ANGLES][4];
  private double xtot_Start;
  private double ytot_Start;
  private double xtot_End;
  private double ytot_End;
  private double xPosGPS;
  private double yPosGPS;
  private double xPosIMU;
  private double yPosIMU;
  private double r12_test;
  private double angleIMU;
  private double angleGPS;
  private double stepLengthIMU;
  private double stepLengthGPS;
  private double angleDiff;
  private double stepLengthDiff;
  private double catchGPS;
  private double factorGPS;
  private double xGPS_Start=0.0;
  private double yGPS_Start=0.0;
	
  /**
   * Last pressure reading above the acceptance threshold; zero means none has been seen yet.
   */
  private double validBaro=0;
	/**
	 * Reference pressure against which height is derived.
	 */
	private double startBaro;
  private double height;
  private double [] lastBaros=new double[BSTACK];
  private double [] lastHeight=new double[BSTEPSTACK];
	
  // GPS origin and Kalman Filter
  private double s0X;
	/**
	 * First GPS fix, used as the origin for all GPS offsets.
	 */
	private double s0Y;
	/**
	 * Created once, so its state estimate carries over from step to step.
	 */
	private final KalmanFilter kalmanFilter;
  
	public Integration4GpsImuKalman() {
		// Builds the single filter instance from the configured noise levels.
		kalmanFilter = new KalmanFilterPositionXYSpeedOrientation("AIONAV-KalmanFilter", STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg);
	}
	
	@Override
	public int getNumOfSamplesNeeded(){
		// The look-ahead reads up to index LOOK_AHEAD+ANZ_NULLWERTE-3 of samples, so this many
		// samples keep every window in range.
		return LOOK_AHEAD + ANZ_NULLWERTE;
	}
	
	@Override
	protected Calibration getCalibration(){
		return calib;
	}
	
	@Override
	public boolean calibrationInitialized(){
		// Counts as initialised as soon as start values exist.
		return !(calib.getStartwerte()==null);
	}
	
	@Override
	public void initCalibration(ArrayList <double[]> samples){
		// Only the first call sets up start values; later calls leave them unchanged.
		if(!this.calibrationInitialized()){
			calib.setupInitialValue(samples);
		}
	}
 
	@Override
	public boolean needsPressureOrGPSData(){
		return true;
	}
	
	/**
	 * Drives the whole pipeline for every sample pair, returning positions for steps and their
	 * sub-positions. It continues from the state left by previous calls.
	 */
	@Override
	public ArrayList <RawPosition> positionFromAcceleration(ArrayList<double[]> accSamples){
		
		//Initialization
	  ArrayList<double[]> data_v = setupForMainLoop(accSamples);
		ArrayList <RawPosition> data_p = new ArrayList <>();
		
		// With the initial GPS heading disabled, the output is flagged as directed from the start.
		if(INIT_GPS_ANGLE == false)startDirectionGPS = true;
		
		// Each pass treats samples.get(1) as the new sample and samples.get(0) as the previous
		// one.
		while(accSamples.size()>0) {
      shiftSamplesAndAddNextFromList(accSamples);

      // Sample interval used for the trapezoidal integrations below.
      double dtime=samples.get(1)[0]-samples.get(0)[0];
      
      //Reset the minimum of acc and vel
      minAverageAcc = Double.MAX_VALUE;
      minSpeed3D = Double.MAX_VALUE;
      
      //Store the average acceleration of the old sample
      lastSaveAverageAcc = saveAverageAcc;
      
      //Update GPS position and path
      if(GPS_DATA) {
        // A nonzero column 17 on both samples marks a GPS pair as present.
        if(samples.get(0)[17] != 0.0 && samples.get(1)[17] !=0.0){
        
          // The first GPS pair fixes the origin; later offsets are measured from it.
          if(nGPS == 0){
            s0X = samples.get(0)[18];
            s0Y = samples.get(0)[19];
          }
        
          Coordinate c0 = new Coordinate(samples.get(0)[18], samples.get(0)[19]);
          Coordinate c1 = new Coordinate(samples.get(1)[18], samples.get(1)[19]);
          
          // Movement between the two fixes; its length adds to the GPS path distance.
          Vector2D delta = c0.getDelta2D(c1);
		
          Coordinate c00 = new Coordinate(s0X, s0Y);
          
          // Offsets of both fixes from the origin, computed with getDelta2D.
          Vector2D position0 = c00.getDelta2D(c0);
          Vector2D position1 = c00.getDelta2D(c1);
        
          nGPS++;
          distance +=delta.norm();
        
          // xy_GPS changes only when both components of the movement are nonzero; otherwise it
          // keeps its last value.
          if(delta.x != 0.0 && delta.y != 0.0){
            xy_GPS[0] = (position1.x - position0.x)*(samples.get(1)[0]-samples.get(1)[0]) / dtime + position1.x;
            xy_GPS[1] = (position1.y - position0.y)*(samples.get(1)[0]-samples.get(1)[0]) / dtime + position1.y;
          }
        }
      }
      
      //Update barometer position
      if(BARO_DATA_FUSION==true || BARO_ONLY==true){
      
        // Until the first rest phase, each pass fills the pressure stack with the start reading
        // and sets ztot to INITIAL_HEIGHT.
        if(nstep==0){
          if(samples.get(0)[20] != 0.0)startBaro=samples.get(0)[20];
          validBaro=startBaro;
          for (int counter3 = 0; counter3<BSTACK; counter3++) {
            lastBaros[counter3]=validBaro;
          }
          ztot=INITIAL_HEIGHT;
        }
        // Readings above 80000 are accepted. Anything else pushes the last accepted value so the
        // average is not pulled by gaps.
        if(samples.get(1)[20] > 80000.0){
          // The first accepted reading becomes the reference if none was set before.
          if(validBaro == 0.0)startBaro=samples.get(1)[20];
          
          validBaro=samples.get(1)[20];
          
          fillStack(lastBaros, BSTACK, samples.get(1)[20]);
          // Replaces entries still below the threshold, such as zeros from start-up, with the
          // current reading.
          for (int counter3 = 0; counter3<BSTACK; counter3++) {
            if(lastBaros[counter3] < 80000.0){
              lastBaros[counter3]=validBaro;
            }
          }
        }else{
          fillStack(lastBaros, BSTACK,  validBaro);
        }
      }
      
      // Detecting rest phase
      for (int counter1 = 0; counter1<LOOK_AHEAD-1; counter1++) {
        double []tmpAverageAcc=new double[3];
        tmpAverageAcc[0] = 0.0;
        tmpAverageAcc[1] = 0.0;
        tmpAverageAcc[2] = 0.0;
        
        for (int counter4 = counter1; counter4<ANZ_NULLWERTE+counter1; counter4++) {
          for (int counter3 = 0; counter3<3; counter3++) {
            tmpAverageAcc[counter3] += samples.get(counter4)[counter3+1]/ANZ_NULLWERTE;
          }
        }
          
        squareAverageAcc = tmpAverageAcc[0]*tmpAverageAcc[0]+
                            tmpAverageAcc[1]*tmpAverageAcc[1]+
                            tmpAverageAcc[2]*tmpAverageAcc[2];
        averageAcc = Math.sqrt(squareAverageAcc);
          
        minAverageAcc=Math.min(minAverageAcc, averageAcc);
          
        for (int col = 1; col<4; col++) {
          double dtim2 = samples.get(counter1+1)[0]-samples.get(counter1)[0];
          double dacc2 = (samples.get(counter1+1)[col]+samples.get(counter1)[col])/2.0;
          
          speed[col-1]=speed[col-1]+dacc2*dtim2;
        }
          
        squareSpeed = speed[0]*speed[0]+speed[1]*speed[1]+speed[2]*speed[2];
        speed3D = Math.sqrt(squareSpeed);
        
        minSpeed3D=Math.min(minSpeed3D, speed3D);
        
        // Offset 0 describes the current sample. Its values are later compared by == with the
        // minima; the equality holds because the same expressions produced them.
        if(counter1==0){
          saveAverageAcc = averageAcc;
          saveSpeed3D = speed3D;
          maxSpeed3D = Math.max(maxSpeed3D, speed3D);
        }
      }
      
      // Peak speed 1.5 gives 0.06*3.375 - 0.3 + 1.2 = 1.1025.
      factorVelocity = SPEED_FACTOR_A*Math.pow(maxSpeed3D, 3) + SPEED_FACTOR_B*maxSpeed3D + SPEED_FACTOR_C;
        
        //Anpassung der Schrittkriterien entsprechend Schrittdauer
        //Implementation of variable step length criterium
        double dtFact=dt;
        if(nstep==0) dtFact=0.0;
        double V_fact = V_PRECISION*factorVelocity*(1.0+dtFact);
        double AM_fact = AM_PRECISION*factorVelocity*(1.0+dtFact);
        
        double speedDiff = Math.abs(saveSpeed3D-minSpeed3D);
        
        // c1 to c6 mirror the individual terms of the two rest tests. mark is 0.1 when nstep has
        // risen since the last log line.
        if(LOG_ZUPT==true){
          boolean c1=false;
          if (saveAverageAcc==minAverageAcc)c1=true;
          boolean c2=false;
          if(speedDiff<V_PRECISION*factorVelocity)c2=true;
          boolean c3=false;
          if(saveSpeed3D<V_fact)c3=true;
          boolean c4=false;
          if(lastSaveAverageAcc>saveAverageAcc)c4=true;
          boolean c5=false;
          if(saveSpeed3D==minSpeed3D)c5=true;
          boolean c6=false;
          if(saveAverageAcc<AM_fact)c6=true;
          
          double mark=0.0;
          if(nstep>nstepold){
            mark=0.1;
          }
          nstepold=nstep;
        
          printZUPT(nstep,samples.get(1),saveSpeed3D,saveAverageAcc,factorVelocity,minSpeed3D,minAverageAcc,dt,deltaWeg,maxSpeed3D,dxyz_w,dxtot, dytot,dztot,V_fact,AM_fact,isStairReachable(),mark, c1, c2, c3 ,c4, c5,c6);
        }
        
        // Rest phase if either holds. First: acceleration is at its look-ahead minimum and
        // falling, and speed is low and will not drop much further. Second: speed is at its
        // look-ahead minimum, acceleration is below AM_fact and vertical acceleration is small.
        if((saveAverageAcc==minAverageAcc && saveSpeed3D<V_fact && speedDiff < V_PRECISION*factorVelocity && lastSaveAverageAcc>saveAverageAcc)||
            (saveSpeed3D==minSpeed3D && saveAverageAcc<AM_fact && Math.abs(samples.get(1)[3])<AM_PRECISION*AM_fact)) {
          
          int counter3;
          // Zeroing the carried velocity makes the next integration start from rest.
          for (counter3=1; counter3<4; counter3++) {
            lastResult_inta[counter3] = 0.0;
          }
          maxSpeed3D = 0.0;
        
          //setze das Geschwindigkeitsintegral auf Null, entsprechend dem ZUPT Verfahren
          
          dsIMU=Math.hypot(dxyz_w[0], dxyz_w[1]);
          dhp=dhp+dxyz_w[2];
          
          //Bei Treppenstufen nur das Maximum ziehen
          double dh=Math.abs(dxyz_w[2]);
          if(IF_TREPPE==false){
            dxyz_w[2]=0.0;
          }else if(dh < T_PRECISION) {
            dxyz_w[2]=0.0;
          }else{
            double delta_h_eff=(dxyz_w[2]/dh)*2*STUFEN_HOEHE;
            dxyz_w[2]=delta_h_eff;
          }
          
          // Counted before the step test, so rejected rest phases also add path.
          dstot=dstot+dsIMU;
          
          nstepold=nstep;
          nstep=nstep+1;
          
          // A rest phase at dt 0.4 s is rejected with the default 0.5 s minimum; its displacement
          // is still cleared below.
          if(dt > T_STEP_MIN && deltaWeg > MIN_WEG) {
            
            nRealStep += 1;
            nAllStep += 1;
            
            //Calculating data for rotation after GPS measurements
            xtot_old = xtot;
            ytot_old = ytot;
            radi_old = radIMU_GPS;
            radD_old = radDev;
            
            //Update barometer
            if(BARO_DATA_FUSION || BARO_ONLY){
              // Height comes from the averaged pressure difference to the reference, then is
              // smoothed over the last BSTEPSTACK steps.
              if (validBaro != 0.0){
                height=-(averageValue(lastBaros,BSTACK)-startBaro)*0.08;
                fillStack(lastHeight,BSTEPSTACK, height);
                height=averageValue(lastHeight,BSTEPSTACK);
              }
            }
            
            // Splits the step into equal time slices; a step shorter than MIN_INT still gets one
            // slice.
            int interval = (int) Math.max(1.0, dt/MIN_INT);
            double dti = dt/interval;
            // Starts at the step's start time and advances one slice per sub-position.
            double dts = samples.get(1)[0]-dt;
            
            double dx = dxyz_w[0]/interval;
            double dy = dxyz_w[1]/interval;
            double dz = dxyz_w[2]/interval;
            
            for (counter3=0; counter3<interval;counter3++){
              
              // Increments pass through the local rotation first. The global rotation then maps
              // the totals, so changing r rotates the whole track about the origin.
              if( (GPS_RESTART==true) && (GPS_DATA==true) ){
                double dx_loc= r11_loc*dx+r12_loc*dy;
                double dy_loc= r21_loc*dx+r22_loc*dy;
              
                dxtot=dxtot+dx_loc;
                dytot=dytot+dy_loc;
                
              }else{
                dxtot=dxtot+dx;
                dytot=dytot+dy;
              }
              
              xtot=r11*dxtot+r12*dytot;
              ytot=r21*dxtot+r22*dytot;
              
              dztot=dztot+dz;
            
              dts+=dti;
              
              // Height precedence: IMU integration when no barometer mode is on, otherwise
              // barometer height. BARO_ONLY applies on every slice once a reading exists.
              if(BARO_DATA_FUSION==false && BARO_ONLY==false){
                ztot=INITIAL_HEIGHT+dztot;
              }
              
              if(BARO_DATA_FUSION==true && validBaro !=0.0 && dxyz_w[2]!=0.0){
                  ztot = INITIAL_HEIGHT + height;
              }
              
              if(BARO_ONLY==true && validBaro != 0.0){
                ztot = INITIAL_HEIGHT + height;
              }
              
              // Writes all slices but the last. The step's end position is added after the GPS
              // corrections below.
              if(GPS_ONLY==false && counter3!=interval-1) {
                data_p.add(new RawPosition(dts, -ytot, xtot, ztot, startDirectionGPS));
              }
            
            }
            xy_GPS_only[0] = xy_GPS[0];
            xy_GPS_only[1] = xy_GPS[1];
            
            // Feeds the GPS position and the step velocity and yaw, all in the output (-y, x)
            // frame, to the filter. The filtered position replaces xy_GPS.
            if(USE_KALMAN_FILTER && dstot >= 2.0 * INIT_ANGLE_DIST){
            	
            	boolean posValid = USE_GPS_IN_KALMAN;
            	boolean speedValid = USE_IMU_IN_KALMAN;
            	
            	// Yaw of the step measured from the output X axis, since the output step is
            	// (ytot_old-ytot, xtot-xtot_old).
            	double stepAvgYaw = Math.atan2(xtot - xtot_old, ytot_old - ytot);
            	double stepSpeedX = (xtot - xtot_old)/ dt;
            	double stepSpeedY = (ytot - ytot_old)/ dt;
            	double stepAvgSpeed = Math.hypot(stepSpeedX,stepSpeedY);
            	
            	double [] filteredPosXY = filter(dt, posValid, xy_GPS[0], xy_GPS[1], speedValid, - stepSpeedY, stepSpeedX, stepAvgSpeed, stepAvgYaw);
            	
            	xy_GPS[0] = filteredPosXY[0];
            	xy_GPS[1] = filteredPosXY[1];
            	
            }
            
            //Calculating deviations between GPS and IMU
            if( (GPS_DATA==true) && (nGPS !=0) && (dstot > 2.0 * INIT_ANGLE_DIST) ){
            
              angleIMU = Math.atan2(xtot - xtot_old, ytot_old - ytot);
              stepLengthIMU = Math.hypot(xtot - xtot_old, ytot_old - ytot);
              
              angleGPS = Math.atan2(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old);
              stepLengthGPS = Math.hypot(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old);
              
              // Folds the difference into 0..π, so 350° against 10° gives 20°.
              angleDiff = Math.abs(angleIMU - angleGPS);
              if(angleDiff > Math.PI)angleDiff = 2 * Math.PI - angleDiff;
              
              stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);
              
              // Offset between GPS and the IMU position expressed in the output frame.
              dxIMU_GPS = xy_GPS[0] + ytot;
              dyIMU_GPS = xy_GPS[1]- xtot;
              
              radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
              
              // radDev is the change of that offset per metre walked; curvature is the change of
              // radDev per metre.
              radDev = (radIMU_GPS - radi_old)/dsIMU;
              
              curvature = (radDev - radD_old)/dsIMU;
              
              xy[0] = xtot;
              xy[1] = ytot;
              xy[2] = xy_GPS[0];
              xy[3] = xy_GPS[1];
              corrCounter++;
              
              //Filling the Stacks
              fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
              fillStack(lastAngles, GPS_ANGLES, angleDiff);
              avLastAngles = averageValue(lastAngles, 3);              
              standDev = standardDeviation(lastAngles, GPS_ANGLES);
              fillStack(lastCurvatures, GPS_ANGLES, curvature);
              avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
              
              //Calculating a quality function (dependent on standard deviation and curvature)
              fact = GPS_QUAL_FUNCT;
              
              // Spread 0.075 with defaults gives fact1 = 1.3 - 0.3*0.5 = 1.15; above the threshold
              // the factor is 1.0.
              if(standDev <= GPS_STAND_DEV){
                fact1 = fact + (1.0 - fact)*standDev/GPS_STAND_DEV;
              }else{
                fact1 = 1.0;
              }
              
              if(Math.abs(avCurvature) <= GPS_CURV){
                fact2 = fact + (1.0 - fact)*Math.abs(avCurvature)/GPS_CURV;
              }else{
                fact2 = 1.0;
              }
              
              xGPS_old = xy_GPS[0];
              yGPS_old = xy_GPS[1];
              
              // Counts consecutive steps matching GPS in both direction and length; any mismatch
              // restarts the count.
              if(angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF){
                parCounter++;
              }else{
                parCounter=0;
              }
              
              factorGPS = parCounter;
              // The radius grows with the match count and is capped at MAX_CATCH_RADIUS.
              catchGPS = Math.min(MAX_CATCH_RADIUS,GPS_CATCH_RADIUS*factorGPS);
              
              //Changes in IMU orientation or position
              if(GPS_CATCH==true && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS){
              
                parCounter=0;
                //Hard correction by GPS
                xtot=xy_GPS[1];
                ytot=-xy_GPS[0];
                dxtot=r11*xtot+r21*ytot;
                dytot=r12*xtot+r22*ytot;
                
              }else if(GPS_RESTART==true && Math.abs(avCurvature) <= GPS_CURV && corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS*fact1*fact2 && standDev < GPS_STAND_DEV && avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE){
              
                parCounter=0;
                corrCounter=0;
              
                //Development of GPS and IMU orientations
                xtot = xy_GPS[1];
                ytot = -xy_GPS[0];
                dxtot = r11 * xtot + r21 * ytot;
                dytot = r12 * xtot + r22 * ytot;
                
                //Recently used position
                xtot_Start = lastCoordinates[GPS_ANGLES-1][0];
                ytot_Start = lastCoordinates[GPS_ANGLES-1][1];
                xGPS_Start = lastCoordinates[GPS_ANGLES-1][2];
                yGPS_Start = lastCoordinates[GPS_ANGLES-1][3];
                xtot_End = lastCoordinates[0][0];
                ytot_End = lastCoordinates[0][1];
                
                //New calculated orientations
                double dxStartGPS = (xy_GPS[0] - xGPS_Start);
                double dyStartGPS = (xy_GPS[1] - yGPS_Start);
                
                xPosGPS = dxStartGPS/Math.hypot(dxStartGPS,dyStartGPS);			//unit vector in direction of the GPS path
                yPosGPS = dyStartGPS/Math.hypot(dxStartGPS,dyStartGPS);
                
                double dxtotStart = xtot_End - xtot_Start;
                double dytotStart = ytot_Start - ytot_End;
                
                xPosIMU = dytotStart/Math.hypot(dxtotStart,dytotStart);			//unit vector in direction of the IMU path
                yPosIMU = dxtotStart/Math.hypot(dxtotStart,dytotStart);
                
                // Solves [xG, yG] = [[r11, r12], [-r12, r11]]·[xI, yI] for r12, the sine of the
                // rotation taking the IMU direction onto the GPS direction.
                r12_test = -(yPosGPS-((yPosIMU*xPosGPS)/xPosIMU))/(xPosIMU+((yPosIMU*yPosIMU)/xPosIMU));
                
                // A candidate close to the current heading is marked pending and examined later in
                // this same step.
                if((Math.abs(r12_test-r12)-angleDiff) < GPS_MAX_HEAD_DIF){
                    currentGPSDirection=false;
                }
                
              }
            }
            
            //Set initial heading
            if(GPS_ONLY==false){
              data_p.add(new RawPosition(dts, -ytot, xtot, ztot, startDirectionGPS));
            }else{
              data_p.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
            }
            
            if(GPS_DATA==true){
              // One-time initial heading: the rotation taking the IMU direction from origin to
              // current totals onto the GPS direction from origin. It is applied from the next
              // step on.
              if(INIT_GPS_ANGLE==true && startDirectionGPS==false && dstot >= INIT_ANGLE_DIST){
              
                startDirectionGPS=true;
                
                if(nGPS != 0){
                
                  xPosGPS = xy_GPS[0]/Math.hypot(xy_GPS[0],xy_GPS[1]);
                  yPosGPS = xy_GPS[1]/Math.hypot(xy_GPS[0],xy_GPS[1]);
                
                  xPosIMU = -dytot/Math.hypot(dxtot, dytot);
                  yPosIMU = dxtot/Math.hypot(dxtot, dytot);
                
                  r12=-(yPosGPS-((yPosIMU*xPosGPS)/xPosIMU))/(xPosIMU+((yPosIMU*yPosIMU)/xPosIMU));
                  r21=-r12;
                  r11=(xPosGPS - r12*yPosIMU)/xPosIMU;
                  r22=r11;
                
                }
              }
              
              // Adopts the pending local rotation only if its angle is large enough. With a 3 m
              // offset, |asin(r12_test)| must reach 15°, unless the average mismatch exceeds
              // GPS_MAX_AV_ANGLE.
              if(GPS_RESTART ==true && currentGPSDirection == false){
                currentGPSDirection = true;
              
                if(nGPS != 0){

                  if((Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS) || avLastAngles > GPS_MAX_AV_ANGLE){
                      r12_loc=r12_test;
                      r21_loc=-r12_loc;
                      r11_loc=(xPosGPS - r12_loc*yPosIMU)/xPosIMU;
                      r22_loc=r11_loc;
                    }
                }
              }
            }
            
            if(LOG_STEP==true){
              printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, INITIAL_HEIGHT+dztot, radIMU_GPS, xy_GPS[0], xy_GPS[1], angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev, r11, r11_loc, avCurvature, avLastAngles, MAX_CATCH_RADIUS*fact1*fact2, xy_GPS_only[0], xy_GPS_only[1]);
            }

          }
          
          //ZUPT
          for (counter3=0; counter3<3; counter3++) {
            dxyz_w[counter3]=0.0;
          }
          
          dt = 0;
          deltaWeg = 0.0;
          
        }else if(dt < T_STEP_MAX) {
          dt = dt+dtime;
        }else{
          for (int counter3=0; counter3<3; counter3++) {
            dxyz_w[counter3]=0.0;
          }
          dt = 0.0;
          deltaWeg = 0.0;
        }
        
        // Trapezoidal integration: velocity from the mean of the two accelerations, displacement
        // from the mean of the old and new velocities.
        double []newSampleV=new double[4];
        newSampleV[0]=samples.get(1)[0];		//time for velocity
        newSampleV[1]=0.0;
        newSampleV[2]=0.0;
        newSampleV[3]=0.0;
        
        for (int col = 1; col<4; col++) {
          double dacc = (samples.get(1)[col]+samples.get(0)[col])/2.0;
          
          newSampleV[col]=lastResult_inta[col]+dacc*dtime;
          
          speed[col-1]=newSampleV[col];
          
          double dxyzbetrag=(newSampleV[col]+lastResult_inta[col])/2.0;
          dxyz[col-1]=dxyzbetrag*dtime;
          dxyz_w[col-1]=dxyz_w[col-1]+dxyz[col-1];
        }
        
        // Total 3D path since the last rest phase, tested against MIN_WEG.
        deltaWeg += Math.sqrt (dxyz[0]*dxyz[0] + dxyz[1]*dxyz[1] + dxyz[2]*dxyz[2]);
        
        data_v.add(newSampleV);
        // The new velocity becomes the start point for the next sample.
        lastResult_inta=newSampleV;
        
        // Prints all parameters on every pass while exactly one rest phase has been counted.
        if(LOG_PARAMETERS && nstep == 1){
          printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS, MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, POS_INTERVAL, BIM_INTERACTION, ANGLE_ESTIMATION, START_DISTANCE, USE_KALMAN_FILTER, USE_GPS_IN_KALMAN, USE_IMU_IN_KALMAN, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg);
        }
      }
    return data_p;
  }
	
  /**
   * Shifts each column down one row, drops the oldest row and puts newValue in row 0.
   */
  private static void fillCoordStack(double [][] stack, int nValues, double [] newValue){
    
		for (int count=0; count<4;count++){
			for (int counter=nValues-1; counter >= 1; counter--) {
				stack[counter][count] = stack[counter-1][count];
			}
			stack[0][count]=newValue[count];
		}
	}
	
	/**
	 * Shifts entries toward the end and puts the new value first: [a, b, c] plus d gives [d, a,
	 * b].
	 */
	private static void fillStack(double []stack, int nValues, double newValue){
		
		for (int counter=nValues-1; counter >= 1; counter--) {
			stack[counter] = stack[counter-1];
		}
		stack[0]=newValue;
	}
	
	/**
	 * Mean of the first nValues entries only.
	 */
	public static double averageValue(double [] values, int nValues){
		double avValue = 0;
		
		for(int counter = 0; counter < nValues; counter++){
			avValue += values[counter];
    }
		
		avValue = avValue/nValues;
		
		return avValue;
	}
		
	/**
	 * Sample standard deviation of the first nValues entries, dividing the squared deviations by
	 * nValues-1.
	 */
	public static double standardDeviation(double [] values, int nValues){
		double standDev;
		
		double avValue = Integration4GpsImuKalman.averageValue(values, nValues);
		
		double sum2 = 0;
		
		for (int counter=0; counter < nValues; counter++){
		
			sum2=sum2+Math.pow(values[counter]-avValue,2);
    }
		
    standDev = Math.sqrt(sum2/(nValues-1));
    
    return standDev;
  }
  
	/**
	 * One tab-separated line per step. Position is given in the output frame and angles in
	 * degrees; acos of r11 and r11_loc shows the rotation magnitudes.
	 */
	public void printSteps(double time, int nAllStep, double dt, double dstot, double xtot, double ytot, double ztot, double dztot, double radIMU_GPS, double x_GPS_k, double y_GPS_k, double angleIMU, double angleGPS, double angleDiff, double catchGPS, double stepLengthIMU, double stepLengthGPS, double stepLengthDiff, double standDev, double r11, double r11_loc, double avCurvature, double avLastAngles, double radHeading, double x_GPS_o, double y_GPS_o){
		System.out.println("Step"+"\t"+time+"\t"+nAllStep+"\t"+dt+"\t"+dstot+"\t"+(-ytot)+"\t"+xtot+"\t"+ztot+"\t"+dztot+"\t"+radIMU_GPS+"\t"+x_GPS_o+"\t"+y_GPS_o+"\t"+x_GPS_k+"\t"+y_GPS_k+"\t"+(Math.toDegrees(angleIMU))+"\t"+(Math.toDegrees(angleGPS))+"\t"+angleDiff+"\t"+catchGPS+"\t"+stepLengthIMU+"\t"+stepLengthGPS+"\t"+stepLengthDiff+"\t"+standDev+"\t"+Math.toDegrees(Math.acos(r11))+"\t"+Math.toDegrees(Math.acos(r11_loc))+"\t"+avCurvature+"\t"+avLastAngles+"\t"+radHeading);
	}
	
	/**
	 * One tab-separated line per sample, with the rest-test inputs, thresholds and condition
	 * flags.
	 */
	public void printZUPT(int nstep, double[] samples, double saveSpeed3D, double saveAverageAcc, double factorVelocity, double minSpeed3D, double minAverageAcc, double dt, double deltaWeg ,double maxSpeed3D, double[] dxyz_w, double dxtot, double dytot, double dztot, double V_fact, double AM_fact, boolean isStair, double mark, boolean c1, boolean c2, boolean c3, boolean c4, boolean c5, boolean c6 ) {
	
		System.out.println(nstep+"\t"+samples[0]+"\t"+samples[1]+"\t"+samples[2]+"\t"+samples[3]+"\t"+saveSpeed3D+"\t"+saveAverageAcc+"\t"+factorVelocity+"\t"+minSpeed3D+"\t"+minAverageAcc+"\t"+dt+"\t"+deltaWeg+"\t"+maxSpeed3D+"\t"+dxyz_w[0]+"\t"+dxyz_w[1]+"\t"+dxyz_w[2]+"\t"+dxtot+"\t"+dytot+"\t"+dztot+"\t"+V_fact+"\t"+AM_fact+"\t"+isStair+"\t"+mark+"\t"+c1+"\t"+c2+"\t"+c3+"\t"+c4+"\t"+c5+"\t"+c6);
  }
  
  /**
   * Re-sets the time step and noise for this step, adapts R to the measurement, and applies the
   * measurement with the given validity flags. It returns state rows 0 and 1 as the filtered
   * position.
   */
  private double[] filter(double deltaTime_s, boolean posValid, double posX_m, double posY_m, boolean speedValid, double speedX_m_s, double speedY_m_s, double speed_m_s, double thetaOrientation_rad){
  	double[] filterPosXY = new double[2];
  	
  	kalmanFilter.setupFilter (deltaTime_s, STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2);
  	kalmanFilter.adjustR(posX_m, posY_m, speed_m_s, thetaOrientation_rad);
  	kalmanFilter.filterNewMeasurement(posX_m, posValid, posY_m, posValid, speedX_m_s, speedValid, speedY_m_s, speedValid);
	  	
  	filterPosXY[0] = kalmanFilter.getX().get(0, 0);
  	filterPosXY[1] = kalmanFilter.getX().get(1, 0);
  	
  	return filterPosXY;
  }
  
  /**
   * Prints every configured parameter, grouped by subsystem, as tab-separated name and value
   * pairs.
   */
  private void printParam(double vPrecision, double amPrecision, double stepMin, double stepMax, double minWeg, double minInt, int anzNullwerte, int lookAhead, double speedFactorA, double speedFactorB, double speedFactorC, boolean ifTreppe, double stufenHoehe, double stufenBreite, double tPrecision, boolean gpsOnly, boolean gpsData, boolean initGpsAngle, boolean gpsCatch, boolean gpsRestart, double initAngleDist, double gpsCatchRadius, double maxCatchRadius, double gpsCatchAngle, double gpsStandDev, double gpsMinHeading, double gpsStepDiff, double gpsCurv, int gpsAngles, double gps_max_head_dif, double gps_min_av_angle, double gps_max_av_angle, double gps_qual_funct, boolean baroOnly, boolean baroDataFusion, int bstack, int bstepstack, double initialHeight, double posInterval, boolean bim_interaction, boolean angle_estimation, double start_distance, boolean use_kalman_filter, boolean use_gps_in_kalman, boolean use_imu_in_kalman, double std_dev_system_m_s2, double std_dev_gps_x_m, double std_dev_gps_y_m, double std_dev_speed_m_s, double std_dev_compass_deg){
  	System.out.println("General Parameters"+"\n"+"POS_INTERVAL"+"\t"+posInterval+"\t"+"BIM_INTERACTION"+"\t"+bim_interaction+"\t"+"ANGLE_ESTIMATION"+"\t"+angle_estimation+"\t"+"START_DISTANCE"+"\t"+start_distance);
  	System.out.println("Integration3Foot Parameters"+"\n"+"V_PRECISION"+"\t"+vPrecision+"\t"+"AM_PRECISION"+"\t"+amPrecision+"\t"+"T_STEP_MIN"+"\t"+stepMin+"\t"+"T_STEP_MAX"+"\t"+stepMax+"\t"+"MIN_WEG"+"\t"+minWeg+"\t"+"MIN_INT"+"\t"+minInt+"\n"+"ANZ_NULLWERTE"+"\t"+anzNullwerte+"\t"+"LOOK_AHEAD"+"\t"+lookAhead+"\t"+"SPEED_FACTOR_A"+"\t"+speedFactorA+"\t"+"SPEED_FACTOR_B"+"\t"+speedFactorB+"\t"+"SPEED_FACTOR_C"+"\t"+speedFactorC+"\t"+"IF_TREPPE"+"\t"+ifTreppe+"\n"+"STUFEN_HOEHE"+"\t"+stufenHoehe+"\t"+"STUFEN_BREITE"+"\t"+stufenBreite+"\t"+"T_PRECISION"+"\t"+tPrecision);
  	System.out.println("GPS Fusion Parameters"+"\n"+"GPS_ONLY"+"\t"+gpsOnly+"\t"+"GPS_DATA"+"\t"+gpsData+"\t"+"INIT_GPS_ANGLE"+"\t"+initGpsAngle+"\t"+"GPS_CATCH"+"\t"+gpsCatch+"\t"+"GPS_RESTART"+"\t"+gpsRestart+"\t"+"INIT_ANGLE_DIST"+"\t"+initAngleDist+"\n"+"GPS_CATCH_RADIUS"+"\t"+gpsCatchRadius+"\t"+"MAX_CATCH_RADIUS"+"\t"+maxCatchRadius+"\t"+"GPS_CATCH_ANGLE"+"\t"+gpsCatchAngle+"\t"+"GPS_STAND_DEV"+"\t"+gpsStandDev+"\t"+"GPS_MIN_HEADING"+"\t"+gpsMinHeading+"\t"+"GPS_STEP_DIFF"+"\t"+gpsStepDiff+"\n"+"GPS_CURV"+"\t"+gpsCurv+"\t"+"GPS_ANGLES"+"\t"+gpsAngles+"\t"+"GPS_MAX_HEAD_DIF"+"\t"+gps_max_head_dif+"\t"+"GPS_MIN_AV_ANGLE"+"\t"+gps_min_av_angle+"\t"+"GPS_MAX_AV_ANGLE"+"\t"+gps_max_av_angle+"\t"+"GPS_QUAL_FUNCT"+"\t"+gps_qual_funct);
  	System.out.println("Barometer Fusion Parameters"+"\n"+"BARO_ONLY"+"\t"+baroOnly+"\t"+"BARO_DATA_FUSION"+"\t"+baroDataFusion+"\t"+"BSTACK"+"\t"+bstack+"\t"+"BSTEPSTACK"+"\t"+bstepstack+"\t"+"INITIAL_HEIGHT"+"\t"+initialHeight);
  	System.out.println("Kalman Filter Parameters"+"\n"+"USE_KALMAN_FILTER"+"\t"+use_kalman_filter+"\t"+"USE_GPS_IN_KALMAN"+"\t"+use_gps_in_kalman+"\t"+"USE_IMU_IN_KALMAN"+"\t"+use_imu_in_kalman+"\t"+"STD_DEV_SYSTEM_m_s2"+"\t"+std_dev_system_m_s2+"\t"+"STD_DEV_GPS_X_m"+"\t"+std_dev_gps_x_m+"\t"+"STD_DEV_GPS_Y_m"+"\t"+std_dev_gps_y_m+"\n"+"STD_DEV_SPEED_m_s"+"\t"+std_dev_speed_m_s+"\t"+"STD_DEV_COMPASS_deg"+"\t"+std_dev_compass_deg);
  }
	
}
