package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Vector2DAWT;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Layer which displays the positions of a particular
 * participant.
 * It also takes care of recomputing the
 * convex hull of all positions. 
 */
public class PositionLayer extends AbstractLayer implements PositionConsumer {
  private Color color;
  private int   deviceId;
  
  /**
   * This is a cache of positionCopy in screen coordinates. It is valid only for the last transform
   * and is cleared by positionsChanged.
   */
  private Vector2D[] transformedPositions;
  private final Vector<Vector2D> positions = new Vector<Vector2D>();
  private Vector2D[] positionCopy = new Vector2D[0];
  private Polygon2D currentHull = null;
  
  private PositionTrack currentTrack = null;
  
  // reusable graphics settings optimized for switching
  private GraphicsAttribStore attribs        = new GraphicsAttribStore();
  
  private final int                 LINE_STROKE_WIDTH  = 2;  

  private final double RADIUS;
  private final boolean DISPLAY_ID;
  private final boolean AS_LINE;
  private final int MAX_POSITIONS_DISPLAYED;
  private final Arc2D.Double circle;
  
  public PositionLayer(LayerId id, int maxPositionsDisplayed, double positionCircleRadius,
      boolean displayDeviceId, boolean drawLine) {
    
    super(id);
    
    RADIUS = positionCircleRadius;
    DISPLAY_ID = displayDeviceId;
    AS_LINE = drawLine;
    
    MAX_POSITIONS_DISPLAYED = maxPositionsDisplayed;
    
    // optimize drawing by using just one circle object.
    circle = new Arc2D.Double(0,0,2*RADIUS,2*RADIUS,0,360,Arc2D.CHORD);
    
    if(AS_LINE) {
      attribs.setStroke( new BasicStroke(LINE_STROKE_WIDTH) );
      
    }
  }

  public PositionLayer(LayerId id, int maxPositionsDisplayed) {
    this(id, maxPositionsDisplayed, 2.5, true, false);
  }

  public final void draw(Graphics2D g2, AffineTransform tx, Rectangle viewRect) {
    // This also guards the access to drawPositions[length-1] further down.
    if(positionCopy.length <= 0)
      return;
    
    // A new colour is applied to attribs once and then cleared, so later draws keep it.
    if(color != null) {
      attribs.setColor(color);
      color = null;
    }
    // This call is paired with the one at the end of draw, and the two bracket the layer's
    // drawing.
    attribs.switchSettings(g2);
    
    Vector2D[] drawPositions = transformedPositions;
    if(transformedPositions == null || !tx.equals( getLastTransform() ) ) {
      drawPositions = new Vector2D[positionCopy.length];
      
      int currentIndex = 0;
      for(Vector2D origP : positionCopy ) {
        Point2D txPoint = Vector2DAWT.asPoint( origP );
        tx.transform(txPoint, txPoint);
        drawPositions[currentIndex++] = new Vector2DAWT( txPoint );
      }
      
      transformedPositions = drawPositions;
      copyAndSetLastTransform(tx);
    }
    
    drawPositions(g2,drawPositions);


    if(DISPLAY_ID) {
      // The device ID is drawn at the newest position, offset up and left by RADIUS.
      Vector2D lastPos = drawPositions[drawPositions.length-1];
      
      String idString = Integer.toString(deviceId);
      g2.drawString(idString, (float)(lastPos.x-RADIUS), (float) (lastPos.y-RADIUS));
    }
    attribs.switchSettings(g2);
  }

  private void drawPositions(Graphics2D g2, Vector2D[] drawPositions) {
    // draw two or more positions as lines
    if(AS_LINE && drawPositions.length >= 2) {
      Vector2D lastPos = null;
      Line2D line = new Line2D.Double();
      for(Vector2D p : drawPositions) {
        if(lastPos != null) {

          line.setLine(lastPos.x, lastPos.y, p.x, p.y);
          g2.draw(line);
        }
        lastPos = p;
      }
      drawPositionCircle(g2,lastPos);

    }
    else {
      // draw positions as circular dots
      for(Vector2D p : drawPositions) {
        drawPositionCircle(g2, p);
      }
      
    }
  }
  
  private void drawPositionCircle(Graphics2D g2, Vector2D p) {
    circle.x = p.x - RADIUS;
    circle.y = p.y - RADIUS;
    g2.fill(circle);
  }

  /**
   * Sets the specifies positions and if applicable the device ID.
   * @param pList the list of positions to display
   */
  public void setPositions(List<PositionUpdate> pList) {
    // An empty list keeps the previous deviceId.
    if(pList.size() > 0) {
      deviceId = IdUtil.extractDeviceId( pList.get(0).getId() );  
    }
    
    positions.clear();
    for(PositionUpdate pUp : pList) {
      positions.add( pUp.getTimedPosition().asVector2D() );
    }

    positionsChanged();
  }
  
  /**
   * Sets the specifies position track. 
   * Registers the PositionLayer as a consumer at the PositionTrack and is informed 
   * about every track change.. 
   * @param track the PositionTrack to display
   */
  public void setPositions(PositionTrack track) {
    // The old track is unsubscribed first so its updates no longer reach this layer.
    if(currentTrack != null)
      currentTrack.removePositionConsumer(this);
    
    positions.clear();
    List<TimestampedPosition> tmpList = track.addPositionConsumer(this, true);
    currentTrack = track;
    deviceId = track.getDeviceId();
    
    int i =0;
    Vector2D debugLast = null;
    for(TimestampedPosition p : tmpList) {
      Vector2D asV = p.asVector2D();
      positions.add(asV);
      if(i!=0 && debugLast.equals(asV)) {
        System.out.println("shit");
      }
    }
    positionsChanged();
  }

  public void update(PositionProvider src, TimestampedPosition p) {    
    positions.add( p.asVector2D() );
    positionsChanged();
  }

  /**
   * Notification method which gets called when the set of currently displayed
   * positions changes. It triggers the recomputation of the convex hull.
   */
  private void positionsChanged() {
    
    // Integer.MAX_VALUE means no limit. Otherwise the oldest entries are dropped from the front;
    // for example, 105 positions with a maximum of 100 lose the first 5. Locking on the Vector's
    // own monitor makes the trim and the copy one step against other Vector calls.
    if( MAX_POSITIONS_DISPLAYED < Integer.MAX_VALUE ) {
      synchronized (positions) {
        while(positions.size() > MAX_POSITIONS_DISPLAYED)
          positions.remove(0);
        positionCopy = positions.toArray( new Vector2D[positions.size()] );
      }
    }
    else {
      positionCopy = positions.toArray( new Vector2D[positions.size()] );
    }

    Polygon2D oldHull = currentHull;
    currentHull = computeHull(positionCopy);
    signalHullChangeOrRepaint(oldHull, currentHull);

    // invalidate current transformedPositions
    transformedPositions = null;
  }

  /**
   * Removes duplicates from the given array.  
   */
  private static Vector2D[] removeDuplicates(Vector2D[] points) {
    HashSet<Vector2D> positionSet = new HashSet<Vector2D>();
    for(Vector2D p : points) {
      positionSet.add(p);
    }
    // The original array is returned unchanged when there are no duplicates. Duplicates are found
    // with Vector2D equals and hashCode, and the set's order is not kept.
    return positionSet.size() < points.length ?
        positionSet.toArray( new Vector2D[positionSet.size()] ) : points; 
  }
  
    
  /**
   * Computes the convex hull of the specified positions. 
   */
  private static Polygon2D computeHull(Vector2D[] points) {
    // The hull stays null when there are no positions.
    Polygon2D convexHull = null;

    // no point to compute hull for empty list of positions.
    if(points.length > 0) {

      // remove duplicate positions before computing the hull
      Vector2D[] uniquePoints = PositionLayer.removeDuplicates(points);
    
      // compute convex hull
      List<Vector2D> posPoints = Arrays.asList(uniquePoints);
      convexHull = ConvexHull.computeHull(posPoints);
    }
    return convexHull;
  }
  
  public void setColor(Color c) {
    color = c;
    signalRepaintNeeded();
  }

  public final boolean isEmpty() {
    return positions.size() <= 0;
  }

  public final Polygon2D getConvexHull() {
    Polygon2D returnHull = currentHull;
    // When a hull is missing but positions exist, it is computed again on each call and not
    // stored.
    if(!isEmpty() && returnHull == null) {
      returnHull = computeHull( positions.toArray( new Vector2D[positions.size()] ) );
    }
    return returnHull;
  }
}
