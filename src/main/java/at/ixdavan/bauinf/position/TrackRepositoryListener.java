package at.ixdavan.bauinf.position;

/**
 * Is told about each track added to a {@link TrackRepository}.
 */
public interface TrackRepositoryListener {

	public void trackAdded(PositionTrack track);

}
