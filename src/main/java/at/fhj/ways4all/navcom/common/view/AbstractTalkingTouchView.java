/*
 * Splits the view into four spoken touch areas, one per quadrant, each a NavItem whose title is
 * spoken when a finger enters it. A second touch-down within DOUBLETOUCH_TIME speaks a
 * confirmation, pauses 700 ms and then passes the item to every registered listener. The getters
 * create the four items lazily, while updateItems, onDraw and onTouch use the fields directly, so
 * all four getters must have been called before the first size change, draw or touch. updateItems
 * lays the quadrants out again on each size change, and onDraw does so whenever the size differs
 * from the cached one.
 */
package at.fhj.ways4all.navcom.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;

import java.util.ArrayList;

public abstract class AbstractTalkingTouchView extends AbstractWays4AllView implements IConstants,
		View.OnTouchListener, View.OnLongClickListener{
	
	private static final boolean D = true;
	private static final String TAG = "AbstractTalkingTouchView";
		
	private NavItem navitemTopLeft;
	private NavItem navitemTopRight;
	private NavItem navitemBottomLeft;
	private NavItem navitemBottomRight;
	/**
	 * Item the finger was last announced on; null makes the next touched quadrant speak again.
	 */
	private NavItem navitemActive = null;
		
	private float lastX, lastY;
	private boolean firstQuadTouched = true;
	private Runnable r;
	private int viewWidth, viewHeigth;	
	/**
	 * Time of the last unpaired touch-down; -1 means none.
	 */
	private long lastTouchTime = -1;
	private ArrayList<TalkingTouchViewListener> touchTalkingViewListener = new ArrayList<TalkingTouchViewListener>();	
	
	public AbstractTalkingTouchView(Context context) {
		super(context);
		setOnTouchListener(this);
		setOnLongClickListener(this);
	}
	
	@Override
	public void onInit(int status) {
		super.onInit(status);				
	}
		
	/**
	 * The area set here comes from the current size and is replaced by updateItems at the next
	 * size change or draw.
	 */
	public NavItem getNavItemTopLeft() {
		if(navitemTopLeft ==null){
			navitemTopLeft = new NavItem();
			navitemTopLeft.setPosition(NavItem.POSITION.TOPLEFT);
			navitemTopLeft.setColor(Color.GREEN);
			navitemTopLeft.setArea(new RectF(1,1,this.getWidth()/2-1,this.getHeight()/2-1));
		}
		return navitemTopLeft;
	}

	public NavItem getNavItemTopRight() {
		if(navitemTopRight==null){
			navitemTopRight = new NavItem();
			navitemTopRight.setPosition(NavItem.POSITION.TOPRIGHT);
			navitemTopRight.setColor(Color.BLUE);		
			navitemTopRight.setArea(new RectF(this.getWidth()/2+1,1,this.getWidth()/2-1,this.getHeight()/2-1));
		}
		return navitemTopRight;
	}

	public NavItem getNavItemBottomLeft() {
		if(navitemBottomLeft==null){
			navitemBottomLeft = new NavItem();
			navitemBottomLeft.setPosition(NavItem.POSITION.BOTTOMLEFT);
			navitemBottomLeft.setColor(Color.RED);			
			navitemBottomLeft.setArea(new RectF(1,this.getHeight()/2+1,this.getWidth()/2-1,this.getHeight()/2-1));
		}
		return navitemBottomLeft;
	}

	public NavItem getNavItemBottomRight() {
		if(navitemBottomRight==null){
			navitemBottomRight = new NavItem();
			navitemBottomRight.setPosition(NavItem.POSITION.BOTTOMRIGHT);
			navitemBottomRight.setColor(Color.YELLOW);	
			navitemBottomRight.setArea(new RectF(this.getWidth()/2+1,this.getHeight()/2+1,this.getWidth()/2-1,this.getHeight()/2-1));
		}
		return navitemBottomRight;
	}		
	
	/**
	 * Each quadrant keeps a 1 px margin. For 400 x 600: top-left (1,1,199,299), top-right
	 * (201,1,399,299), bottom-left (1,301,199,599), bottom-right (201,301,399,599). A touch at x =
	 * 200 hits no quadrant, so onTouch does nothing.
	 */
	private void updateItems(){
		navitemTopLeft.setArea(new RectF(1,1,this.getWidth()/2-1,this.getHeight()/2-1));
		navitemTopRight.setArea(new RectF(this.getWidth()/2+1,1,this.getWidth()-1,this.getHeight()/2-1));
		navitemBottomLeft.setArea(new RectF(1,this.getHeight()/2+1,this.getWidth()/2-1,this.getHeight()-1));
		navitemBottomRight.setArea(new RectF(this.getWidth()/2+1,this.getHeight()/2+1,this.getWidth()-1,this.getHeight()-1));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		updateItems();				
	}
	
	public void setBackGround(int color){				
		this.setBackgroundColor(color);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		// Size cached so the layout is redone only when the view size differs from that of the
		// last draw.
		if(viewWidth != getWidth() || viewHeigth != getHeight()){
			viewWidth = getWidth();
			viewHeigth = getHeight();
			updateItems();
		}
		if (!isHiddenInterface()) {
			getPaintArea().setColor(navitemTopLeft.getColor());
			canvas.drawRoundRect(navitemTopLeft.getArea(), 15, 15, getPaintArea());
			canvas.drawText(navitemTopLeft.getTitle(), navitemTopLeft.getArea().centerX(),
					navitemTopLeft.getArea().centerY(), getPaintText());
			
			getPaintArea().setColor(navitemTopRight.getColor());
			canvas.drawRoundRect(navitemTopRight.getArea(), 15, 15, getPaintArea());
			canvas.drawText(navitemTopRight.getTitle(), navitemTopRight.getArea().centerX(),
					navitemTopRight.getArea().centerY(), getPaintText());
			
			getPaintArea().setColor(navitemBottomLeft.getColor());
			canvas.drawRoundRect(navitemBottomLeft.getArea(), 15, 15, getPaintArea());		
			canvas.drawText(navitemBottomLeft.getTitle(), navitemBottomLeft.getArea()
				.centerX(), navitemBottomLeft.getArea().centerY(),
				getPaintText());
			
			getPaintArea().setColor(navitemBottomRight.getColor());		
			canvas.drawRoundRect(navitemBottomRight.getArea(), 15, 15, getPaintArea());		
			canvas.drawText(navitemBottomRight.getTitle(), navitemBottomRight.getArea()
				.centerX(), navitemBottomRight.getArea().centerY(),
				getPaintText());	
		}
		super.onDraw(canvas);
	}

	public boolean onTouch(View view, MotionEvent event) {	
		lastX = event.getX();
		lastY = event.getY();		
		NavItem item = null;
		
		// The quadrants do not overlap, so at most one of these four tests matches.
		if (navitemTopLeft.getArea().contains((int) event.getX(), (int) event.getY())) {
			item = navitemTopLeft;
			if (navitemActive != item) {				
				tts.speak(navitemTopLeft.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
				navitemActive = navitemTopLeft;
			}
		}
		if (navitemTopRight.getArea().contains((int) event.getX(), (int) event.getY())) {
			item = navitemTopRight;
			if (navitemActive != item) {				
				tts.speak(navitemTopRight.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
				navitemActive = navitemTopRight;
			}
		}
		if (navitemBottomLeft.getArea().contains((int) event.getX(), (int) event.getY())) {
			item = navitemBottomLeft;
			if (navitemActive != item) {				
				tts.speak(navitemBottomLeft.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
				navitemActive = navitemBottomLeft;
			}
		}
		if (navitemBottomRight.getArea().contains((int) event.getX(), (int) event.getY())) {
			item = navitemBottomRight;
			if (navitemActive != item) {				
				tts.speak(navitemBottomRight.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
				navitemActive = navitemBottomRight;
			}
		}		
			
		if (item != null) {		
			invalidate();					
			// The second touch-down chooses whichever quadrant is under it, since lastTouchTime is
			// shared by all four.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				long thisTime = System.currentTimeMillis();
		        if (thisTime - lastTouchTime < DOUBLETOUCH_TIME) {                   
		            tts.speak(item.getTitle()+" "+getResources().getString(R.string.chosen), TextToSpeech.QUEUE_FLUSH, null);
		            // The thread that delivered the touch is held for 700 ms before listeners are
		            // notified. No other touch or draw is processed on it in that time.
		            try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		            updateTouchViewListeners(item);
		            // Reset so a third quick tap starts a new pair instead of choosing again.
		            lastTouchTime = -1;
		        } else {
		            // too slow
		            lastTouchTime = thisTime;
		        }				
			}			
			// After more than DOUBLETOUCH_TIME without a pair, the active item is cleared so the
			// same quadrant is announced again on the next touch.
			if(event.getAction() == MotionEvent.ACTION_UP){				
				long thisTime = System.currentTimeMillis();
				if(thisTime - lastTouchTime > DOUBLETOUCH_TIME){
					navitemActive = null;
				}							
			}
		}				
		// Not consuming the event lets the view's own handling, including long-press detection,
		// still run.
		return false;
	}
	
	private void delayOnTouch() {
		r = new Runnable() {
			public void run() {
				firstQuadTouched = false;
				try {
					Thread.sleep(2500);
				} catch (InterruptedException ex) {
				}
				firstQuadTouched = true;
			}
		};
	}
	
	/**
	 * Long presses are consumed and trigger nothing.
	 */
	public boolean onLongClick(View v) {
		return true;
	}
	
	/**
	 * The same listener can be added more than once and is then notified once per entry.
	 */
	public void addTalkingTouchViewListener(TalkingTouchViewListener tvl){
		if(touchTalkingViewListener==null)
			touchTalkingViewListener = new ArrayList<TalkingTouchViewListener>();
		
		touchTalkingViewListener.add(tvl);
	}
	
	public void removeTalkingTouchViewListener(TalkingTouchViewListener tvl){
		touchTalkingViewListener.remove(tvl);		
	}
	
	/**
	 * Listeners are called in the order they were added, on the thread that handled the touch.
	 */
	private void updateTouchViewListeners(NavItem item){
		for(TalkingTouchViewListener tvl: touchTalkingViewListener)
			tvl.updateTalkingTouchView(item);
	}
		
	
}
