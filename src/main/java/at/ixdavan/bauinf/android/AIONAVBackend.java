/*
 * Sets up and drives positioning from the device's internal sensors through a sensor package
 * proxy. The first start call lazily installs global sensor and position-producer managers and
 * preferences, then creates the proxy, and later calls reuse it. Stopping keeps the proxy, so a
 * restart runs again with the same configuration.
 */
package at.ixdavan.bauinf.android;

import at.ixdavan.bauinf.android.sensor.AIONAVSensorPackageProxy;
import at.ixdavan.bauinf.android.utils.AndroidConfigReader;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

public class AIONAVBackend {
	
	private boolean isInitialized;
	private AIONAVSensorPackageProxy sensorProxy;
	
	public AIONAVBackend() {
		isInitialized = false;
		sensorProxy = null;
	}
	
//GENERAL	
	private void init() {
		CompCtrl.setSensorManager(new SensorManager());
		CompCtrl.setPosProducerManager(new PositionProducerManager());
		Prefs.setProperties(AndroidConfigReader.getProperties(""));
		isInitialized = true;
	}
	
//INTERNAL	
	private void configureInternalAndroidSensorTracking() {
		
		if(!isInitialized) {
			init();
		}
		
		if(sensorProxy != null) {
			stopInternalSensorPositioning();
		}
		
		sensorProxy = new AIONAVSensorPackageProxy(CompCtrl.getSensorManager());
		sensorProxy.configureSensor(false, "Android Internal", SensorType.ANDROID);
	}
	
	public void addPositionConsumerAndStartPositioning(PositionConsumer c) {
		
		if(sensorProxy == null) {
			configureInternalAndroidSensorTracking();
		}
		
		// The consumer is passed on every call, even when the proxy already exists.
		sensorProxy.startConfiguredSensors(c);
	}
	
	public void stopInternalSensorPositioning() {

		if(sensorProxy!=null) {
			sensorProxy.stopAll();
		}
	}
	
	/**
	 * If no proxy exists yet, this call configures the sensors but registers no consumer.
	 */
	public void reStartInternalSensorPositioning() {
		
		if(sensorProxy == null) {
			configureInternalAndroidSensorTracking();
		}
		
		sensorProxy.startConfiguredSensors();
	}
	
}
