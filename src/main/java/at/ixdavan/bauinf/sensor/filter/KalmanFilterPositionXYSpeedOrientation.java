package at.ixdavan.bauinf.sensor.filter;

import Jama.Matrix;

/**
 * kalman filter "short term dead reckoning extension"
 * 
 * it derives the speed and orientation noise according to dead reckoning considerations assuming the rotation matrix
 * and the normally distributed speed and orientation noise from the diagonal measurement noise covariance matrix R and
 * therefore accounts for the (varying) speed and orientation
 * 
 */
public class KalmanFilterPositionXYSpeedOrientation extends KalmanFilter {

	// matrices
	protected Matrix R_V_THETA_MEASUREMENT_NOISE_COVARIANCE;
	protected Matrix R_POSTITION_MEASUREMENT_NOISE_COVARIANCE;	
	
	{ // initialization block
		// Instance initializer runs before the constructor body; the constructor then replaces
		// both blocks with squared standard deviations.
		R_V_THETA_MEASUREMENT_NOISE_COVARIANCE = Matrix.identity(2, 2);
		R_POSTITION_MEASUREMENT_NOISE_COVARIANCE = Matrix.identity(2, 2);
	}

	public KalmanFilterPositionXYSpeedOrientation(String filterName, double systemNoiseAccXStdev_m_s2, double systemNoiseAccYStdev_m_s2,
			double positionXNoiseStdDev_m, double positionYNoiseStdDev_m, double speedNoiseStdDev_m_s, double orientNoiseStdDev_deg) {
		// Uses a default time step of 1 s.
		this(filterName, 1D, systemNoiseAccXStdev_m_s2, systemNoiseAccYStdev_m_s2, positionXNoiseStdDev_m, positionYNoiseStdDev_m,
				speedNoiseStdDev_m_s, orientNoiseStdDev_deg);
	}

	public KalmanFilterPositionXYSpeedOrientation(String filterName, double dt_s, double systemNoiseAccXStdev_m_s2,
			double systemNoiseAccYStdev_m_s2, double positionXNoiseStdDev_m, double positionYNoiseStdDev_m,
			double speedNoiseStdDev_m_s, double orientNoiseStdDev_deg) {
		
		// Phi and Q depend only on dt and the acceleration noise, so they are built before H, R, X
		// and P.
		this.setupFilter(dt_s, systemNoiseAccXStdev_m_s2, systemNoiseAccYStdev_m_s2);

		name = filterName;
		
		H_DESIGN_NULL_ROW = new double[] { 0, 0, 0, 0 };
		H_DESIGN_FULL_ROW_1 = new double[] { 1, 0, 0, 0 };
		H_DESIGN_FULL_ROW_2 = new double[] { 0, 1, 0, 0 };
		H_DESIGN_FULL_ROW_3 = new double[] { 0, 0, 1, 0 };
		H_DESIGN_FULL_ROW_4 = new double[] { 0, 0, 0, 1 };

		/* H Matrix */
		Matrix H_FULL_DESIGN_MATRIX = new Matrix(new double[][] { H_DESIGN_FULL_ROW_1, H_DESIGN_FULL_ROW_2, H_DESIGN_FULL_ROW_3,
				H_DESIGN_FULL_ROW_4 });
		// H is the 4x4 identity, so every state component (x, y, vx, vy) is observed directly.
		this.setH(H_FULL_DESIGN_MATRIX);

		/* R Measurement Noise Covariance Matrix */
		// calculate entries R Measurement Noise Covariance Matrix
		R_POSTITION_MEASUREMENT_NOISE_COVARIANCE = new Matrix(new double[][] {
				{ Math.pow(positionXNoiseStdDev_m, 2), 0 }, { 0, Math.pow(positionYNoiseStdDev_m, 2) } });
		// The orientation variance is converted to radians, matching the course angle that
		// getRDeadReckoning takes in radians.
		R_V_THETA_MEASUREMENT_NOISE_COVARIANCE = new Matrix(new double[][] {
				{ Math.pow(speedNoiseStdDev_m_s, 2), 0 },
				{ 0, Math.pow(Math.toRadians(orientNoiseStdDev_deg), 2) } });

		// create the R measurement noise covariance matrix
		Matrix R_MEASUREMENT_NOISE_COVARIANCE = Matrix.identity(4, 4);
		// R stays the identity until adjustR assembles it from the position block and the dead
		// reckoning block.
		this.setR(R_MEASUREMENT_NOISE_COVARIANCE);

		/* initialize state matrix at t=0 => [1 1 1 1] state matrix */
		Matrix X_STATE = new Matrix(new double[][] { { 1 }, { 1 }, { 1 }, { 1 } });
		// Every state component starts at 1, with unit variance in P below.
		this.setX(X_STATE);

		/* P Covariance Error Matrix */
		// initial covariance error (standard deviations of the prior estimates) are set to identity matrix (i.e. one) because of the uncertainty of the first values
		Matrix P_INITIAL_ERROR_COVARIANCE = Matrix.identity(4, 4);
		this.setP(P_INITIAL_ERROR_COVARIANCE);
	}
	
	@Override
	public void setupFilter(double dt_s, double systemNoiseAccXStdev_m_s2, double systemNoiseAccYStdev_m_s2) {
		
		/* PHI_TRANSITION_MATRIX_ROW_1|2 */
		// first row in matrix phi
		double[] PHI_TRANSITION_MATRIX_ROW_1 = { 1, 0, dt_s, 0 };
		// second row in matrix phi
		double[] PHI_TRANSITION_MATRIX_ROW_2 = { 0, 1, 0, dt_s };
		// third row in matrix phi
		double[] PHI_TRANSITION_MATRIX_COLUMN_1 = { 0, 0, 1, 0 };
		// fourth row in matrix phi
		double[] PHI_TRANSITION_MATRIX_COLUMN_2 = { 0, 0, 0, 1 };

		/* PHI Transition Matrix */
		Matrix PHI_TRANSITION_MATRIX = new Matrix(new double[][] {
				PHI_TRANSITION_MATRIX_ROW_1,
				PHI_TRANSITION_MATRIX_ROW_2,
				PHI_TRANSITION_MATRIX_COLUMN_1,
				PHI_TRANSITION_MATRIX_COLUMN_2 });
		// Constant velocity model: x_k+1 = x_k + dt*vx. For example, dt=1, x=10 and vx=2 give x=12
		// with vx unchanged.
		this.setPhi(PHI_TRANSITION_MATRIX);

		/* N Matrix rows */
		// first row in matrix N
		double[] N_MATRIX_DESIGN_ROW_1 = { (Math.pow(dt_s, 2) / 2), 0 };
		// second row in matrix N
		double[] N_MATRIX_DESIGN_ROW_2 = { 0, (Math.pow(dt_s, 2) / 2) };
		// third row in matrix N
		double[] N_MATRIX_DESIGN_ROW_3 = { dt_s, 0 };
		// forth row in matrix N
		double[] N_MATRIX_DESIGN_ROW_4 = { 0, dt_s };

		/* N Matrix */
		Matrix N = new Matrix(new double[][] { N_MATRIX_DESIGN_ROW_1,
				N_MATRIX_DESIGN_ROW_2, N_MATRIX_DESIGN_ROW_3,
				N_MATRIX_DESIGN_ROW_4 });

		/* R System Noise Covariance Matrix with 2 system inputs (u1, u2) */
		// first row in matrix R_SYSTEM_NOISE_COVARIANCE
		double[] R_SYSTEM_NOISE_COVARIANCE_ROW_1 = {
				Math.pow(systemNoiseAccXStdev_m_s2, 2), 0 };
		// second row in matrix R_SYSTEM_NOISE_COVARIANCE
		double[] R_SYSTEM_NOISE_COVARIANCE_ROW_2 = {
				0, Math.pow(systemNoiseAccYStdev_m_s2, 2) };

		/* System Noise Covariance Matrix */
		Matrix R_SYSTEM_NOISE = new Matrix(new double[][] { R_SYSTEM_NOISE_COVARIANCE_ROW_1, R_SYSTEM_NOISE_COVARIANCE_ROW_2 });

		/* Q Process Noise Covariance Matrix */
		Matrix Q_SYSTEM_NOISE_COVARIANCE = N.times(R_SYSTEM_NOISE)
				.times(N.transpose());

		// Q = N * diag(sax^2, say^2) * N^T. With dt=1 and sax=1, Q[0][0]=0.25, Q[0][2]=0.5 and
		// Q[2][2]=1, which couples position and velocity noise.
		this.setQ(Q_SYSTEM_NOISE_COVARIANCE);
	}

	/**
	 * updates the R measurement noise covariance matrix according to dead reckoning "short time correction" and
	 * "propagation of error" considerations using the GPS position measurements and calculated speed and heading
	 * measurements gained from the DR approach
	 * 
	 * @param positionX_m
	 *            Gps value
	 * @param positionY_m
	 *            Gps value
	 * @param speed_m_s
	 *            speed estimate (gained by dr step length and frequence)
	 * @param courseAngle_rad
	 *            course angle
	 */
	@Override
	public void adjustR(double positionX_m, double positionY_m,
			double speed_m_s, double courseAngle_rad) {

		// Only speed and course feed the dead reckoning block; the position block keeps the fixed
		// variances from the constructor.
		Matrix R_DR = getRDeadReckoning(speed_m_s, courseAngle_rad);

		/* R Measurement Noise Covariance Matrix */
		Matrix R = Matrix.identity(4, 4);

		// Position variances go in the top-left 2x2 block and the dead reckoning covariance in the
		// bottom-right block. The off-diagonal blocks stay zero, so position and velocity noise
		// are uncorrelated.
		R.setMatrix(0, 1, 0, 1, R_POSTITION_MEASUREMENT_NOISE_COVARIANCE);
		R.setMatrix(2, 3, 2, 3, R_DR);

		this.setR(R);
	}

	/**
	 * "Short term dead reckoning" estimation of the position variance (joined error propagation + rotation matrix)
	 * @param speed_m_s
	 *            speed estimate
	 * @param courseAngle_rad
	 *            course angle
	 * @return the propagated 2x2 covariance matrix
	 */
	private Matrix getRDeadReckoning(double speed_m_s, double courseAngle_rad){
		// Jacobian of (v*cos(theta), v*sin(theta)) with respect to (v, theta). For theta=0 and
		// v=2, F=[[1,0],[0,2]], so R=diag(sv^2, 4*stheta^2). At v=0 the heading variance has no
		// effect.
		Matrix rDRerrorPropagationRotation = new Matrix(new double[][] {
				{ Math.cos(courseAngle_rad), -(speed_m_s) *Math.sin(courseAngle_rad) },
				{ Math.sin(courseAngle_rad), Math.cos(courseAngle_rad) * (speed_m_s) } });

		// F * R_v_theta * F^T
		Matrix R = rDRerrorPropagationRotation.times(R_V_THETA_MEASUREMENT_NOISE_COVARIANCE).times(
				rDRerrorPropagationRotation.transpose());
		// F*R*F^T is symmetric whenever the input covariance is symmetric.
		return R;
	}
}
