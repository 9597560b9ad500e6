package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sensor.test.Test as the README starts it, in a copy of examples/samples/run: Run integrates the
 * example data set, writes its positions, and Test finds them equal to the shipped reference.
 */
public class RunPositionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void runWritesThePositionsOfTheReference() throws Exception {
		Path dir = tmp.getRoot().toPath();
		for (String f : new String[] { "0001.txt", "config/configuration.properties",
				"resources/070108_data0001_posXYZ_orig.txt" }) {
			Files.createDirectories(dir.resolve(f).getParent());
			Files.copy(Paths.get("examples/samples/run", f), dir.resolve(f));
		}
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), at.ixdavan.bauinf.sensor.test.Test.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write("1\n2\n0001\n".getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Test ok"));
	}
}
