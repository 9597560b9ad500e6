/*
 * Supplies samples from the device's built-in sensors to the sensor framework. The constructor
 * gets the Android SensorManager from the activity context, sets whether the
 * AndroidInternalSensorsReader queues samples for positioning, and registers that reader as
 * listener for every sensor. execute then blocks on the reader's queue for the next aggregated
 * sample and stores it in the given command, and close unregisters the reader.
 */
package at.ixdavan.bauinf.android.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import at.ixdavan.bauinf.android.utils.AndroidTaskProvider;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.android.AndroidData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidInternalSensorIO implements SensorIO {

    private static final Map<String, Integer> sensRateMap;
    private static final Map<Integer, String> sensRateStringMap;
    private static final Map<Integer, String> sensRateHzMap;
    private static final Map<Integer, String> sensAccStringMap;

    static {
        sensRateMap = new HashMap<String, Integer>();
        sensRateMap.put("SENSOR_DELAY_FASTEST", SensorManager.SENSOR_DELAY_FASTEST);
        sensRateMap.put("SENSOR_DELAY_GAME", SensorManager.SENSOR_DELAY_GAME);
        sensRateMap.put("SENSOR_DELAY_UI", SensorManager.SENSOR_DELAY_UI);
        sensRateMap.put("SENSOR_DELAY_NORMAL", SensorManager.SENSOR_DELAY_NORMAL);

        sensRateStringMap = new HashMap<Integer, String>();
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_FASTEST"), "SENSOR_DELAY_FASTEST");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_GAME"), "SENSOR_DELAY_GAME");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_UI"), "SENSOR_DELAY_UI");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_NORMAL"), "SENSOR_DELAY_NORMAL");

        sensRateHzMap = new HashMap<Integer, String>();
        sensRateHzMap.put(SensorManager.SENSOR_DELAY_FASTEST, "ca. 50Hz");
        sensRateHzMap.put(SensorManager.SENSOR_DELAY_GAME, "ca. 25Hz");
        sensRateHzMap.put(SensorManager.SENSOR_DELAY_NORMAL, "ca. 5Hz");
        sensRateHzMap.put(SensorManager.SENSOR_DELAY_UI, "ca. ? Hz");

        sensAccStringMap = new HashMap<Integer, String>();
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, "ACCURACY_HIGH");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, "ACCURACY_MEDIUM");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_LOW, "ACCURACY_LOW");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_UNRELIABLE, "ACCURACY_UNRELIABLE");
    }

    protected final AndroidInternalSensorsReader internalSensorsReader = new AndroidInternalSensorsReader();

    private SensorManager internalSensorManager;

    /**
     * Delay passed to registerListener; 0 is the value of SensorManager.SENSOR_DELAY_FASTEST.
     */
    private int mChosenSensorRate = 0;

    protected boolean sensorsRegistered = false;

    private List<Sensor> registeredSensors = new ArrayList<Sensor>();

    public AndroidInternalSensorIO(final boolean useForAIONAV) {
        Context activityContext = AndroidTaskProvider.getActivityContext();
        Context app = AndroidTaskProvider.getActivityContext();
        internalSensorManager = (SensorManager) activityContext
                .getSystemService(app.SENSOR_SERVICE);

        internalSensorsReader.useSensorsForAIONAVpositioning(useForAIONAV);

        registerSensors();
    }

    protected void registerSensors() {

        // Unregistering first resets sensorsRegistered, so the guard below returns early only when
        // no system SensorManager was obtained.
        unRegisterSensors();

        if ((internalSensorManager == null) || sensorsRegistered) {
            return;
        }

        boolean isSensorRegistered = false;

        List<Sensor> sensorsFound;
        sensorsFound = new ArrayList<Sensor>();

        // Every sensor from TYPE_ALL is tried. Failures are only logged, and the flag below is set
        // even if none registered.
        for (Sensor currSensor : internalSensorManager.getSensorList(Sensor.TYPE_ALL)) {

            isSensorRegistered = internalSensorManager.registerListener(internalSensorsReader,
                    currSensor, mChosenSensorRate);

            Log.w("registerSensors()", "Sensor " + currSensor.getName()
                    + (isSensorRegistered ? " " : " not ") + "registered.");

            if (isSensorRegistered) {
                registeredSensors.add(currSensor);
            }
        }
        sensorsRegistered = true;
    }

    public void unRegisterSensors() {
        if ((internalSensorManager != null) && sensorsRegistered) {
            // Removes the reader from all sensors in one call.
            internalSensorManager.unregisterListener(internalSensorsReader);
        }
        sensorsRegistered = false;
    }

    @Override
    public boolean execute(Command data) {
        // Blocks until the reader has queued a sample, which it does only when built with
        // useForAIONAV true; an interrupt yields null.
        final double[] nextSample = internalSensorsReader.getNextSensorDataSample();
        ((AndroidData) data).setData(nextSample);
        return data.isValid();
    }

    @Override
    public void close() {
        unRegisterSensors();

    }
}
