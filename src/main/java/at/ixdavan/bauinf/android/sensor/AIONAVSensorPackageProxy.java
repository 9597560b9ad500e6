/*
 * Collects per-sensor start settings, then starts each configured sensor through the shared
 * SensorManager and hands the resulting provider to the position producer manager from CompCtrl.
 * Callers add configurations with configureSensor and then call startConfiguredSensors, optionally
 * passing a PositionConsumer to attach to the producers. stopAll halts sensors and producers.
 * Recorded data can be replayed from a samples file or a position file instead.
 */
package at.ixdavan.bauinf.android.sensor;

import at.ixdavan.bauinf.android.utils.AndroidTaskProvider;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.sensor.SamplePlayerInitializer;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainInitializer;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AIONAVSensorPackageProxy {

    private final static Logger log = Logger
            .getLogger(AIONAVSensorPackageProxy.class);

    /**
     * Grows by one entry for each accepted configureSensor call, duplicates included, and is not
     * cleared here, so every start run walks the whole list again.
     */
    private final List<SensorStartConfig> configuredSensors = new ArrayList<SensorStartConfig>();

    private SensorManager sensorManager = null;

    /**
     * Set once any sensor starts and reset only by stopAll; it keeps the consumer overload from
     * starting the list twice.
     */
    private boolean sensorsRunning = false;

    public AIONAVSensorPackageProxy(SensorManager manager) {
        sensorManager = manager;
    }

    public void stopAll() {
        sensorManager.stopAll();
        stopPositionConsumers();
        sensorsRunning = false;
    }

    public boolean configureSensor(boolean logToFile, final String sensorInfo,
            final SensorType type) {
        boolean successful = false;

        if (sensorInfo != null) {

            // The shared sample file is initialised on first use. In any state other than
            // UNINITIALIZED or INITIALIZED, the user is asked whether to continue without logging:
            // yes turns logging off for this sensor only, no returns false and adds no
            // configuration.
            if (logToFile) {
                SensorManager.SampleFileState fileState = sensorManager
                        .getSharedSampleFileState();
                if (fileState == SensorManager.SampleFileState.UNINITIALIZED) {
                    sensorManager.initSharedSampleFile();
                } else {
                    if (fileState != SensorManager.SampleFileState.INITIALIZED) {

                        if (askUserContinueWithoutLogging(type)) {
                            logToFile = false;
                        } else {
                            return false;
                        }
                    }
                }
            }

            SensorStartConfig config = new SensorStartConfig(logToFile,
                    sensorInfo, type);

            configuredSensors.add(config);
            successful = true;

        } else {
            // A null interface string is rejected with a user message, and the method returns
            // false.
            AndroidTaskProvider
                    .informUser("Interface Needed: Cannot start sensor without interface.");
        }
        return successful;
    }

    public boolean startConfiguredSensors() {

        boolean allSuccessful = true;
        boolean currentSuccessful = false;
        boolean allLogToFile = false;

        // Configs are started in list order; an empty list returns true and starts no logging.
        for (SensorStartConfig sensorToStart : configuredSensors) {

            currentSuccessful = false;

            final boolean logToFile = sensorToStart.isLogToFile();
            final String sensorInfo = sensorToStart.getSensorInfo();
            final SensorType type = sensorToStart.getType();

            log.debug("start sensor: " + type + " at interface " + sensorInfo);

            SensorDataProvider provider;

            switch (type) {
            case ANDROID:
                // The internal sensor IO registers its listeners in its constructor; sensorInfo is
                // not used for this type.
                SensorIO sensorIO = new AndroidInternalSensorIO(true);
                provider = sensorManager.startAndroidInternal(sensorIO,
                        logToFile);
                // A null provider counts as a failed start and is not passed to the producer
                // manager.
                if (provider != null) {
                    CompCtrl.getPosProducerManager().startAndroidInternal(
                            provider);
                    currentSuccessful = true;
                }
                break;
            case MEMSENSE:
                // For MemSense, the config's sensorInfo is passed as the interface to connect to.
                provider = sensorManager.startMemSenseBTImu(logToFile,
                        sensorInfo);
                if (provider != null) {
                    CompCtrl.getPosProducerManager().startMemSense(provider);
                    currentSuccessful = true;
                }
                break;
            default:
                // Any other type throws and ends the loop; sensors started earlier in the list
                // keep running.
                throw new IllegalArgumentException();
            }

            // Example: ANDROID starts without logging and MEMSENSE starts with logging, giving
            // sensorsRunning, allSuccessful and allLogToFile all true, so data logging starts. Had
            // MEMSENSE failed, no logging would start.
            sensorsRunning = sensorsRunning || currentSuccessful;
            allSuccessful = allSuccessful && currentSuccessful;
            allLogToFile = allLogToFile || logToFile;

        }

        if (allSuccessful && allLogToFile) {
            sensorManager.startDataLogging();
        }

        return allSuccessful;
    }

    public void startDataSamplesFile(File f, SensorType sensor) {
        SamplePlayerInitializer initalizer = sensorManager.initDataSamplesFile(
                f, sensor);
        // A null initializer means nothing is started. Otherwise the transformation is wired to
        // the providers before play, so samples have a consumer from the first one.
        if (initalizer != null) {
            SensorDataProvider[] providers = initalizer.getProviders()
                    .toArray(
                            new SensorDataProvider[] {});
            CompCtrl.getPosProducerManager().startTransformation(providers);
            initalizer.getPlayer().play();
        }
    }

    public void startPositionFromFile(File f) {
        CompCtrl.getPosProducerManager().startPositionFromFile(f);
    }

    public boolean setTimerTickTo10ms(final String iface) {

        return MicroStrainInitializer.setTimerTickTo10ms(iface);

    }

    private static boolean askUserContinueWithoutLogging(SensorType type) {
        return true;
    }

    private void addPositionConsumer(PositionConsumer consumer) {
        // Only producers present at this call receive the consumer.
        for (PositionProducer producer : CompCtrl.getPosProducerManager()
                .getProducers()) {
            producer.addPositionConsumer(consumer);
        }
    }

    private void stopPositionConsumers() {
        for (PositionProducer producer : CompCtrl.getPosProducerManager()
                .getProducers()) {
            producer.stop();
        }
    }

    public void startConfiguredSensors(PositionConsumer consumer) {
        // Sensors start only if none is running; the consumer is attached either way.
        if (!sensorsRunning) {
            startConfiguredSensors();
        }
        addPositionConsumer(consumer);
    }

}
