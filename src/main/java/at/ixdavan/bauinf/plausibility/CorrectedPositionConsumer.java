package at.ixdavan.bauinf.plausibility;

/** Receives position in reference coordinates, i.e., real-time corrected global coordinates. */
public interface CorrectedPositionConsumer {
	/**
	 * Called once per position; RawPositionForwarder passes a new instance on each call.
	 */
	public void currentPosition(CorrectedPosition p);
}
