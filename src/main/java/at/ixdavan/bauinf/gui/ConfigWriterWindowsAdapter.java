package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.WritableConfiguration;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Writes properties (e.g. log4j, graphics options) stored in writableConf into file filePath.
 */
public class ConfigWriterWindowsAdapter extends WindowAdapter {

	private static final Logger log = Logger.getLogger(ConfigWriterWindowsAdapter.class);
	private WritableConfiguration writableConf;
	private String filePath;

	/**
	 * Creates a new listener to react on window events and saving current property values.
	 * 
	 * @param conf
	 *            any configuration
	 * @param path
	 *            the target file name used for storing properties
	 */
	public ConfigWriterWindowsAdapter(WritableConfiguration conf, String path) {
		super();
		writableConf = conf;
		filePath = path;
	}

	/**
	 * Properties are saved only when the window closes, and not when configuration is read from a
	 * jar.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		//avoid writting property file when starting from jar
		if (!ConfigReader.isReadingFromJar()) {
			Properties confLoggers = writableConf.getWritableProperties();

			try {
				// An existing file at filePath is truncated and overwritten.
				OutputStream os = new FileOutputStream(filePath);
				confLoggers.store(os, writableConf.getComment());
				os.close();
				log.debug("saved config " + filePath);
			} catch (IOException ex) {
				log.error("could not save " + filePath, ex);
			}
		}
	}
}
