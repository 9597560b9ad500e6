/*
 * Integrates acceleration samples into a 2D track in two passes. integral_inta low-pass filters
 * each sliding window with FIR taps and appends the filtered values and their per-step change to a
 * buffer that is kept across calls. It then turns that buffer into velocity, forcing zero while
 * the z change stays small around a sample. integral_intv sums velocity times elapsed time into
 * positions. Both passes consume their input lists and carry running totals in fields, so repeated
 * calls continue one track.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class IntegrationFIR extends Integration {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(IntegrationFIR.class);

	/**
	 * Taps are looked up by the name in preference "fir_filter", falling back to "FIR_151".
	 */
	private static final double[] FIR_FILTER = FIR_Constants.get(Prefs.get("fir_filter", "FIR_151"));

	private double[] lastResult_v, lastSample_v;

	private final double ACC_X_THRESHOLD = 0.4,
	ACC_Y_THRESHOLD = 0.4;
	
	private final double X_V_TO_D_FACTOR = 2.4,
	Y_V_TO_D_FACTOR = 2.4;
	

	private ArrayList<double[]> samplesFiltered = new ArrayList<double[]>();

	private Calibration calib;

	public IntegrationFIR(){
		this.calib = new Calibration(1);
	}

	/**
	 * Asks for one window sample per filter tap, since the filter loop reads samples 0 through
	 * taps minus one.
	 */
	@Override	public int getNumOfSamplesNeeded(){
		return IntegrationFIR.FIR_FILTER.length;
	}

	@Override	protected Calibration getCalibration(){
		return this.calib;
	}

	
	
	@Override
	public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> accSamples){
		ArrayList<double[]> dData = new ArrayList<double[]>();

		ArrayList<double[]> vData = this.integral_inta(accSamples);
		if(vData.size() > 0) dData = this.integral_intv(vData);

		return dData;
	}

	public ArrayList<double[]> integral_inta(ArrayList<double[]> data_in){
		this.setupForMainLoop(data_in);
		
		while(data_in.size() > 0){
			
			this.shiftSamplesAndAddNextFromList(data_in);
			
			double[] accFiltered = new double[]{this.samples.get(this.samples.size()-1)[0], 0,0,0,0,0,0,0};
			// Slot 1 holds the time step between the two newest samples; slots 2 to 4 get filtered
			// x, y, z and slots 5 to 7 their changes.
			accFiltered[1] = this.samples.get(this.samples.size()-1)[0] - this.samples.get(this.samples.size()-2)[0];
			
			for(int i = 0; i < FIR_FILTER.length; i++){
				//FIR_Filter with lowpass: 
				//a[w] = sum(w[k]*a2[n-k], k=0..M)
				// a(w)=
				// w[0]*a2[n] +
				// w[1]*a2[n-1] +			=>		i:0-n 
				// w[2]*a2[n-2] +				i:1-(n-1)
				// w[3]*a2[n-3] 				i:2-(n-2)
				// ....
				for(int j = 2; j < 5; j++){
					accFiltered[j] += this.samples.get(i)[j-1]*FIR_FILTER[i];
				}
			}
			
			//Berechnung der ableitung der beschleunigung
			if(!samplesFiltered.isEmpty()){
				double[] lastFiltered = samplesFiltered.get(samplesFiltered.size()-1);
				for(int i = 0; i < 3; i++){
					// (a[i]-a[i-1])/dt
					accFiltered[i+5] = accFiltered[i+2] - lastFiltered[i+2]; // dacc
					// Divides by dt times 100, so at dt 0.01 the change is kept as is; the first
					// filtered sample ever added keeps zeros in slots 5 to 7.
					accFiltered[i+5] /= accFiltered[1]*100.0;
				}
			}
			
			samplesFiltered.add(accFiltered);
		}
		
		
		ArrayList<double[]> vList = new ArrayList<double[]>();
		
		// velocity from the buffered filtered samples, zero while the z derivative stays small
		while(samplesFiltered.size() > 30){
			double[] currentSample = samplesFiltered.get(14);   // pro schritt keine 15 0en Austs hinter einander

			double mean1dazFIR = 0,
      			 mean2dazFIR = 0;

			// Bedingung E1 und E2
			
			for(int i = 0; i < 15; i++){
				mean1dazFIR += Math.abs(samplesFiltered.get(i)[7]);
			}
			mean1dazFIR /= 15.0; 

			for(int i = 14; i < 29; i++){
				mean2dazFIR += Math.abs(samplesFiltered.get(i)[7]);
			}
			mean2dazFIR /= 15.0;

			//remove noise from 3D
			double[] vSample = new double[4];
			vSample[0] = currentSample[0];
			// A zero velocity also resets the running sum, because it becomes lastResult_inta;
			// otherwise filtered acceleration times dt is added to the previous value. z velocity
			// stays zero.
			vSample[1] = (mean1dazFIR < ACC_X_THRESHOLD || mean2dazFIR < ACC_X_THRESHOLD)? 
					             0: currentSample[2]*currentSample[1]+lastResult_inta[1];
		vSample[2] = (mean1dazFIR < ACC_Y_THRESHOLD || mean2dazFIR < ACC_Y_THRESHOLD)? 
					              0: currentSample[3]*currentSample[1]+lastResult_inta[2];

		vList.add(vSample);		
			//Remove Sample from List
			samplesFiltered.remove(0);
			lastResult_inta = vSample;
			
		}
		
		return vList;
	}

	public ArrayList<double[]> integral_intv(ArrayList<double[]> data_in){
		// raw approach identical (zu sonstige internal approaches)
		
		ArrayList<double[]> data_out_list = new ArrayList<double[]>();
		
		if(lastResult_v == null){
			lastResult_v = new double[4];
			lastResult_v[0] = data_in.get(0)[0];//skip 0
			lastResult_v[1] = 0;
			lastResult_v[2] = 0;
			lastResult_v[3] = 0;
			
		}
		// On the first call the first velocity sample serves only as the time reference and yields
		// no position.
		if(lastSample_v == null) lastSample_v = data_in.remove(0);

		while(data_in.size()>0){
			double[] currentSample = data_in.remove(0);
			double dX = 0, dY = 0;
			double[] newVal = {currentSample[0], 0, 0, 0};
			
			double dtime = currentSample[0] - lastSample_v[0];
			// x position grows from column 2 velocity and y from column 1, each scaled by 2.4; for
			// example 0.5 over 0.01 s adds 0.012.
			dX = currentSample[2]*dtime*X_V_TO_D_FACTOR;
			dY = currentSample[1]*dtime*Y_V_TO_D_FACTOR;
			
			
			newVal[1] = lastResult_v[1]+dX;// lastResult[?]+dvalue direkt schon hochgerechnet, sonst behÔøΩlt man das ms mal bei der aufloesung und genau das sieht man bei software zraus!
			newVal[2] = lastResult_v[2]+dY;
			
			data_out_list.add(newVal);
			lastResult_v = newVal;
			lastSample_v = currentSample;
		}
		return data_out_list;
		
	}

}
