/*
 * Part of the sensor device stand-ins (stubs/java/standin/sensors): no real sensor device is here.
 * Reads the sample file a stand-in replays. Accepts the program's own sample files: the old
 * single-sensor files (TAB-separated rows, '#' comment lines) and the multi-sensor files
 * ("#A<TAB>epochMs<TAB>payload" lines); and plain text lines (NMEA).
 */
package standin.sensors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SampleRows {

	private static final Pattern CONTAINER_LINE = Pattern.compile("#[A-Y]\t\\d+\t(.*)");

	/** Payload lines of the file: comment lines left out, container lines reduced to their payload. */
	static List<String> lines(String file) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			Matcher m = CONTAINER_LINE.matcher(line);
			if (m.matches()) {
				line = m.group(1);
			}
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				result.add(line.trim());
			}
		}
		return result;
	}

	/** Numeric rows with exactly the given number of columns (',' taken as decimal point). */
	static List<double[]> rows(String file, int columns) throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		for (String line : lines(file)) {
			String[] cells = line.split("[\t ;]+");
			if (cells.length != columns) {
				continue;
			}
			double[] row = new double[columns];
			try {
				for (int i = 0; i < columns; i++) {
					row[i] = Double.parseDouble(cells[i].replace(',', '.'));
				}
				rows.add(row);
			} catch (NumberFormatException e) {
				// a header line of column names
			}
		}
		if (rows.isEmpty()) {
			throw new IOException("no rows of " + columns + " columns in " + file);
		}
		return rows;
	}

	/**
	 * The row that is due after the given seconds of replay, taking column 0 as time in seconds
	 * and starting over at the end of the recording.
	 */
	static double[] at(List<double[]> rows, double elapsed) {
		double start = rows.get(0)[0];
		double length = rows.get(rows.size() - 1)[0] - start;
		if (rows.size() > 1) {
			length += length / (rows.size() - 1);
		}
		double t = length > 0 ? start + elapsed % length : start;
		int i = 0;
		while (i + 1 < rows.size() && rows.get(i + 1)[0] <= t) {
			i++;
		}
		return rows.get(i);
	}

	private SampleRows() {
	}
}
