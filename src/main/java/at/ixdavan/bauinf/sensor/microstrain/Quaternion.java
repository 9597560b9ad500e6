/*
 * Builds a 3×3 rotation matrix from quaternion parts (R, i, j, k) and applies it to a local vector
 * to get global coordinates.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import java.lang.reflect.Array;

public class Quaternion {


	public static double[][] quatMatrix (final double R, final double i, final double j, final double k) 
		{
		final int[] dims = {3, 3};
		final double[][] qrot = (double[][]) Array.newInstance(double.class, dims);

		// The standard formula gives a pure rotation only for a unit quaternion.
		qrot[0][0]= 1.0 - 2.0 * (j* j + k* k);
		qrot[0][1]= -2.0*R*k+2.0*i*j;
		qrot[0][2]= 2.0*R*j+2.0*i*k;
		qrot[1][0]=2.0*R*k+2.0*i*j;
		qrot[1][1]=1.0 -2.0*(i* i + k*k);
		qrot[1][2]=-2.0*R*i+2.0*j*k;
		qrot[2][0]=-2.0*R*j+2.0*i*k;
		qrot[2][1]=R *2.0 * i +  k*( 2.0 * j);
		qrot[2][2]=1.0 - (i*i + j*j)*2.0;

		return qrot;
		}
	public static double[] globalCoord(final double[] coord_local, final double[][] qrot)
	{
		final double[] coord_global = new double[3];

		for (int i=0; i<3; i++)
		{
         coord_global[i] = 0.0;
         for (int j=0; j <3; j++)
         {
         // Each global component is row i of qrot times coord_local, so global = qrot · local.
         coord_global[i] += coord_local[j]*qrot[i][j];
         }
		}
		return coord_global;
	}

}
