package at.ixdavan.bauinf.android.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Listener that keeps the latest value of each sensor and, when a new timestamp arrives, queues
 * one row of all latest values for positioning.
 */
public class AndroidInternalSensorsReader implements SensorEventListener {

    private static final String NEWLINE = "\n";

    /**
     * variables contain last acquired values for sensor purposes
     */
    public float accSensorX, accSensorY, accSensorZ;
    public float gyroSensorX, gyroSensorY, gyroSensorZ;
    public float magnetSensorX, magnetSensorY, magnetSensorZ;
    public float orientSensorX, orientSensorY, orientSensorZ;
    public float proxySensor;
    public float lightSensor;
    public float tempSensor;

    public double accWorldX, accWorldY, accWorldZ;

    /**
     * DATA_FORMAT is a description of the data in rows of String
     */
    private static final String DATA_FORMAT;
    static {
        DATA_FORMAT = "\t time [sec], " + NEWLINE
                + "\t accXdevice [m/s2], accYdevice [m/s2], accZdevice [m/s2], " + NEWLINE
                + "\t gyroX [Xd.deg], gyroY [Yd.deg], gyroZ [Zd.deg], " + NEWLINE
                + "\t magnFieldXd [muT], magnFieldYd [muT], magnFieldZd [muT], " + NEWLINE
                + "\t pitch [Xd.deg], roll [Yd.deg], yaw [azimuth.deg], " + NEWLINE
                + "\t temp [degCelsius]," + NEWLINE;
    }

    /**
     * used for converting nano seconds to seconds precision
     */
    private final double NANO_SEC_CONVERSION = Math.pow(10.0, -9.0);

    /**
     * variables contains last received accuracy information from registered
     * sensors
     */
    private int currAccSensorAccuracy, currOrientSensorAccuracy, currGyroSensorAccuracy,
            currMagnetSensorAccuracy, currTempSensorAccuracy;

    /**
     * collects all sensor data as aggregated data sets
     */
    private ArrayBlockingQueue<double[]> sensorDataQueue;

    /**
     * temporary timestamp for comparison of SensorEvents while onSensorChanged,
     * lastTimestamp is instantiated by first received TimeStamp which differs
     */
    private long lastTimestamp;

    /**
     * startingTimestamp is the first TimeStamp that the HAL send, it is used to
     * have relative time
     */
    private long startingTimestamp;

    /**
     * if true, gravity is removed from the acceleration values
     */
    private boolean removeGravity = false;

    /**
     * decides whether recorded data are queued for AIONAV positioning
     */
    private boolean useForAIONAV;

    /**
     * currently recording data
     */
    private boolean recordData;

    /**
     * earth gravity
     */
    private float gravity;

    /**
     * Orientation angles used only to subtract gravity from the accelerometer readings.
     */
    private double alpha, beta, gamma, cosAlpha, sinAlpha, cosBeta, sinBeta, sinMinusBeta,
            cosGamma, sinGamma;

    @Override
    public void onAccuracyChanged(Sensor sensor, int value) {
    }

    private void recordSensorData(SensorEvent event) {
        // Capacity is the setting times 10, e.g. the default 60 gives 600 rows. The first event
        // only sets the time origin, so the first row starts at 0 s.
        if (sensorDataQueue == null) {
            /*
             * sensorDataQueue is created lazily on the first event, sized from
             * the settings
             */
            sensorDataQueue = new ArrayBlockingQueue<double[]>(
                    Prefs.getInt("samples_to_process_threshold", 60) * 10);
            lastTimestamp = event.timestamp;
            startingTimestamp = lastTimestamp;
        } else {
            // if the timestamp changed -> write all currently known values
            // to the queue
            if (lastTimestamp != event.timestamp) {

                // This runs before the new event's values are stored, so the row holds the values
                // up to the previous timestamp. Several events sharing one timestamp give one row.
                if (useForAIONAV) {

                    // Row of 14 values in DATA_FORMAT order: time in seconds since the first event
                    // (1,500,000,000 ns gives 1.5 s), accelerometer xyz, gyroscope xyz, magnetic
                    // field xyz, pitch, roll, azimuth, temperature.
                    final boolean offer = sensorDataQueue.offer(new double[] {
                        (lastTimestamp - startingTimestamp) * NANO_SEC_CONVERSION,
                        accSensorX, accSensorY, accSensorZ, gyroSensorX, gyroSensorY,
                        gyroSensorZ, magnetSensorX, magnetSensorY, magnetSensorZ, orientSensorX,
                        orientSensorY, orientSensorZ, tempSensor });
                    // A full queue means rows are not being taken. The exception is thrown inside
                    // the sensor callback.
                    if (!offer) {
                        throw new RuntimeException("Android SensorData-Queue Full");
                    }
                }
                // Without AIONAV use the timestamp still advances, but nothing is queued.
                lastTimestamp = event.timestamp;
            }
        }
    }

    /**
     * Queues the last known values if the event has a new timestamp and stores
     * the values of the given event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        recordSensorData(event);

        Sensor receivedSensor = event.sensor;

        switch (receivedSensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            handleAccelerationEvent(event, removeGravity);
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            currMagnetSensorAccuracy = event.accuracy;
            magnetSensorX = event.values[0];
            magnetSensorY = event.values[1];
            magnetSensorZ = event.values[2];
            break;
        // Android delivers azimuth, pitch, roll. They are stored as pitch, roll, azimuth to match
        // the row layout.
        case Sensor.TYPE_ORIENTATION:
            currOrientSensorAccuracy = event.accuracy;
            orientSensorX = event.values[1];
            orientSensorY = event.values[2];
            orientSensorZ = event.values[0];
            break;
        case Sensor.TYPE_GYROSCOPE:
            currGyroSensorAccuracy = event.accuracy;
            gyroSensorX = event.values[0];
            gyroSensorY = event.values[1];
            gyroSensorZ = event.values[2];
            break;
        case Sensor.TYPE_PROXIMITY:
            proxySensor = event.values[0];
            break;
        case Sensor.TYPE_LIGHT:
            lightSensor = event.values[0];
            break;
        case Sensor.TYPE_TEMPERATURE:
            currTempSensorAccuracy = event.accuracy;
            tempSensor = event.values[0];
            break;
        // Other sensor types still count as a new timestamp in recordSensorData, but they store no
        // value.
        default:
            break;
        }

    }

    private void handleAccelerationEvent(SensorEvent event, boolean removeGravity) {
        currAccSensorAccuracy = event.accuracy;
        accSensorX = event.values[0];
        accSensorY = event.values[1];
        accSensorZ = event.values[2];

        if (removeGravity) {
            accSensorX -= (float) (gravity * sinAlpha);
            accSensorY -= (float) (gravity * sinMinusBeta);
            accSensorZ -= (float) (gravity * cosAlpha * cosBeta);
        }
    }

    /**
     * returns the next element of the queue that contains the aggregated values
     * of all received sensors, waiting until one is available
     * 
     * @return the next sample, or null if interrupted while waiting
     */
    public double[] getNextSensorDataSample() {
        // The queue exists only after the first sensor event, so this must not be called earlier.
        // An interruption returns null.
        double[] dataForGPS = null;

        try {
            dataForGPS = sensorDataQueue.take();
        } catch (InterruptedException e) {
            Log.e("AndroidInternalSensors: waiting for next sample interrupted", e.getMessage());
        }

        return dataForGPS;
    }

    public void useSensorsForAIONAVpositioning(boolean useForAIONAV) {
        this.useForAIONAV = useForAIONAV;
    }

    /**
     * Same precondition: the queue exists only after the first sensor event.
     */
    public void resetDataQueue() {
        sensorDataQueue.clear();
    }
}
