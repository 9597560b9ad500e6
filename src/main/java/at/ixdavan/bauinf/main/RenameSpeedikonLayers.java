/*
 * Copies an XML file line by line to a sibling file with "_new" before ".xml", replacing each
 * matching layer element with a Grundriss layer, then prints how many elements were replaced.
 */
package at.ixdavan.bauinf.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * renames all layer names like A01_L01_D1 to Grundriss
 * operates on xml file.
 *
 */ 
public class RenameSpeedikonLayers {

	public static void main(String[] args) {
		try {
			
			String filePath = "resources/Ostermundigen/5206780_b.xml";
			// Needs two digits after A and two or three after L, so A01_L101_D1 matches but
			// A01_L1_D1 does not.
			Pattern pattern = Pattern.compile("<layer>A\\d{2}_L\\d{2,3}_D1</layer>");
			// String.replace changes every ".xml" in the path, not only the suffix.
			String outFile = filePath.replace(".xml", "_new.xml");
			try (FileWriter writer = new FileWriter(outFile);
					FileReader reader = new FileReader(filePath);
					BufferedReader bufReader = new BufferedReader(reader)) {

			String line;
			int count = 0;
			while ((line=bufReader.readLine()) != null) {
				
				Matcher matcher = pattern.matcher(line);
				while(matcher.find()) 
					count++;

				// replaceAll resets the matcher, so the find loop above does not affect the
				// replacement; each output line ends with "\n" whatever the input line ending was.
				line = matcher.replaceAll("<layer>Grundriss</layer>");
				writer.write(line);
				writer.write("\n");
			}
			
			System.out.println("replace " + count + " layer names in " + new File(filePath).getAbsolutePath() + " with 'Grundriss'");
			
			reader.close();
			writer.close();
			}
			

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
