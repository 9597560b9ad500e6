package at.ixdavan.bauinf.position;

/**
 * A source of positions that hands each new position on to its registered consumers.
 */
public interface PositionProvider {

	public void addPositionConsumer(PositionConsumer c);

	public void removePositionConsumer(PositionConsumer c);

	public String getDescription();

	public String getName();

}
