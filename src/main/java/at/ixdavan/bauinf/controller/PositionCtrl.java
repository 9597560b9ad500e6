/*
 * Connects the position model to the map view. Locally corrected positions are wrapped as updates
 * with timestamp-derived ids and stored in the model, and each update passed to notify becomes a
 * change event naming the affected device layer. getLayers builds one PositionLayer per device
 * that has positions, optionally per selected layer id, restricted to a virtual floor's level
 * range and to the newest positions allowed by the preferences. Events and layers share the names
 * from createLayerName, so listeners can match an event to the layer to redraw. The other methods
 * hand storage and history queries to the model.
 */
package at.ixdavan.bauinf.controller;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.PositionEvent;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.PositionLayer;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.plausibility.CorrectedPositionConsumer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Observer;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PositionCtrl extends ModelCtrl implements CorrectedPositionConsumer,
        Observer<PositionUpdate> {

    /**
     * Device layer names are this prefix followed by the device id, e.g. device 3 gives "Positions
     * device #3".
     */
    public static final String DEVICE_LAYER_PREFIX = "Positions device #";
    private static final Logger log = Logger.getLogger(PositionCtrl.class);
    private PositionModel model;
    /**
     * Maximum number of newest positions kept per layer, for the local device and for all other
     * devices; Integer.MAX_VALUE means no limit.
     */
    public int posPerLocalDevice = Integer.MAX_VALUE, posPerRemoteDevice = Integer.MAX_VALUE;

    public PositionCtrl(PositionModel m) {
        this.model = m;
        model.addListener(this);
        int tmpValue = Prefs.getInt("positions_shown_per_local_device", 1);
        // A negative preference value means unlimited. Zero is kept, so a device would show no
        // positions, and an absent key falls back to one position.
        posPerLocalDevice = tmpValue >= 0 ? tmpValue : Integer.MAX_VALUE;

        tmpValue = Prefs.getInt("positions_shown_per_remote_device", 1);
        posPerRemoteDevice = tmpValue >= 0 ? tmpValue : Integer.MAX_VALUE;

    }

    @Override
    public Map<LayerId, ? extends Layer> getLayers(List<LayerId> selected) {

        TreeMap<LayerId, PositionLayer> layers = new TreeMap<LayerId, PositionLayer>();

        /* for each device */
        TreeMap<String, Double> reverseMap = CompCtrl.getFloorplanCtrl()
                .getVirtualFloorIdToLevelMap();

        // Devices without stored positions get no layer at all.
        for (Integer devId : model.getDeviceIDs()) {
            if (model.getNumOfPositions(devId) > 0) {
                // Without a selection, every device gets one layer spanning all levels. With a
                // selection, each id whose name is null or equals this device's layer name yields
                // a layer limited to that id's virtual floor. Layers with equal ids replace each
                // other in the map.
                if (selected == null) {
                    PositionLayer layer = selectPositionsForLayer(reverseMap, devId, null);
                    layers.put(layer.getId(), layer);
                } else {
                    for (LayerId layerId : selected) {
                        PositionLayer layer = selectPositionsForLayer(reverseMap, devId,
                                layerId);
                        if (layer != null) {
                            layers.put(layer.getId(), layer);
                        }
                    }
                }
            }
        }
        return layers;
    }

    @Override
    public void notify(BIMChangeEvent e) {
        log.info("unknown event: " + e.getClass());
    }

    @Override
    public void currentPosition(CorrectedPosition cp) {
        // createEvent later extracts the device id from this same timestamp-derived id.
        PositionUpdate posUpdate = new PositionUpdate(IdUtil.createId(cp.timestamp), cp);
        log.trace("new local position: " + posUpdate.toString());
        addPosition(posUpdate);

    }

    public TimestampedPosition getCurrentLocalPosition() {
        return model.getCurrentLocalPosition();
    }

    public ArrayList<TimestampedPosition> getLocalPosHistory(int maxNumOfPositions) {
        return model.getLocalPosHistory(maxNumOfPositions);
    }

    public ArrayList<TimestampedPosition> getPosHistory(int deviceId, int maxNumOfPositions) {
        return model.getPosHistory(deviceId, maxNumOfPositions);
    }

    public void addPosition(PositionUpdate pUp) {
        model.addPosition(pUp);
    }

    public List<PositionUpdate> getLocalPosHistoryAsUpdates() {
        return model.getLocalPosHistoryAsUpdates();
    }

    @Override
    public void notify(PositionUpdate pUp) {
        // Each update becomes one PositionEvent naming the layer of the device the update came
        // from.
        fireChangeEvent(createEvent(pUp));
    }

    public final static PositionEvent createEvent(PositionUpdate pUp) {
        // Recovers the device id from the update id, so the event names the same layer that
        // getLayers builds for that device.
        Integer devId = IdUtil.extractDeviceId(pUp.getId());
        ArrayList<String> changedLayers = new ArrayList<String>();
        changedLayers.add(createLayerName(devId));
        return new PositionEvent(pUp, changedLayers);
    }

    public final static String createLayerName(Integer devId) {
        return DEVICE_LAYER_PREFIX + devId;
    }

    private PositionLayer selectPositionsForLayer(TreeMap<String, Double> reverseMap,
            Integer devId, LayerId layerId) {
        PositionLayer layer;
        String layerName = createLayerName(devId);
        // A layer id without a name matches every device. A named id matches only this device's
        // layer; otherwise null is returned and the caller skips it.
        if (layerId == null || layerId.getName() == null || layerId.getName().equals(layerName)) {
            // -Double.MAX_VALUE is the lowest finite double (Double.MIN_VALUE is the smallest
            // positive one), so by default no height is excluded.
            double floorLevel = -Double.MAX_VALUE;
            double upperBoundLevel = Double.MAX_VALUE;

            /* restrict to the level range of the selected virtual floor */
            if (layerId != null && layerId.getVirtualFloorId() != null) {
                // With a virtual floor, the range starts at that floor's level from the floorplan
                // map and ends at the upper bound the floorplan controller reports for that level.
                floorLevel = reverseMap.get(layerId.getVirtualFloorId());
                FloorplanCtrl floorCtrl = CompCtrl.getFloorplanCtrl();
                upperBoundLevel = floorCtrl.getUpperBoundLevel(floorLevel);
            }

            List<PositionUpdate> selPositions = model.selectPositionsByZ(devId,
                    floorLevel, upperBoundLevel);

            /* Prefs: Select specified number */
            int posPerDevice;
            if (IdUtil.DEVICE_ID == devId) {
                posPerDevice = posPerLocalDevice;
            } else {
                posPerDevice = posPerRemoteDevice;
            }
            // Keeps the last posPerDevice entries: with 10 positions and a limit of 3, subList(7,
            // 10) keeps entries 7 to 9.
            if (selPositions.size() > posPerDevice) {
                /* Create view on list */
                selPositions = selPositions.subList(
                        selPositions.size() - posPerDevice, selPositions.size());
            }

            // The layer keeps the virtual floor of the requested id, or null when no id was given,
            // so keys differ per floor.
            String s = (layerId != null ? layerId.getVirtualFloorId() : null);
            layer = new PositionLayer(new LayerId(s, layerName), Integer.MAX_VALUE);
            layer.setPositions(selPositions);
        } else {
            layer = null;
        }
        return layer;
    }
}
