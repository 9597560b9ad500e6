/*
 * Connects to a MemSense IMU over Bluetooth by friendly name and starts a continuous reading agent
 * for it. The constructor picks the first cached remote device whose name matches and opens a
 * BTSensorIO connection to it. It wraps that connection in a ContinuousAgent and starts the
 * agent's thread through SensorManager. Any failure leaves agent null, which
 * initializationSuccessful reports.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.BTSensorIO;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

import org.apache.log4j.Logger;

/**
 * 
 * Purpose:
 * Initialize the bluetooth connection with the memsense device
 *
 */

public class MemSensInitializer implements SensorInitializer {
    
    private static final Logger log = Logger.getLogger(MemSensInitializer.class);
    
    private AbstractSensorAgent agent = null;
    
    public MemSensInitializer(String friendlyName) {
        BTSensorIO io = null;
        RemoteDevice btDevice = null;
        int port = -1;
        // Whitespace is replaced only for the sensor id; device matching below uses the unmodified
        // name.
        String escapedName = SensorId.replaceWhiteSpaces(friendlyName);
        SensorId sensorId = new SensorId(SensorType.MEMSENSE, escapedName);
        try {
            // Only devices already known to the local Bluetooth stack are searched; no new device
            // inquiry is started.
            RemoteDevice[] rem = (LocalDevice.getLocalDevice().getDiscoveryAgent()).
                    retrieveDevices(DiscoveryAgent.CACHED); 
            for (int cnt = 0; cnt < rem.length; cnt++) {
                try {
                    // The name is taken from the cache where known instead of always asking the
                    // device; an I/O failure on one device skips just that device.
                    if (friendlyName.equals(rem[cnt].getFriendlyName(false))) {
                        // Get device
                        btDevice = rem[cnt];
                        // channel used only if the device shows no serial port service
                        port = cnt + 1;
                        break;
                    }
                } catch (IOException e) {
                    log.error("I/O Error", e);
                }
            }
        } catch (BluetoothStateException e) {
            log.error("error during opening bluetooth connection", e);
        } catch (IOException e) {
            log.error("I/O Error", e);
        }
        if (btDevice != null) {
            try {
                io = new BTSensorIO();
                io.openBTConnection(btDevice, port);
                agent = new ContinuousAgent(io, sensorId, new MemSenseWirelessIMUCmd(), new MemSenseWirelessIMUStrategy(),
                        SensorManager.IMU_CHUNK_SIZE);
                SensorManager.startSensorThread(agent);
            } catch (Exception e) {
                agent = null;
                if (io != null) {
                    io.close();
                }
                log.error("error during opening bluetooth connection", e);
            }
        }
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines() {
        // Returns a new empty list on each call.
        return new ArrayList<String>();
    }

    @Override
    public boolean initializationSuccessful() {
        return (agent != null);
    }
    
}
