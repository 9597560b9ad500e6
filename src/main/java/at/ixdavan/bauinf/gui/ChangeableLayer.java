/*
 * A layer that also accepts a listener to be told about its changes.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.editor.event.ChangeableLayerListener;

public interface ChangeableLayer extends Layer {
    void setChangeListener(ChangeableLayerListener layerListener);
}
