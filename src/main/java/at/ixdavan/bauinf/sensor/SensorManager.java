package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.SensorLogger;
import at.ixdavan.bauinf.io.SharedSampleFile;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerListener;
import at.ixdavan.bauinf.sensor.android.AndroidInitializer;
import at.ixdavan.bauinf.sensor.gt750gps.GT750Initializer;
import at.ixdavan.bauinf.sensor.honeywell.HoneywellInitializer;
import at.ixdavan.bauinf.sensor.memsense.MemSensInitializer;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainInitializer;
import at.ixdavan.bauinf.sensor.xsens.XsensInitializer;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * Manages interaction with all sensors and takes care of thread handling so
 * clients can conveniently work with sensor data. It allows to handle single sensors
 * at a time or all of them simultaneously, so it can be used e.g. to add and remove
 * sensors at runtime and overall sensor handling in a single compound.
 * </p>
 * <p>
 * For convenience it can log the sampled data for each running sensor
 * in a common output file that also can be played by a {@link Player} later on. For
 * replay purposes it also can init a data samples file as player.
 * </p>
 */
public class SensorManager {

	/**
	 * <p>
	 * Initial state means that no file has been initialized for this run yet.
	 * Following this either {@link #initSharedSampleFile()} can be called to
	 * plan the data file for logging or {@link #initDataSamplesFile(File, SensorType)}
	 * may be called to start reading already logged sensor data.
	 * </p>
	 * <p>
	 * After the file has been initialized for writing
	 * {@link #startDataLogging()} must be called to make it so actively record
	 * the globally incoming samples. Sensors that should be logged have to be
	 * added by one of the starter functions before logging is started.
	 * </p>
	 */
	public enum SampleFileState { UNINITIALIZED, INITIALIZED, LOGGING };
	
	/**
	 * Minute resolution, so two files created in the same minute share a date string and need the
	 * appendix loop below.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HHmm";
	
	/**
	 * How many samples the IMU sensors should group for one processing interval
	 * of the filter.
	 */
	public static final int IMU_CHUNK_SIZE = 
			Prefs.getInt("imu_samples_to_process_threshold", 50);
	
	private static final Logger log = Logger.getLogger(SensorManager.class);
	
	private Player dataPlayer;
	private SharedSampleFile outputFile;

	/**
	 * Sensors that were started manually or through a data sample file.
	 */
	private Hashtable<SensorId, ManagedSensor> runningSensors = new Hashtable<SensorId, ManagedSensor>();
	private final ObserverManager2<SensorManagerListener> listeners;

	public SensorManager() {
		ObserverNotificator<SensorManagerListener> notificator = new ListenerNotificator(); 
		this.listeners = new ObserverManager2<SensorManagerListener>(notificator);
	}

	public void addListener(SensorManagerListener l) {
		listeners.add(l);
	}

	public void removeListener(SensorManagerListener l) {
		listeners.remove(l);
	}
	
	protected enum SensorEvent { SENSOR_ADDED, SENSOR_STOPPED };

	/**
	 * An entry already stored under the same id is replaced, and listeners are told about the add
	 * in any case.
	 */
	private void addSensor(SensorDataProvider provider, SensorLogger dataLogger) {
		ManagedSensor entry = new ManagedSensor(provider, dataLogger);
		runningSensors.put(provider.getId(), entry);
		listeners.notifyAll(this, SensorEvent.SENSOR_ADDED, provider.getId());
	}

	/**
	 * Stops the sensor the given id refers to (if any).
	 * @param id sensor id
	 */
	public void stopSensor(SensorId id) {
		// The entry is removed before the provider is stopped, so a second call for the same id
		// finds nothing and notifies nobody.
		ManagedSensor entry = runningSensors.remove(id);
		if (entry != null) {
			entry.provider.stop();
			if (entry.dataLogger != null) {
				entry.dataLogger.closeFor(id);
			}
			listeners.notifyAll(this, SensorEvent.SENSOR_STOPPED, id);
		}
	}

	
	/**
	 * Returns the list of active sensor ids, e.g. to query each one of them
	 * @param selectedTypes sensor types to filter ids (if only certain types should be included)
	 * @return list of sensor ids
	 */
	public List<SensorId> getSensorIds(SensorType... selectedTypes) {
		// Copies the key set, so callers such as stopAll can stop sensors while iterating. Calling
		// with no types returns every id.
		List<SensorId> all = new ArrayList<SensorId>(runningSensors.keySet());
		
		List<SensorId> selected = all;
		if (selectedTypes.length > 0) {
			selected = new ArrayList<SensorId>();
			Set<SensorType> typeSet = new HashSet<SensorType>(Arrays.asList(selectedTypes));
			for (SensorId tmpId : all) {
				if (typeSet.contains(tmpId.type)) {
					selected.add(tmpId);
				}
			}
		}
		
		return selected;
	}
	
	
	/**
	 * Returns the managed provider for the given id.
	 * @param id managed sensor id
	 * @return the stored provider or null if there is no sensor for the given id
	 */
	public SensorDataProvider getProvider(SensorId id) {
		ManagedSensor entry = runningSensors.get(id);
		return entry != null ? entry.provider : null;
	}
	
	
	@Override
	public void finalize() {
		stopAll();
	}

	/**
	 * Stops the data player (if any), all sensors and the data logging without
	 * removing the added listeners.
	 */
	public void stopAll() {
		if (dataPlayer != null) {
			dataPlayer.stop();
			dataPlayer = null; // for consistency
		}
		
		// Sensors are stopped before the shared file is closed, so each logged sensor gets
		// closeFor on a file that is still open.
		for (SensorId id : getSensorIds()) {
			stopSensor(id);
		}
		
		stopDataLogging();
	}

	/**
	 * Returns the current state of the shared sample file.
	 * @return file state
	 */
	public SampleFileState getSharedSampleFileState() {
		// A null file means UNINITIALIZED. A present file is LOGGING once started, and INITIALIZED
		// otherwise.
		SampleFileState state = SampleFileState.UNINITIALIZED;
		if (outputFile != null) {
			assert !outputFile.isClosed(); // finishing already closes the file
			if (outputFile.isStarted()) {
				state = SampleFileState.LOGGING;
			} else {
				state = SampleFileState.INITIALIZED;
			}
		}
		
		return state;
	}

	/**
	 * Initializes the sample file for logging, e.g. this way a data player can
	 * reused using the generated file.
	 */
	public void initSharedSampleFile() {
		if (getSharedSampleFileState() != SampleFileState.UNINITIALIZED) {
			throw new IllegalStateException("Cannot init new file while old is still active.");
		}

		outputFile = new SharedSampleFile();
	}

	/**
	 * Starts the data logging, so every received sample is written to
	 * the initialized sample file.
	 */
	public void startDataLogging() {
		// Starts an initialized file. A file that is already started and not closed is left as is.
		// Throws when there is no file or it is closed.
		if (outputFile != null && !outputFile.isStarted()) {
			outputFile.startLogging();
		} else if (outputFile == null || outputFile.isClosed()) {
			throw new IllegalStateException("Cannot start logging uninitialized or closed file");
		}
	}
	
	public void stopDataLogging() {
		if (outputFile != null) {
			// finishes already too
			outputFile.close();
			// Clearing the field returns the state to UNINITIALIZED, which allows
			// initSharedSampleFile again.
			outputFile = null;
		}
	}

	/** Pauses the data player, e.g. for resuming the player 
	 * {@link #continueFeedingData()} can be used. This does nothing
	 * if there is no active data player.
	 */
	public void pauseFeedingData() {
		if (dataPlayer != null) {
			dataPlayer.pauseFeedingData();
		}
	}

	/** 
	 * Continues the previously stopped the player.
	 */
	public void continueFeedingData() {
		// A finished player is not resumed.
		if (dataPlayer != null && !dataPlayer.hasFinished()) {
			dataPlayer.continueFeedingData();
		}
	}

	public SensorDataProvider startMicroStrain(boolean logToFile, String iface) {
		MicroStrainInitializer initializer = new MicroStrainInitializer(iface);
		completeStartProcess(initializer, logToFile);
		
		return initializer.getAgent();
	}
	
	public SensorDataProvider startAndroidInternal(SensorIO io, boolean logToFile) {
		AndroidInitializer initializer = new AndroidInitializer(io);
		completeStartProcess(initializer, logToFile);
		
		return initializer.getAgent();		
	}
	
	public SensorDataProvider startXsens(boolean logToFile, String iface) {
		XsensInitializer initializer = new XsensInitializer(iface);
		completeStartProcess(initializer, logToFile);
		
		return initializer.getAgent();		
	}
	
	/**
	 * <p>Returns a file with unique name.</p>
	 * @param directory directory the file is located in
	 * @param basicName basic name the date and a possible appendix are added to
	 * @return file that does not exist yet
	 */
	public static final File createOutputFile(File directory,
			String basicName) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
		String dateString = dateFormat.format(new Date());
		File result = new File(directory, basicName + "_"
				+ dateString + ".txt");
		// Tries "<basicName>_<date>.txt" first, then "<basicName><date>a.txt" through "...z.txt"
		// (no underscore). It throws once 'z' is also taken.
		char appendix = 'a';
		while (result.exists()) {
			if (appendix > 'z') {
				String msg = "More than 25 files with same basic name already exist.";
				msg += " Last try: " + result.getAbsolutePath();
				throw new RuntimeException(msg);
			} 

			result = new File(directory, basicName
					+ dateString + appendix + ".txt");
			appendix++;
		}
		
		return result;
	}
	
	/**
	 * <p>Returns a file with unique name that is located in the
	 * directory {@link Prefs#getFile(String, String)} returns for the key
	 * "sensor_sample_output_dir".</p>
	 * @param basicName basic name the date and a possible appendix are added to
	 * @return file that does not exist yet
	 */
	public static final File createOutputFile(String basicName) {
		File path = Prefs.getFile("sensor_sample_output_dir",
				"<user.home>");
		return createOutputFile(path, basicName);
	}

	public SensorDataProvider startDRM4000(String iface) {
		AbstractSensorAgent dataProvider =  HoneywellInitializer.startDRM4000(iface);
		if (dataProvider != null) {
			// DRM4000 sensors are never written to the shared sample file.
			addSensor(dataProvider, null);
		}
		
		return dataProvider;
	}

	public SensorDataProvider startGPS(boolean logToFile, String friendlyName) {
		GT750Initializer initializer = new GT750Initializer(friendlyName);
		completeStartProcess(initializer, logToFile);
		
		return initializer.getAgent();
	}

	public SensorDataProvider startMemSenseBTImu(boolean logToFile, String friendlyName) {
		MemSensInitializer initializer = new MemSensInitializer(friendlyName);
		completeStartProcess(initializer, logToFile);
		
		return initializer.getAgent();
	}
	
	/**
	 * Finishes the sensor initialization.
	 * @param initializer initializer of the started sensor
	 * @param logToFile decides if all sensor signals are logged in de raw file
	 */
	private void completeStartProcess(SensorInitializer initializer, boolean logToFile) {
		// On failure nothing is registered. The caller still returns whatever getAgent yields.
		if (initializer.initializationSuccessful()) {
			AbstractSensorAgent dataProvider = initializer.getAgent();
			
			if (logToFile) {
				// logToFile requires initSharedSampleFile beforehand and logging not yet started.
				// Without assertions, a missing file surfaces as a NullPointerException below.
				assert getSharedSampleFileState() == SampleFileState.INITIALIZED;
				// The sensor is announced to the file before its agent starts writing to it.
				outputFile.addSensor(dataProvider.getId(), initializer.getAdditionalLines());
				dataProvider.setAndStartFileOutput(outputFile);
			}
			
			// Passing the file as logger lets stopSensor call closeFor for this id.
			addSensor(dataProvider, logToFile ? outputFile : null);
		}
	}
	
	/**
	 * Runs the given agent in its own daemon thread with maximum priority.
	 * @param agent the agent to run, ignored if null
	 */
	public static void startSensorThread(AbstractSensorAgent agent) {
		if (agent != null) {
			Thread agentThread = new
				Thread(agent, "Sensor Data Gathering Thread " + agent.getId());

			// Uses the highest priority the thread's group allows. Daemon threads do not keep the
			// JVM alive.
			agentThread.setPriority(agentThread.getThreadGroup()
					.getMaxPriority());
			agentThread.setDaemon(true);
			agentThread.start();		
		}
	}

	/** Initializes a file as source for this and subclass {@link Player} so
	 * manually it is not necessary to set up the sensor providers and processors
	 * manually.  
	 * @param inputFile input source to read already logged sensor data
	 * @param sensor the sensor sample data to plug in directly
	 * @return the created samples log player instance or null if creation was not successful
	 */
	public SamplePlayerInitializer initDataSamplesFile(File inputFile,
			SensorType sensor) {
		SamplePlayerInitializer playerInit = 
				new SamplePlayerInitializer(inputFile, sensor);
		// Registers nothing and returns null unless there is a player and at least one provider.
		if (playerInit.getPlayer() != null && playerInit.getProviders().size() > 0) {
			for (SensorDataProvider provider : playerInit.getProviders()) {
				addSensor(provider, null);
			}
			
			dataPlayer = playerInit.getPlayer(); 
			// Stops the player's providers once it finishes.
			dataPlayer.addListener(new PlayerFinishedAction(dataPlayer,
					playerInit.getProviders())); 
		} else {
			playerInit = null;
		}
		
		return playerInit;
	}

	/**
	 * Helper class to register the sensor also for the logger if desired.
	 */
	private static class ManagedSensor {
		
		public final SensorDataProvider provider;
		public final SensorLogger dataLogger;
		
		/**
		 * 
		 * @param provider
		 * @param dataLogger if not null the sensor data is passed to logger too
		 */
		public ManagedSensor(SensorDataProvider provider, SensorLogger dataLogger) {
			this.provider = provider;
			this.dataLogger = dataLogger;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean equal = false;
			if (o instanceof ManagedSensor) {
				ManagedSensor other = (ManagedSensor) o;
				equal = provider.getId().equals(other.provider.getId());
			}

			return equal;
		}
		
		@Override
		public int hashCode() {
			return provider.getId().hashCode();
		}
	}

	/**
	 * <p>
	 * Listens to {@link Player}s and takes care that the according
	 * {@link SensorId}s corresponding to the finished player are stopped too.
	 * </p>
	 */
	private class PlayerFinishedAction implements PlayerListener {

		private final Player player;
		private final List<SensorDataProvider> playerBasedProviders;
		
		public PlayerFinishedAction(Player player, List<SensorDataProvider> playerBasedProviders) {
			this.player = player;
			this.playerBasedProviders = playerBasedProviders;
		}
		
		@Override
		public void started(Player player) {
			// we care for finished only
		}

		@Override
		public void finished(Player player) {
			// Identity check, so only the player this action was created for is handled.
			if (this.player == player) {
				// every occurring provider reads this player as input
				// so we stop all of them, too.
				for (SensorDataProvider provider : playerBasedProviders) {
					stopSensor(provider.getId());
					// Also stops providers that were already removed from the map. Registered ones
					// get stop twice, once inside stopSensor, so stop must tolerate repeats.
					provider.stop();
				}
				
				// Clears the field only if it still holds this player, so a newer player stays in
				// place.
				if (player == dataPlayer) {
					dataPlayer = null;
				}
			} else {
				log.debug("unknown player instance finished: " + player +
						" (known: " + dataPlayer +")");
			}
		}

		@Override
		public void paused(Player player) {
			// no need to react
		}

		@Override
		public void continued(Player player) {
			// no need to react
		}
	
	}	

	private static class ListenerNotificator implements ObserverNotificator<SensorManagerListener> {
		
		@Override
		public void notify(SensorManagerListener observer, Object... params) {
			// Expects the order used by notifyAll: manager, event, id.
			assert params.length == 3;
			
			SensorManager sensorManager = (SensorManager) params[0];
			SensorEvent event = (SensorEvent) params[1];
			SensorId sensorId = (SensorId) params[2];
			
			switch (event) {
			case SENSOR_ADDED:
				observer.sensorAdded(sensorManager, sensorId);
				break;
			case SENSOR_STOPPED:
				observer.sensorStopped(sensorManager, sensorId);
				break;
			default:
				throw new IllegalArgumentException();
			}

		}

	}
}
