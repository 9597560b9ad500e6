/*
 * Writes sensor sample files in the multi-sensor container and the old single-sensor layout, plus
 * position files, then reads them back to check which lines each reader keeps and how times are
 * taken. The container is written through SensorSampleContainer and parsed with one
 * GenericSampleParser per sensor; the other files are plain tab-separated text.
 */
package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidData;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sensor sample files (multi-sensor container and old single-sensor format) and position files.
 */
public class CoreSampleFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A time stamp of 1.5 followed by thirteen columns holding 1 to 13.
	 */
	private static final String ANDROID_SAMPLE = "1.5\t1\t2\t3\t4\t5\t6\t7\t8\t9\t10\t11\t12\t13";

	@Test
	public void multiSensorContainerWrittenAndReadBack() throws IOException {
		SensorId android = new SensorId(SensorType.ANDROID, "phone1");
		SensorId gps = new SensorId(SensorType.GT750GPS, "gps");
		File file = tmp.newFile("samples.txt");
		SensorSampleContainer out = SensorSampleContainer.create(new FileWriter(file), Arrays.asList(android, gps));
		out.write(android, ANDROID_SAMPLE);
		out.closeFor(android);
		// data of a closed sensor is dropped; closing the last one closes the file
		out.write(android, ANDROID_SAMPLE.replace("1.5", "2.5"));
		out.closeFor(gps);

		assertTrue(new MultiSensorSampleFileFilter().accept(file));
		SensorSampleContainer in = SensorSampleContainer.open(file, false);
		assertEquals(2, in.getSensors().size());
		Map<SensorId, TimedDataParser> parsers = new HashMap<SensorId, TimedDataParser>();
		// Only the Android sensor gets a parser; the GPS sensor wrote nothing.
		parsers.put(android, new GenericSampleParser(AndroidDataTransform.class, null));
		List<TimedData> data = in.parse(parsers, true);

		assertEquals(1, data.size());
		AndroidData sample = (AndroidData) data.get(0).getData();
		// Index 13 of the parsed array holds 13, the last column of the sample.
		assertEquals(13.0, sample.data[13], 0);
		// the container's time stamp of the line replaces the sample time
		String line = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(1);
		assertEquals(Long.parseLong(line.split("\t")[1]), data.get(0).getTime());
	}

	@Test
	public void fileFilterLeavesNoFileOpen() throws IOException {
		SensorId android = new SensorId(SensorType.ANDROID, "phone1");
		File container = tmp.newFile("multi.txt");
		SensorSampleContainer out = SensorSampleContainer.create(new FileWriter(container), Arrays.asList(android));
		// the check stops after the first sample line, before the end of the file
		for (int i = 0; i < 3; i++) {
			out.write(android, ANDROID_SAMPLE);
		}
		out.close();
		File notes = tmp.newFile("notes.txt");
		Files.write(notes.toPath(), Arrays.asList("no sample file", "second line"), StandardCharsets.UTF_8);
		File oldFormat = tmp.newFile("old.txt");
		// An old single-sensor style file, without the container's header, must also be rejected.
		Files.write(oldFormat.toPath(), Arrays.asList("#A\t1\tno header", "#A\t2\tdata"), StandardCharsets.UTF_8);
		MultiSensorSampleFileFilter filter = new MultiSensorSampleFileFilter();

		assertTrue(filter.accept(container));
		assertFalse(filter.accept(notes));
		assertFalse(filter.accept(oldFormat));

		List<Path> open = new ArrayList<Path>();
		// On Linux each descriptor the process holds appears as a symbolic link under
		// /proc/self/fd; resolving them gives the files still open after the three accept calls.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					open.add(Files.readSymbolicLink(fd));
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		for (File f : Arrays.asList(container, notes, oldFormat)) {
			// toRealPath resolves any links in the temporary folder's path so it can match the
			// resolved descriptor targets.
			assertFalse(f + " is still open", open.contains(f.toPath().toRealPath()));
		}
	}

	@Test
	public void oldFormatSkipsCommentsAndReadsCommaDecimals() throws IOException {
		File file = tmp.newFile("android.txt");
		Files.write(file.toPath(), Arrays.asList("# recorded by hand", ANDROID_SAMPLE.replace("1.5", "1,5"),
				"2\t1\t2"), StandardCharsets.UTF_8);

		// The comment line is skipped, and the decimal comma in 1,5 is read as 1.5 seconds, which
		// becomes 1500 ms.
		List<TimedData> data = AbstractParser.load(file, new GenericSampleParser(AndroidDataTransform.class, null));

		// the line with too few columns gives no command
		assertEquals(1, data.size());
		assertEquals(1500, data.get(0).getTime());
	}

	@Test
	public void positionFileSkipsBadLines() throws IOException {
		File file = tmp.newFile("positions.txt");
		// Of four lines, the second has only two columns and the third a non-numeric time, so only
		// the first and last are kept.
		Files.write(file.toPath(), Arrays.asList("0.5\t1.0\t2.0\t0.0", "1.0\t1.5", "x\t1\t2\t3",
				"1.2345\t2.0\t3.0\t3.0"), StandardCharsets.UTF_8);

		List<TimedData> data = PositionFile.load(file, null);

		assertEquals(2, data.size());
		// The time 1.2345 s comes back as 1234 ms, and the fourth column becomes z.
		assertEquals(1234, data.get(1).getTime());
		RawPosition p = (RawPosition) data.get(1).getData();
		assertEquals(3.0, p.z, 0);
	}
}
