/*
 * Constant names for the settings file and the keys stored in it, shared by every code that reads
 * or writes those settings.
 */
package at.fhj.ways4all.navcom.common;

public interface ISettings {
    String SETTINGS_FILE_NAME = "settings_w4a";
    String SETTINGS_BLUETOOTH_DEVICE = "settings_bluetooth_device";
    String SETTINGS_STATION = "settings_station";
    String SETTINGS_PROFILE = "settings_profile";
    String SETTINGS_HIDE_INTERFACES = "settings_hide_interfaces";
    String SETTINGS_DEBUG_URL = "settings_debug_url";
}
