package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;

/**
 * Small placeholder class that forwards a received {@link RawPosition} to a {@link CorrectedPosition } consumer.
 */
public class RawPositionForwarder implements RawPositionConsumer {
	
	private final CorrectedPositionConsumer consumer;

	public RawPositionForwarder(CorrectedPositionConsumer consumer) {
		// Checked only when assertions are enabled.
		assert consumer != null;
		this.consumer = consumer;
	}

	@Override
	public void addPosition(RawPosition p) {
		// Each raw position is wrapped in a new CorrectedPosition with wallCorrection set to
		// false.
		CorrectedPosition c = new CorrectedPosition(p);
		this.consumer.currentPosition(c);
	}

}
