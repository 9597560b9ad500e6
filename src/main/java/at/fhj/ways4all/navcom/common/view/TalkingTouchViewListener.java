package at.fhj.ways4all.navcom.common.view;

import at.fhj.ways4all.navcom.common.model.NavItem;

/**
 * Listener interface for component selection.
 */
public interface TalkingTouchViewListener {
    /**
     * Update current Talking Touch View
     * @param currentItem       current item
     */
    void updateTalkingTouchView(NavItem currentItem);
}
