package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Holds every known track and tells listeners about each addition. Consumers register on the
 * tracks directly.
 */
public class TrackRepository {
    @SuppressWarnings("synthetic-access")
    private static class ListenerNotificator implements ObserverNotificator<TrackRepositoryListener> {
        /**
         * The only parameter is the {@code PositionTrack} that was added.
         * @see at.ixdavan.bauinf.utils.ObserverNotificator#notify(java.lang.Object, java.lang.Object[])
         */
        @Override
        public void notify(TrackRepositoryListener observer, Object... params) {
            // notifyAll in addTrack always passes exactly one argument, the added track.
            assert params.length == 1;
            PositionTrack t = (PositionTrack) params[0];
            observer.trackAdded(t);
        }
    }
    
    private final ObserverManager2<TrackRepositoryListener> listeners;
    private final Vector<PositionTrack> tracks;

    public TrackRepository() {
        listeners = new ObserverManager2<>(new ListenerNotificator());
        tracks = new Vector<>();
    }
    
    public boolean addListener(TrackRepositoryListener l) {
        return listeners.add(l);
    }
    
    public boolean removeListener(TrackRepositoryListener l) {
        return listeners.remove(l);
    }
    
    /**
     * Adds the given track to the repository.
     * <p>
     * If any consumer wants to do some computation it must access the repository and register directly to the tracks
     * contained in the repository (e.g. an application can register a list of tracks and pass them through one or more 
     * chains of filters to get all the results it wants to access).
     * <p>When the track is added to the repository a {@link TrackRepositoryListener#trackAdded(PositionTrack)} event is triggered. 
     * @param t the track that should be contained in the repository
     */
    public void addTrack(PositionTrack t) {
        // The track is stored before notifying, so a listener calling getTracks sees it.
        // Duplicates and null are not rejected.
        tracks.add(t);
        listeners.notifyAll(t);
    }
    
    public List<PositionTrack> getTracks() {
        // A snapshot. The size is only a capacity hint, and the copy is taken under the Vector's
        // lock.
        List<PositionTrack> tmpList = new ArrayList<>(tracks.size());
        synchronized (tracks) {
            tmpList.addAll(tracks);
            return tmpList; 
        }
    }
}
