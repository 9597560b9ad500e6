/*
 * Sets up a position model and controller, registers both through CompCtrl, and connects as a
 * master node through a network manager whose incoming data goes to a sync manager that writes to
 * a freshly created output file. The sync manager and network manager are linked both ways, and
 * each position event from the controller is logged. After setup, main starts this thread only to
 * keep the process running.
 */
package at.ixdavan.bauinf.main;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.BIMChangeListener;
import at.ixdavan.bauinf.event.PositionEvent;
import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sync.SyncManager;
import at.ixdavan.bauinf.sync.XsensDataToFileSyncManager;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;

import org.apache.log4j.Logger;

public class PositionFromNetwork extends Thread {
	
	private static final Logger log = Logger.getLogger(PositionFromNetwork.class);
	private NetworkManager netManager;
	
	public static void main(String[] args) throws Exception {	
		
		InitManager initMgr = new InitManager(args);
		// Configuration is initialised before any component is built.
		initMgr.initConfig();
		
		PositionFromNetwork app = new PositionFromNetwork();
		app.startApp();
		// start() runs run() on a new thread after startApp has returned.
		app.start();
	}
	
	@Override
	public void run() {
		
		// do nothing
		
		while (true) {
			
			
			try {
				// Sleeping Long.MAX_VALUE milliseconds parks this non-daemon thread, which keeps
				// the process running; an interrupt is logged and the loop sleeps again.
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				log.error("who is interrupting me?",e);
			}
			
		}
	}
	
	public void startApp() throws Exception {
		
		// PositionModel (synchronizing positions between master/supreme ctrl and slaves)
		PositionModel posModel = new PositionModel();
		CompCtrl.setPositionModel(posModel);
		
		// add PositionCtrl (positions from posModel will be forwarded to slaves again)
		PositionCtrl posCtrl = new PositionCtrl(posModel);
		CompCtrl.setPositionCtrl(posCtrl);
	
		// start network (slaves will recv positions from masternode)
		File file = SensorManager.createOutputFile("Remote_Xsens");
		SyncManager writeToFileAndSync = new XsensDataToFileSyncManager(file);
		netManager = new NetworkManager(writeToFileAndSync);
		// The sync manager and network manager refer to each other, so the distributor is set
		// after both exist.
		writeToFileAndSync.setUpdateDistributor(netManager);
		netManager.useMasterNode();


		posCtrl.addListener(new BIMChangeListener() {

			@Override
			public void notify(BIMChangeEvent event) {
				// Only PositionEvents are logged; other BIMChangeEvents are ignored.
				if (event instanceof PositionEvent)
					log.info(((PositionEvent)event).getPositionUpdate());
			}
		});
		
	}

}
