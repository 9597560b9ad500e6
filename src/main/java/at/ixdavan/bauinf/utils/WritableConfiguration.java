package at.ixdavan.bauinf.utils;

import java.util.Properties;

/**
 * Writable configuration (i.e. if it is wished that the settings are stored
 * at the end of the runtime).
 * 
 * 
 */
public interface WritableConfiguration
{
    /**
     * @return the properties to be written out; key-value entries need
     *     to have a respective type (getBoolean(), getDouble() etc.) and a
     *     default value
     */
    Properties getWritableProperties();
    
    /**
     * @return Comment to be put at top of settings file (start with # for 
     *     single line comments)
     */
    String getComment();
}
