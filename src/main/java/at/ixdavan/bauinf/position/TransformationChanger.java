/*
 * Marks a producer that can be told which processing pipeline it belongs to.
 */
package at.ixdavan.bauinf.position;

public interface TransformationChanger extends PositionProducer {
	void setProcessingPipeline(ProcessingPipeline processor);
}
