package at.ixdavan.bauinf.editor.event;

import at.ixdavan.bauinf.utils.Observer;

/**
 * Listener for changes of the layers held by a {@link at.ixdavan.bauinf.gui.LayerManager}.
 */
public interface LayerManagerListener extends Observer<LayerManagerEvent> {
}
