/*
 * Holds the settings for one sensor to be started: its type, the interface string and whether its
 * samples go to the shared log file. It has no setters, so the values stay fixed after
 * construction.
 */
package at.ixdavan.bauinf.android.sensor;

import at.ixdavan.bauinf.sensor.SensorType;

public class SensorStartConfig {

    private SensorType type = null;

    private boolean logToFile = false;

    private String sensorInfo = "";

    public SensorStartConfig(final boolean logToFile, final String sensorInfo,
            final SensorType type) {
        super();

        this.type = type;
        this.sensorInfo = sensorInfo;
        this.logToFile = logToFile;

    }

    public SensorType getType() {
        return this.type;
    }

    public boolean isLogToFile() {
        return logToFile;
    }

    public String getSensorInfo() {
        return sensorInfo;
    }
}
