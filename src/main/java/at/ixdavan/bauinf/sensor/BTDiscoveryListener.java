/*
 * Collects the results of a Bluetooth device inquiry or service search and wakes the threads
 * waiting on the event object passed in when either one finishes. Device friendly names and the
 * connection URLs of services build up in lists that the getters return directly, not as copies.
 * Callers hold the event object's monitor while starting the search and waiting, so the completion
 * callbacks notify under that same monitor.
 */
package at.ixdavan.bauinf.sensor;

import java.io.IOException;
import java.util.ArrayList;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.apache.log4j.Logger;

public class BTDiscoveryListener implements DiscoveryListener {
    private static final Logger log = Logger.getLogger(BTDiscoveryListener.class);
    private Object btEvent = null;
    private ArrayList<String> devicesDiscovered = new ArrayList<>();
    private ArrayList<String> servicesFound = new ArrayList<>();

    public BTDiscoveryListener(Object inquiryCompletedEvent) {
        btEvent = inquiryCompletedEvent;
    }

    @Override
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        try {
            // With false, a cached friendly name is used when one exists, otherwise the device is
            // asked; if it cannot be reached the device is left out of the list.
            devicesDiscovered.add(btDevice.getFriendlyName(false));
        } catch (IOException e) {
            log.error("Device could not be contacted");
        }
    }

    @Override
    public void inquiryCompleted(int discType) {
        log.info("Device Inquiry completed!");
        // notifyAll requires holding the monitor of the event object that the caller is waiting
        // on.
        synchronized (btEvent) {
            btEvent.notifyAll();
        }
    }

    @Override
    public void serviceSearchCompleted(int transId, int respCode) {
        log.info("service search completed!");
        synchronized (btEvent) {
            btEvent.notifyAll();
        }
    }

    @Override
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        for (int i = 0; i < servRecord.length; i++) {
            // Asks for a URL needing no authentication or encryption and not requiring the master
            // role; records that yield null are skipped.
            String url = servRecord[i].getConnectionURL(0, false);
            if (url != null) {
                servicesFound.add(url);
            }
        }
    }

    public ArrayList<String> getDiscoveredDevices() {
        return devicesDiscovered;
    }

    /**
     * The connection URLs of the services found, as the live list.
     */
    public ArrayList<String> getServicesFound() {
        return servicesFound;
    }
    
    
}
