package at.ixdavan.bauinf.main;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.plausibility.CorrectedPositionConsumer;
import at.ixdavan.bauinf.plausibility.RawPositionForwarder;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sync.DataToNetworkCopier;
import at.ixdavan.bauinf.sync.SyncManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import org.apache.log4j.Logger;

public class PositionToNetwork {

	private static final Logger log = Logger.getLogger(PositionToNetwork.class);
	private NetworkManager netManager;

	public static void main(String[] args) throws Exception {
		
		// serial port the Xsens sensor is connected to
		String port = "COM4";
		InitManager initMgr = new InitManager(args);
		initMgr.initConfig();
		
		PositionToNetwork app = new PositionToNetwork();
		app.startApp(port);
		
	}

	public void startApp(String port) throws Exception {
		
		// PositionModel (synchronizing positions between master/supreme ctrl and slaves)
		PositionModel posModel = new PositionModel();
		CompCtrl.setPositionModel(posModel);
		
		// add posForwarder
		RawPositionForwarder posForwarder = new RawPositionForwarder(new CorrectedPosForwarder());
		CompCtrl.setRawPosConsumer(posForwarder);
		
		//TODO add an object that filters the received positions from the network that reside on our own devices
		SyncManager noReceiveManager = new NoReceiveNoBufferManager();
		// This process only sends, so the network side gets a sync manager that accepts no remote
		// updates.
		netManager = new NetworkManager(noReceiveManager);
		// The two managers refer to each other, so this link can only be set once the
		// NetworkManager exists.
		noReceiveManager.setUpdateDistributor(netManager);
		netManager.useMasterNode();

		
		// posModel is informed about local position changes (via RawPosForwarder)
		posModel.addListener(noReceiveManager);
		
		
		// xsens sensor (start)
		SensorManager sensorManager = new SensorManager();
		CompCtrl.setSensorManager(sensorManager);
		
		// Defaults to false when the preference is absent. The shared sample file is set up before
		// startXsens is given the same flag.
		boolean logToFile = Prefs.getBoolean("log_samples_to_file", false);
		if (logToFile) {
			sensorManager.initSharedSampleFile();
		}
		
		// This stays null if either startXsens call returns null, and both cases end in the exit
		// below.
		PositionProducer posProducer = null;
		
		SensorDataProvider dataProvider = sensorManager.startXsens(logToFile,port);
		if (dataProvider != null) {
			
			if (logToFile) {
				// if we want to log and sync at the same time, the "write to sample 
				// file" plugin needs to be activated first
				sensorManager.startDataLogging();
			}

			//TODO write log test that tests whether datamanager has received sensor
			
			// push data over the network
			DataToNetworkCopier networkCopy = new DataToNetworkCopier(dataProvider,netManager);
			networkCopy.start(true);
			
			
			// get positions and forward to PosModel
			PositionProducerManager posProducerManager = new PositionProducerManager();
			CompCtrl.setPosProducerManager(posProducerManager);
			posProducer = posProducerManager.startXsens(dataProvider, null);
			
		}
		
		if (posProducer != null) {
			log.info("started Xsens sensor successfully.");
		} else {
			log.fatal("could not start Xsens sensor, abort application.");
			// Exits with status 1, which also ends the network copying started above.
			System.exit(1);
		}
		
	}

	/**
	 * Passes corrected positions into the shared PositionModel. The update id is built from the
	 * position's timestamp through IdUtil.
	 */
	private static class CorrectedPosForwarder implements CorrectedPositionConsumer {

		@Override
		public void currentPosition(CorrectedPosition cp) {			
			PositionUpdate posUpdate = new PositionUpdate(IdUtil.createId(cp.timestamp), cp);
			CompCtrl.getPositionModel().addPosition(posUpdate);		
		}
		
	}

	// we dont expect to receive anything from others than ourselves on the
	// current device
	private static class NoReceiveNoBufferManager extends SyncManager {

		@Override
		public void recvUpdate(DataUpdate update) {
			// Updates whose id holds the local device id are dropped. Any other id throws a
			// RuntimeException back to the caller.
			if (!IdUtil.containsLocalDeviceId(update.getId())) throw new RuntimeException("Should never be called.");
			// do nothing
		}

		@Override
		public void newConnectionAvailable(String ip) {
			// do nothing
		}
		
	}
	
}
