package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.CADMS;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class contains the default configuration for Log4j and manages the
 * input of the config file. It is also responsible for overriding the defaults options
 * with the command line parameters. Additionally, it supports the use of configuration
 * files that are stored in the jar package.
 */
public class InitManager {

    private static final Logger log = Logger.getLogger(InitManager.class);
    private String[] arguments;

    private static final String USER_CONFIG_PARAM = "config_file";
    private static final String LOG_CONFIG_PARAM = "logging_config";
    private static final String PARAM_FILE_PATH = "param_file";
    private static final String CONFIG_FROM_JAR_OPTION = "config_from_jar";

    // classes that are initialized before the detailed Log4j config is read from a file
    private static final Class<?>[] NEEDED_EXTERNAL_CLASSES = new Class<?>[] {
            ConfigReader.class, CommandLineParser.class, Prefs.class
    };

    // attach a console appender to all current loggers and to those of the needed classes
    static {
        // this appender is hooked up to the log4j loggers of all classes that are
        // needed to initialize the user configuration
        PatternLayout layout = new PatternLayout("%-4r %-5p [%t] %37c %3x - %m%n");
        Appender appender = new ConsoleAppender(layout, "System.out");

        // Loggers created after this point get no appender unless they belong to the classes
        // listed above.
        List<Logger> loggers = Collections.list(LogManager.getCurrentLoggers());

        for (Class<?> c : NEEDED_EXTERNAL_CLASSES) loggers.add(Logger.getLogger(c));

        for (Logger tmpLogger : loggers) {
            tmpLogger.addAppender(appender);
            tmpLogger.setLevel(Level.INFO);
        }
    }

    /**
     * Construct the InitManager object.
     *
     * @param args command line parameters
     */
    public InitManager(String[] args) {
        arguments = args;
    }

    public InitManager() {
    		this(new String[0]);
    }

    /**
     * Preferences and logger configuration are read from the two corresponding config files.
     *
     * @param defaultConfigPath path to configuration if nothing is specified
     */
    public void initConfig(String defaultConfigPath) {
        // First the given user preference config file is read.
        // If no user config file has been specified the default config is read instead.
        Properties config = null;

        CommandLineParser cmdOptions = new CommandLineParser(arguments);

        // A config file given on the command line takes precedence. The default path is read only
        // when none was given.
        String userConfigPath = cmdOptions.getConfigPath(USER_CONFIG_PARAM);
        if(userConfigPath != null) {
            config = ConfigReader.getProperties(userConfigPath);
        }

        String jarFilePath = getJarFilePath();
        if(jarFilePath != null) {
            // Called before the default configuration is read.
            ConfigReader.readConfigFromJar(jarFilePath);
        }

        if(config == null) config = ConfigReader.getProperties(defaultConfigPath);
        // Prefs must be filled before the overrides, because a key is only overridden if it is
        // already present.
        Prefs.setProperties(config);

        //override all options that have been given via command line
        overrideDefaultOptions(cmdOptions.getCmdLineParameter());

        // Logging is set up last, so a log config path overridden on the command line is used.
        String loggingConfigPath = cmdOptions.getConfigPath(LOG_CONFIG_PARAM);

        if(loggingConfigPath == null)
            configureLog4j(Prefs.getLoggingConfigFile());
        else
            configureLog4j(loggingConfigPath);
    }

    /**
     * Preferences and logger configuration are read from the  config files set in the file "config/configuration.properties".
     */
    public void initConfig() {
        initConfig("config/configuration.properties");
    }

    /**
     * This method configures log4j with a logging configuration. If detailed logging is activated, an additional
     * logger configuration is read and set for each logger individually.
     *
     * @param configPath path to the logging configuration
     */
    private static void configureLog4j(String configPath) {
        Properties logConfig = ConfigReader.getProperties(configPath);
        //remove all old appenders
        List<Logger> oldLoggers = Collections.list(LogManager.getCurrentLoggers());
        for (Logger tmpLogger : oldLoggers) {
            // Removes the bootstrap console appender from the static block, so configured loggers
            // do not print messages twice.
            tmpLogger.removeAllAppenders();
        }
        PropertyConfigurator.configure(logConfig);


        // optionally set the log level of individual loggers
        if(Prefs.getBoolean("detailed_logging",false)){
            Properties detailedConfig = ConfigReader.getProperties(Prefs.getLoggerListFile());

            for(String key : detailedConfig.stringPropertyNames()) {
                // Log4j turns an unknown level name into DEBUG.
                Level level = Level.toLevel(detailedConfig.getProperty(key));
                Logger.getLogger(key).setLevel(level);
            }

            log.debug("configured " + detailedConfig.size() + " loggers individually");
        }else{
            log.debug("no detailed logger configuration");
        }
    }

    /**
     * This method looks through all manifest files on the class path. If one of them sets the
     * attribute "config_from_jar" to true, all config files should be read from that jar package
     * instead of the directory.
     *
     * @return the path to the jar if files should be read from the jar otherwise null
     */
    private static String getJarFilePath() {
        String jarFilePath = null;
        try {
            ClassLoader loader = CADMS.class.getClassLoader();

            // Captures the jar path from a manifest URL. For example,
            // "jar:file:/x/app.jar!/META-INF/MANIFEST.MF" gives "/x/app.jar".
            Pattern p = Pattern.compile("jar:file:(/.*jar)!/META-INF/MANIFEST.MF");
            //each element contains the path to a manifest file
            Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");

            while (manifests.hasMoreElements()) {
                URL manifestURL  = manifests.nextElement();
                Manifest manifest;
                try (InputStream in = manifestURL.openStream()) {
                    manifest = new Manifest(in);
                }
                String configFromJar = manifest.getMainAttributes().getValue(CONFIG_FROM_JAR_OPTION);
                // If several manifests set the option, the last one that matches wins.
                if(configFromJar!=null && Boolean.parseBoolean(configFromJar)){

                    //get the jar path
                    String urlString = manifestURL.toString();
                    Matcher matcher = p.matcher(urlString);

                    if(matcher.matches())
                        jarFilePath = matcher.group(1);

                }

            }
        } catch (Exception e) {
            // On failure, whatever path was found so far is returned, or null if none was found.
            log.error("could not check if config files should be read from .jar file", e);
        }
        return jarFilePath;
    }

    /**
     * Overrides all parameters in the user preferences that were specified in
     * a given list in the format "key=value". If no user preference exists in the properties object
     * the override request is ignored.
     *
     * @param paramList list with all specified command line parameters
     */
    private void overrideDefaultOptions(ArrayList<String> paramList) {
        for (String parameter : paramList) {
            // These are substring matches, so any parameter containing one of these names is
            // skipped, as are lines starting with "#".
            if(parameter.contains(USER_CONFIG_PARAM) || parameter.contains(LOG_CONFIG_PARAM)
                    || parameter.contains(PARAM_FILE_PATH) || parameter.startsWith("#")) continue;
            //extract key and value from parameter
            String[] param = parameter.split("=", 2);
            if (param.length < 2) {
                log.warn("Parameter \"" + parameter + "\" is not in the format key=value and has been ignored");
                continue;
            }
            String key = param[0].trim();
            String value = param[1].trim();

            if (Prefs.isKeyAvailable(key)) {
                Prefs.put(key, value);
            } else {
                // Unknown keys are never added, only reported.
                log.warn("Parameter \"" + key
                        + "\" has not been overridden because there is no corresponding properties entry, maybe you misspelled it ..");
            }
        }
    }
}
