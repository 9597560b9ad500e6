/*
 * Tracks timestamps fed to jitterOk and counts how often the gap between successive times strays
 * from the previous gap by more than the allowed factor.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

public class JitterUtil {
	public static final double DEFAULT_ALLOWED_JITTER_FACTOR = 1.1;
	private static final Logger log = Logger.getLogger(JitterUtil.class);
	
	private long lastTime = -1;
	private long lastTimeDelta = -1;
	private int jitterProblems = 0;
	
	private final double allowedJitterFactor;
	
	public JitterUtil(double allowedJitterFactor) {
		this.allowedJitterFactor = allowedJitterFactor;
	}
	
	public JitterUtil() {
		this(DEFAULT_ALLOWED_JITTER_FACTOR);		
	}
	
	public int getJitterProblems() {
		return jitterProblems;
	}
	
	public double getAllowedJitterFactor() {
		return allowedJitterFactor;
	}
	
	public boolean jitterOk(long time) {
		boolean currentJitterOk = true;	
		
		if(lastTime >= 0) {
			long timeDelta = Math.abs(time - lastTime);
			if(lastTimeDelta >= 0) { //checks only if a previous time delta exists
				// The window is symmetric around the previous gap: with factor 1.1 and a previous
				// gap of 40, gaps from 36 to 44 pass.
				double minDelta = lastTimeDelta * (2d - allowedJitterFactor);
				double maxDelta = lastTimeDelta * allowedJitterFactor;
								
				if(timeDelta >= minDelta && timeDelta <= maxDelta) {
					currentJitterOk = true;
				} else {
					currentJitterOk = false;
				}
				
				if(!currentJitterOk) {
					jitterProblems++;
					
					
					String msg = "jitter to high: " + (timeDelta - lastTimeDelta);
					msg += ", sample time diff: " + timeDelta;
					log.debug(msg);
				}
			}
			
			// The window follows the latest gap, not a fixed baseline; the first two calls cannot
			// fail since no earlier gap exists.
			lastTimeDelta = timeDelta;
		}
		
		lastTime = time;
		
		return currentJitterOk;
	}
}
