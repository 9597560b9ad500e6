package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

/**
 * Implemented by pipe elements that must follow a change in how an earlier element transforms
 * positions. ProcessingPipeline calls them only for elements after the source, in order.
 */
public interface TransformationChangeListener {
	/**
	 * Called if the rotation changes for all location updates that follow this call.
	 * @param source the {@link PositionProducer} that triggered this event
	 * @param headingOld the old angle 
	 * @param heading the new rotation angle
	 */
	public void headingChanged(PositionProducer source, double headingOld, double heading);
	
	/**
	 * Called if the location changes for all location updates that follow this call. 
	 * @param source the {@link PositionProducer} that triggered this event
	 * @param offsetOld the old location offset
	 * @param offset the new location of all subsequent updates
	 */
	public void translationChanged(PositionProducer source, Vector3D offsetOld, Vector3D offset);
}
