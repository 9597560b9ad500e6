/*
 * Turns quaternion components into a 3x3 rotation matrix and rotates a local 3-vector by that
 * matrix. The diagonal uses the 2(w²+a²)−1 form, which matches the usual rotation only for unit
 * quaternions. For example, w=1, x=y=z=0 gives the identity matrix.
 */
package at.ixdavan.bauinf.sensor.xsens;

public class Quaternion {
	
	public static double[][] quatMatrix(double w, double x, double y, double z) {
				
		double[][] qrot = new double[3][3];
		
		qrot[0][0] = (2 * ((w*w) + (x*x))) - 1;
		qrot[0][1] = (-2 * (w*z)) + (2 * (x*y));
		qrot[0][2] = (2 * (w*y)) + (2 * (x*z));	
		
		qrot[1][0] = (2 * (w*z)) + (2 * (x*y));
		qrot[1][1] = (2 * ((w*w) + (y*y))) - 1;
		qrot[1][2] = (-2 * (w*x)) + (2 * (y*z));	
		
		qrot[2][0] = (-2 * (w*y)) + (2 * (x*z));
		qrot[2][1] = (x * (2 * w)) + (y*2*z);
		qrot[2][2] = (2 * ((w*w) + (z*z))) - 1;
		
		return qrot;
	}
	
	public static double[] globalCoord(double[] coord_local, double[][] qrot) {
		
		double[] coord_global = new double[3];
		
		for(int i = 0;i < 3; i++) {
			coord_global[i] = 0;
			for(int j = 0; j < 3; j++) {
				// Row i of the matrix times the local vector. The matrix is used as given, not
				// transposed.
				coord_global[i] += coord_local[j] * qrot[i][j];
			}
		}		
		return coord_global;
	}
}
