package at.ixdavan.bauinf.position;

/**
 * A pipeline element that hands positions on to the next element.
 */
public interface PipeSource extends PipeElement {

	public void addPositionConsumer(PositionConsumer c);

	public void removePositionConsumer(PositionConsumer c);

	public void stop();

}
