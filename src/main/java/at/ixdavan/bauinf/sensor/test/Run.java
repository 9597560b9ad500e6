/*
 * Command-line driver that asks on standard input for a direction, a processing type and a
 * four-digit dataset number. It reads the matching text file from the directory named by the
 * Run.daten_pfad preference and runs its rows through start-value setup, calibration and two FIR
 * integration steps. The resulting positions go to a fixed tab-separated file. The static helpers
 * support method tests: one invokes a named method by reflection on randomly growing prefixes of a
 * sample list, and two convert between a list of per-sample arrays and a field-by-sample matrix.
 */
package at.ixdavan.bauinf.sensor.test;

import at.ixdavan.bauinf.sensor.microstrain.Calibration;
import at.ixdavan.bauinf.sensor.microstrain.IntegrationFIR;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

public class Run 
{
    public static final int CALIB_NUM = 0; // erste Zeile, Start mit Initiaiwertberechung (in diesem Beispiel befinden sich in der Eingabedatei leider keine Zeilen mit Index>0
	public static final int SPALTEN_NUM = 14; // in Datenfile enthaltene Anzahl d und omega_xyz, magnfelder
	/**
	 * Holds the dataset number exactly as typed, leading zeros included, and forms the base name
	 * of the input file.
	 */
	public static String filenumber;
	
	public static void main(String[] args) throws Exception {
		
		BufferedReader tastatur = new BufferedReader (new InputStreamReader(System.in));
		System.out.println("Bitte Richtung fuer Diagramm waehlen! (1=X, 2=Y, 3=Z)");
		String input = tastatur.readLine();		
		int spalte = Integer.parseInt(input);
		
		System.out.println("Bitte Schritterkennungsmuster angeben! ");
		System.out.println("1=MicroStrain am Fuss;   Wegberechnung ueber Integration der Beschleunigung allein ");
		System.out.println("2=MicroStrain am Koerper; Wegberechnung ueber festes Schrittmass und Yaw-Winkel + Korrektur oeber Integration ");
		System.out.println("3=MicroStrain am Fuss;   Wegberechnung ueber festes Schrittmass und Yaw-Winkel ");
		System.out.println("4=MicroStrain am Fuss;   Wegberechnung ueber festes Schrittmass und Yaw-Winkel + Korrektur oeber Integration ");
		int inttyp = Integer.parseInt(tastatur.readLine());
		
		System.out.println("Bitte Datensatznummer (vierstellig mit fuehrenden Nullen eingeben! ");
		filenumber = tastatur.readLine();
			
		// With the default preference "/" and input 0001, this yields "//0001.txt".
		String filename = Prefs.get("Run.daten_pfad","/") + "/"+filenumber+".txt";
		
		Run app = new Run();
		app.computeAndVisualize(spalte, filename, inttyp);
	}
	
	private void computeAndVisualize(int spalte, String file, int integrationType) throws IOException {
		
		ArrayList<double[]> a_data_list = FileRead.readfromfile(file);
		System.out.println("Anzahl Zeilen der Datei: "+ a_data_list.size());
	
		// TODO separate this:
		// calibration
		Calibration calib;
		// Only type 1 selects Calibration(1); every other number, including 2 to 4, selects
		// Calibration(2).
		if (integrationType == 1) {
		  calib = new Calibration(1);
		} else {
		  calib = new Calibration(2);
		}
      
		// TODO improve modularity
		calib.setupInitialValue(a_data_list);

		IntegrationFIR intFIR = new IntegrationFIR();
		// Runs after setupInitialValue on the same list, so calibration sees the list as that step
		// left it; the calibrated rows feed integral_inta, and its output feeds integral_intv.
		ArrayList<double[]> v_data = intFIR.integral_inta(calib.calib_int(a_data_list));
		writePositions(new LinkedList<double[]>(intFIR.integral_intv(v_data)));
	}
  
	private void writePositions(final LinkedList<double[]> positions) throws IOException {
	    // writen nur fuer Beispiel Datensatz
		   FileWriter dateiStream = new FileWriter("resources/070108_data0001_posXYZ.txt") ;

		   // Puffer fuer den Stream deklarieren und Verkettung mit dem Zeichenstrom herstellen. 
	     PrintWriter output = new PrintWriter(dateiStream); 
	     // An all-zero row is written first, in the same four-column layout as the rows that
	     // follow.
	     output.println("0.0\t0.0\t0.0\t0.0");
	     for (int n = 0; n < positions.size(); n++) {
                 // Element 3 of each position is written first, then elements 0, 1 and 2, so every
                 // array must hold at least four values.
                 output.println(positions.get(n)[3] + "\t" + positions.get(n)[0] + "\t" + positions.get(n)[1] + "\t" + positions.get(n)[2]);
	     }
	    output.close();
	}
	
	/**
	 * 
	 * TODO - verschieben in Analyzer-class
	 * nach Einlesen der Daten aus Texfile werden die Beschleunigungswerte aus Kalibrierungsengruenden 
	 * in der Weltkoordinatur berechnet - hier dann weiter in integral_inta
	 * 
	 * @param spalte
	 * @param a_data_list
	 * @throws IOException
	 */
	public void computeCalib1IntegrationFIR(int spalte, LinkedList<double[]> a_data_list) throws IOException{
                Calibration calib = new Calibration(1);
		ArrayList<double[]> ac_data_list;
		
		// Uses fixed start values instead of detecting a rest period: 14 zeros, with -9.81 at
		// index 3.
		double startwerte[] = new double [14];
		startwerte[3]=-9.81;
		
		calib.setStartwerte(startwerte);
		ac_data_list = calib.calib_int(a_data_list);

		
		IntegrationFIR intFIR = new IntegrationFIR();
		ArrayList<double[]> v_data;
		v_data = intFIR.integral_inta(ac_data_list);
		intFIR.integral_intv(v_data);
		
	}
		
	public static LinkedList<double[]> method_test(String methodName, LinkedList<double[]> samplesList, Object instance)
	{
		LinkedList<double[]> resultList = new LinkedList<double[]>();
		
		try {
			// Only a public method whose single parameter type is exactly LinkedList is found; any
			// lookup or invocation failure is printed, and the empty list created above is
			// returned.
			Method method = instance.getClass().getMethod(methodName, new Class[]{LinkedList.class});
			
			resultList = randomizedLoop(samplesList, method, instance);
		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultList;
	}
	
	static public LinkedList<double[]> randomizedLoop(LinkedList<double[]> samplesList, Method method, Object called) throws Exception
	{
		LinkedList<double[]> tmpSamples = new LinkedList<double[]>();
		LinkedList<double[]> result = new LinkedList<double[]>();
		
		int randomIndex = 0;
		// The growing prefix tmpSamples is the same list object on every call, so the invoked
		// method sees all samples added so far.
		for (int i = 0; i < samplesList.size(); i++) {
			tmpSamples.add( samplesList.get(i) );
			if (i >= randomIndex) {
				LinkedList<double[]> tmpResult = (LinkedList<double[]>) method.invoke(called, tmpSamples);
				result.addAll(tmpResult);
				// The next call point advances by a random 5 to (remaining + 4) samples; for
				// example, with 100 samples, the first call happens at i=0, and a random value of
				// 0.3 moves the next call to i=35.
				randomIndex += (int)((samplesList.size() - i) * Math.random()) + 5;
			}
		}
		
		// |TEST| Ist noch nicht berechnten Daten sollen auch berechnet werden!
		LinkedList<double[]> tmpResult = (LinkedList<double[]>) method.invoke(called, tmpSamples);
		// A final call on the full list covers samples after the last random point; the results of
		// every call are appended in call order, overlaps included.
		result.addAll(tmpResult);
		
		return result;
	}
	
	/**
	 * Transformiert eine Liste von double[]-Arrays in ein double[][]-Array
	 */
	public static double[][] create2DArray(LinkedList<double[]> data_v_list)
	{
		// The matrix is indexed [field][sample]; for example, 3 samples of length 4 give
		// double[4][3]. An empty list throws NoSuchElementException, and a sample longer than the
		// first one overflows the rows.
		int[] dims = new int[]{ data_v_list.getFirst().length, data_v_list.size() } ;
		double[][] data_v = (double[][]) Array.newInstance(Double.TYPE, dims);
		
		for (int i = 0; i < data_v_list.size(); i++) {
			double[] sample = data_v_list.get(i);
			
			for (int j = 0; j < sample.length; j++) {
				data_v[j][i] = sample[j];

			}
		}
		
		return data_v;
	}
	
	/**
	 * Transformiert ein double[][]-Array in eine Liste von double[]-Arrays
	 */
	public static LinkedList<double[]> createSamplesList(double[][] data_in)
	{
		LinkedList<double[]> samplesList = new LinkedList<double[]>();
		
		// The sample count comes from row 0, and each sample takes one value from every row; an
		// empty outer array throws.
		for (int i = 0; i < data_in[0].length; i++) {
			double[] sample = new double[data_in.length];
			
			for (int j = 0; j < sample.length; j++) {
				sample[j] = data_in[j][i];
			}
			
			samplesList.add(sample);
		}
		
		return samplesList;
	}
}
