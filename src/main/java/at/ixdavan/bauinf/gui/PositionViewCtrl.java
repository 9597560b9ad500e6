/*
 * Keeps one map layer per position track from the track repository and rebuilds what each layer
 * shows when filtering changes. Each track added, at construction or later through the listener
 * callback, gets a PositionLayer sized by its local or remote limit, a colour, and a displayed
 * track that is either the original or a sorted copy filtered by the selected virtual floor.
 * positionLayers, originalToDisplayedTracks and trackColors are all keyed by the original track,
 * and filtered copies are discarded when they are replaced. Among local tracks one main track is
 * chosen, and its new positions are forwarded to the GUI controller.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.i14y.jre.PrefsAWT;
import at.ixdavan.bauinf.position.PositionByLayerFilter;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionFilter;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.position.TrackRepositoryListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class PositionViewCtrl implements TrackRepositoryListener {
    private static final Logger log = Logger.getLogger(PositionViewCtrl.class);

    /**
     * Read once at class load from preferences; a new local track gets LOCAL_COLOR and any other
     * track gets REMOTE_COLOR, until changeColor replaces it.
     */
    private static final Color REMOTE_COLOR = PrefsAWT.getColor(
            "position_color_remote", Color.BLACK);

    private static final Color LOCAL_COLOR = PrefsAWT.getColor(
            "position_color_local", Color.RED);

    /**
     * RADIUS, DISPLAY_ID and AS_LINE are passed unchanged to every PositionLayer created in
     * trackAdded.
     */
    private static final double RADIUS = Prefs.getDouble(
            "position_circle_radius", 2.5);

    private static final boolean DISPLAY_ID = Prefs.getBoolean(
            "display_device_id", true);

    private static final boolean AS_LINE = Prefs.getBoolean(
            "positions_as_line", false);

    /**
     * Keyed by original track; as a Hashtable it accepts no null tracks or layers, and its key set
     * is the set of tracks this controller knows.
     */
    private final Map<PositionTrack, PositionLayer> positionLayers = new Hashtable<PositionTrack, PositionLayer>();
    /**
     * maps original tracks to the (possible) filtered tracks displayed in the GUI
     */
    private Map<PositionTrack, PositionTrack> originalToDisplayedTracks = new Hashtable<PositionTrack, PositionTrack>();

    /**
     * The local track whose positions are forwarded through mainTrackListener; null until the
     * first local track arrives.
     */
    private PositionTrack localMainTrack = null;

    private MainTrackListener mainTrackListener = new MainTrackListener();

    private Map<PositionTrack, Color> trackColors =
            new HashMap<PositionTrack, Color>();

    /**
     * When true, layers show the original tracks unfiltered; when false, each layer shows a sorted
     * copy filtered by showAllFilter.
     */
    private boolean showAllPositions = Prefs.getBoolean("show_all_positions", false);

    /**
     * Built from a virtual floor id in selectedFloorChanged or setShowAllPositions; null until one
     * of them runs.
     */
    private PositionFilter showAllFilter = null;

    private final GuiComponentController guiCompCtrl;
    private final LayerManager layerManager;

    /**
     * Maximum positions a layer shows for a local track; a negative preference is stored as
     * Integer.MAX_VALUE, so -1 becomes 2147483647 and no practical limit applies. The remote limit
     * below is derived the same way.
     */
    public final int posPerLocalDevice;

    public final int posPerRemoteDevice;


    public PositionViewCtrl(GuiComponentController guiCompCtrl, LayerManager layerManager,
    		TrackRepository trackRepository) {
    	this.guiCompCtrl = guiCompCtrl;
    	this.layerManager = layerManager;
        int tmpValue = Prefs.getInt("positions_shown_per_local_device", 1);
        posPerLocalDevice = (tmpValue >= 0) ? tmpValue : Integer.MAX_VALUE;

        tmpValue = Prefs.getInt("positions_shown_per_remote_device", 1);
        posPerRemoteDevice = (tmpValue >= 0) ? tmpValue : Integer.MAX_VALUE;

        // Registers first, then replays the tracks already in the repository so they get layers
        // exactly as later additions do.
        trackRepository.addListener(this);
        for (PositionTrack track : trackRepository.getTracks()) {
            trackAdded(track);
        }
    }

    @Override
    public void trackAdded(PositionTrack newTrack) {
    	int deviceId = newTrack.getDeviceId();
        final boolean isLocalTrack;
        if (deviceId == IdUtil.DEVICE_ID) {
            isLocalTrack = true;
        } else {
            isLocalTrack = false;
        }
        // For local tracks the layer name includes the track name (see createLayerName), so local
        // tracks with different names get different layer ids.
        LayerId id = new LayerId(null, createLayerName(newTrack));
        int maxPositions;
        if (isLocalTrack) {
            maxPositions = posPerLocalDevice;
        } else {
            maxPositions = posPerRemoteDevice;
        }
        PositionLayer layer = new PositionLayer(id, maxPositions, RADIUS,
                DISPLAY_ID, AS_LINE);

        // Stored before newLocalTrackHandling runs, because getTracks reads positionLayers and
        // must already find newTrack there.
        positionLayers.put(newTrack, layer);
        PositionTrack filtered = createFiltered(newTrack);
        layer.setPositions(filtered);
        // If newTrack was added before, the displayed copy it replaces is discarded unless it is
        // the original itself or the same object as the new copy.
        PositionTrack previous = originalToDisplayedTracks.put(newTrack, filtered);
        if (previous != null && previous != newTrack && previous != filtered) {
            previous.discard();
        }

        // assign colors to position layers
        if (trackColors.get(newTrack) == null) {
            if (IdUtil.DEVICE_ID == deviceId) {
                trackColors.put(newTrack, LOCAL_COLOR);
            }
            else {
                trackColors.put(newTrack, REMOTE_COLOR);
            }
        }
        else {
        	// A repeated add keeps the colour chosen the first time, including one set later by
        	// changeColor.
        	log.warn("track has been added twice: " + newTrack);
        }

        // local tracks may become the main track
        if (isLocalTrack) {

        	newLocalTrackHandling(newTrack);
        }

        // The layer is coloured and filled before being handed to the layer manager; the layer
        // menu is refreshed only when a GUI controller is present.
        layer.setColor(trackColors.get(newTrack));
        layerManager.addOrReplaceLayers(layer);
        if (guiCompCtrl.getGuiCtrl() != null) {
            guiCompCtrl.getGuiCtrl().updateLayerMenu();
        }
    }

    /**
     * Stores a filter for the new floor and rebuilds every layer; while showAllPositions is true
     * createFiltered ignores the filter, so layers keep showing the originals.
     */
    public void selectedFloorChanged(String virtualFloorId) {
        showAllFilter = new PositionByLayerFilter(virtualFloorId);
        updateLayersWithFilteredTracks();
    }

    /**
     * Called only for local tracks, after newTrack is in positionLayers. If it is the only local
     * track it becomes the main track; otherwise the user picks among all local tracks in a modal
     * dialog.
     */
    private void newLocalTrackHandling(final PositionTrack newTrack) {
        assert newTrack.getDeviceId() == IdUtil.DEVICE_ID;

        // select the (local) main track
        List<PositionTrack> sameIdTracks = getTracks(newTrack
                .getDeviceId());
        boolean removed = sameIdTracks.remove(newTrack);
        assert removed;
        PositionTrack newMainTrack = newTrack;
        if (sameIdTracks.size() > 0) {
            // there must be another track
            assert localMainTrack != null;
            sameIdTracks.add(newTrack);
            // Cancelling the dialog returns null, so it is shown again until a track is chosen;
            // newTrack is the preselected entry.
            do {
                newMainTrack = (PositionTrack) JOptionPane
                        .showInputDialog(null,
                                "More than one track available for this device.\n"
                                        + "Please select a main track:",
                                "Select Main Track",
                                JOptionPane.QUESTION_MESSAGE, null,
                                sameIdTracks.toArray(), newTrack);
            } while (newMainTrack == null);
        }

        // Skipped when the choice is already the main track, so the listener is not attached a
        // second time.
        if (newMainTrack != localMainTrack) {
            switchMainTrack(
                    localMainTrack,
                    newMainTrack);
        }
    }

    private String createLayerName(PositionTrack track) {
        // Remote tracks of one device all get the same device-based name, so they share a layer
        // id.
        String name = PositionCtrl.createLayerName(track.getDeviceId());
        if (track.getDeviceId() == IdUtil.DEVICE_ID) {
            name = name + " : " + track.getName();
        }
        return name;
    }

    private void switchMainTrack(
            final PositionTrack oldMainTrack,
            final PositionTrack newMainTrack) {

        // Detaching from the previous main track first keeps only one track feeding positions to
        // the GUI.
        if (this.localMainTrack != null) {
            this.localMainTrack.removePositionConsumer(mainTrackListener);
        }
        this.localMainTrack = newMainTrack;
        this.localMainTrack.addPositionConsumer(mainTrackListener);
    }

	/**
	 * Builds a new map on each call, keyed by layer id; layers that share an id leave a single
	 * entry.
	 */
	public Map<LayerId, Layer> getLayers() {
		Map<LayerId, Layer> map = new HashMap<LayerId, Layer>();
		for (PositionLayer l : positionLayers.values()) {
			map.put(l.getId(), (Layer)l);
		}
		return map;
	}

    public Set<LayerId> getLayerIds() {
        HashSet<LayerId> idSet = new HashSet<LayerId>();
        for (PositionLayer layer :
                positionLayers.values()) {
            idSet.add(layer.getId());
        }
        return idSet;
    }

    /**
     * Returns the internal map itself, not a copy; writing to it does not recolour any layer,
     * which only changeColor does.
     */
    public Map<PositionTrack, Color> getTrackColors() {
		return trackColors;
	}

	// modify the color for one (or more) tracks
    public void changeTrackColors(Map<PositionTrack, Color> cMap) {
    	for (Map.Entry<PositionTrack, Color> entry : cMap.entrySet()) {
			final PositionTrack key = entry.getKey();
    		// Entries for tracks without a colour are logged and skipped; the rest go through
    		// changeColor, which also recolours the layer.
    		if (trackColors.containsKey(key)) {
    			changeColor(key, entry.getValue());
    		}
    		else {
    			log.warn("Color cannot be set for unknown track: "+key);
    		}
		}
    }

    public void changeColor(PositionTrack track, Color newColor) {
    	if (positionLayers.containsKey(track)) {
    		trackColors.put(track, newColor);
    		positionLayers.get(track).setColor(newColor);
    	}
    	else {
			log.warn("Color cannot be changed for unknown track: "+track);
		}
	}

	public boolean showAllPositions() {
		return showAllPositions;
	}

	/**
	 * Does nothing when the value is unchanged. Turning filtering back on rebuilds the filter from
	 * the GUI's currently selected floor, so a GUI controller must exist at that point.
	 */
	public void setShowAllPositions(boolean showAllPositions) {
	    if (showAllPositions != this.showAllPositions) {
	        this.showAllPositions = showAllPositions;
	        if (showAllPositions) {
	            showAllFilter = null;
	        } else {
	            String vFloorId = guiCompCtrl.getGuiCtrl()
                        .getSelectedVirtualFloorId();
	            showAllFilter = new PositionByLayerFilter(vFloorId);
	        }

	        updateLayersWithFilteredTracks();
	    }
	}

	/**
	 * Discards every displayed copy, then builds a fresh one per layer from the current
	 * showAllPositions and showAllFilter.
	 */
	private void updateLayersWithFilteredTracks() {
	    // discard previously filtered tracks
	    Iterator<Map.Entry<PositionTrack, PositionTrack>> entryIterator = originalToDisplayedTracks
                .entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<PositionTrack, PositionTrack> entry = entryIterator.next();
            if (entry.getKey() != entry.getValue()) {
                // discard displayed tracks, if they have been newly created
                // (and thus do not equal the original track)
                entry.getValue().discard();
            }
        }
        // Clearing before rebuilding leaves no entry pointing at a discarded track.
        originalToDisplayedTracks.clear();

        // use the newly filtered tracks to update the layers,
        // iterating over a copy of the key set
        Iterator<PositionTrack> trackIterator =
                new ArrayList<PositionTrack>(positionLayers.keySet()).
                iterator();
        while (trackIterator.hasNext()) {
            PositionTrack track = trackIterator.next();
            PositionTrack filteredTrack = createFiltered(track);
            positionLayers.get(track).setPositions(filteredTrack);
            originalToDisplayedTracks.put(track, filteredTrack);
        }
	}

	/**
	 * With showAllPositions true the original track itself is returned, which is why the
	 * discarding code compares by identity and never discards an original.
	 */
	private PositionTrack createFiltered(PositionTrack track) {
        PositionTrack resultingTrack = track;
        if (!showAllPositions) {
            boolean sort = true;
            resultingTrack = new PositionTrack(resultingTrack,
                    showAllFilter, sort);
        }
        return resultingTrack;
    }

	/**
	 * Attached only to localMainTrack by switchMainTrack; hands every new position to the GUI
	 * controller.
	 */
	private class MainTrackListener implements PositionConsumer {

        @Override
        public void update(PositionProvider src, TimestampedPosition p) {

        	guiCompCtrl.getGuiCtrl().localMainPositionChanged(p);

        }

    }

	/**
	 * Collects the known tracks whose device id equals IdUtil.DEVICE_ID, in positionLayers key
	 * order.
	 */
	private List<PositionTrack> getTracks(int deviceId) {
        List<PositionTrack> tracks = new ArrayList<PositionTrack>();
        for (PositionTrack t : positionLayers.keySet()) {
            if (t.getDeviceId() == IdUtil.DEVICE_ID) {
                tracks.add(t);
            }
        }
        return tracks;
    }

}
