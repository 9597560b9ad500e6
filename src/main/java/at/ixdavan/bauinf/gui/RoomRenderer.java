package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.i14y.jre.PrefsAWT;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Draw the rooms, the current room in a special color if requested.
 */
public class RoomRenderer extends XmlEntityRenderer<XmlRoom> {

    /** Logger. */
    private static final Logger log = Logger.getLogger(RoomRenderer.class);
    /** draw the barycenter the current room. */
    private static final boolean DRAW_BARYCENTER = Prefs.getBoolean("draw_barycenter", false);
    /** draw barycentre with this diameter if requested. */
    private static final int BARYCENTER_DRAW_DIAMETER = Prefs.getInt("barycenter_diameter", 500);

    /**
     * Set only for the highlighted layer; it makes paint draw per room relation instead of plain
     * shapes.
     */
    private boolean highlightedRenderer;
    /** The color of the current room to be drawn. */
    private GraphicsAttribStore currentRoomAttribs = new GraphicsAttribStore();

    /**
     * Construct room renderer, provide the flags for rendering all rooms / highlighting the
     * current room.
     * @param layer what layer of room should be painted
     */
    public RoomRenderer(final StaticDataLayers layer) {
        // Any other layer keeps the default draw attributes and only logs an error.
        if (layer == StaticDataLayers.ALL_ROOMS_LAYER) {
            drawAttribs.setColor(PrefsAWT.getColor("all_rooms_color", Color.BLUE));
            float strokeWidth = (float) Prefs.getDouble("all_rooms_stroke_width", 2d);
            drawAttribs.setStroke(new BasicStroke(strokeWidth));
        } else if (layer == StaticDataLayers.HIGHLIGHTED_ROOMS_LAYER) {
            highlightedRenderer = true;
            drawAttribs.setColor(PrefsAWT.getColor("adjacent_rooms_color", Color.BLUE));
            float strokeWidth = (float) Prefs.getDouble("adjacent_rooms_stroke_width", 2d);
            drawAttribs.setStroke(new BasicStroke(strokeWidth));

            currentRoomAttribs.setColor(PrefsAWT.getColor("current_room_color", Color.BLUE));
            strokeWidth = (float) Prefs.getDouble("current_room_stroke_width", 2d);
            currentRoomAttribs.setStroke(new BasicStroke(strokeWidth));
        } else {
            log.error("unknown rooms layer: " + layer);
        }
    }

    /**
     * entityList and shapeList run in parallel: shape i belongs to room i.
     */
    @Override
    public void paint(final Graphics2D g2, final List<XmlRoom> entityList,
            final List<Shape> shapeList) {
        log.trace("render rooms");

        if (highlightedRenderer) {
            paintHighlighted(g2, entityList, shapeList);
        } else {
            super.paint(g2, shapeList);
        }
    }

    /**
     * Paint the current room separated from the adjacent rooms.
     *
     * @param g2
     *            graphic context
     */
    private void paintHighlighted(final Graphics2D g2, final List<XmlRoom> entityList,
            final List<Shape> shapeList) {
        // switchSettings calls come in pairs around each drawing block, as for the current room
        // below; keep them balanced when adding early returns.
        drawAttribs.switchSettings(g2);
        XmlRoom currentRoom = null;
        Shape currentRoomShape = null;
        // Loops over the entity list, so shapeList needs at least as many entries or get(i)
        // throws.
        for (int i = 0; i < entityList.size(); i++) {
            XmlRoom room = entityList.get(i);
            Shape roomShape = shapeList.get(i);
            // Rooms with any other relation are skipped; if several rooms are marked current, the
            // last one wins.
            if (room.getPosRelation() == XmlEntity.PositionRelation.ADJACENT_TO_ROOM) {
                g2.fill(roomShape);
            } else if (room.getPosRelation() == XmlEntity.PositionRelation.CURRENT_ROOM) {
                currentRoom = room;
                currentRoomShape = roomShape;
            }
        }
        drawAttribs.switchSettings(g2);
        // The current room is filled after all adjacent rooms, so it is painted on top of them.
        if (currentRoom != null) {
            currentRoomAttribs.switchSettings(g2);
            g2.fill(currentRoomShape);
            if (DRAW_BARYCENTER == true) {
                // Taken from the drawn shape, so it is in the same view space as the shapes.
                Vector2D baryCenter = new Polygon2D(((Path2DPoly) currentRoomShape).getPoints()).getPolyBarycentre();
                // Coordinates are truncated to int; the arc's bounding box is centred on the
                // barycentre, and 0 to 360 degrees gives a full disc.
                g2.fillArc((int) (baryCenter.x - BARYCENTER_DRAW_DIAMETER / 2d),
                        (int) (baryCenter.y - BARYCENTER_DRAW_DIAMETER / 2d), BARYCENTER_DRAW_DIAMETER,
                        BARYCENTER_DRAW_DIAMETER, 0, 360);
            }
            currentRoomAttribs.switchSettings(g2);
        }
    }
}
