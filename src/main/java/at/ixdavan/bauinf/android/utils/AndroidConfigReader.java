/*
 * Loads configuration Properties from one of two sources: an entry inside a JAR file named by
 * readConfigFromJar(String), or the raw configuration resource opened through the activity context
 * held by AndroidTaskProvider. A lazily created singleton records which source is in use, and the
 * resource is used until readConfigFromJar(String) is called. configureLogging loads a log4j
 * configuration through the same path and replaces the default console appender. It can then set
 * levels for individual loggers.
 */
package at.ixdavan.bauinf.android.utils;

import android.content.Context;

import at.ixdavan.bauinf.android.R;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class AndroidConfigReader {
	
	private static final Logger log = Logger.getLogger(AndroidConfigReader.class);
	
	static {
		//setup a default logger
		PatternLayout layout = new PatternLayout("%-4r %-5p [%t] %37c %3x - %m%n");
		// The console appender is attached only to this class's logger and serves until
		// configureLogging removes it.
		log.addAppender(new ConsoleAppender(layout, "System.out"));
	}
	
	private static AndroidConfigReader reader = null;
	
	private static Context context = null;
	
	private boolean isJar;
	private File jarFile;
	
	private AndroidConfigReader() {
	}
	
	public static void readConfigFromJar(String f){
		reader = new AndroidConfigReader();
		reader.isJar = true;
		reader.jarFile = new File(f);
		log.info("readConfigFromJar( " + reader.jarFile.getAbsolutePath() + " )");
	}
	
	public static boolean readConfigFromJar(){
		return getConfigReader().isJar; 
	}
	
	/**
	 * The first lookup without a prior readConfigFromJar(String) call creates a reader that reads
	 * the raw resource.
	 */
	private static AndroidConfigReader getConfigReader(){
		if(reader==null){
			reader = new AndroidConfigReader();
			reader.isJar = false;
		}
		return reader;
	}
	
	/**
	 * @return the configuration properties
	 * 
	 */
	public static Properties getProperties(String propFile) {
		Properties prop = new Properties();
		AndroidConfigReader reader = getConfigReader();
		if(reader.isJar){
			prop = reader.getPropertiesFromJar(propFile);
		}else{
			// In this branch propFile is not used, so every name yields the same raw configuration
			// resource.
			prop = reader.getPropertiesFromResFile();
		}
		return prop;
	}

	public static void configureLogging(String jarFile){
		Properties loggingConfig = getProperties(jarFile);
		// disable default loggers
		log.removeAllAppenders();
		// configure
		PropertyConfigurator.configure(loggingConfig);
		// configure list of loggers individually
		if(Prefs.getBoolean("detailed_logging", false)){
			Properties list = getProperties(Prefs.getLoggerListFile());
			// Each key is a logger name and its value a level name; log4j's Level.toLevel falls
			// back to DEBUG for unknown names.
			for (Iterator<Object> keyIt = list.keySet().iterator(); keyIt.hasNext();) {
				String loggerName = (String) keyIt.next();
				Level level = Level.toLevel(list.getProperty(loggerName));
				Logger.getLogger(loggerName).setLevel(level);
			}
			log.debug("configured " + list.size() + " loggers individually");
		}
	}

	private Properties getPropertiesFromJar(String propFile) {
		log.info("read properties (" + propFile + ") from JAR " + jarFile.getAbsolutePath());
		
		Properties p = new Properties();
		ZipFile zFile = null;
		try {
			zFile = new ZipFile(jarFile);
			ZipEntry zEntry = zFile.getEntry(propFile);
			p.load(zFile.getInputStream(zEntry));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(zFile!=null){
				try {
					zFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return p;
	}
	
	private Properties getPropertiesFromResFile(){
		Properties p = new Properties();
		try {
			context = AndroidTaskProvider.getActivityContext();
			// Without a context set in AndroidTaskProvider, an empty Properties is returned.
			if(context!=null){
				InputStream in = context.getResources().openRawResource(R.raw.configuration);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return p;
	}

}
