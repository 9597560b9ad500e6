package at.fhj.ways4all.navcom.rfid.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.rfid.model.Tag;

import java.util.List;

/**
 * Adapter for taglist.
 */
public class TagAdapter extends ArrayAdapter<Tag> implements View.OnTouchListener, TextToSpeech.OnInitListener, DialogInterface.OnClickListener {
    /**
     * Items.
     */
    private List<Tag> items;

    /**
     * Context.
     */
    private Context context;
  //tts engine
	private TextToSpeech tts;
	

    /**
     * Class constructor.
     * @param context  context
     * @param textViewResourceId  textViewResourceId for item mapping
     * @param items   item array
     */
    public TagAdapter(Context context, int textViewResourceId, List<Tag> items) {
        // The same list is given to the superclass, so getView reads the data the adapter counts.
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        
        // tts is always null here. The cast requires a NavcomApplication.
        if(tts == null){
			tts = new TextToSpeech(context, this);
		}
		
    }

    /**
     * Return a view representing the tag.
     * @param position position in the list to return the view for
     * @param convertView current view to display
     * @param parent parent view
     * @return updated view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.taglist_row, null);
        }
        // Set on every bound row, whether new or recycled.
        v.setOnTouchListener(this);
        // A null item still sets a null tag, but a recycled row then keeps its previous texts.
        Tag e = items.get(position);
        // the touch handler reads the tag back from the row view
        v.setTag(e);
        if (e != null) {
            TextView tt = (TextView) v.findViewById(R.id.taglist_toptext);
            TextView bt = (TextView) v.findViewById(R.id.taglist_bottomtext);
            if (tt != null) {
                tt.setText("Id: " + e.getId());
            }
            if(bt != null){
                bt.setText("Name: " + e.getName());
            }
        }
        
        return v;
    }

	/**
	 * On text to speech init.
	 */
	@Override
	public void onInit(int arg0) {
		if (arg0 == TextToSpeech.SUCCESS) {
			tts.setLanguage(((NavcomApplication) context.getApplicationContext()).getLocale());
		}
	}

	/**
	 * On click callback method.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		
	}
	private long lastTouchTime = -1;
	private long doubleTouchSpokenUntil = -1;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.invalidate();
		Tag tag = (Tag)v.getTag();
		// Every touch event, including moves and ups, flushes and restarts the speech, except while
		// a double touch is being announced.
		if (System.currentTimeMillis() >= doubleTouchSpokenUntil) {
			tts.speak("Berührt " +((tag != null)?  tag.getName(): "Nichts"), TextToSpeech.QUEUE_FLUSH, null);
		}
		
		// Double touches are detected from down events only.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
		long thisTime = System.currentTimeMillis();
		// Two downs within 250 ms count as a double touch. Resetting to -1 makes a third tap start
		// a new pair.
		if (thisTime - lastTouchTime < 250) {
		   // Double Touch
			tts.speak("Doppelt Berührt", TextToSpeech.QUEUE_FLUSH, null);
			// Keeps the double touch announcement from being flushed for 700 ms.
			doubleTouchSpokenUntil = thisTime + 700;
		    lastTouchTime = -1;
		}
		else {
		    lastTouchTime = thisTime;
		   }
		}
		
		// Returning false leaves the event unconsumed, so the list still handles clicks and
		// scrolling.
		return false;
	}
	
}
