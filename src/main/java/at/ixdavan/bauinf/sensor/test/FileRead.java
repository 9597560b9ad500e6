/*
 * Loads a tab-separated text file of numbers into a list with one double array per line. All lines
 * are read first; each is then split on tabs and parsed into a fresh array.
 */
package at.ixdavan.bauinf.sensor.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FileRead {

  public static ArrayList<double[]> readfromfile(String filename) {

    ArrayList<double[]> result = new ArrayList<double[]>();

    try {
      ArrayList<String> zeilenListe = new ArrayList<String>();
      BufferedReader inp1 = new BufferedReader(new FileReader(filename));
      while (true) {
        String zeile = inp1.readLine();
        if (zeile == null) break;
        zeilenListe.add(zeile);
      }
      inp1.close();

      for (int i = 0; i < zeilenListe.size(); ++i) {
        // Fixed width of 14. Fields that are missing stay 0, and a fifteenth field throws
        // ArrayIndexOutOfBoundsException. An empty line fails in parseDouble.
        double[] sample = new double[14];
        String[] splitZeile = zeilenListe.get(i).split("\t");
        for (int j = 0; j < splitZeile.length; ++j) {
          sample[j] = Double.parseDouble(splitZeile[j]);
        }
        result.add(sample);
      }
    } catch (IOException e) {
      // Any read failure prints the absolute path and ends the whole program with status -1.
      File f = new File(filename);
      System.err.println("Unable to read from file " + f.getAbsolutePath());
      System.exit(-1);
    }
    return result;
  }

}
