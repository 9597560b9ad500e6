package at.ixdavan.bauinf.position;

/**
 * Is told about each producer a {@link PositionProducerManager} starts.
 */
public interface ProducerManagerListener {

	public void producerAdded(PositionProducerManager manager, PositionProducer producer);

}
