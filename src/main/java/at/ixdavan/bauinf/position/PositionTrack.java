/*
 * Records the positions a provider delivers, drops those the filter rejects, and passes each kept
 * one on to this track's own consumers, so tracks can be chained behind one another. The monitor
 * of the positions vector guards appending a position and notifying consumers as one step.
 * Snapshots, copies and late registrations lock the same monitor, so they see a history that
 * matches the live updates. A track registers with its provider while it is being built, unless it
 * is copying an older track, in which case it registers only after the copy.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

//FIXME #modifications should be possible only by producer?
public class PositionTrack implements PositionConsumer, PositionProvider {
    private String                  name; //TODO: should a consumer be able to change the name? Do we need #setName(..) for track??
	private final int				deviceId;
	private final Vector<TimestampedPosition> positions;
	private final PositionFilter    filter;
	private final PositionConsumerManager consumers;
	private final PositionProvider  provider;

	/**
	 * When registerLater is true the provider is not contacted here, so a copying constructor can
	 * fill the history first and register while holding the source's lock.
	 */
	private PositionTrack(PositionProvider provider, int deviceId, PositionFilter f, boolean registerLater) {
	    name = null;
		this.deviceId = deviceId;
		this.positions = new Vector<>();
		// A null filter becomes PositionFilter.DUMMY, and isFiltered tests against that exact
		// instance.
		this.filter = f != null ? f : PositionFilter.DUMMY;
		this.consumers = new PositionConsumerManager();
		this.provider = provider;
		if (! registerLater) provider.addPositionConsumer(this);
	}
	
    /**
     * With copyOld false this registers with the source at once and starts empty. With copyOld
     * true it copies the source's filtered history and registers inside the source lock, so no
     * position is missed or received twice.
     */
    public PositionTrack(PositionTrack track, PositionFilter f, boolean copyOld) {
        this(track, track.deviceId, f, copyOld);
        if (copyOld) synchronized (track.positions) {
            TimestampedPosition[] all = new TimestampedPosition[track.positions.size()];
            all = track.positions.toArray(all);
            // The copied positions reach discardNext in their recorded order, the same order live
            // updates would have arrived in.
            for (TimestampedPosition p : all) if (!filter.discardNext(p)) positions.add(p);
            // The source's update appends and notifies while holding this same lock, so no
            // position can arrive between the copy and the registration.
            track.addPositionConsumer(this);
        }
    }

	public PositionTrack(PositionProvider provider, int deviceId) {
		this(provider, deviceId, null, false);
	}

	@Override
	public void update(PositionProvider src, TimestampedPosition p) {
		assert src == provider;
		// The filter runs outside the lock, but appending and notifying are done together, so
		// consumers see positions in list order.
		if (!filter.discardNext(p)) synchronized (positions) {
			positions.add(p);
			consumers.updateAll(this, p);
		}
	}

	@Override
	public void addPositionConsumer(PositionConsumer c) {
		consumers.add(c);
	}

	@Override
	public void removePositionConsumer(PositionConsumer c) {
		consumers.remove(c);
	}

	@Override
	public String getDescription() {
		return provider.getDescription();
	}

	@Override
	public String getName() {
		// An explicit name set through setName wins; otherwise the provider's name is used.
		return name != null ? name : provider.getName();
	}

	
	@Override
	public boolean equals(Object o) {
		// Tracks are equal when they have the same device id, the identical provider, equal
		// filters, equally many positions, and the other track contains all of this one's
		// positions; hashCode uses only the provider, which equal tracks share.
		boolean equal;
		if (o instanceof PositionTrack) {
			PositionTrack other = (PositionTrack) o;
			if ( (equal = (other.deviceId == deviceId && other.provider == provider)) ) ;
			if ( (equal &= other.filter.equals(filter)) ) ;
			if ( (equal &= other.positions.size() == positions.size()) ) ;
			if (equal) equal = other.positions.containsAll(positions);
		} else equal = false;
		return equal;
	}

    @Override
    public int hashCode() {
        return provider.hashCode();
    }
    
    @Override
    public String toString() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * With returnMissed true, the snapshot and the registration happen under one lock, so the
     * consumer gets every later position exactly once; with false the result is null.
     */
    public List<TimestampedPosition> addPositionConsumer(PositionConsumer c, boolean returnMissed) {
        List<TimestampedPosition> missedPositions = null;
        if (returnMissed) synchronized (positions) {
            missedPositions = getPositions();
            addPositionConsumer(c);
        } else addPositionConsumer(c);
        return missedPositions;
    }
    
    /**
     * Returns a new list containing all positions of this track at the time of the call.
     * Later changes of the track are not reflected in the returned list.
     */
    public List<TimestampedPosition> getPositions() {
        // The size read outside the lock is only a capacity hint; the copy itself is made under
        // the lock.
        ArrayList<TimestampedPosition> tmpList = new ArrayList<>(positions.size());
        synchronized (positions) {
            tmpList.addAll(positions);
            return tmpList; 
        }
    }

    public PositionProvider getSource() {
        // Walks up a chain of tracks to the first provider that is not a track.
        return provider instanceof PositionTrack ? ((PositionTrack) provider).getSource() : provider;
    }
    
    public int getDeviceId() {
        return deviceId;
    }
    
    /**
     * The recorded positions are kept; only the links to the provider and to downstream consumers
     * are dropped.
     */
    public void discard() {
        provider.removePositionConsumer(this);
        consumers.removeAll();
    }
    
    public boolean isFiltered() {
        boolean filtered = filter != PositionFilter.DUMMY;
        // This reads as (!filtered && provider is a track) ? recurse : filtered, so the result is
        // true if any track up the chain has a non-DUMMY filter; for example, an unfiltered track
        // over a filtered track returns true.
        return !filtered && provider instanceof PositionTrack ? ((PositionTrack)provider).isFiltered() : filtered;
    }
}
