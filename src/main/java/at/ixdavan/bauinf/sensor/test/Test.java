/*
 * Regression check that runs the Run program and compares its position output line by line with a
 * stored reference file. It exits with status 0 when every reference line matches and with -1 at
 * the first mismatch.
 */
package at.ixdavan.bauinf.sensor.test;

import java.io.BufferedReader;
import java.io.FileReader;

public class Test
{
	public static final String DATA_FILE = "resources/fir_test_data.txt";

	
	// Schalter diagrammaufrufe abschalten
	public static final boolean SHOW_DIAGRAM = false;
	public static final String TEST_FILE = "resources/070108_data0001_posXYZ.txt";
	public static final String REFERENCE_FILE = "resources/070108_data0001_posXYZ_orig.txt";
	
	
	public static void main(String[] args) throws Exception
	{
		String input = "1";
		
		String[] newArgs = { input };
		
		// Run.main reads its choices from standard input, not from newArgs, so the run still waits
		// for three console lines.
		at.ixdavan.bauinf.sensor.test.Run.main(newArgs); // Beispiel: input  new String[] = [1]
		
		
		/*
		 * Get test data and reference data
		 */
		int count = 0;
		BufferedReader refReader = new BufferedReader(new FileReader(REFERENCE_FILE));
		BufferedReader testReader = new BufferedReader(new FileReader(TEST_FILE));
		
		while (true) {
			String refLine = refReader.readLine();
			if (refLine == null) break;
			// If the test file is shorter, testLine is null and the comparison fails; lines beyond
			// the end of the reference are never compared.
			String testLine = testReader.readLine();
			
			count++;
			
			if (!refLine.equals(testLine)) {
				System.out.println("Test FAILED: Lines #" + count + " do not match");
				System.exit(-1);
			}
		}
		
		System.out.println("Test ok"); 
		
		System.exit(0);
	}
}
