package at.ixdavan.bauinf.utils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * The <code>Prefs</code> give access to a notepad, where each thread 
 * can store or retrieve global values loaded at startup of the 
 * application.
 * </p>
 * 
 */
public class Prefs
{
    //------------------------- Constants ------------------------------------

    public static final String DEFAULT_GENERAL_CONFIG =
        "config/configuration.properties";
    
    //------------------------- Fields ---------------------------------------

    private static final Prefs singleton = new Prefs();

    /**
     * Initialised before the static block below, because static initialisers run in textual order
     * and loading the properties can already log through get().
     */
    private static final Logger log = Logger.getLogger(Prefs.class);

    private NumberFormat numFormat;

    private Properties props;

    //------------------------- Initialize -----------------------------------
    
    static {
        // Runs after singleton and log exist. Loading the default file here means every static
        // getter can read properties without an explicit setup call.
        loadProperties(DEFAULT_GENERAL_CONFIG);
    }

    //------------------------ Methods ---------------------------------------

    /**
     * Reads the entries of a config file and uses them as the properties.
     * 
     * @param path Path to the file which contains the entries
     */
    public static void loadProperties(String path) 
    {
        setProperties(ConfigReader.getProperties(path));
    }

    /**
     * Sets the <code>Properties</code> stored in this class to the specified
     * <code>Properties</code>. 
     */
    public static void setProperties(Properties preferences)
    {
        // Props must be assigned before initObjects, because initObjects reads its digit count
        // through getInt, which reads singleton.props.
        singleton.props = preferences;
        // A new NumberFormat is built on every call, so a format taken earlier from
        // getDoubleFormat keeps the old digit count.
        singleton.initObjects();
    }

    /**
     * Init all dependent objects
     */
    private void initObjects()
    {
        // set the number of digits that should be displayd after 
        // printing a double
        numFormat = NumberFormat.getNumberInstance();
        // Minimum and maximum are set to the same value, so every number shows exactly that many
        // decimals; with 2, 3.1 prints as "3.10" and 1.0 as "1.00". Grouping and separators follow
        // the default locale.
        numFormat.setMaximumFractionDigits(
            getInt("digits_for_double_printing", 2));
        numFormat.setMinimumFractionDigits(
            getInt("digits_for_double_printing", 2));
    }

    /**
     * adds a property to the props
     *
     * @param key the key
     * @param value the value
     */
    public static void put(String key, String value) {
        // Properties holds only strings; the typed overloads below convert first so that getInt,
        // getDouble and getBoolean can read the values back.
        singleton.props.setProperty(key, value);
    }

    public static void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public static void put(String key, double value) {
        // Double.toString may produce exponent form, such as "1.0E-5", which getDouble parses back
        // unchanged.
        put(key, Double.toString(value));
    }

    public static void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    /**
     * Retrieve a property with a key.
     * 
     * @param key Is a <code>String</code>-constant, identifying one and only 
     *   one property-value in the file.
     * @param defaultValue the default value returned in case the entry was
     *        not found
     * @return Returns the trimmed value as a <code>String</code>, or the
     *   default value if the entry is missing.
     */
    public static String get(String key, String defaultValue) 
    {
        // Unlike isKeyAvailable, a missing key is logged as an error here, even when the caller
        // supplies a default.
        String value = singleton.props.getProperty(key);
        if (value == null) {
            value = defaultValue;
            log.error("missing configuration entry for " + key);
        }
        else {
            // Trimming lets the typed getters parse padded entries, so " 3 " becomes 3.
            value = value.trim();   // remove leading and trailing whitespace
        }
        
        return value;
    }

    /**
     * Retrieve a property as a specific value type.
     * 
     * @param key Is a <code>String</code>-constant, identifying one and only 
     *   one property-value in the file.
     * @return Returns the converted value to Integer or the default value, 
     *   if the value is missing or couldn't be converted.
     */
    public static int getInt(String key, int defaultValue)
    {
        int result = defaultValue;
        // The null default separates a missing entry from a present one; the caller's default is
        // used in both the missing and the unparsable case.
        String sVal = get(key, null);
        if (sVal != null) {
            try {
                result = Integer.parseInt(sVal); 
            } catch (NumberFormatException e) {
                log.error("configuration entry " + key + " = " + sVal + 
                    " was not parsable");
            }
        }
        
        return result;
    }

    /**
     * Retrieve a double property with a key.
     * 
     * @param key Is a <code>String</code>-constant, identifying one and only 
     *   one property-value in the file.
     * @return Returns the converted value to Double or the default value, 
     *   if the value is missing or couldn't be converted.
     */
    public static double getDouble(String key, double defaultValue)
    {
        double result = defaultValue;
        String sVal = get(key, null);
        if (sVal != null) {
            try {
                result = Double.parseDouble(sVal); 
            } catch (NumberFormatException e) {
                log.error("configuration entry " + key + " = " + sVal + 
                    " was not parsable");
            }
        }
        return result;
    }

    /**
     * Retrieve a boolean property with a key.
     * 
     * @param key Is a <code>String</code>-constant, identifying one and only 
     *   one property-value in the file.
     * @return Returns the converted value to Boolean or the default value, 
     *   if the value is missing or couldn't be converted.
     */
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        boolean result = defaultValue;
        String sVal = get(key, null);
        if (sVal != null) {
            try {
                // Only "true" or "false", in any letter case, is accepted; any other text such as
                // "yes" is logged and gives the default.
                result = StringUtil.parseBoolean(sVal); 
            } catch (IllegalArgumentException e) {
                log.error("configuration entry " + key + " = " + sVal + 
                    " was not parsable");
            }
        }
        return result;
    }

    /**
     * Returns the specified logger-list-file. It should contain all logger
     * names defined for the project. Especially each logger that is specified
     * via getLogger(String) should be in this list. 
     * 
     * @return the path of the logger list file.
     */
    public static String getLoggerListFile()
    {
        return get("logger_list_file", "config/knownLoggers.properties");
    }

    /**
     * Returns the specified logging config file.
     * 
     * @return the path of the logging config file.
     */
    public static String getLoggingConfigFile()
    {
        return get("logging_config", "config/logging.properties");
    }
    
    /**
     * Retrieve a File with a key.
     * 
     * @param key Is a <code>String</code>-constant, identifying one and only 
     *   one property-value in the file.
     * @return Returns the value converted to a File, using the default value
     *   if the entry is missing.
     */
    public static File getFile(String key, String defaultValue) 
    {
        String sVal = get(key, null);
        // When the entry is missing, defaultValue is passed on as is; it must not be null, because
        // replaceDirKeyword calls contains on it.
        sVal = replaceDirKeyword(sVal != null ? sVal : defaultValue);
        return new File(sVal);
    }

    /**
     * Returns a NumberFormat specifying the format of a number as it should
     * be displayed to the user.
     */
    public static NumberFormat getDoubleFormat()
    {
        // Returns the shared instance built by initObjects, not a copy.
        return singleton.numFormat;
    }
    
    /**
     * Replaces the keywords <user.home> and <user.dir>
     * @param path is modified if it contains <user.home> or <user.dir>
     * @return the path with system properties replaced
     */
    private static String replaceDirKeyword(String path)
    {
        String result = path;
        // Only one kind of keyword is replaced: if <user.home> is present, any <user.dir> stays as
        // written. Every occurrence of the chosen keyword is replaced.
        if (path.contains("<user.home>")) {
            result = path.replace("<user.home>", 
                System.getProperty("user.home"));
        }
        else if (path.contains("<user.dir>")) {
            result = path.replace("<user.dir>", 
                System.getProperty("user.dir"));
        }
        return result;
    }

    /**
     * Returns a boolean indicating, whether the specified key is available
     * in the properties.
     */
    public static boolean isKeyAvailable(String key) 
    {
        // Unlike get, this does not log when the key is missing.
        String value = singleton.props.getProperty(key);
        
        return (value != null);
    }
}
