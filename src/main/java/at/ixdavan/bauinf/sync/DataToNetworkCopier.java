package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/*
 * Takes the raw sensor data from the consumer channel of the data provider and
 * sends every command as an MTDataUpdate over the network.
 * 
 * Every command is expected to be an MTData, so this class is only usable with
 * Xsens data.
 */

public class DataToNetworkCopier implements Runnable {	
	private static final Logger log = Logger.getLogger( DataToNetworkCopier.class );
	private static final boolean SEND_RAW_DATA = 
		Prefs.getBoolean( "network_send_raw_data", false );
	
	private final SensorDataProvider dataProvider;
	private final NetworkManager network;
	
	public DataToNetworkCopier( SensorDataProvider dataProvider, NetworkManager network ) {		
		this.dataProvider = dataProvider;
		this.network = network;
		
		// This only warns. The instance still copies data whatever the preference says.
		if ( !SEND_RAW_DATA ) {
			String msg = "network_send_raw_data is set to false but new instance of ";
			msg += getClass().getName() + " is created.";
			log.warn( msg );
		}
	}
	
	/**
	 * Runs the copy loop on a new thread. With asDaemon true, that thread does not keep the JVM
	 * alive on its own.
	 */
	public void start( boolean asDaemon ) {
		Thread t = new Thread( this );
		t.setDaemon( asDaemon );
		t.start();
	}
	
	public void run() {
		
		BlockingQueue<Command[]> channel = dataProvider.getConsumerChannel();
		
		// This loop never returns. An interrupt is only logged, and the next take() waits for the
		// next batch again.
		while( true ) {			
			try {
				Command[] data = channel.take();
				sendData( data );
			} catch ( InterruptedException ie ) {
				log.debug( "waiting for data should never be interrupted", ie );
			}
		}
	}
	
	private void sendData( Command[] data ) {
		// A failed cast or send abandons the rest of this batch. The error is logged, and run()
		// carries on with the next batch.
		try {
			for ( Command command : data ) {
				MTDataUpdate dataUpdate = new MTDataUpdate( (MTData)command );
				network.distributeUpdate(dataUpdate);
			}
		} catch ( Exception e ) {
			log.error( "Could not send raw data over network.", e );
		}
	}
}
