package at.ixdavan.bauinf.position;

/**
 * An element of a {@link ProcessingPipeline}: a {@link PipeSource}, a {@link PipeSink} or both.
 */
public interface PipeElement {

}
