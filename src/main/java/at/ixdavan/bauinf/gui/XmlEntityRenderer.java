/*
 * Abstract renderer that gets entities together with their shapes; DEFAULT_RENDERER ignores the
 * entities and hands the shapes to DefaultRenderer's paint.
 */
package at.ixdavan.bauinf.gui;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

public abstract class XmlEntityRenderer<E extends XmlEntity> extends DefaultRenderer<Shape> {

    public static final XmlEntityRenderer DEFAULT_RENDERER = new XmlEntityRenderer() {

        @Override
        public void paint(Graphics2D g2, List entityList, List shapeList) {
            super.paint(g2, (List<Shape>) shapeList);
        }
    };

    public abstract void paint(Graphics2D g2, List<E> entityList, List<Shape> shapeList);
}
