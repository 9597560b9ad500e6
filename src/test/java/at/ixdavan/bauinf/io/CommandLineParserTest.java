package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key=value arguments every program takes at start, with a param file read after them.
 */
public class CommandLineParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void paramFileAndPathsAreReadAsGiven() throws Exception {
		File paramFile = tmp.newFile("params.txt");
		Files.write(paramFile.toPath(), Arrays.asList("device_id=7"));
		CommandLineParser parser = new CommandLineParser(new String[] { "stray",
				"param_file=" + paramFile.getPath(), "logging_config=config/logging.properties" });

		// the value of the last command-line parameter keeps no trailing space from the file
		assertEquals("config/logging.properties", parser.getConfigPath("logging_config"));
		assertEquals("7", parser.getConfigPath("device_id"));
	}
}
