package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.editor.event.ChangeableLayerListener;
import at.ixdavan.bauinf.editor.event.LayerManagerEvent;
import at.ixdavan.bauinf.editor.event.LayerManagerListener;
import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.ObserverManager;
import at.ixdavan.bauinf.utils.Polygon2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Each update builds new collections and then assigns them, so a collection obtained from a getter
 * is replaced by later updates rather than modified.
 */
public class LayerManager implements ChangeableLayerListener {

	private static final Logger log = Logger.getLogger(LayerManager.class);

	public String navFramLayerName = "";

	private Map<LayerId, Layer> allLayers = new HashMap<LayerId, Layer>();

	private Map<LayerId, Layer> visibleLayers = new HashMap<LayerId, Layer>();
	private List<Layer> sortedVisibleLayers = new ArrayList<Layer>();
	private List<Layer> navFrameLayers = new ArrayList<Layer>();
	private Map<LayerId, Boolean> visibilityMap = new HashMap<LayerId, Boolean>();

	private Polygon2D mapConvexHull = null;

	private final ObserverManager<LayerManagerListener, LayerManagerEvent> listeners = new ObserverManager<LayerManagerListener, LayerManagerEvent>();

	/**
	 * The default order sorts visible layers by name alone and ignores the floor id; a layer
	 * without a name comes first.
	 */
	private Comparator<Layer> comparator = new Comparator<Layer>() {

		@Override
		public int compare(Layer o1, Layer o2) {
			return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(o1.getId().getName(),
					o2.getId().getName());
		}
	};

	/**
	 * Set the name of the navigation frame layer.
	 *
	 * @param layerName name of the layer
	 */
	public void setNavigationFrameLayerName(String layerName) {
		this.navFramLayerName = layerName;
	}

	public void setLayerOrdering(Comparator<Layer> c) {
		this.comparator = c;
		// Rebuilds from the current layers so the sorted visible list uses the new order at once.
		addOrReplaceLayers(allLayers, false);
	}

	public void addListener(LayerManagerListener listener) {
		listeners.addObserver(listener);
	}

	public Map<LayerId, Layer> getVisibleLayers() {
		return visibleLayers;
	}

	/**
	 * Get a sorted list of the currently visible layers.
	 *
	 * @return all visible layers
	 */
	public List<Layer> getSortedVisibleLayers() {
		return sortedVisibleLayers;
	}

	/**
	 * Get a list of all layers which have been marked as the "navigation frame".
	 *
	 * @return navigation frame layer(s)
	 */
	public List<Layer> getNavFrameLayers() {
		return navFrameLayers;
	}

	public Polygon2D getMapConvexHull() {
		return this.mapConvexHull;
	}

	/**
	 * Add, or replace layers.
	 *
	 * @param layers collection of new/updated layers
	 */
	public void addOrReplaceLayers(Collection<? extends Layer> layers) {
		// Works on a copy so the live map stays unchanged until the rebuild commits.
		Map<LayerId, Layer> newAllLayers = new HashMap<LayerId, Layer>(allLayers);
		for (Layer layer : layers) {
			newAllLayers.put(layer.getId(), layer);
		}
		addOrReplaceLayers(newAllLayers, true);
	}

	/**
	 * Add, or replace layers.
	 *
	 * @param layers new/updated layers
	 */
	public void addOrReplaceLayers(Layer... layers) {
		addOrReplaceLayers(Arrays.asList(layers));
	}

	public void removeLayers(Layer... layers) {
		// The reduced map is passed with addLayers false, so removed layers are not merged back
		// from the current set.
		Map<LayerId, Layer> newAllLayers = new HashMap<LayerId, Layer>(allLayers);
		for (Layer tmpLayer : layers) {
			newAllLayers.remove(tmpLayer.getId());
		}
		addOrReplaceLayers(newAllLayers, false);
	}

	/**
	 * Add layers. Existing layers will be replaced, and their
	 * cached values updated. Only visible layers will be displayed.
	 *
	 * @param layers map of new/updated layers
	 * @param addLayers whether this is a completely new set of layers, or merely adding layers to existing ones
	 * @see #setVisibility(LayerId, boolean)
	 */
	public void addOrReplaceLayers(Map<LayerId, Layer> layers, final boolean addLayers) {
		Map<LayerId, Layer> tmpAllLayers = new HashMap<LayerId, Layer>();
		Map<LayerId, Layer> tmpVisibleLayers = new HashMap<LayerId, Layer>();
		List<Layer> tmpNavigationFrameLayers = new ArrayList<Layer>();

		// Computed before merging: true when any given id is not yet known.
		boolean layersAdded = !this.allLayers.keySet().containsAll(layers.keySet());

		// With addLayers false, the given map becomes the complete layer set.
		if (addLayers) {
			tmpAllLayers.putAll(this.allLayers);
		}
		tmpAllLayers.putAll(layers);

		boolean visibilityChanged = false;

		/*
		 * recompute set of visible layers
		 */
		synchronized (this.visibilityMap) {
			// Entries of layers no longer present are kept, so a layer that is removed and added
			// again keeps its visibility.
			TreeMap<LayerId, Boolean> tmpVisibilityMap = new TreeMap<LayerId, Boolean>(
					this.visibilityMap);

			for (Layer tmpLayer : tmpAllLayers.values()) {
				if (tmpLayer instanceof ChangeableLayer) {
					((ChangeableLayer) tmpLayer).setChangeListener(this);
				}
				LayerId tmpId = tmpLayer.getId();
				// Looks up the previous map; a layer seen for the first time defaults to visible
				// and is recorded.
				Boolean visible = this.visibilityMap.get(tmpId);
				if (visible == null) {
					visibilityChanged |= !tmpLayer.isEmpty();
					visible = true;
					tmpVisibilityMap.put(tmpId, visible);
				}
				// Empty layers are neither shown nor used as navigation frame, though they keep a
				// visibility entry.
				if (!tmpLayer.isEmpty()) {
					if (visible.booleanValue()) {
						tmpVisibleLayers.put(tmpId, tmpLayer);
					}
					// Matched by name only, on any floor, and regardless of the layer's
					// visibility.
					if (this.navFramLayerName.equals(tmpId.getName())) {
						tmpNavigationFrameLayers.add(tmpAllLayers.get(tmpId));
					}
				}
			}
			this.visibilityMap = tmpVisibilityMap;
		}

		List<Layer> tmpSortedVisibleLayers = new ArrayList<Layer>(tmpVisibleLayers.values());
		Collections.sort(tmpSortedVisibleLayers, this.comparator);

		/*
		 * compute convex hull of all layers that are part of the map hull
		 */
		Polygon2D tmpMapConvexHull = computeHull(tmpAllLayers);

		/* commit changes */
		this.allLayers = tmpAllLayers;
		this.visibleLayers = tmpVisibleLayers;
		this.navFrameLayers = tmpNavigationFrameLayers;
		this.sortedVisibleLayers = tmpSortedVisibleLayers;

		/*
		 * compute map hull change
		 */
		boolean exactlyOneIsNull = (this.mapConvexHull == null) ^ (tmpMapConvexHull == null);
		// If both hulls are null the references are equal and nothing changed. Otherwise, when
		// exactly one is null, the short-circuit means geometricallyEquals is never reached with a
		// null receiver.
		boolean mapHullChanged = this.mapConvexHull != tmpMapConvexHull
				&& (exactlyOneIsNull || !this.mapConvexHull.geometricallyEquals(tmpMapConvexHull));

		// A geometrically equal hull keeps the old object.
		if(mapHullChanged) {
			/*
			 * copy field value (avoids re-compute if not necessary)
			 */
			this.mapConvexHull = tmpMapConvexHull;
		}

		// The repaint flag is always true here, so listeners are notified on every update.
		notifyListener(mapHullChanged, visibilityChanged, true, layersAdded);

		log.debug("updated layers");
	}


	/**
	 * compute convex hull of all layers
	 *
	 * @param layers all layers in document
	 * @return convex hull of all non-empty layers that are part of the map hull, or null if there are none
	 */
	private static Polygon2D computeHull(Map<LayerId, Layer> layers) {
		// Only non-empty layers in model coordinates contribute; layers in view coordinate space
		// are excluded.
		List<Polygon2D> convexHulls = new ArrayList<Polygon2D>();
		for (Layer tmpLayer : layers.values()) {
			if(isLayerPartOfHull(tmpLayer) && !tmpLayer.isEmpty()) {
				convexHulls.add(tmpLayer.getConvexHull());
			}
		}
		Polygon2D newHull = null;
		// With no contributing layer the hull stays null instead of calling ConvexHull with an
		// empty list.
		if(convexHulls.size() > 0) {
			newHull = ConvexHull.computeHullFromPolys(convexHulls);
		}
		return newHull;
	}

	/**
	 * @param layer a layer
	 * @return whether the given layer is partly responsible for the map hull
	 */
	private static boolean isLayerPartOfHull(Layer layer) {
		return !layer.isEmpty() && !layer.usesViewCoordinateSpace();
	}

	/**
	 * Returns an unmodifiable view on the visibility map for this layer
	 * manager.<br>
	 * All modification calls on this map will lead to an exception.
	 * <code>{@link UnsupportedOperationException}</code>.
	 *
	 * @return an unmodifiable map view with LayerId's as keys and boolean
	 *         visibility state as values - where 'true' means the layer is
	 *         visible <code>{@link UnsupportedOperationException}</code> is
	 *         thrown when trying to modify the map
	 */
	public Map<LayerId, Boolean> getVisibilityMap() {
		// The view wraps the map current at call time; updates replace that map, so the view does
		// not follow later changes.
		return Collections.unmodifiableMap(this.visibilityMap);
	}

	/**
	 * Determine whether a layer is visible in the view.
	 *
	 * @param layerId layer id
	 * @return true when the layer is visible
	 */
	public boolean isVisible(LayerId layerId) {
		Boolean visible = this.visibilityMap.get(layerId);
		// Ids without an entry count as hidden.
		return (visible != null) ? visible.booleanValue() : false;
	}

	/**
	 * @param layerId layer id
	 * @param isVisible whether to show the layer in the view
	 */
	public void setVisibility(LayerId layerId, boolean isVisible) {
		synchronized (this.visibilityMap) {
			// The id must already have an entry, otherwise unboxing the null result throws
			// NullPointerException.
			if (this.visibilityMap.get(layerId).booleanValue() != isVisible) {
				this.visibilityMap.put(layerId, isVisible);
				// Rebuilds with the same layers so the visible map and sorted list reflect the new
				// flag.
				addOrReplaceLayers(this.allLayers, false);
			}
		}
	}

	private void notifyListener(boolean hullChanged, boolean visibilityChanged, boolean repaintNeeded, boolean layersAdded) {
		if (hullChanged || visibilityChanged || repaintNeeded) {
			// reason bits: 1 hull changed, 2 visibility changed, 4 repaint needed, 8 layers added
			int reason = hullChanged ? LayerManagerEvent.HULL_CHANGED : 0;
			// Example: hull changed and layers added gives 1 | 4 | 8 = 13. A layersAdded flag on
			// its own does not trigger a notification.
			reason |= visibilityChanged ? 2 : 0;
			reason |= repaintNeeded ? 4 : 0;
			reason |= layersAdded ? LayerManagerEvent.LAYERS_ADDED : 0;
			assert reason != 0;

			listeners.notifyAll(new LayerManagerEvent(reason));
		}
	}

	@Override
	public void hullChanged(ChangeableLayer l) {
		log.debug("hullChanged(...)");

		boolean replaceLayers = false;

		if(isLayerPartOfHull(l)) {
			// A visible layer missing from the sorted list (for instance one that was empty
			// before) needs a full rebuild. The layer's id must be in the visibility map.
			replaceLayers = this.visibilityMap.get(l.getId()).booleanValue()
					&& !sortedVisibleLayers.contains(l);
			if(!replaceLayers) {
				/*
				 * check convex hull geometry
				 */
				Polygon2D layerHull = l.getConvexHull();
				// A layer hull inside the current map hull leaves the merged hull unchanged, so
				// only a repaint follows.
				Polygon2D mergedHull = ConvexHull.computeHullFromPolys(this.mapConvexHull, layerHull);

				replaceLayers = !mergedHull.geometricallyEquals(this.mapConvexHull);
			}
		}

		if (replaceLayers) {
			log.debug("replaceLayers");
			addOrReplaceLayers(this.allLayers, false);
		} else {
			repaintNeeded(l);
		}
	}

	@Override
	public void repaintNeeded(ChangeableLayer l) {
		if (isVisible(l.getId())) {
			// 4 is the repaint-only reason bit.
			this.listeners.notifyAll(new LayerManagerEvent(4));
		}
	}

}
