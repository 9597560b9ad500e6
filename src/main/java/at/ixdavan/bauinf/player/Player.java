/*
 * Replays timestamped elements on a daemon thread, handing each one to its consumer when it is
 * due. An element is due once the wall-clock time since start reaches its own time minus the first
 * element's time, divided by the speed-up factor. play starts the thread, which runs run.
 * pauseFeedingData, continueFeedingData and stop are called from other threads and steer it
 * through volatile flags. A paused thread waits, and is woken, on the playback Thread object
 * itself. Listeners receive STARTED, PAUSED, CONTINUED and FINISHED through ListenerNotificator.
 */
package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Plays back data sets, which contain data with timestamps. The data is
 * redistributed as if it would arrive in real-time, e.g. using the same time
 * interval as the captured data sets.
 */
public class Player implements Runnable {
	private static final Logger log = Logger.getLogger(Player.class);
	/**
	 * Read once when the class loads. 1 replays at recorded speed; 2 halves every gap between
	 * elements.
	 */
	private static final double DEFAULT_SPEED_UP_FACTOR = Prefs.getDouble("samples_speedup_factor", 1d);
	/**
	 * Wall-clock start of play-back. continueFeedingData moves it forward by the length of a
	 * pause, so paused time doesn't count as elapsed.
	 */
	private volatile long startTime;
	private volatile boolean keepThreadAlive;
	private volatile boolean pausePlayingData;
	private long pauseStartTime;
	/**
	 * Set only while run is playing and null before and after, which threadDeadOrDying reads as
	 * not playing. It is also the monitor for pausing.
	 */
	private volatile Thread enclosingThread;
	private double speedUpFactor;
	private final ObserverManager2<PlayerListener> listeners;
	private List<TimedData> dataElements;

	
	public Player() {
		this.keepThreadAlive = true;
		this.pausePlayingData = false;
		this.pauseStartTime = -1;
		this.enclosingThread = null;
		this.speedUpFactor = DEFAULT_SPEED_UP_FACTOR;
		ListenerNotificator notificator = new ListenerNotificator();
		this.listeners = new ObserverManager2<PlayerListener>(notificator);
	}
	
	
	/**
	 * copies the given data
	 * @param data
	 */
	public Player(List<TimedData> data) {
		// The copy keeps later changes to the caller's list out of play-back.
		this(data, true);
	}
	
	
	protected Player(List<TimedData> data, boolean copy) {
		this();
		if (copy) {
			dataElements = new ArrayList<TimedData>(data);
		} else {
			dataElements = data;
		}
	}	
	
	
	public void addListener(PlayerListener l) {
		listeners.add(l);
	}
	
	
	public void removeListener(PlayerListener l) {
		listeners.remove(l);
	}
	
	
	public void play() {
		if (dataElements == null) {
			throw new IllegalStateException("No data to play-back available");
		}
		Thread playThread = new Thread(this, "Player");
		playThread.setDaemon(true);
		playThread.start();
		// Fired on the caller's thread after the start, so listeners may hear of it after the
		// first elements have already been delivered.
		listeners.notifyAll(Event.STARTED);
	}
	
	
	public static Player play(List<TimedData> data) {
		// Shares the caller's list without copying it.
		Player player = new Player(data, false);
		player.play();
		return player;
	}
	
	
	protected void setData(List<TimedData> data) {
		this.dataElements = data;
	}
	

	@Override
	public void run() {
		// Throws only while another run is active. After a finished run, keepThreadAlive stays
		// false, so a second run skips the loop and only fires FINISHED.
		if (!threadDeadOrDying()) {
			throw new IllegalStateException("Player is already playing data");
		}
		if (dataElements.isEmpty()) {
			log.warn("no data available for play-back");
			listeners.notifyAll(Event.FINISHED);
		} else {
			// Published before the loop so that pause, continue and stop on other threads can
			// reach the thread.
			this.enclosingThread = Thread.currentThread();
			Iterator<TimedData> dataIterator;
			TimedData tmpData;
			long fileT0, currentTime, elapsedRealTime, relativeFileTime, sleepTime;
	
			log.debug("start play back of data");
			dataIterator = dataElements.listIterator();
			startTime = System.currentTimeMillis();
			// The first element is held, not delivered; its time becomes fileT0, which makes it
			// due at once.
			tmpData = dataIterator.next();
			fileT0 = tmpData.getTime();
			log.debug("time shift is " + fileT0);
	
			while (keepThreadAlive && (dataIterator.hasNext() || tmpData != null)) {
				if (pausePlayingData) {
					performPause();
					// If stop came during the pause, continue goes back to the loop condition,
					// which is now false.
					if (threadDeadOrDying()) {
						continue;
					}
				}
				try {
					if (tmpData == null) {
						tmpData = dataIterator.next();
					}
	
					currentTime = System.currentTimeMillis();
					elapsedRealTime = currentTime - startTime;
					// Worked example: fileT0=1000, element time 5000, factor 2 gives 2000 ms.
					// After 1500 ms elapsed it sleeps 500 ms. A later pass finds sleepTime <= 0
					// and delivers.
					relativeFileTime = (long) ((tmpData.getTime() - fileT0) / speedUpFactor);
					sleepTime = relativeFileTime - elapsedRealTime;
					if(sleepTime > 0) {
					    Thread.sleep(sleepTime);
					} else {
					    // tmpData is cleared first, so an element whose consumer throws is dropped
					    // and playback goes on with the next one.
					    TimedData dueData = tmpData;
					    tmpData = null;
					    dueData.passDataToConsumer();
					}
				} catch (Exception e) {
					// An interrupt from stop is only logged at debug level; any other exception is
					// logged and the loop carries on.
					if (!keepThreadAlive || e instanceof InterruptedException) {
						log.debug("thread interrupted for dying");
					} else {
						log.error("exception while faking input from file", e);
					}
				}
			}
			// On a natural end the flags are cleared after this call, so FINISHED listeners still
			// see hasFinished() as false.
			listeners.notifyAll(Event.FINISHED);
			keepThreadAlive = false;
			enclosingThread = null;
			log.info("finished simulating data provider with data from file");
		}
	}
	
	
	/**
	 * A paused thread is blocked in wait on enclosingThread, so it needs notify; a running one may
	 * be sleeping, so it is interrupted.
	 */
	public void stop() {
		log.debug("stop");
		if (!threadDeadOrDying()) {
			keepThreadAlive = false;
			if (pausePlayingData) {
				synchronized (enclosingThread) {
					enclosingThread.notify();
				}
			} else {
				enclosingThread.interrupt();
			}
		}
	}
	
	
	public boolean hasFinished() {
		return threadDeadOrDying();
	}
	
	
	public void pauseFeedingData() {
		// Ignored when already paused or not playing. The start time of the pause is kept so that
		// continue can shift startTime.
		if (!pausePlayingData && !threadDeadOrDying()) {
			pausePlayingData = true;
			pauseStartTime = System.currentTimeMillis();
			listeners.notifyAll(Event.PAUSED);
		}
	}
	
	
	public void continueFeedingData() {
		if (threadDeadOrDying()) {
			throw new IllegalStateException("Play-back has already ended or has been aborted.");
		}
		if (pausePlayingData) {
			pausePlayingData = false;
			// Example: startTime 0, paused at 3000, continued at 5000, so startTime becomes 2000.
			// The elapsed time is then 3000 again, as it was at the pause.
			startTime += System.currentTimeMillis() - pauseStartTime;
			synchronized (enclosingThread) {
				enclosingThread.notify();
			}
			listeners.notifyAll(Event.CONTINUED);
		}
	}
	
	
	private void performPause() {
		// The loop absorbs spurious wake-ups and interrupts. The flags are checked again inside
		// the lock, so a continue that clears the flag before wait starts is not missed.
		while (pausePlayingData && !threadDeadOrDying()) {
			try {				
				log.info("pause providing data from file");
				synchronized (enclosingThread) {
					if (pausePlayingData && !threadDeadOrDying()) {
						enclosingThread.wait();
					}
				}
			} catch (InterruptedException e) {
				log.debug("data from file thread interrupted");
			}
		}
		log.info("continue providing data from file");
	}
	
	
	private boolean threadDeadOrDying() {
		return enclosingThread == null || !keepThreadAlive;
	}
	
	
	enum Event {
		STARTED, PAUSED, CONTINUED, FINISHED;
	}
	
	
	/**
	 * Expects exactly one parameter, an Event, and calls the matching listener method with this
	 * player.
	 */
	class ListenerNotificator implements ObserverNotificator<PlayerListener> {
		@Override
		public void notify(PlayerListener observer, Object... params) {
			assert params.length == 1;
			switch ((Event) params[0]) {
				case STARTED:
					observer.started(Player.this);
					break;
				case PAUSED:
					observer.paused(Player.this);
					break;
				case CONTINUED:
					observer.continued(Player.this);
					break;
				case FINISHED:
					observer.finished(Player.this);
					break;
				default:
					throw new IllegalArgumentException("unknown event: " + params[0]);
			}
		}
	}
	
}
