/*
 * Shows list items as a paged, spoken touch list: rows sit between a top bar and a bottom bar,
 * only the current page is drawn, and touching a row speaks its title. The top bar is the "up"
 * item (previous page) on later pages and the "upest" item on page 1. The bottom bar is the "down"
 * item while more pages follow, otherwise the "downst" item. updateItems(height, width) assigns
 * every row its rectangle and page number; onSizeChanged, updateItems(List) and onDraw call it.
 * onTouch does the hit tests and double-touch detection, then calls updateTouchListViewListeners,
 * which turns the page or passes the chosen item on.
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
import at.fhj.ways4all.navcom.common.model.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class AbstractTalkingTouchListView extends AbstractWays4AllView implements IConstants,
		View.OnTouchListener, View.OnLongClickListener {

	private static final boolean D = true;
	private static final String TAG = "AbstractTalkingTouchView";
	
	private float lastX, lastY;

	private List<ListItem> listitems = new Vector<ListItem>();
	private ListItem listitemActive;
	private ListItem listItemTop;
	private ListItem listItemTopest;
	private ListItem listItemBottom;
	private ListItem listItemBottomst;	

	private boolean firstQuadTouched = true;
	private int viewWidth, viewHeigth;
	private Runnable r;
	private boolean isInitialized = false;
	
	private boolean hiddenInterface = false;
	/**
	 * Time of the last touch-down not yet paired into a double touch; -1 means none, so the next
	 * touch-down is always too slow.
	 */
	private long lastTouchTime = -1;
	private ArrayList<TalkingTouchListViewListener> touchTalkingViewListener = new ArrayList<TalkingTouchListViewListener>();
	/**
	 * Page shown, counted from 1; the bar checks in onTouch keep it between 1 and pages.
	 */
	private int currentPage = 1;
	private int pages;
	private int listItemHeight;	
	private int listItemsPerPage;
	/**
	 * Page shown before the latest page turn; it starts at 0, so onDraw also re-lays out on the
	 * first draw.
	 */
	private int lastPage;
	
	public AbstractTalkingTouchListView(Context context, List<ListItem> listitems) {
		super(context);		
		this.listitems = listitems;		
		setOnTouchListener(this);
		setOnLongClickListener(this);
	}
	
	@Override
	public void onInit(int status) {
		super.onInit(status);
		// QUEUE_ADD puts the empty-list notice behind any speech already queued instead of cutting
		// it off.
		if (listitems == null || listitems.size() <= 0) {
			tts.speak(getResources().getString(R.string.list_empty), TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		update();
		super.onVisibilityChanged(changedView, visibility);
	}
	
	private void updateItems(int height, int width){		
		if(height!=0 && width!=0){
			// A height below 80 counts as one row, as a height up to 159 does, so the division
			// below never divides by 0.
			int iElementsPerPage = Math.max(1, height/LISTITEM_HEIGHT);			
			
			// Two row slots are kept for the top and bottom bars. If only one or two rows fit,
			// this is 0 or -1, and the loop below then starts a new page after every item, one
			// item per page.
			listItemsPerPage = iElementsPerPage-2;
			// Worked example with a row constant of 80 and height 857: 10 rows fit and 8 are list
			// rows. 57 px remain, so each row grows by 57/10 = 5 to 85. The 7 px left over halve
			// by integer division to 3 for the top bar and 3 for the bottom bar, leaving 1 px
			// unused.
			int iSpaceLeft = height%LISTITEM_HEIGHT;
			int iElementAddon = iSpaceLeft / iElementsPerPage;
			int iMoreSpaceLeft = iSpaceLeft % iElementsPerPage;
			int iAddToTop = (int) Math.ceil(iMoreSpaceLeft/2);
			int iAddToBottom = (int) Math.floor(iMoreSpaceLeft/2);			
			
			listItemHeight = LISTITEM_HEIGHT+iElementAddon;
			// Each bar item and its page-end counterpart get the same rectangle, because only one
			// of each pair is drawn and hit-tested on a page.
			getListItemTop().setArea(new RectF(0,0,width,LISTITEM_HEIGHT+iElementAddon+iAddToTop));			
			getListItemTopest().setArea(new RectF(0,0,width,LISTITEM_HEIGHT+iElementAddon+iAddToTop));
			getListItemBottom().setArea(new RectF(0,height-LISTITEM_HEIGHT-iElementAddon-iAddToBottom,width,height));
			getListItemBottomst().setArea(new RectF(0,height-LISTITEM_HEIGHT-iElementAddon-iAddToBottom,width,height));
			pages = 1;
			int iPages = 1;
			int iCountItems = 0;
			ListItem liTmp = getListItemTop();
			
			// Each row starts at the bottom of the previous one. After a full page, liTmp goes
			// back to the top bar, so the first row of the next page starts just below it.
			for(ListItem li : listitems){
				// pages is set from the page of the item being placed, before iPages is increased.
				// 16 items at 8 per page therefore give 2 pages, not 3, and an empty list leaves
				// pages at 1.
				pages = iPages;
				li.setArea(new RectF(0,liTmp.getArea().bottom,width,liTmp.getArea().bottom+listItemHeight));
				li.setPage(pages);
				liTmp = li;
				iCountItems++;
				if(iCountItems>=listItemsPerPage){
					iCountItems = 0;
					iPages++;
					liTmp = getListItemTop();
				}
			}						
		}
	}
	
	/**
	 * A null list is ignored. The layout uses the size cached by the last onDraw; before the first
	 * draw that size is 0, so the layout waits until onDraw runs with isInitialized still false.
	 */
	public void updateItems(List<ListItem> items){
		if(items!=null){
			this.listitems = items;
			updateItems(viewHeigth, viewWidth);			
			invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		updateItems(h, w);				
	}		
	
	public void setBackGround(int color){				
		this.setBackgroundColor(color);
	}	
		
	@Override
	protected void onDraw(Canvas canvas) {	
		
		
		// Re-lays out on the first draw, after a size change, and whenever lastPage differs from
		// currentPage, as it does after a page turn.
		if(lastPage!=currentPage || !isInitialized || viewWidth!= getWidth() || viewHeigth != getHeight()) {
			viewWidth = getWidth();
			viewHeigth = getHeight();
			updateItems(viewHeigth, viewWidth);							
			isInitialized = true;
		}
		
		if (!isHiddenInterface()) {									
		
		// The top bar names the page it leads to and the total, so on page 3 of 5 it reads
		// "(2/5)".
		if(currentPage!=1){
			getPaintArea().setColor(listItemTop.getColor());
			canvas.drawRoundRect(listItemTop.getArea(), 15, 15, getPaintArea());
			canvas.drawText(listItemTop.getTitle()+" ("+(currentPage-1)+"/"+pages+")", listItemTop.getArea().centerX(),
					listItemTop.getArea().centerY(), getPaintText());
		}else{
			getPaintArea().setColor(listItemTopest.getColor());
			canvas.drawRoundRect(listItemTopest.getArea(), 15, 15, getPaintArea());
			canvas.drawText(listItemTopest.getTitle(), listItemTop.getArea().centerX(),
					listItemTopest.getArea().centerY(), getPaintText());
		}
		
		// On page 3 of 5 the bottom bar reads "(4/5)"; on the last page the page-end item is drawn
		// instead.
		if(currentPage<pages){
			getPaintArea().setColor(listItemBottom.getColor());
			canvas.drawRoundRect(listItemBottom.getArea(), 15, 15, getPaintArea());		
			canvas.drawText(listItemBottom.getTitle()+" ("+(currentPage+1)+"/"+pages+")", listItemBottom.getArea()
				.centerX(), listItemBottom.getArea().centerY(),
				getPaintText());
		}else{
			getPaintArea().setColor(listItemBottomst.getColor());
			canvas.drawRoundRect(listItemBottomst.getArea(), 15, 15, getPaintArea());		
			canvas.drawText(listItemBottomst.getTitle(), listItemBottomst.getArea()
				.centerX(), listItemBottomst.getArea().centerY(),
				getPaintText());
		}
		
		// i counts only the rows drawn, so the two colours alternate from the first row of each
		// page.
		int i = 0;
		
		for (ListItem li : listitems) {
			if(li.getPage()==currentPage){
				if(i%2 == 0){				
					getPaintArea().setColor(Color.parseColor("#DA681B"));
				}else{
					getPaintArea().setColor(Color.parseColor("#D48A57"));
				}								
				canvas.drawRoundRect(li.getArea(), 15, 15, getPaintArea());
				canvas.drawText(li.getTitle(), li.getArea().centerX(),
						li.getArea().centerY(), getPaintText());
				i++;			
			}
		}
		}
		super.onDraw(canvas);
	}

	public boolean onTouch(View view, MotionEvent event) {	
		lastX = event.getX();
		lastY = event.getY();		
		ListItem item = null;	
		
		// The currentPage and pages checks pick exactly one item from each bar pair. Titles are
		// spoken only when the finger reaches a different item than listitemActive, so sliding
		// within one item stays silent.
		if(currentPage!=1 && listItemTop.getArea().contains((int) event.getX(), (int) event.getY())){
			item = listItemTop;
			if (listitemActive != item) {				
				tts.speak(listItemTop.getTitle()+(currentPage-1)+" von "+pages, TextToSpeech.QUEUE_FLUSH, null);
				listitemActive = listItemTop;
			}
		}
		
		if(currentPage == 1 && listItemTopest.getArea().contains((int) event.getX(), (int) event.getY())){
			item = listItemTopest;
			if (listitemActive != item) {				
				tts.speak(listItemTopest.getTitle(),TextToSpeech.QUEUE_FLUSH, null);
				listitemActive = listItemTopest;
			}
		}
		
		if(currentPage<pages && listItemBottom.getArea().contains((int) event.getX(), (int) event.getY())){
			item = listItemBottom;
			if (listitemActive != item) {				
				tts.speak(listItemBottom.getTitle()+(currentPage+1)+" von "+pages, TextToSpeech.QUEUE_FLUSH, null);
				listitemActive = listItemBottom;
			}
		}
		
		if(currentPage>=pages && listItemBottomst.getArea().contains((int) event.getX(), (int) event.getY())){
			item = listItemBottomst;
			if (listitemActive != item) {				
				tts.speak(listItemBottomst.getTitle(),TextToSpeech.QUEUE_FLUSH, null);
				listitemActive = listItemBottomst;
			}
		}	
		
		for (ListItem li : listitems) {
			if(li.getPage()==currentPage){
				if (li.getArea().contains((int) event.getX(),
						(int) event.getY())) {
					item = li;
					if (listitemActive != item) {				
						tts.speak(li.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
						listitemActive = li;
					}
				}
			}
		}
		if (item != null) {		
			invalidate();					
			// The second touch-down chooses the item under it, even if the first touch hit a
			// different item, because lastTouchTime is shared by all items.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				long thisTime = System.currentTimeMillis();
		        if (thisTime - lastTouchTime < DOUBLETOUCH_TIME) {
		        	// A double touch on a page-end bar does nothing and leaves lastTouchTime at
		        	// the earlier touch.
		        	if(!item.getName().equals("upest") && !item.getName().equals("downst")){
		        		tts.speak(item.getTitle()+" "+getResources().getString(R.string.chosen), TextToSpeech.QUEUE_FLUSH, null);  
		        		// Checks at once and then every 500 ms, queued on the UI thread instead of
		        		// blocking it, until the confirmation has been spoken, and only then pages or
		        		// notifies listeners.
		        		final ListItem chosen = item;
		        		post(new Runnable() {
		        			public void run() {
		        				if (tts.isSpeaking()) {
		        					postDelayed(this, 500);
		        				} else {
		        					updateTouchListViewListeners(chosen);
		        				}
		        			}
		        		});
		        		// With -1, thisTime - lastTouchTime is huge, so a third quick touch starts
		        		// a new pair instead of choosing again.
		        		lastTouchTime = -1;
		        	}		        		            
		        } else {
		            // too slow
		            lastTouchTime = thisTime;
		        }				
			}			
			// If the last touch-down lies more than DOUBLETOUCH_TIME back, the next touch on the
			// same item is announced again. Within the window the active item is kept, so the
			// second tap is not re-announced.
			if(event.getAction() == MotionEvent.ACTION_UP){				
				long thisTime = System.currentTimeMillis();
				if(thisTime - lastTouchTime > DOUBLETOUCH_TIME){
					listitemActive = null;
				}							
			}
		}				
		// Returning false leaves the event to the view's own handling, where a long press reaches
		// onLongClick.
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
	 * Consumes long presses without any action.
	 */
	public boolean onLongClick(View v) {
		return true;
	}
	
	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addTalkingTouchViewListener(TalkingTouchListViewListener tvl){
		if(touchTalkingViewListener==null)
			touchTalkingViewListener = new ArrayList<TalkingTouchListViewListener>();
		touchTalkingViewListener.add(tvl);
	}
	
	public void removeTalkingTouchViewListener(TalkingTouchViewListener tvl){
		touchTalkingViewListener.remove(tvl);		
	}
	
	private void updateTouchListViewListeners(ListItem item){
		if(item.getName().endsWith("up")){
			lastPage = currentPage;			
			currentPage--;								
			invalidate();			
		}else if(item.getName().endsWith("down")){
			lastPage = currentPage;			
			currentPage++;			
			invalidate();
		}else{
			for(TalkingTouchListViewListener tvl: touchTalkingViewListener)
				tvl.updateTalkingTouchView(item);
		}		
	}
	
	/**
	 * When this returns true, onDraw skips the bars and rows, but touches are still hit-tested and
	 * spoken.
	 */
	@Override
	public boolean isHiddenInterface() {
		return hiddenInterface;
	}
	
	/**
	 * The bar items are created on first use. updateItems(height, width) calls these getters only
	 * when both sizes are nonzero, and onDraw and onTouch read the fields directly, so they depend
	 * on such a layout having run first.
	 */
	public ListItem getListItemTop() {
		if(listItemTop==null){
			listItemTop = new ListItem();
			listItemTop.setName("up");
			listItemTop.setColor(Color.parseColor("#B6E87C"));
			listItemTop.setTitle(getResources().getString(R.string.list_previous_page));
		}
		return listItemTop;
	}

	public ListItem getListItemBottom() {
		if(listItemBottom==null){
			listItemBottom = new ListItem();
			listItemBottom.setName("down");
			listItemBottom.setColor(Color.parseColor("#B6E87C"));
			listItemBottom.setTitle(getResources().getString(R.string.list_next_page));
		}
		return listItemBottom;
	}	
	
	public ListItem getListItemTopest() {
		if(listItemTopest==null){
			listItemTopest = new ListItem();
			listItemTopest.setName("upest");
			listItemTopest.setColor(Color.parseColor("#F42E1F"));
			listItemTopest.setTitle(getResources().getString(R.string.list_start_page));
		}
		return listItemTopest;
	}

	public ListItem getListItemBottomst() {
		if(listItemBottomst==null){
			listItemBottomst = new ListItem();
			listItemBottomst.setName("downst");
			listItemBottomst.setColor(Color.parseColor("#F42E1F"));
			listItemBottomst.setTitle(getResources().getString(R.string.list_end_page));
		}
		return listItemBottomst;
	}
	
	public int getListItemsPerPage() {
		return listItemsPerPage;
	}
	
	public int getListItemHeight(){
		return listItemHeight;
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	public int getPages() {
		return pages;
	}
	
	
}
