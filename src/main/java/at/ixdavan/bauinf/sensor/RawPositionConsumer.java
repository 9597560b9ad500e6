package at.ixdavan.bauinf.sensor;

/**
 * A RawPositionConsumer consumes new {@link RawPosition}s.
 *
 */
public interface RawPositionConsumer {
	/**
	 * Implementations receive positions one at a time.
	 */
	public void addPosition(RawPosition pos);
}
