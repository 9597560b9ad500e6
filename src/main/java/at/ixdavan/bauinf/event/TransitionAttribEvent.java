/*
 * Change event carrying a list of XmlTransition objects alongside the affected layer names, with
 * an optional bounding box. The constructors take an ArrayList, but the field and getter expose it
 * only as a List.
 */
package at.ixdavan.bauinf.event;

import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.utils.BoundingBox;

import java.util.ArrayList;
import java.util.List;

public class TransitionAttribEvent extends BIMChangeEvent {
    private final List<XmlTransition> changedTransitions;

    public TransitionAttribEvent(List<String> affectedLayers, ArrayList<XmlTransition> changedTransitions) {
        super(affectedLayers);
        this.changedTransitions = changedTransitions;
    }

    public TransitionAttribEvent(BoundingBox box, List<String> affectedLayers, ArrayList<XmlTransition> changedTransitions) {
        super(box, affectedLayers);
        this.changedTransitions = changedTransitions;
    }

    /**
     * Returns the XmlTransition list given to the constructor.
     */
    public List<XmlTransition> getChangedRooms() {
        return changedTransitions;
    }
}
