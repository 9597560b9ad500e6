package at.ixdavan.bauinf.position;

/**
 * A pipeline element that takes the positions of the element before it.
 */
public interface PipeSink extends PipeElement, PositionConsumer {

}
