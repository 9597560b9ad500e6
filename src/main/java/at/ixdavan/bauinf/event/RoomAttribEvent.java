/*
 * Change event carrying a list of XmlRoom objects alongside the affected layer names, with an
 * optional bounding box; the list is kept as passed and returned by getChangedRooms.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.List;

public class RoomAttribEvent extends BIMChangeEvent {
    private final List<XmlRoom> changedRooms;

    public RoomAttribEvent(List<String> affectedLayers, List<XmlRoom> changedRooms) {
        super(affectedLayers);
        this.changedRooms = changedRooms;
    }

    public RoomAttribEvent(BoundingBox box, List<String> affectedLayers, List<XmlRoom> changedRooms) {
        super(box, affectedLayers);
        this.changedRooms = changedRooms;
    }

    public List<XmlRoom> getChangedRooms() {
        return changedRooms;
    }
}
