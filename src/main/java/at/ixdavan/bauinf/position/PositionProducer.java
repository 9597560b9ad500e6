/*
 * Position provider that also exposes its track and can be stopped.
 */
package at.ixdavan.bauinf.position;

public interface PositionProducer extends PositionProvider {
	
	public PositionTrack getTrack();
	
	public void stop();
	
}
