/*
 * Base for models that publish BIMChangeEvent, combining the BIMObserverManager superclass with
 * the PartialModel interface; notifyListener passes an event unchanged to a single listener.
 */
package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.BIMChangeListener;
import at.ixdavan.bauinf.utils.BIMObserverManager;

/**
 * Abstract class used by models.
 */
public abstract class AbstractModel extends BIMObserverManager<BIMChangeEvent> implements PartialModel {

	@Override
	protected void notifyListener(BIMChangeListener listener, BIMChangeEvent e) {
		listener.notify(e);
	}
	
}
