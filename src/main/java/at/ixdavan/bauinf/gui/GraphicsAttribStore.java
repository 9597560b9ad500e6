/*
 * Holds an optional color, stroke and font and swaps them into a Graphics2D. Each swap leaves the
 * graphics' previous values in the store, so a second call restores them. Null attributes are
 * skipped and leave the graphics unchanged.
 */
package at.ixdavan.bauinf.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class GraphicsAttribStore {
    private Color color;
    private Stroke stroke;
    private Font font;

    public GraphicsAttribStore() {
    }

    public GraphicsAttribStore(Color color) {
        this.color = color;
    }

    public GraphicsAttribStore(Color color, Stroke stroke) {
        this.color = color;
        this.stroke = stroke;
    }

    /**
     * Calls must come in pairs. With red stored and black on the graphics, the first call paints
     * red and stores black, and the second restores black and stores red again. Between the two
     * calls, the getters return the saved graphics values.
     */
    public void switchSettings(Graphics2D g2) {
        // switch stroke information for wires
        if (stroke != null) {
            Stroke tmpStroke = g2.getStroke();
            g2.setStroke(stroke);
            stroke = tmpStroke;
        }

        // switch color information for wires
        if (color != null) {
            Color tmpColor = g2.getColor();
            g2.setColor(color);
            color = tmpColor;
        }

        // switch font
        if (font != null) {
            Font tmpFont = g2.getFont();
            g2.setFont(font);
            font = tmpFont;
        }
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
