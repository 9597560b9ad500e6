/*
 * Shows a scaled thumbnail of a LayeredView in a small always-on-top window, with a red rectangle
 * marking the part visible in the attached viewport and a slider below it that sets the view
 * scale. Viewport change events only move the rectangle, while resizes of the frame or the view
 * also repaint the thumbnail. calculateSizes must run before refreshThumbnail and
 * recalcDrawingComponents, because it sets currentScale, which both of them read.
 * recalcDrawingComponents reads the viewport, so setViewport must have been called before an
 * update runs while the frame is visible. Dragging the rectangle moves the view's viewport center.
 */
package at.ixdavan.bauinf.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Provides functionality for modification of the main frame scale. It's basicaly
 * a zooming control. The frame scaling is done on a multiplicative scale relative
 * to the best fit scale of the view.
 */
public class NavigationFrame extends JFrame implements ChangeListener {
  private static final long      serialVersionUID = 1L;

  private static final Logger    log              = Logger.getLogger(NavigationFrame.class);

  /**
   * The slider runs from -1000 to 1000, and every SLIDER_TO_VALUE_FACTOR (100) units multiplies
   * the scale by 4/3, so the ends are (4/3)^10 ≈ 17.76 and ≈ 0.056 times the best fit scale.
   */
  private static final int       SLIDER_MAX       = 1000;
  private static final int       SLIDER_MIN       = -1 * SLIDER_MAX;
  private static final int       SLIDER_STEPS     = 10;
  private static final int       SLIDER_TO_VALUE_FACTOR = 100;

  private BufferedImage          thumbnail;
  /**
   * Ratio of thumbnail pixels to view pixels, written by calculateSizes and used for drawing and
   * for converting drag distances.
   */
  private double                 currentScale;

  private JViewport              viewport;
  private LayeredView            view;

  private DraggablePanel         dispComp;
  private JSlider                slider;

  private ComponentAdapter       viewResizeListener;
  private ComponentAdapter       sliderSyncListener;

  public NavigationFrame(LayeredView v, BufferedImage icon) {
    super("Navigation");
    view = v;

    if (icon != null) {
      super.setIconImage(icon);
    }

    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.setAlwaysOnTop(true);

    // A frame resize changes the space available for the image, so the thumbnail is rebuilt, not
    // just the rectangle.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateRenderedElements(true);
      }
    });

    this.getContentPane().setLayout(new BorderLayout());
    
    dispComp = new DraggablePanel();
    this.getContentPane().add(dispComp, BorderLayout.CENTER);
    
    slider = createSlider();
    getContentPane().add(slider, BorderLayout.SOUTH);
  }

  public void setViewport(JViewport v) {
    if(viewport != null) {
      viewport.removeChangeListener(this);
    }
    viewport = v;
    
    viewport.addChangeListener(this);
    /* when the layered viewer is resized then the scale changes, so update the thumbnail */
    view.removeComponentListener(viewResizeListener);
    // The previous listener is removed first so that repeated calls do not stack listeners; on the
    // first call the field is null, which AWT's remove ignores.
    viewResizeListener = new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateRenderedElements(true);
      }
    };
    view.addComponentListener(viewResizeListener);
    // Setting the slider fires its change listener, which writes view.setScale back with the
    // rounded slider value, so the view scale snaps to the nearest slider step.
    SwingUtilities.invokeLater( new Runnable() {
      @Override
      public void run() {
        slider.setValue(scaleToSliderValue());
        
        /* add action listener to the layered view for when the base scale is
         * altered through window resizing */
        view.removeComponentListener(sliderSyncListener);
        sliderSyncListener = new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            double sliderScale = sliderValueToScale(slider.getValue());
            double viewerScale = view.getScale();
            
            // When the view no longer matches the slider, for example after a resize changed the
            // best fit scale, the slider is moved to match the view instead of the view being
            // rescaled.
            if(view.checkScale(sliderScale) != viewerScale) {
              /* the viewer scale did not reflect the current slider value */
              slider.setValue(scaleToSliderValue());
            }
          }
        };
        view.addComponentListener(sliderSyncListener);
      }
    });
    updateRenderedElements(true);
  }

  @Override
  public void dispose() {
    // Detaches every listener so that the view and the viewport stop calling into the disposed
    // frame.
    view.removeComponentListener(viewResizeListener);
    view.removeComponentListener(sliderSyncListener);
    if (viewport != null) {
      viewport.removeChangeListener(this);
    }
    super.dispose();
  }

  /**
   * Invoke the update of the thumbnail rendering when the viewport should change.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    log.trace(e.toString());
    // Scrolling only moves the visible area, so the thumbnail is kept and only the rectangle is
    // recomputed.
    updateRenderedElements(false);
  }

  public void updateRenderedElements(boolean refreshThumbnail) {
    log.trace("start updateRenderedElements");
    Dimension viewSize = view.getPreferredSize();
    
    // Skips work while the frame is hidden, and skips a zero-sized view, which would otherwise
    // divide by zero when the ratios are computed.
    if ( !isVisible() || !(viewSize.width > 0 && viewSize.height > 0) ) {
      return;
    }
    Dimension imgSize = calculateSizes(viewSize);
    
    if(refreshThumbnail || thumbnail == null)
      refreshThumbnail(viewSize, imgSize);
    
    dispComp.recalcDrawingComponents();
    repaint();
  }
  
  /**
   * Fits the view's aspect ratio into the panel, keeping a one-pixel margin, and falls back to the
   * frame size minus an allowance for decorations when the panel has no size yet.
   */
  protected Dimension calculateSizes(Dimension viewSize){
    double viewRatio = (double)viewSize.width / (double)viewSize.height;
    Dimension maxImgSize = new Dimension();
    
    if ( dispComp.getSize().width > 0 ){
      Dimension dispSize = dispComp.getSize();
      maxImgSize.setSize( dispSize.width - 1, dispSize.height - 1 );
      
    } else {
      log.warn("no dispComp size available");
      
      Dimension frmSize = getSize();
      maxImgSize.setSize( frmSize.width - 10, frmSize.height - 33 );
      
    }
    double maxImgRatio = (double)maxImgSize.width / (double)maxImgSize.height;
    
    Dimension imgSize = new Dimension();
    
    // Example: a view of 2000x1000 (ratio 2) and a panel of 401x301 give a maximum of 400x300
    // (ratio 1.33), so width binds: 400 x round(400/2) = 400x200, and currentScale = 200/1000 =
    // 0.2.
    if (maxImgRatio > viewRatio){
      imgSize.setSize( Math.round(maxImgSize.height * viewRatio), maxImgSize.height );
    } else {
      imgSize.setSize( maxImgSize.width, Math.round(maxImgSize.width / viewRatio));
    }
    
    currentScale = (double)imgSize.height / (double)viewSize.height;
    return imgSize;
  }
  
  /**
   * Paints the view onto a white image at currentScale, replacing any earlier thumbnail.
   */
  private void refreshThumbnail(Dimension viewSize, Dimension imgSize){
    thumbnail = new BufferedImage(imgSize.width, imgSize.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = thumbnail.createGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, imgSize.width, imgSize.height);
    g2.setColor(Color.BLACK);
    
    view.paintNavigationFrame( g2, currentScale );
  }
  
  private JSlider createSlider() {
    JSlider slider = new JSlider(JSlider.HORIZONTAL, SLIDER_MIN, SLIDER_MAX, 1);
    slider.setMajorTickSpacing(500);
    slider.setMinorTickSpacing(100);
    slider.setSnapToTicks(false);
    slider.setPaintTicks(true); 
    slider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        // This also fires for programmatic setValue calls, so every slider change rescales the
        // view.
        view.setScale( sliderValueToScale(slider.getValue()) );
      }
    });
    return slider;
  }

  /**
   * Converts the current view scale, relative to the best fit scale, into a
   * logarithmic slider value.
   */
   private int scaleToSliderValue() {
     // Dividing by |ln 0.75| = ln(4/3) takes log base 4/3, which makes this the inverse of
     // sliderValueToScale; a scale of twice the best fit gives 0.693/0.288 ≈ 2.41, that is, slider
     // 241.
     double scaleLog = Math.log(view.getScale()/view.getBestFitScale());
     double factoredScaleLog = Math.abs(Math.log(0.75));
     double sliderVal = scaleLog / factoredScaleLog;
     return (int)Math.round( sliderVal * SLIDER_TO_VALUE_FACTOR );
   }

   /**
    * Converts a slider value into a view scale relative to the best fit scale.
    */
   private double sliderValueToScale(double sValue) {
     // Slider 241 gives an exponent of 2.41 and (4/3)^2.41 ≈ 2.0 times the best fit scale.
     double exponent = sValue/SLIDER_TO_VALUE_FACTOR;
     double factor = Math.pow( 4./3, exponent );
     return view.getBestFitScale() * factor;
   }
  
  private class DraggablePanel extends JPanel implements MouseMotionListener, MouseListener{
    private static final long serialVersionUID = 1L;
    
    /**
     * Visible-area rectangle in panel coordinates, including the horizontal centering offset.
     */
    Rectangle rect = new Rectangle();
    
    /**
     * Horizontal offset that centers the thumbnail in the panel; vertically the image is drawn at
     * the top.
     */
    int xTranslate = 0;
    
    boolean startedDrag = false;
    Point lastPoint = null;
    
    public DraggablePanel(){
      addMouseMotionListener(this);
      addMouseListener(this);
    }
    
    /**
     * Maps the viewport's view rect into thumbnail pixels through currentScale and clips the width
     * and height so the rectangle stays inside the image. It needs a non-null thumbnail, which
     * updateRenderedElements makes sure of before calling it. For example, x=500 and width=1000 at
     * scale 0.2 give x=100 and width=200.
     */
    public void recalcDrawingComponents(){
      Rectangle vr = viewport.getViewRect();
      
      int x      = (int) Math.round( vr.getMinX() * currentScale );
      int y      = (int) Math.round( vr.getMinY() * currentScale );
      int width  = (int) Math.min(Math.round(vr.getWidth() * currentScale), thumbnail.getWidth() - x - 1);
      int height = (int) Math.min(Math.round(vr.getHeight() * currentScale), thumbnail.getHeight() - y - 1);
      
      xTranslate = (int) ((getSize().width - thumbnail.getWidth()) / 2d);
      
      rect = new Rectangle(xTranslate + x, y, width, height);
    }
    
    @Override
    public void paint(Graphics g){
      super.paint(g);
      Graphics2D g2 = (Graphics2D) g;
      
      g2.setColor(Color.RED);
      
      g2.drawImage( thumbnail, null, xTranslate, 0);
      g2.draw( rect );
    }

    /**
     * Divides the mouse movement by currentScale to get view units: a 10-pixel drag at 0.2 moves
     * the center by 50. It sends the result through view.checkViewportCenter and stores lastPoint
     * so that each event applies only its own movement. The rectangle itself is then redrawn
     * through the viewport's change event.
     */
    public void mouseDragged(MouseEvent e) {
      if(startedDrag){
        Point2D currentCenter = view.getViewportCenter();
        Point mPoint = e.getPoint();
        
        double xDiff = (mPoint.getX() - lastPoint.x);
        double yDiff = (mPoint.getY() - lastPoint.y);
        
        
        double newCenterX = currentCenter.getX() + Math.round(xDiff / currentScale);
        double newCenterY = currentCenter.getY() + Math.round(yDiff / currentScale);
        
        Point newPoint = new Point( (int)newCenterX, (int)newCenterY );
        newPoint = view.checkViewportCenter(newPoint.x, newPoint.y);
         
        log.trace( newPoint );
        
        view.setViewportCenter(newPoint.x, newPoint.y);
        lastPoint = mPoint;
      }
    }

    public void mouseMoved(MouseEvent e) {
      // Shows the move cursor only over the rectangle, which is also the only place where a drag
      // can start.
      if (rect.contains( e.getPoint() )){
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) );
      } else {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
      }
    }

    public void mouseClicked(MouseEvent e) {      }
    public void mouseEntered(MouseEvent e) {      }
    public void mouseExited(MouseEvent e) {      }

    /**
     * A drag begins only when the press lands inside the rectangle; otherwise mouseDragged ignores
     * the motion.
     */
    public void mousePressed(MouseEvent e) {      
      if( rect.contains(e.getPoint()) ){
        startedDrag = true;
        lastPoint = e.getPoint();
      }
      
    }

    public void mouseReleased(MouseEvent e) {
      startedDrag = false;
    }
  }
}
