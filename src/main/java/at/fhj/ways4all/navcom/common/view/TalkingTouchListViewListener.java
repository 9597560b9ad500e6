package at.fhj.ways4all.navcom.common.view;

import at.fhj.ways4all.navcom.common.model.ListItem;

/**
 * Listener interface for component selection.
 */
public interface TalkingTouchListViewListener {
    /**
     * Update current Talking Touch View
     * @param currentItem       current item
     */
    void updateTalkingTouchView(ListItem currentItem);
}
