/*
 * Runs the private splitFile step of SplitMultiSensorFile on a copied example container and checks
 * the per-sensor files it writes into the same folder.
 */
package at.ixdavan.bauinf.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SplitMultiSensorFile, past its file dialog: one old-format file per sensor beside the input.
 */
public class SplitMultiSensorFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void containerIsSplitIntoOneFilePerSensor() throws Exception {
		File input = new File(tmp.getRoot(), "multi.txt");
		Files.copy(new File("examples/samples/multisensor-xsens-gps-walk.txt").toPath(), input.toPath());
		// Reflection reaches splitFile directly, so no dialog opens.
		Method split = SplitMultiSensorFile.class.getDeclaredMethod("splitFile", File.class);
		split.setAccessible(true);
		split.invoke(new SplitMultiSensorFile(), input);

		// Output files are found by a prefix naming the sensor type; exactly one file per sensor
		// is expected.
		File[] xsens = tmp.getRoot().listFiles((d, n) -> n.startsWith("Xsens_"));
		File[] gps = tmp.getRoot().listFiles((d, n) -> n.startsWith("GT750GPS_"));
		assertEquals(1, xsens.length);
		assertEquals(1, gps.length);
		List<String> gpsLines = Files.readAllLines(gps[0].toPath());
		assertEquals(16, gpsLines.size());
		assertTrue(gpsLines.get(0).startsWith("$GPGGA,"));
		List<String> xsensLines = Files.readAllLines(xsens[0].toPath());
		assertEquals(14, xsensLines.get(1).split("\t").length);
	}
}
