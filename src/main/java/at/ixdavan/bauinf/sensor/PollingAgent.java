/*
 * Sensor agent that runs its command once per polling interval until continueRunning reports
 * false, then calls cleanUp.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;

import org.apache.log4j.Logger;

public class PollingAgent extends AbstractSensorAgent {
	private static final Logger log = Logger.getLogger(PollingAgent.class);
	
	/**
	 * Milliseconds, read from preferences once when the class loads, 40 if unset.
	 */
	public static final long DEFAULT_POLL_INTERVAL = Prefs.getInt("microstrain_polling_interval", 40);
	
	private long pollingInterval = DEFAULT_POLL_INTERVAL;
	
	public PollingAgent(final SensorIO sensor, SensorId sensorId, Command cmd,
			final ImmediateProcessingStrategy pStrategy, int chunkSize) {
		super(sensor, sensorId, cmd, pStrategy, chunkSize);
	}
		
	public long getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
		log.info("set polling interval to: " + pollingInterval);
	}
	
	public void run() {
		long startTime = System.currentTimeMillis();
		int pollCount = 0;
		while(continueRunning()) {
			try {
			long lastPolling = System.currentTimeMillis();
			
			executeCommand();
			pollCount++;
			
			if(log.isDebugEnabled() && (pollCount % 100 == 0)) {
				log.debug("poll #" + pollCount + " completed");
			}
						
			// Sleeps only the rest of the interval: with 40 ms set and a 15 ms run it sleeps 25; a
			// 55 ms run gives -15 and a warning reporting 55 ms.
			long sleepTime = pollingInterval - (System.currentTimeMillis() - lastPolling);
			if(sleepTime < 0) {
				log.warn("polling too slow: Needed " + (pollingInterval + (-1*sleepTime))
						+ "ms, polling interval is set to: " + pollingInterval+"ms");
			} else {
				Thread.sleep(sleepTime);
			}
			} catch(Exception e) {
				log.error(e);
			}
		}
		
		cleanUp();
	}
}
