package at.ixdavan.bauinf.sensor.microstrain;

public class Messpunkt {



	public static double[][] rotMatrix () {

		double[][] rot = new double[3][3];

		double[] v1 = new double[3];
		double[] v2 = new double[3];

        double laenge_Z = Math.sqrt ( (Math.pow (v1[0], 2.0)) + (Math.pow (v1[1], 2.0)) + (Math.pow (v1[2], 2.0)));

		rot[2][0] = v1[0]/laenge_Z;
		rot[2][1] = v1[1]/laenge_Z;
		rot[2][2] = v1[2]/laenge_Z;

		double laenge_Y = Math.sqrt ( (Math.pow (v2[0], 2.0)) + (Math.pow (v2[1], 2.0)) + (Math.pow (v2[2], 2.0)));

		rot[1][0] = v2[0]/laenge_Y;
		rot[1][1] = v2[1]/laenge_Y;
		rot[1][2] = v2[2]/laenge_Y;


		rot[0][0] = (rot[1][1]*rot[2][2]) - (rot[1][2]*rot[2][1]);
		rot[0][1] = (rot[1][2]*rot[2][0]) - (rot[1][0]*rot[2][2]);
		rot[0][2] = (rot[1][0]*rot[2][1]) - (rot[1][1]*rot[2][0]);

		rot[1][0] = (rot[2][1]*rot[0][2]) - (rot[2][2]*rot[0][1]);
		rot[1][1] = (rot[2][2]*rot[0][0]) - (rot[2][0]*rot[0][2]);
		rot[1][2] = (rot[2][0]*rot[0][1]) - (rot[2][1]*rot[0][0]);

		return rot;
	}
	/**
	 * Builds a rotation matrix whose row 2 is v1 normalized and whose row 0 starts as v2
	 * normalized. Both vectors must be non-zero, because a zero length gives NaN entries.
	 */
	public static double[][] rotMatrix (double[] v1, double[] v2)
		{

			double[][] rot ={{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

        double laenge_Z = Math.sqrt ( (Math.pow (v1[0], 2.0)) + (Math.pow (v1[1], 2.0)) + (Math.pow (v1[2], 2.0)));

		rot[2][0] = v1[0]/laenge_Z;
		rot[2][1] = v1[1]/laenge_Z;
		rot[2][2] = v1[2]/laenge_Z;

		double laenge_Y = Math.sqrt ( (Math.pow (v2[0], 2.0)) + (Math.pow (v2[1], 2.0)) + (Math.pow (v2[2], 2.0)));

		rot[0][0] = v2[0]/laenge_Y;
		rot[0][1] = v2[1]/laenge_Y;
		rot[0][2] = v2[2]/laenge_Y;


		// Row 1 is the cross product row 2 × row 0, scaled to unit length, so it is perpendicular to both.
		rot[1][0] = (rot[2][1]*rot[0][2]) - (rot[2][2]*rot[0][1]);
		rot[1][1] = (rot[2][2]*rot[0][0]) - (rot[2][0]*rot[0][2]);
		rot[1][2] = (rot[2][0]*rot[0][1]) - (rot[2][1]*rot[0][0]);
		double laenge_X = Math.sqrt ( (Math.pow (rot[1][0], 2.0)) + (Math.pow (rot[1][1], 2.0)) + (Math.pow (rot[1][2], 2.0)));
		rot[1][0] = rot[1][0]/laenge_X;
		rot[1][1] = rot[1][1]/laenge_X;
		rot[1][2] = rot[1][2]/laenge_X;

		// Row 0 is then recomputed as row 1 × row 2, which keeps it perpendicular to the other
		// rows even when v2 was not perpendicular to v1. This must run after the row 1 step.
		rot[0][0] = (rot[1][1]*rot[2][2]) - (rot[1][2]*rot[2][1]);
		rot[0][1] = (rot[1][2]*rot[2][0]) -        (rot[1][0]*rot[2][2]);
		rot[0][2] = (rot[1][0]*rot[2][1]) -        (rot[1][1]*rot[2][0]);

		return rot;
	}

}
