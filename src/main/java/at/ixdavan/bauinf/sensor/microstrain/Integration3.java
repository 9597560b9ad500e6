package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

/**
 * Steps are detected at standstill. A step counts when the buffered z values are flat and x and y
 * show no motion, after more than 0.7 s of motion.
 */
public class Integration3 extends Integration {

	public final static int SENSOR_POSITION = Prefs.getInt("Integration3.SENSOR_POSITION", 2); // 1/2/3: dvx --> dx / dx --> dy / dy --> dx	
	public final static double L_STEP = Prefs.getDouble("Integration3.L_STEP", 0.3);
	public final static double STUFEN_HOEHE = Prefs.getDouble("Integration3.STUFEN_HOEHE", 0.15);
	public final static double STUFEN_BREITE = Prefs.getDouble("Integration3.STUFEN_BREITE", 0.3);
	public final static double M_PRECISION = Prefs.getDouble("Integration3.M_PRECISION", 0.3);
	public final static int ANZ_NULLWERTE = Prefs.getInt("Integration3.ANZ_NULLWERTE", 3);
	public final static double FOOT_ANGLE = Prefs.getDouble("Integration3.FOOT_ANGLE", 0.0); // Winkel des Sensor bezogen auf die Längsachse des Fußes in Rad

	//globale Variablen
	private double dt, ds_a, dztot, dstot, dxtot, dytot, dtr, ds;
	private int nstep;
	private double[] dxyz_w, globalMittelwert;


	private Calibration calib;

	public Integration3(){
		this.globalMittelwert = new double[]{0,0,0};
		this.calib = new Calibration(3);
		this.ds = L_STEP;
		this.dxyz_w = new double[3];
	}

	@Override	public int getNumOfSamplesNeeded(){
		// The window holds ANZ_NULLWERTE samples. dtime reads index 1, so at least 2 are needed.
		return Integration3.ANZ_NULLWERTE;
	}

	@Override	protected Calibration getCalibration(){
		return this.calib;
	}


	@Override
	public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> accSamples){
		ArrayList<double[]> data_v = this.setupForMainLoop(accSamples);
		ArrayList<double[]> data_p = new ArrayList<double[]>();

		while(accSamples.size() > 0){
			this.shiftSamplesAndAddNextFromList(accSamples);
			double dtime = this.samples.get(1)[0] - this.samples.get(0)[0];

			// Normalisiere noch ungeeichte Beschleunigungsmesswerte
			for(int counter3 = 0; counter3 < 3; counter3++) {
				// Only the newest sample gets the global bias removed; older buffered ones were
				// corrected when they arrived.
				this.samples.get(this.samples.size() - 1)[counter3+1] -= this.globalMittelwert[counter3];
			}

			// Prüfe ob die Z-Werte der ersten ANZ_NULLWERTE Samples nahe ihrem Mittelwert liegen. Falls ja ist es vermutlich ein Stillstand
			double[] tmpMittelwert = new double[]{0,0,0};
			for(int counter4 = 0; counter4 < ANZ_NULLWERTE; counter4++) {
				for(int counter3 = 0; counter3 < 3; counter3++) {
					tmpMittelwert[counter3] += this.samples.get(counter4)[counter3+1]/ANZ_NULLWERTE;
				}
			}
			boolean jn = true;
			for(int counter4 = 0; counter4 < ANZ_NULLWERTE; counter4++) {
				// Standstill only if every z in the window lies within M_PRECISION of the window's
				// z mean.
				if(Math.abs(this.samples.get(counter4)[3] - tmpMittelwert[2]) > M_PRECISION) {
					jn = false;
				}
			}

			if(jn) {// vermuteter Stillstand
				// On standstill, the window mean is subtracted from all buffered samples and added
				// to the global bias, so later samples arrive already corrected.
				for(int counter4 = 0; counter4 < this.samples.size(); counter4++) { // Abziehen des Mittelwertes
					for(int counter3 = 0; counter3 < 3; counter3++) {
						this.samples.get(counter4)[counter3+1] -= tmpMittelwert[counter3];
					}
				}
				for(int counter3 = 0; counter3 < 3; counter3++) {
					this.globalMittelwert[counter3] += tmpMittelwert[counter3];
				}

				if(Math.abs(this.samples.get(0)[1]) < M_PRECISION && Math.abs(this.samples.get(0)[2]) < M_PRECISION) {
					// Wenn außer die Z Achse jede Achse keine Bewegung anzeigt

					for(int counter3 = 1; counter3 < 4; counter3++) {
						// Zero-velocity update: velocity resets to zero at rest, which stops drift
						// from carrying into the next step.
						this.lastResult_inta[counter3] = 0;
					}

					//absicherung dass es halbwegs fertig integriert ist????
					if(this.dt > 0.7) { // neuer Schritt
						double angle = this.samples.get(1)[4] - FOOT_ANGLE; //!!!!!!!!
						this.ds_a = Math.sqrt(Math.pow(this.dxyz_w[0],2) + Math.pow(this.dxyz_w[1],2));
						double fak_tr=2;
						// With the defaults, 0.3 > 0.15 gives fak_tr 1. A narrower stair width
						// counts two stairs per stride.
						if(STUFEN_BREITE>this.ds/2) fak_tr=1; // bei breiter Stufe nur eine Stufe pro Schritt
						double dx;
						double dy;
						double dz;
						// Stair only if |dz| lies between fak_tr*STUFEN_HOEHE and
						// 1.65*fak_tr*STUFEN_HOEHE and the horizontal distance is at most
						// 3.3*STUFEN_BREITE. With the defaults: 0.15 to 0.2475 m, and at most 0.99
						// m. The lower bound keeps the division below away from zero.
						if(this.isStairReachable() == false && !(Math.abs(this.dxyz_w[2])<STUFEN_HOEHE*fak_tr) && !(Math.abs(this.dxyz_w[2])>1.65*fak_tr*STUFEN_HOEHE) && !(this.ds_a>3.3*STUFEN_BREITE)) { // Falls Treppe
							this.dtr = this.STUFEN_BREITE;
							dx=-Math.cos(angle)*this.dtr;
							dy=-Math.sin(angle)*this.dtr;
							dz=-this.dxyz_w[2]/Math.abs(this.dxyz_w[2])*fak_tr*STUFEN_HOEHE; //minus !!!!!!
						} else {
							this.dtr = this.ds;
							dx=-Math.cos(angle)*this.dtr;
							dy=-Math.sin(angle)*this.dtr;
							dz=0;
						}
						this.dxtot += dx;
						this.dytot += dy;
						this.dztot += dz;
						this.dstot += this.ds;
						this.nstep++;

						/**
						 * 1/2/3: dvx --> dx / dx --> dy / dy --> dx
						 */
						if(SENSOR_POSITION == 1) data_p.add(new double[]{this.samples.get(0)[0], dytot, -dxtot, dztot});
						else data_p.add(new double[]{this.samples.get(0)[0], -dxtot, -dytot, dztot});

						for(int counter3 = 0; counter3 < 3; counter3++) this.dxyz_w[counter3] = 0.0; // auf null setzen zu step = 0

						this.dt = 0.0; //groesser f√ºr die SChritte 1 - 3 am anfang im zweifel		
					}
				}
			} else {
				// Motion time is capped. After 1.0 s without a standstill, the integrated
				// displacement is dropped and the timer restarts.
				if(this.dt < 1.0) {
					this.dt += dtime;
				} else {
					for(int counter3 = 0; counter3 < 3; counter3++) {
						dxyz_w[counter3] = 0.0; // auf null setzen zu step = 0
					}
					this.dt = 0.0;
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

			for(int col = 1; col < 4; col++){

				// No bias term here, because the samples were already corrected above.
				double dacc2 = (this.samples.get(1)[col] + this.samples.get(0)[col]) / 2.0;

				// Geschwindigkeit
				newSampleV[col]=this.lastResult_inta[col] + dacc2*dtime; //dacc2 nimmt immer neuesten ~ mit grawi +average, integration bzgl samples 0 und 1 (zeitdifferenz)

				// berechnung ohne gyro / gravi korrektur
				// letzter korrigierten wert = mittelwert von akt. korrigierten wert und letzten wert; FIXME bezieht sich das auf obenstehendes???
				double dacc3 = (newSampleV[col] + this.lastResult_inta[col])/2.0;

				this.dxyz_w[col-1] = this.dxyz_w[col-1] + dacc3*dtime;
			}
			data_v.add(newSampleV);
			this.lastResult_inta = newSampleV;
		}// end while
		return data_p;
	}
}
