/*
 * Registry of running position producers. Each start method wraps a SensorDataProvider in a
 * sensor-specific transformation and registers it, which tells listeners through producerAdded. It
 * then runs the transformation on its own daemon thread. startTransformation picks the start
 * method from the provider's sensor type. Position files are replayed by a Player whose elements
 * go to the raw-position consumer held by CompCtrl. pauseFeedingData and continueFeedingData act
 * on that player.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.io.PositionFile;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.gt750gps.NMEADataTransform;
import at.ixdavan.bauinf.sensor.honeywell.HoneywellDataTransform;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.xsens.Integration;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PositionProducerManager {
	private static final Logger log = Logger.getLogger(PositionProducerManager.class);
	private final ObserverManager2<ProducerManagerListener> listeners;
	/**
	 * Vector locks each single call; getProducers returns a copy, so callers iterate a snapshot
	 * the registry can't change under them.
	 */
	private final Vector<PositionProducer> producers;
	/**
	 * plays back the last position file read
	 */
	private Player positionPlayer;
	
	
	public PositionProducerManager() {
		ListenerNotificator notificator = new ListenerNotificator();
		this.listeners = new ObserverManager2<ProducerManagerListener>(notificator);
		this.producers = new Vector<PositionProducer>();
	}
	
	
	public void addProducer(PositionProducer p) {
		producers.add(p);
		// Each listener gets producerAdded with this manager and p.
		listeners.notifyAll(p);
	}
	
	
	public List<PositionProducer> getProducers() {
		return new ArrayList<PositionProducer>(producers);
	}
	
	
	public boolean addListener(ProducerManagerListener l) {
		return listeners.add(l);
	}
	
	
	public boolean removeListener(ProducerManagerListener l) {
		return listeners.remove(l);
	}
	
	
	/**
	 * 
	 * @param dataProvider
	 * @param integration
	 * @return the started producer
	 */
	public PositionProducer startXsens(SensorDataProvider dataProvider, Integration integration) {
		AbstractDataTransformation dataTransform;
		
		// Checked only when assertions are enabled; integration may be null, as
		// startTransformation passes it.
		assert dataProvider.getId().type == SensorType.XSENS;
		dataTransform = new XsensDataTransform(dataProvider, integration);
		// Registration comes first, so listeners hear of the producer before its thread starts.
		addProducer(dataTransform);
		startProducerThread(dataTransform);
		return dataTransform;
	}
	
	
	public PositionProducer startDRM4000(SensorDataProvider dataProvider) {
		AbstractDataTransformation dataTransform;
		
		assert dataProvider.getId().type == SensorType.DRM4000;
		dataTransform = new HoneywellDataTransform(dataProvider);
		addProducer(dataTransform);
		startProducerThread(dataTransform);
		return dataTransform;
	}
	
	
	public PositionProducer startNMEAgps(SensorDataProvider dataProvider) {
		NMEADataTransform dataTransform;
		
		// Unlike the other start methods, the provider's sensor type is not asserted here.
		dataTransform = new NMEADataTransform(dataProvider);
		addProducer(dataTransform);
		startProducerThread(dataTransform);
		return dataTransform;
	}
	
	
	public PositionProducer startMemSense(SensorDataProvider dataProvider) {
		MemSenseWirelessIMUDataTransform dataTransform;
		
		assert dataProvider.getId().type == SensorType.MEMSENSE;
		dataTransform = new MemSenseWirelessIMUDataTransform(dataProvider);
		addProducer(dataTransform);
		startProducerThread(dataTransform);
		return dataTransform;
	}
	
	
	/**
	 * Starts replay and returns at once; positionPlayer then refers to the new player, so pause
	 * and continue act on the most recent file.
	 */
	public void startPositionFromFile(File f) {
		TimedDataConsumer dataConsumer;
		
		// Each position is handed on when due, like the positions of a transformation.
		dataConsumer = new TimedDataConsumer() {
			@Override
			public void consume(Object c) {
				// Looked up for each position, so a consumer set after the replay starts still
				// receives the later positions. While none is set, positions are dropped with a
				// warning.
				RawPositionConsumer consumer = CompCtrl.getRawPosConsumer();
				if (consumer != null) {
					// Assumes PositionFile.load gave each element a RawPosition payload.
					consumer.addPosition((RawPosition) c);
				} else {
					log.warn("No RawPositionConsumer available, discard position from file.");
				}
			}
		};
		positionPlayer = new Player(PositionFile.load(f, dataConsumer));
		positionPlayer.play();
	}
	
	
	/**
	 * Pauses the play-back of a position file, if one is running.
	 */
	public void pauseFeedingData() {
		// Does nothing if no file was replayed; Player itself ignores the call when already paused
		// or ended.
		if (positionPlayer != null) {
			positionPlayer.pauseFeedingData();
		}
	}
	
	
	public void continueFeedingData() {
		// The hasFinished check avoids the IllegalStateException that Player.continueFeedingData
		// throws after play-back has ended.
		if (positionPlayer != null && !positionPlayer.hasFinished()) {
			positionPlayer.continueFeedingData();
		}
	}
	
	
	public PositionProducer startAndroidInternal(SensorDataProvider dataProvider) {
		AbstractDataTransformation dataTransform;
		
		assert dataProvider.getId().type == SensorType.ANDROID;
		dataTransform = new AndroidDataTransform(dataProvider);
		addProducer(dataTransform);
		startProducerThread(dataTransform);
		return dataTransform;
	}
	
	
	public PositionProducer startMicroStrain(SensorDataProvider dataProvider) {
		AbstractDataTransformation dataTransform;
		
		assert dataProvider.getId().type == SensorType.MICROSTRAIN;
		dataTransform = new MicroStrainDataTransform(dataProvider);
		// Here the thread starts before registration, and the producer goes to the manager
		// CompCtrl returns, which is this one only if CompCtrl holds this instance.
		startProducerThread(dataTransform);
		CompCtrl.getPosProducerManager().addProducer(dataTransform);
		return dataTransform;
	}
	
	
	/**
	 * Keeps argument order and leaves out providers whose type has no start method; no arguments
	 * give an empty list.
	 */
	public List<PositionProducer> startTransformation(SensorDataProvider... dataProviders) {
		List<PositionProducer> producers;
		
		producers = new ArrayList<PositionProducer>();
		for (SensorDataProvider provider : dataProviders) {		
			PositionProducer producer = startTransformation(provider);
			if (producer != null) {
				producers.add(producer);
			}
		}
		
		return producers;
	}
	
	
	private PositionProducer startTransformation(SensorDataProvider dataProvider) {		
		// Any type without a case here, DRM4000 among them, is logged and gives null. Xsens is
		// started with a null integration.
		switch (dataProvider.getId().type) {
			case MICROSTRAIN:
				return startMicroStrain(dataProvider);
			case XSENS:
				return startXsens(dataProvider, null);
			case ANDROID:
				return startAndroidInternal(dataProvider);
			case GT750GPS:
				return startNMEAgps(dataProvider);
			case MEMSENSE:
				return startMemSense(dataProvider);
			default:
				log.error("unknown sensor: " + dataProvider.getId().type);
				return null;
		}
	}
	
	
	/**
	 * Daemon threads don't keep the JVM running once the other threads end.
	 */
	private static void startProducerThread(Runnable producer) {
		Thread transformThread = new Thread(producer, "Data Transformation Thread");
		transformThread.setDaemon(true);
		transformThread.start();
	}
	
	
	private class ListenerNotificator implements ObserverNotificator<ProducerManagerListener> {
		@Override
		public void notify(ProducerManagerListener observer, Object... params) {
			// The only parameter is the producer just added.
			assert params.length == 1;
			PositionProducer p = (PositionProducer) params[0];
			observer.producerAdded(PositionProducerManager.this, p);
		}
	}
	
}
