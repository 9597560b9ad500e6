package at.ixdavan.bauinf.controller;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.XmlLine;
import at.ixdavan.bauinf.model.FloorplanModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The floor plan controller limits the usage of floor plans to the same north direction
 *
 */
public class FloorplanCtrl extends ModelCtrl {
	/**
	 * The Log4J logger that can be used in this class
	 */
	private static final Logger log = Logger
			.getLogger(FloorplanCtrl.class);
	
	private TreeMap<String, FloorplanModel> fpModels = new TreeMap<String, FloorplanModel>();
	/**
	 * Mapping of the level to the virtual floor id.
	 */
	private TreeMap<Double, String> levelToVirtualFloorIdMap = new TreeMap<Double, String>();
	
	/**
	 * Mapping of the virtual floor id to the level
	 */
	private TreeMap<String, Double> virtualFloorIdToLevelMap = new TreeMap<String, Double>();

	/**
     * Clears all floor plans and level mappings.
     */
	public void reset() {
		this.fpModels = new TreeMap<String, FloorplanModel>();
		this.levelToVirtualFloorIdMap = new TreeMap<Double, String>();
		this.virtualFloorIdToLevelMap = new TreeMap<String, Double>();
	}

	/**
	 * Keeps the given map by reference and builds the inverse once. Later changes to that map are
	 * not mirrored. If two levels share an id, the inverse keeps the higher level.
	 */
	public void setLevelToVirtualFloorIdMap(TreeMap<Double, String> levelToVirtualFloorIdMap) {
		this.levelToVirtualFloorIdMap = levelToVirtualFloorIdMap;
		this.virtualFloorIdToLevelMap = new TreeMap<String, Double>();
		for (Map.Entry<Double, String> e : levelToVirtualFloorIdMap.entrySet()) {
			this.virtualFloorIdToLevelMap.put(e.getValue(), e.getKey());
		}
	}

	public void addFloorplan(Map<String, List<XmlLine>> layers,
			String virtualFloorId, double northDirection) {

		// All stored plans share one north direction, so the first entry stands for all. The
		// comparison is exact: 90.0 and 90.0000001 are rejected.
		if (!this.fpModels.isEmpty()
				&& this.fpModels.firstEntry().getValue().getNorthDirection() != northDirection) {
			throw new RuntimeException(
					"at the moment only the use of floor plans "
							+ "having the same north direction is possible");
		}

		FloorplanModel model = new FloorplanModel(layers, virtualFloorId, northDirection);
		model.addListener(this);
		// A repeated virtual floor id replaces the earlier model.
		this.fpModels.put(virtualFloorId, model);
	}

	/**
	 * Returns virtual floor ids, as a live view of the current plan map.
	 */
	public Set<String> getAvailableFloorLevels() {
		return this.fpModels.keySet();
	}

	public double getUpperBoundLevel(Double floorLevel) {
		Double upperLevel = this.getUpperLevel(floorLevel);
		// The top floor, or a level not in the map, has no bound above it.
		double upperBound = Double.MAX_VALUE;
		if (upperLevel != null) {
			upperBound = upperLevel.doubleValue();
		}
		return upperBound;
	}

	public String getFloorLevel(double zValue) {

		// An empty level map makes get(0) throw. A z below the lowest level maps to the lowest.
		// With levels 0, 3 and 6: z=4.5 gives 3, z=6 gives 6, and z=-1 gives 0.
		List<Double> levels = this.getSortedLevels();

		double matchingLevel = levels.get(0);
		for (int i = 0; i < levels.size(); i++) {
			double level = levels.get(i).doubleValue();
			if (zValue >= level) {
				matchingLevel = level;
			}
		}

		return this.levelToVirtualFloorIdMap.get(matchingLevel);
	}

	/**
	 * Might return null if there is none
	 * 
	 * @param level
	 * @return double value of the upper level, or null if there is none
	 */
	public Double getUpperLevel(Double level) {

		Double upperLevel = null;
		List<Double> levels = this.getSortedLevels();

		// Matching uses Double.equals, so the level must be exactly a stored key. A null or
		// unknown level yields null.
		int index = levels.indexOf(level);
		if (index >= 0 && index < levels.size() - 1) {
			upperLevel = levels.get(index + 1);
		}

		return upperLevel;
	}

	/**
	 * only all layers of one floor can be selected at the time
	 */
	@Override
	public Map<LayerId, ? extends Layer> 
			getLayers(List<LayerId> selected) {

		HashSet<String> floors = new HashSet<String>();
		Iterator<LayerId> it = selected.iterator();
		while (it.hasNext()) {
			floors.add(it.next().getVirtualFloorId());
		}
		// An empty selection also fails here, so get(0) below always has an element.
		if (floors.size() != 1) {
			throw new RuntimeException("At the moment only all layers of one "
					+ "floor can be selected");
		}

		FloorplanModel fpModel = this.fpModels.get(selected.get(0).getVirtualFloorId());
		Map<LayerId, ? extends Layer> result;
		if (fpModel == null) {
			result = new HashMap<LayerId, Layer>();
		} else {
			result = fpModel.getLayers(null);
		}

		return result;
	}

	@Override
	public void notify(final BIMChangeEvent e) {
		
		log.info("unknown event: " + e.getClass());
	}
	
	public double getNorthDirection() {
		
		// 0 is returned when no floor plan is loaded.
		double north = 0d;
		if (!this.fpModels.isEmpty()) {
			north = this.fpModels.firstEntry().getValue().getNorthDirection();
		}
		return north;
	}
	
	public final List<Double> getSortedLevels() {

		// A fresh copy is returned, so callers may change it without touching the map.
		List<Double> levels = new ArrayList<Double>(this.levelToVirtualFloorIdMap.keySet());
		Collections.sort(levels);

		return levels;
	}

	/**
	 * Mapping of the level to the virtual floor id.
	 */
	public TreeMap<Double, String> getLevelToVirtualFloorIdMap() {
		return levelToVirtualFloorIdMap;
	}

	/**
	 * Mapping of the virtual floor id to the level
	 */
	public TreeMap<String, Double> getVirtualFloorIdToLevelMap() {
		return virtualFloorIdToLevelMap;
	}

}
