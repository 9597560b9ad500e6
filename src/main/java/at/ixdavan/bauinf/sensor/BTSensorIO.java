package at.ixdavan.bauinf.sensor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.apache.log4j.Logger;

/**
 * SensorIO for sensor devices that use bluetooth for communication<p>
 * 
 * Uses Java ME Connector to handle connections (yes, its ugly, but Java SE lacks bluetooth support)
 * 
 * */
public class BTSensorIO implements SensorIO {
    private static final Logger log = Logger.getLogger(BTSensorIO.class);
    /**
     * 0x1101 is the Serial Port Profile service class.
     */
    static final UUID SERIAL_PORT_SERVICE = new UUID(0x1101);
    protected StreamConnection  conn    = null;
    protected InputStream       is      = null;
    protected OutputStream      os      = null;

    public BTSensorIO () {
    }

    @Override
    public boolean execute (Command cmd) {
    	// The command does its own reading and writing on these streams.
    	cmd.execute(os, is);
    	return cmd.isValid();
    }

    @Override
    public void close(){
        // Closes the input stream before the connection. A field is set to null only when its
        // close succeeds.
        if(is != null){
            try {is.close();is = null;}
            catch (IOException e) {
                log.error("Error while shutting down bluetooth connection, connection might still be alive");
                }
        }
        if(conn != null){ 
            try {conn.close();conn = null;}
            catch (IOException e) {
                log.error("Error while shutting down bluetooth connection, connection might still be alive");
                }
            }
    }
    
    /**
     * searches all visible bluetooth devices
     * @return the friendly names of all discovered devices as list
     * @throws BluetoothStateException
     * @throws InterruptedException
     */
    public static ArrayList<String> getDevices () throws BluetoothStateException, InterruptedException {
        // The monitor is held from before startInquiry until wait releases it. The listener's
        // notifyAll needs the same monitor, so the completion signal cannot be missed.
        final Object inquiryCompletedEvent = new Object();
        BTDiscoveryListener listener = new BTDiscoveryListener(inquiryCompletedEvent);
	
        synchronized (inquiryCompletedEvent) {
    		boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, listener);
            // If the inquiry does not start, an empty list is returned at once.
            if (started) { 
                log.info("wait for bluetooth device inquiry to complete...");
                inquiryCompletedEvent.wait();
            }
    	}
        return listener.getDiscoveredDevices();
    }
    
    /**
     * connects to a specific bluetooth device on the channel of its serial port service
     * @param device
     * @param port the channel used only when the service search finds no serial port service
     * @throws IOException
     */
    public void openBTConnection (RemoteDevice device, int port) throws IOException {
        ArrayList<String> services;
        try {
            services = searchServices(device);
        }
        catch (InterruptedException e) {
            log.error("Error while searching for BT services");
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while searching for BT services");
        }
    
        // The first serial port service found gives the URL, else port is the RFCOMM channel. The
        // connection asks for no authentication or encryption and does not require the master role.
        String url = !services.isEmpty() ? services.get(0)
                : "btspp://" + device.getBluetoothAddress() + ":" + port + ";authenticate=false;encrypt=false;master=false";
        conn = (StreamConnection) Connector.open( url );
        is = new BufferedInputStream(conn.openInputStream());
    }
    
    private ArrayList<String> searchServices (RemoteDevice device) throws BluetoothStateException, InterruptedException {
        UUID[] searchUuidSet = { SERIAL_PORT_SERVICE };
        int[] attrIDs =  new int[] {0x100 };
        final Object serviceSearchCompletedEvent = new Object();

        BTDiscoveryListener listener = new BTDiscoveryListener(serviceSearchCompletedEvent);

        // The monitor is held from before searchServices until wait releases it, so
        // serviceSearchCompleted cannot notify before the wait.
        synchronized (serviceSearchCompletedEvent) {
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices( attrIDs, searchUuidSet, device, listener );
    	    serviceSearchCompletedEvent.wait();
    	}
        return listener.getServicesFound();
    }
    
    @Override
    protected void finalize (){
        this.close();
    }
}
