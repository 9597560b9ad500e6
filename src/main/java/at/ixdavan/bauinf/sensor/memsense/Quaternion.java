package at.ixdavan.bauinf.sensor.memsense;

import java.lang.reflect.Array;

public class Quaternion {
	
	/**
	 * Generates a direction cosine matrix from the four components of an orientation quaternion.
	 * Orientation quaternions are unit quaternions with unity norm.
	 * 
	 * @param q0 first quaternion component
	 * @param q1 second quaternion component
	 * @param q2 third quaternion component
	 * @param q3 fourth quaternion component
	 * @return Direction cosine matrix
	 */
	public static double[][] quatMatrix(double q0, double q1, double q2, double q3) {
		
		// Assumes a unit quaternion with q0 as the scalar part. The diagonal form 2(q0²+qi²)-1
		// only matches the rotation matrix when the norm is one. For example, (1,0,0,0) gives the
		// identity.
		double[][] qrot = new double[3][3];
		
		qrot[0][0] = 2 * (q0 * q0 + q1 * q1) - 1;
		qrot[0][1] = -2 * q0 * q3 + 2 * q1 * q2;
		qrot[0][2] = 2 * q0 * q2 + 2 * q1 * q3;

		qrot[1][0] = 2 * q0 * q3 + 2 * q1 * q2;
		qrot[1][1] = 2 * (q0 * q0 + q2 * q2) - 1;
		qrot[1][2] = -2 * q0 * q1 + 2 * q2 * q3;

		qrot[2][0] = -2 * q0 * q2 + 2 * q1 * q3;
		qrot[2][1] = 2 * q0 * q1 + 2 * q2 * q3;
		qrot[2][2] = 2 * (q0 * q0 + q3 * q3) - 1;
		
		return qrot;
		
	}
	
	/**
	 * Transforms a local acceleration into a global orientation using the matrix computed in
	 * {@link #quatMatrix(double, double, double, double)}.
	 * 
	 * @param coord_local Local acceleration (x,y,z)
	 * @param qrot Transformation matrix to global coordinates
	 * @return Global acceleration
	 */
	public static double[] globalCoord(double[] coord_local, double[][] qrot) {
		
		// Computes qrot times coord_local, with row i dotted with the vector. Only the first three
		// entries of coord_local are read, so it needs at least three.
		double[] coord_global = new double[3];

		for (int i = 0; i < 3; i++) {
			coord_global[i] = 0;
			for (int j = 0; j < 3; j++) {
				coord_global[i] += coord_local[j] * qrot[i][j];
			}
		}
		
		return coord_global;
		
    }

}
