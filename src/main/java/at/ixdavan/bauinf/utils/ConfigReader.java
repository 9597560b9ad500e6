/*
 * Loads Properties files either from the file system or from entries inside a JAR, chosen by one
 * process-wide mode. readConfigFromJar switches later getProperties calls to the JAR, and without
 * it the first lookup creates a reader in file mode. I/O failures are logged rather than thrown,
 * so callers receive an empty or partly filled Properties object.
 */
package at.ixdavan.bauinf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class ConfigReader {

	private static final Logger log = Logger.getLogger(ConfigReader.class);

	private boolean readFromJar;
	private File jarFile;
	private static ConfigReader reader;

	private ConfigReader() {
	}

	/**
	 * Replaces any earlier reader, so calling it after file-mode reads switches the later reads to
	 * the JAR.
	 */
	public static void readConfigFromJar(String jarFilePath) {
		reader = new ConfigReader();
		reader.readFromJar = true;
		reader.jarFile = new File(jarFilePath);
		log.info("readConfigFromJar( " + reader.jarFile.getAbsolutePath() + " )");
	}

	public static boolean isReadingFromJar() {
		return getConfigReader().readFromJar;
	}

	private static ConfigReader getConfigReader() {
		if (reader == null) {
			reader = new ConfigReader();
			reader.readFromJar = false;
		}
		return reader;
	}

	public static Properties getProperties(String pathToFile) {
		Properties props = new Properties();
		ConfigReader reader = getConfigReader();
		if (reader.readFromJar) {
			props = reader.getPropertiesFromJar(pathToFile);
		} else {
			props = reader.getPropertiesFromFile(pathToFile);
		}
		return props;
	}

	private Properties getPropertiesFromJar(String pathToFile) {
		log.info("read properties (" + pathToFile + ") from JAR " + jarFile.getAbsolutePath());
		Properties p = new Properties();
		try (ZipFile zFile = new ZipFile(jarFile)) {
			// pathToFile names an entry inside the archive. Any exception while opening or loading
			// is caught and logged with its stack trace, leaving p empty or partly filled.
			ZipEntry zEntry = zFile.getEntry(pathToFile);
			p.load(zFile.getInputStream(zEntry));
		} catch (Exception e) {
			log.error("could not read properties (" + pathToFile + ") from JAR "
					+ jarFile.getAbsolutePath(), e);
		}
		return p;
	}

	private Properties getPropertiesFromFile(String pathToFile) {
		// Relative paths resolve against the working directory, and a failure is logged without
		// its stack trace.
		File file = new File(pathToFile);
		log.info("read properties from file " + file.getAbsolutePath());
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			log.error("could not read properties from file " + file.getAbsolutePath());
		}
		return p;
	}

}
