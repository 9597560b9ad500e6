/*
 * Splits a multi-sensor sample file chosen in a Swing dialog into one text file per sensor. Each
 * sensor gets a parser that only records its raw lines. After parsing, each sensor's lines are
 * written to its own .txt file next to the input. The file is named after the sensor type, plus
 * the sensor id when a type repeats, and the container's file time. When a generated name already
 * exists, the user can pick another name or skip that sensor. Errors are printed to the console.
 */
package at.ixdavan.bauinf.main;

import at.ixdavan.bauinf.gui.FileFilterWrapper;
import at.ixdavan.bauinf.io.CombinedFileFilter;
import at.ixdavan.bauinf.io.MultiSensorSampleFileFilter;
import at.ixdavan.bauinf.io.SensorSampleContainer;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * tool for splitting a multi sensor file into several single sensor files
 *
 */
public class SplitMultiSensorFile {
	
	public static void main(String[] args) {
		SplitMultiSensorFile splitter = new SplitMultiSensorFile();
		splitter.start();
	}
	
	private void start() {
		// System.err is silenced while the file is being selected
		PrintStream originalSystemError = System.err;
		// System.err is restored only when a file is approved; on cancel it stays silenced until
		// the program ends.
		System.setErr(new DevNullPrintStream());
		
		// select file to split
		String message = "Select the file to split and \ntake a look at the console output.";
		JOptionPane.showMessageDialog(null, message,
                "Next Actions", JOptionPane.INFORMATION_MESSAGE);
		JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		CombinedFileFilter filter = new CombinedFileFilter("Sensor samples files");
		filter.addFilter(new MultiSensorSampleFileFilter());
		chooser.setFileFilter(new FileFilterWrapper(filter));
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			System.out.println("File to be splitted: " + f);
			System.setErr(originalSystemError);
			splitFile(f);
		}
	}

	private void splitFile(File inputFile) {
		try {
			SensorSampleContainer container = SensorSampleContainer.open(inputFile, true);
			// fill parser map and parse all lines
			Map<SensorId, TimedDataParser> parsers = new HashMap<SensorId, TimedDataParser>();
			for (SensorId sensorId : container.getSensors()) {
				// Each sensor reported by the container gets its own FakeParser, whose recorded
				// lines later become that sensor's output file.
				parsers.put(sensorId, new FakeParser());
			}
			container.parse(parsers, false);
			
			// create output files
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
			// The name has minute precision, so splitting a file whose time falls in the same
			// minute can produce the same name and trigger the existing-file dialog.
			String dateTimeString = dateFormat.format(new Date(container.getFileTime()));
			// A skipped sensor is absent from outFiles, so its recorded lines are never written.
			Map<SensorId, File> outFiles = createFiles(
					inputFile.getParentFile(), container.getSensors(), dateTimeString); 
			
			// write files
			for (Map.Entry<SensorId, File> entry : outFiles.entrySet()) {
				// The cast holds because every value put into parsers is a FakeParser.
				FakeParser fakeParser = (FakeParser) parsers.get(entry.getKey());
				fakeParser.writeAll(entry.getValue());
			}
		} catch (IOException e) {
			System.err.println("could not split file " + inputFile + " " + e.getMessage());
		}
	}

	private Map<SensorId, File> createFiles(File parent,
			List<SensorId> sensorIds, String dateTimeString) {
		Map<SensorId, File> fileMap = new HashMap<>();
		
		// create a set containing all sensor types to figure out, wether we must
		// add unique sensor ids to the file names or not
		Set<SensorType> senorTypes = new HashSet<>();
		for (SensorId sensorId : sensorIds) {
			senorTypes.add(sensorId.type);
		}
		// Equal sizes mean no type repeats. For example, two sensors of one type plus one of
		// another give a set of 2 against a list of 3, so ids are appended to every name.
		boolean onlyTypeForName = senorTypes.size() == sensorIds.size();
		
		// create output files
		for (SensorId sensorId : sensorIds) {
			String fileName = sensorId.type.toString();
			if (!onlyTypeForName) {
				fileName += "_" + sensorId.id;
			}
			fileName += "_" + dateTimeString + ".txt";
			File file = new File(parent, fileName);
			// An existing file is never overwritten without asking; a null result means this
			// sensor is skipped.
			if(file.exists()) {
				file = handleExistingFile(file, sensorId);
			}
			if (file != null) {
				fileMap.put(sensorId,file);
			}
		}
		return fileMap;
	}

	/**
	 * Returns null unless the user picks "Change Filename". After that the save dialog is shown
	 * again until a usable file is chosen or the dialog is cancelled.
	 */
	private File handleExistingFile(File existingOutputFile, SensorId sensorId) {
		
		File alternativeFile = null;
		// "Change Filename" maps to YES_OPTION; "Skip Sensor" or closing the dialog leaves
		// alternativeFile null.
		int answer = JOptionPane.showOptionDialog(null, 
		        "The automatically created file name is not unique.\nDo you want to create a unique file name for\n" +
		        		"sensor " + sensorId+ " or skip output for\n" + 
		        		"this sensor?\n", 
		        "File Already Exists", JOptionPane.YES_NO_OPTION, 
		        JOptionPane.ERROR_MESSAGE, null, 
		        new String[] {"Change Filename","Skip Sensor"}, null);
		// create alternative file name
		if (answer == JOptionPane.YES_OPTION) {
			// The save dialog repeats until an acceptable file is chosen or the dialog is
			// cancelled.
			while (true) {
				JFileChooser chooser = new JFileChooser(existingOutputFile.getParent());
				FileFilter filter = new FileNameExtensionFilter("Sample file", "txt");
				chooser.addChoosableFileFilter(filter);
				chooser.setSelectedFile(existingOutputFile);
				answer = chooser.showSaveDialog(null);
				if (answer == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					// For example, "run2" becomes "run2.txt"; this happens before the existence
					// check, so the check applies to the final name.
					if (!file.getName().endsWith(".txt")) {
						file = new File(file.getParent(), file.getName()+".txt");
					}
					
					if(file.exists()) {
						// ask if shall be overwritten
						answer = JOptionPane.showConfirmDialog(null, 
								"The file " + file.getName() + " already exists.\nDo you want to overwrite it?", 
								"Overwrite Existing File?",JOptionPane.YES_NO_OPTION);
						// Declining the overwrite clears the choice, and the loop shows the save
						// dialog again.
						if (answer != JOptionPane.YES_OPTION) {
							file = null;
						}
					}
					
					if (file != null) {
						alternativeFile = file;
						break;
					}
				} else {
					break;
				}

			}
		}
		return alternativeFile;
	}
	
	/**
	 * A print stream that discards every byte, used to hide error output while the dialogs are
	 * shown.
	 */
	private static class DevNullPrintStream extends PrintStream {
		
		public DevNullPrintStream() {
			super(new OutputStream() {

				@Override
				public void write(int b) throws IOException {
					// do nothing	
				}
			});
		}
	}
	
	/**
	 * this is a fake parser for receting the single sensor 
	 * compnents from the multi sensor file lines
	 *
	 */
	private static class FakeParser implements TimedDataParser {

		/**
		 * Lines are kept in the order the container passes them; parseLine returns null because no
		 * TimedData is needed.
		 */
		private final List<String> lines = new ArrayList<>();
		private int lineCount = 0;
		
		@Override
		public TimedData parseLine(String line) {
			lines.add(line);
			lineCount++;
			return null;
		}
	
		public void writeAll(File outFile) {
			// The assertion is checked only when assertions are enabled with -ea.
			assert lineCount == lines.size();
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(outFile));
				for (String line : lines) {
					writer.write(line);
					// newLine writes the platform line separator, so output line endings can
					// differ from the input.
					writer.newLine();
				}
				writer.close();
				System.out.println("Data successfully written to file: " + outFile);
			} catch (IOException e) {
				System.err.println("Could not write file: " + outFile + " " + e.getMessage());
			}
		}
	}

}
