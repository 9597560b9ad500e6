/*
 * Single-method callback through which a listener receives a BIMChangeEvent.
 */
package at.ixdavan.bauinf.event;

public interface BIMChangeListener {
    void notify(BIMChangeEvent event);
}
