package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.event.ObservableBIM;

/**
 * Interface for models.
 */
public interface PartialModel extends ObservableBIM {
}
