package at.ixdavan.bauinf.sensor.filter;

import Jama.Matrix;

/**
 * Linear (discrete) Kalman filter with four measured components.
 * <p>
 * Model: x_k = Phi * x_k-1 + w (process noise covariance Q), z_k = H * x_k + v (measurement noise
 * covariance R). Each call of {@link #filterNewMeasurement} runs a prediction and an update step; a
 * measurement component flagged invalid is not observed in that step (its design row is replaced
 * by {@link #H_DESIGN_NULL_ROW}).
 * <p>
 * Subclasses set Phi and Q in {@link #setupFilter}, and H, R, the initial state X and its error
 * covariance P in their constructor.
 */
public abstract class KalmanFilter {

	/** name of this filter (for logging) */
	protected String name;

	/** design row of a measurement component that is not observed */
	protected double[] H_DESIGN_NULL_ROW;
	/** design rows of the four measurement components */
	protected double[] H_DESIGN_FULL_ROW_1;
	protected double[] H_DESIGN_FULL_ROW_2;
	protected double[] H_DESIGN_FULL_ROW_3;
	protected double[] H_DESIGN_FULL_ROW_4;

	/** state transition matrix */
	private Matrix phi;
	/** process noise covariance */
	private Matrix q;
	/** design (measurement) matrix */
	private Matrix h;
	/** measurement noise covariance */
	private Matrix r;
	/** state (column vector) */
	private Matrix x;
	/** error covariance of the state */
	private Matrix p;

	/**
	 * Sets up the transition matrix Phi and the process noise Q for the time step dt_s.
	 */
	public abstract void setupFilter(double dt_s, double systemNoiseAccXStdev_m_s2, double systemNoiseAccYStdev_m_s2);

	/**
	 * Adapts the measurement noise R to the current measurement.
	 */
	public abstract void adjustR(double positionX_m, double positionY_m, double speed_m_s, double courseAngle_rad);

	/**
	 * Predicts the state for the next time step and corrects it with the measurement
	 * (m1, m2, m3, m4); components whose valid flag is false are not used.
	 */
	public void filterNewMeasurement(double m1, boolean valid1, double m2, boolean valid2, double m3,
			boolean valid3, double m4, boolean valid4) {
		double[] z = { m1, m2, m3, m4 };
		boolean[] valid = { valid1, valid2, valid3, valid4 };

		// design matrix of this step: rows of unobserved components are null rows
		Matrix hStep = h.copy();
		for (int i = 0; i < valid.length; i++) {
			if (!valid[i]) {
				hStep.setMatrix(i, i, 0, hStep.getColumnDimension() - 1, new Matrix(H_DESIGN_NULL_ROW, 1));
			}
		}

		predict();
		update(new Matrix(z, z.length), valid, hStep);
	}

	/**
	 * x = Phi x, P = Phi P Phi^T + Q
	 */
	private void predict() {
		x = phi.times(x);
		p = phi.times(p).times(phi.transpose()).plus(q);
	}

	/**
	 * K = P H^T (H P H^T + R)^-1, x = x + K (z - H x), P = (I - K H) P
	 */
	private void update(Matrix z, boolean[] valid, Matrix hStep) {
		Matrix innovation = z.minus(hStep.times(x));
		for (int i = 0; i < valid.length; i++) {
			if (!valid[i]) {
				innovation.set(i, 0, 0);
			}
		}
		Matrix s = hStep.times(p).times(hStep.transpose()).plus(r);
		Matrix k = p.times(hStep.transpose()).times(s.inverse());
		x = x.plus(k.times(innovation));
		Matrix identity = Matrix.identity(p.getRowDimension(), p.getColumnDimension());
		p = identity.minus(k.times(hStep)).times(p);
	}

	public void setPhi(Matrix phi) {
		this.phi = phi;
	}

	public void setQ(Matrix q) {
		this.q = q;
	}

	public void setH(Matrix h) {
		this.h = h;
	}

	public void setR(Matrix r) {
		this.r = r;
	}

	public void setX(Matrix x) {
		this.x = x;
	}

	public void setP(Matrix p) {
		this.p = p;
	}

	/**
	 * @return the current state estimate (column vector)
	 */
	public Matrix getX() {
		return x;
	}
}
