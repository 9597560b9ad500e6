package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.sensor.SamplePlayerInitializer;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainInitializer;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Provide starting methods for sensors and control the produced position messages, if a position
 * producer-type is produced it is sent to the position manager.
 */
public class SensorPackageProxy {
    /** Logger. */
    private static final Logger log = Logger.getLogger(SensorPackageProxy.class);

    /** The sensor manager to create sensors. */
    private SensorManager sensorManager;

    /**
     * Create the proxy.
     *
     * @param s
     *            the manager of all sensors
     */
    public SensorPackageProxy(final SensorManager s) {
        sensorManager = s;
    }

    //
    // functions to control the data provider
    //

    /**
     * stop all the providers.
     */
    public void stopAll() {
        sensorManager.stopAll();
    }

    /**
     * stop feeding the position manager, but keep providing data.
     */
    public void pauseFeedingData() {
        sensorManager.pauseFeedingData();
        CompCtrl.getPosProducerManager().pauseFeedingData();
    }

    /**
     * continue feeding the position manager with the data (like when starting from the start).
     */
    public void continueFeedingData() {
        sensorManager.continueFeedingData();
        CompCtrl.getPosProducerManager().continueFeedingData();
    }

    /**
     * Start sensor in the sensor package with the interface <code>iface</code>. If the sensor it
     * for storing data in the sample file, the user is asked if this is really the last sensor, as
     * well as when a last sensor is started while another one was started logging to file before,
     * the user is asked if this should continue.
     *
     * @param logToFile
     *            log the sensor to file (the last start sensor's flag is used)
     * @param sensorInfo
     *            the name of the interface to use
     * @param type
     *            the type of the senosr to start
     * @return if the sensor was started and was activated as position producer
     */
    public boolean startSensor(boolean logToFile, final String sensorInfo, final SensorType type) {
        boolean successful = false;
        // Without an interface name the user gets an error dialog and nothing is started.
        if (sensorInfo == null) {
            JOptionPane.showMessageDialog(null, "Cannot start sensor without interface.",
                    "Interface Needed", JOptionPane.ERROR_MESSAGE);
            successful = false;
        } else {
            // The first logging sensor initialises the shared sample file, and while it is
            // INITIALIZED further sensors log too. Any other state comes after the last sensor was
            // acknowledged, so the user must choose whether to start without logging.
            if (logToFile == true) {
                // user selected logging data to sample file
                SensorManager.SampleFileState fileState = sensorManager.getSharedSampleFileState();
                if (fileState == SensorManager.SampleFileState.UNINITIALIZED) {
                    sensorManager.initSharedSampleFile();
                } else if (fileState != SensorManager.SampleFileState.INITIALIZED) {
                    if (askUserContinueWithoutLogging(type) == false) {
                        // Abort returns before any sensor is started.
                        return false;
                    }
                    // Reassigning the parameter starts the sensor unlogged and also skips the
                    // last-sensor question below.
                    logToFile = false;
                }
            }

            log.debug("start sensor: " + type + " at interface " + sensorInfo);
            SensorDataProvider dataProvider;
            // Each case starts the provider and registers it with the position producer manager
            // only if it came up; a null provider leaves successful false.
            switch (type) {
            case MICROSTRAIN:
                dataProvider = sensorManager.startMicroStrain(logToFile, sensorInfo);
                if (dataProvider != null) {
                    CompCtrl.getPosProducerManager().startMicroStrain(dataProvider);
                    successful = true;
                }
                break;
            case XSENS:
                dataProvider = sensorManager.startXsens(logToFile, sensorInfo);
                if (dataProvider != null) {
                    CompCtrl.getPosProducerManager().startXsens(dataProvider, null);
                    successful = true;
                }
                break;
            case GT750GPS:
                dataProvider = sensorManager.startGPS(logToFile, sensorInfo);
                if (dataProvider != null) {
                    CompCtrl.getPosProducerManager().startNMEAgps(dataProvider);
                    successful = true;
                }
                break;
            case MEMSENSE:
                dataProvider = sensorManager.startMemSenseBTImu(logToFile, sensorInfo);
                if (dataProvider != null) {
                    CompCtrl.getPosProducerManager().startMemSense(dataProvider);
                    successful = true;
                }
                break;
            default:
                // Types without a case are rejected here, after the shared sample file may already
                // have been initialised above.
                throw new IllegalArgumentException();
            }

            // The user is asked only after a successful logged start, and only a yes starts
            // writing the data to file.
            if (successful == true && logToFile == true) {
                // this was the last sensor for logging to file?
                if (askUserLastSensor() == true) {
                    sensorManager.startDataLogging();
                }
            }
        }

        return successful;
    }

    /**
     * Start the DRM4000 position sensor.
     *
     * @param iface
     *            interface to start the tracker at
     * @return if the sensor was started and was activated as position producer
     */
    public boolean startDRM400(final String iface) {
        boolean ok = false;

        // A null interface returns false without any dialog, unlike startSensor.
        if (iface != null) {
            SensorDataProvider dataProvider = sensorManager.startDRM4000(iface);
            if (dataProvider != null) {
                CompCtrl.getPosProducerManager().startDRM4000(dataProvider);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Replays recorded samples: all providers from the file feed one transformation. A null
     * initializer means nothing is started.
     */
    public void startDataSamplesFile(final File f, final SensorType sensor) {
        SamplePlayerInitializer initalizer = sensorManager.initDataSamplesFile(f, sensor);

        if (initalizer != null) {
            SensorDataProvider[] providers = initalizer.getProviders()
                    .toArray(new SensorDataProvider[0]);
            // The providers are registered with the position producer manager before the player
            // starts delivering samples.
            CompCtrl.getPosProducerManager().startTransformation(providers);
            initalizer.getPlayer().play();
        }
    }

    public void startPositionFromFile(final File f) {
        CompCtrl.getPosProducerManager().startPositionFromFile(f);
    }

    /**
     * Returns the success flag reported by MicroStrainInitializer for that interface.
     */
    public boolean setTimerTickTo10ms(final String iface) {
        return MicroStrainInitializer.setTimerTickTo10ms(iface);
    }

    /**
     * Ask the user if she wants to continue starting sensor data providers that are not logged to
     * the file. This is to inform the user that this is actually intended to happen.
     *
     * @param type
     *            the type of the sensor to be started
     * @return if the user wants to continue and start (see above)
     */
    private static boolean askUserContinueWithoutLogging(final SensorType type) {
        int answer = JOptionPane.showOptionDialog(null,
                "You try to start a sensor after you acknowledged\n"
                        + "starting the last sensor.\n"
                        + "No data can be written to file for the sensor\n"
                        + "(" + type + ") to be started.\n\n"
                        + "Should it be started anyway?",
                "Data Cannot Be Written To File", JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE, null,
                new String[] { "Start Without Logging", "Abort" }, null);
        // Index 0 is "Start Without Logging"; "Abort" (1) or closing the dialog (-1) gives false.
        return answer == 0 ? true : false;
    }

    /**
     * Ask the user if she thinks the current sensor to be started is the last sensor before the
     * sensor data is written to file again. The user needs to know that the data of this sensor and
     * any possibly other sensors after is only written to file when ackknowledged that this is the
     * last sensor. There difference between doing it this way is that the sensors to be started
     * before do not need to be running at that time the data is saved, which is very helpful when
     * testing what-sensors-makes-the-system-work.
     *
     * @return if the user agrees this is indeed the last sensor
     */
    private static boolean askUserLastSensor() {
        // 2 is no option index, so the dialog shows at least once; closing it returns -1 and shows
        // it again, forcing an explicit choice.
        int answer = 2; // loop until user chose
        while (answer != 0 && answer != 1) {
            answer = JOptionPane.showOptionDialog(null,
                    "Sensor data is not saved/written to file until\n"
                            + "the last sensor has been started.\n\n"
                            + "Is this the last sensor you want to start?",
                    "Last Sensor?", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null,
                    new String[] { "Yes, Last Sensor", "No, Intermediate Sensor" }, null);
        }
        // Index 0 is "Yes, Last Sensor".
        return answer == 0 ? true : false;
    }
}
