/*
 * Adapts the external IPS system to Android by starting internal-sensor positioning in its
 * constructor, with itself as the position consumer.
 */
package at.ixdavan.bauinf.android;

public class IPSSystem extends at.ixdavan.bauinf.external.IPSSystem {

	private AIONAVBackend backend;
	
	public IPSSystem() {
		super();
		backend = new AIONAVBackend();
		backend.addPositionConsumerAndStartPositioning(this);
	}
	
	@Override
	public void stopSystem() {
		backend.stopInternalSensorPositioning();
	}

}
