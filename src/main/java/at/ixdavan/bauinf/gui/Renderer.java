package at.ixdavan.bauinf.gui;

import java.awt.Graphics2D;
import java.util.List;

/**
 * Generic renderer interface (for rooms, transitions, ...).
 * @param <E> the type of the entity to be rendered
 */
public interface Renderer<E> {

    /**
     * Paint each entity of the list into the given graphics context.
     */
    public void paint(Graphics2D g2, List<E> entityList);
}
