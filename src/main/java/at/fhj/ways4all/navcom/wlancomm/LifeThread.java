/*
 * A singleton watchdog thread, started lazily by getInstance(), which CommunicationClient
 * time-stamps on every heartbeat. The loop polls without pausing. Once more than five seconds pass
 * since the last stamp, it switches the wifi off through WifiThread and stops. Until the first
 * stamp arrives, it keeps looping without checking.
 */
package at.fhj.ways4all.navcom.wlancomm;

import java.util.Date;

public class LifeThread extends Thread {

	private static LifeThread instance;
	private volatile boolean running = true;
	private volatile Date lastHeartbeat;

	private LifeThread() {
	}

	public static LifeThread getInstance() {
		if (instance == null) {
			instance = new LifeThread();
			instance.start();
		}
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	public void setLastHeartbeat(Date heartbeat) {
		lastHeartbeat = heartbeat;
	}

	public void restart() {
		running = true;
		instance = new LifeThread();
		instance.start();
	}

	@Override
	public void run() {
		try {
			// Drop the wifi once no heartbeat has arrived for more than five
			// seconds
			while (running) {
				if (lastHeartbeat == null) {
					continue;
				}
				Date now = new Date(System.currentTimeMillis());
				// Integer division truncates, so 5.9 s gives 5 and does not trigger, while 6.0 s
				// gives 6 and does.
				long diffInSeconds = (now.getTime() - lastHeartbeat.getTime()) / 1000;
				if (diffInSeconds > 5) {
					WifiThread.getInstance().disconnect();
					running = false;
				}
			}
		} catch (Exception e) {
			// If no WifiThread exists, getInstance() returns null and the disconnect call throws.
			// This catch then just ends the loop.
			running = false;
		}
	}
}
