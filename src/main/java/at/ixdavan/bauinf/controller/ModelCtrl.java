/*
 * Base for model controllers that both receive BIM change events and relay them, delivering each
 * one by calling the listener's notify.
 */
package at.ixdavan.bauinf.controller;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.BIMChangeListener;
import at.ixdavan.bauinf.utils.BIMObserverManager;

public abstract class ModelCtrl extends BIMObserverManager<BIMChangeEvent> implements BIMChangeListener {

    @Override
    protected void notifyListener(BIMChangeListener listener, BIMChangeEvent event) {
        listener.notify(event);
    }
}
