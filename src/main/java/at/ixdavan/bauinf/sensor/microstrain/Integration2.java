package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step-based dead reckoning. Each detected step adds a fixed stride along the heading in sample
 * column 4. Between steps, acceleration is integrated twice into dxyz_w, which feeds drift
 * correction and the stair decision.
 */
public class Integration2 extends Integration{

	private static final Logger log = Logger.getLogger(Integration2.class);

	public final static int SENSOR_POSITION = Prefs.getInt("Integration2.SENSOR_POSITION", 2); // 1/2/3: dvx --> dx / dx --> dy / dy --> dx	
	public final static double A_DIFF = Prefs.getDouble("Integration2.A_DIFF", 3.0); // 3.0
	public final static double T_DIFF = Prefs.getDouble("Integration2.T_DIFF", 0.6); // 0.6
	public final static double T_DIFF_TREPPE = Prefs.getDouble("Integration2.T_DIFF_TREPPE", 0.5); // 0.5
	public final static double M_PRECISION = Prefs.getDouble("Integration2.M_PRECISION", 0.3); // 0.3
	public final static double STEP_TIMEINTERVAL = Prefs.getDouble("Integration2.STEP_TIMEINTERVAL", 1.2); // 1.2
	public final static double ANGLE_INTERVAL = Prefs.getDouble("Integration2.ANGLE_INTERVAL", 2.3); // 2.3
	/**
	 * Count of samples after samples[1] that must not fall below its z value for samples[1] to
	 * count as a local z minimum.
	 */
	public final static int LOOK_AHEAD_FOR_EXTREMAL = Prefs.getInt("Integration2.LOOK_AHEAD_FOR_EXTREMAL", 7);
	public final static int NSTEPV_LOW = Prefs.getInt("Integration2.NSTEPV_LOW", 5);
	public final static int NSTEPV_HIGH = Prefs.getInt("Integration2.NSTEPV_HIGH", 30); // 30
	public final static double CHECK_V = Prefs.getDouble("Integration2.CHECK_V", 0.1);

	public final static boolean CHECK_DIRECTION = Prefs.getBoolean("Integration2.CHECK_DIRECTION", false);

	public final static boolean IF_TREPPE = Prefs.getBoolean("Integration2.IF_TREPPE", false);
	public static double STUFEN_HOEHE = Prefs.getDouble("Integration2.STUFEN_HOEHE", 0.15);
	public static double STUFEN_BREITE = Prefs.getDouble("Integration2.STUFEN_BREITE", 0.3);
	public final static double L_STEP = Prefs.getDouble("Integration2.L_STEP", 0.9); // 0.9
	public final static double L_STEP_BACKWARD = Prefs.getDouble("Integration2.L_STEP_BACKWARD", 0.6); // 0.6
	public final static double STUFEN_RED_FAKTOR = Prefs.getDouble("Integration2.STUFEN_RED_FAKTOR", 0.66); // 0.66
	
	public final static double STUFEN_MULT_FAKTOR = Prefs.getDouble("Integration2.STUFEN_MULT_FAKTOR", 1.2); //1.2
	// for absolute position
	public static double STOCKWERKS_NIVEAU = Prefs.getDouble("Integration2.STOCKWERKS_NIVEAU", 0.0); // stairs: eventuell DiffStufe/2

	//	Variables:
	private double dx,dy,dz, dtl, dtstep, dw_gyro;
	private double dt, ds_w, ds_angle, dztot, dstot, dxtot, dytot, dtr, xsi_m, xsi_old;
	private double[] dxyz_w, dxyz_w_save, korr_w, korr_m, mittelwert, average;
	private double dv_local_old, dvm_local_old, dv_local, dvm_local;
	private boolean toobig;
	private int nstep,nstepv, nmit, nkorr, nxsi, naverage;

	private Calibration calib;

	private ArrayList<double[]> data_v = new ArrayList<double[]>();
	private ArrayList<double[]> data_d = new ArrayList<double[]>();
	private double[] last_data_d = new double[]{0,0,0,0};

	public Integration2(){
		calib = new Calibration(2);
		this.nkorr = 0;
		this.xsi_old = 0.0;
		this.ds_w = 0.0;
		this.ds_angle = 0.0;
		/**
		 * @todo quick-fix: überprüfen ob OK wenn globale var Treppe durch uebergebene LPI ersetzt
		 */
		this.dztot = Prefs.getDouble("Integration2.STOCKWERKS_NIVEAU", 0.0);
		this.dxyz_w = new double[] {0, 0, 0};
		this.korr_w = new double[] {0, 0, 0};
		this.dxyz_w_save = new double[] {0, 0, 0};
		this.korr_m = new double[] {0, 0, 0};
		this.mittelwert = new double[] {0, 0, 0};
		this.average = new double[] {0, 0, 0};
		this.dtr = this.L_STEP;
		this.dtstep = T_DIFF;
		this.dw_gyro = 0.0;
		this.toobig = false;
	}

	@Override	public int getNumOfSamplesNeeded(){
		// One sample before the candidate (index 0), the candidate (index 1), then
		// LOOK_AHEAD_FOR_EXTREMAL samples after it. The extremum loop reads up to index
		// LOOK_AHEAD_FOR_EXTREMAL + 1. Example: 7 gives 9.
		return Integration2.LOOK_AHEAD_FOR_EXTREMAL + 2;
	}

	@Override	protected Calibration getCalibration(){
		return this.calib;
	}

	/**
	 * integral mit circular buffer und einschwing zeit, eventuell noch blackman filter ???
	 * alternative/m√∂glichkeit: split in FIR in IntegrationFIR
	 * es gibt keine zeit die x,y,z werte zu integrieren, da integral ja rekursiv ist!
	 */
	@Override
	public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> accSamples){

		//------------------------------------------------------------------------
		this.setupForMainLoop(accSamples);
		ArrayList<double[]> data_p = new ArrayList<double[]>();

		while(accSamples.size() > 0){
			this.shiftSamplesAndAddNextFromList(accSamples);
			double dtime = this.samples.get(1)[0] - this.samples.get(0)[0];

			// in positive z for "step" = going straight event
			double diff = 0;
			// A candidate needs a negative z at samples[1] and no lower z later in the window.
			// diff keeps the largest z swing in the window so small ripples below A_DIFF are
			// rejected.
			boolean foundExtremal = true;
			double before = this.samples.get(1)[3];
			if(before >= 0){
				foundExtremal = false;
			}
			for(int counter = 2; foundExtremal && counter < LOOK_AHEAD_FOR_EXTREMAL + 2; counter++){
				if(this.samples.get(counter)[3] < this.samples.get(1)[3]){
					foundExtremal = false;
				}
				diff = Math.max(diff, Math.abs(this.samples.get(1)[3] - this.samples.get(counter)[3]));
			}

			/**
			 * @todo quick-fix: hat das funktioniert, wenn isStairReachable ueber parameter gelaufen ist???
			 *
			 */
			this.dtstep = T_DIFF;
			if(this.isStairReachable()) dtstep = T_DIFF_TREPPE; // neu falls treppe und treppe neu

			// All three must hold: local minimum, swing above A_DIFF, and more than dtstep seconds
			// accumulated since the last step or reset, so one footfall is not counted twice.
			if(foundExtremal && diff > A_DIFF && dt > dtstep){ // new step
				xsi_m /= nxsi;
				for(int counter3 = 0; counter3 < 3; counter3++) {
					dxyz_w_save[counter3] = dxyz_w[counter3];
					// Removes the mean drift rate korr_m, scaled by the elapsed interval dt, from
					// the integrated displacement.
					dxyz_w[counter3] -= korr_m[counter3]*dt;
				}
				ds_w = Math.sqrt(Math.pow(dxyz_w[0],2.0) + Math.pow(dxyz_w[1], 2.0));
				if(ds_w > 0){
					// Taken only for a nonzero horizontal displacement; otherwise ds_angle keeps
					// its previous value.
					ds_angle = Math.atan2(dxyz_w[1] / ds_w,dxyz_w[0] / ds_w); // normiert vektor
				}

				double angle = this.samples.get(1)[4]; //!!!!!!!!
				xsi_m = angle;

				// auf null setzen zu step = 0
				if(nstep < 1) {
					for(int counter3 = 0; counter3 < 3; counter3++) dxyz_w[counter3] = 0.0;
					dv_local = 0.0;
					dv_local_old = 0.0;
					dvm_local = 0.0;
					dvm_local_old = 0.0;
				}

				// beim ersten step = 0 (Korrektur EInflUSS, korr_m f√ºr andere steps haben noch anfangswerte)
				if(this.naverage > 0){
					for(int counter3 = 0; counter3 < 3; counter3++) this.average[counter3] = this.mittelwert[counter3];
				}

				double dh = Math.abs(dxyz_w[2]);		


				// A level stride is always used while dh is below STUFEN_RED_FAKTOR *
				// STUFEN_HOEHE. With the defaults that is 0.66 * 0.15 = 0.099 m.
				if(!IF_TREPPE && !isStairReachable() || dh < STUFEN_RED_FAKTOR*STUFEN_HOEHE){ // go ahead
					dtr = L_STEP;
					if(CHECK_DIRECTION && (dvm_local - dvm_local_old > CHECK_V) && (nstep > 2)) {//check geschwindigkeit in ruckw√§rtsmodus sp√ºrt man auch +CHECK_V
						dtr = -L_STEP_BACKWARD;
					}
					// Shortens the stride by the cosine of half the heading change. Example: a
					// turn of pi/2 gives cos(pi/4) ≈ 0.707, so 0.9 m becomes about 0.64 m.
					// Math.abs keeps the sign chosen above, so a backward stride stays backward.
					if(this.nstep > 0) dtr = dtr * Math.abs(Math.cos((xsi_m-xsi_old)/2.0));
					//am Anfang nimmt er wegen reings init nicht 90 grad = 1,57 sondern gleich pi/2, deshalb /2 !!!!!!!!!!!!!!
					//durch Kippen fliegt kongruente Winkel bei hin- und her Bewg y/a ca. gleich , wenn in y hin geht dann x zurueck bei xsi_m
					//!!! es ist also cos von (xsi_m-xsi_old)/2 !!!
					dx = Math.cos(angle)*dtr;
					dy = Math.sin(angle)*dtr;
					dz = 0.0;
				} else{  
					dtr = STUFEN_BREITE;
					dx = Math.cos(angle)*dtr;
					dy = Math.sin(angle)*dtr;
					// Reached only when dh is at least STUFEN_RED_FAKTOR * STUFEN_HOEHE, so with
					// positive settings the division is never by zero. The sign of integrated z
					// picks up or down.
					dz = dxyz_w[2]/dh*STUFEN_HOEHE;				
				}
				dxtot = dxtot + dx;
				dytot = dytot + dy;
				dztot += dz;

				dstot = dstot+dtr;
				nstep++;

				/**
				 * 1/2/3: dvx --> dx / dx --> dy / dy --> dx
				 */
				if(SENSOR_POSITION == 1) data_p.add(new double[]{samples.get(0)[0], dxtot, -dytot, -dztot});
				// z is negated in every mapping. A SENSOR_POSITION outside 1-3 adds no output
				// point, while the totals still advance.
				if(SENSOR_POSITION == 2) data_p.add(new double[]{samples.get(0)[0], dxtot,  dytot, -dztot});
				if(SENSOR_POSITION == 3) data_p.add(new double[]{samples.get(0)[0],-dxtot, -dytot, -dztot});

				xsi_old = xsi_m;
				xsi_m = 0.0;
				nxsi = 0;
				nmit = 0;
				naverage = 0;
				dw_gyro = 0.0;
				// Every third step or interval timeout, korr_m is recomputed as korr_w divided by
				// 3.
				if(nkorr == 3) {
					for(int counter3 = 0; counter3 < 3; counter3++) korr_m[counter3] = korr_w[counter3] / nkorr;
					nkorr = 0;
				}
				nkorr++;
				// ??? die korrekturwert sind doch meist negativ, also positiv fehler, also haben wir immer weniger dx gemacht, dann muessten wir also mehr machen
				korr_w[0] = korr_w[0] + (dxyz_w[0] - dx) / dt;
				korr_w[1] = korr_w[1] + (dxyz_w[1] - dy) / dt;
				korr_w[2] = korr_w[2] + (dxyz_w[2] - dz) / dt;
				for(int counter3 = 0; counter3 < 3; counter3++) dxyz_w[counter3] = 0.0;
				dtl = 0.0;
				dx = 0.0;
				dy = 0.0;
				dz = 0.0;
				// The previous mean velocity is kept for the CHECK_DIRECTION test at the next
				// step.
				dvm_local_old = dvm_local; // Speicherung der alten Geschwindigkeit
				dvm_local = 0;
				nstepv = 0;
				// Restarts the step timer; the next candidate must again accumulate more than
				// dtstep seconds.
				dt = 0.0; 
			}else{
				dtl+=dtime;
				// Accumulation stops at STEP_TIMEINTERVAL seconds. Past that the window is reset
				// in the else branch, so a step after a long pause is measured from a fresh
				// interval.
				if(dt < STEP_TIMEINTERVAL){
					dt+=dtime;
					nxsi++;
					xsi_m += this.samples.get(1)[4]; // !!!!
					if(this.nmit == 0) for(int counter3 = 0; counter3 < 3; counter3++) mittelwert[counter3] = 0.0;
					// auf null setzen mittelwert = 0 (falls intervall zu groÔøΩ)
					//erst messbar ab werten die groesser als precision sind ... FIXME nachrechnen
					if(nstep > 0){
						this.toobig = false;
						// A sample counts as quiet only if columns 1-3 all stay within
						// ±M_PRECISION. Only quiet samples enter the running mean.
						for(int counter3 = 1; counter3 < 4; counter3++) {
							if(Math.abs(this.samples.get(1)[counter3]) > M_PRECISION) toobig = true;
						}
						if(!toobig) {
							nmit++;
							// average takes over mittelwert at the next step only after more than
							// 10 quiet samples.
							if(nmit > 10) naverage++;
							for(int counter3 = 0; counter3 < 3; counter3++) {
								// Incremental mean (old*(n-1)+x)/n. Example: old 0.2 over 2
								// samples and x = 0.5 give (0.4+0.5)/3 = 0.3.
								this.mittelwert[counter3] = (this.mittelwert[counter3]*(nmit-1)+this.samples.get(1)[counter3+1])/nmit;
								//bei erstem zeitintervall gleich nullwert mittelwert wie 0,1,2 dass in init belegt wird als start!!! und korr_m als anfang
								//den korrigierten nutzen wir nicht abr in average merken wir uns den wert
							}
						}
					}
				} else{
					//for vergessen wir wieder alles
					xsi_m = 0.0;
					nxsi = 0;
					dw_gyro = 0.0;
					if(nkorr == 3) {
						for(int counter3 = 0; counter3 < 3; counter3++) korr_m[counter3] = korr_w[counter3] / nkorr;
						nkorr = 0;
					}
					nkorr++;
					for(int counter3 = 0; counter3 < 3; counter3++) {
						korr_w[counter3] = korr_w[counter3] + dxyz_w[counter3] / dt;				
						dxyz_w[counter3] = 0.0;
						// korrektur vector between the periods ??????? versteh dich nicht, warum wird durch zeit geteilt????
					}
					dvm_local_old = dvm_local; // Speicherung der alten Geschwindigkeit
					dvm_local = 0;
					nstepv = 0;
					dt = 0.0;
				}
			}


			//several acceleration integral computations
			//Reihenfolge des speicherns muss man dazu sagen, sonst ist das ganz schnell undurschaubar:
			// 1. geschw
			// 2. geschw mit modifiziertem w
			// 3. geschw mit modifiziertem w, messbar, kalman
			// 4. geschw mit Grenzwert
/* dei samples 1 und 0 sind jetzt vorher korrigiert */
			double[] newSampleV = new double[4];
			newSampleV[0] = this.samples.get(1)[0];
			newSampleV[1] = 0;
			newSampleV[2] = 0;
			newSampleV[3] = 0;
			double[] data_d_sample = null;
			// Debug-only copies; with debug logging off, data_v and data_d stay empty.
			if(log.isDebugEnabled()){
				data_d_sample = new double[newSampleV.length];
				System.arraycopy(newSampleV, 0, data_d_sample, 0, newSampleV.length);	
			}

			for(int col = 1; col < 4; col++){
				// berechnung ohne gyro / gravi korrektur
				double dacc2 = (this.samples.get(1)[col] + this.samples.get(0)[col]) / 2.0 - this.average[col-1];
				newSampleV[col] = this.lastResult_inta[col] + dacc2 * dtime; //dacc2 nimmt immer neuesten ~ mit grawi +average, integration bzgl samples 0 und 1 (zeitdifferenz)

				/// berechnung mit gyro
				// letzter korrigierten wert = mittelwert von akt. korrigierten wert und letzten wert; FIXME bezieht sich das auf obenstehendes???
				double dacc3 = (newSampleV[col] + this.lastResult_inta[col])/2.0;

				if(log.isDebugEnabled()){
					data_d_sample[col] = last_data_d[col] + dacc3*dtime;	
				}

				this.dxyz_w[col-1] = this.dxyz_w[col-1] + dacc3*dtime;
			}

			if(log.isDebugEnabled()){
				double[] data_v_sample = new double[newSampleV.length];
				System.arraycopy(newSampleV, 0, data_v_sample, 0, newSampleV.length);	
				data_v.add(data_v_sample);
				data_d.add(data_d_sample);
				last_data_d = data_d_sample;
			}


			// Trapezoid of column 6 over dtime. It is reset at every step and every interval
			// timeout.
			this.dw_gyro = this.dw_gyro + ((this.samples.get(1)[6] + this.samples.get(0)[6]) * dtime) / 2.0;

			// Messung Geschwindigkeit mit Grenzwerten
			if(nstepv < NSTEPV_HIGH) {
				if(nstepv > NSTEPV_LOW) {
					dv_local = dv_local + ((this.samples.get(1)[5] + this.samples.get(0)[5]) * dtime) / 2.0;
					// dv_local berechnet aktuelle Geschwindigkeit x
					// dvm_local berechnet durchschnittliche Geschwindigkeit
					dvm_local = dvm_local + (dv_local + dv_local_old) * dtime / 2.0;
					dv_local_old = dv_local;
				}
				nstepv++;
			}

			// Feeds the velocity trapezoid of the next sample.
			this.lastResult_inta = newSampleV;

		}// end while

		return data_p;

	}




	public ArrayList<double[]> getDataV() {
		return data_v;
	}



	public ArrayList<double[]> getDataD() {
		return data_d;
	}

}
