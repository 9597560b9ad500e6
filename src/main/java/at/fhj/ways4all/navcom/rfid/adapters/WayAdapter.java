package at.fhj.ways4all.navcom.rfid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.rfid.model.Way;

import java.util.List;

/**
 * Adapter for Way list.
 */
public class WayAdapter extends ArrayAdapter<Way> {
	
	/**
     * Items.
     */
    private List<Way> items;

    /**
     * Context.
     */
    private Context context;

    /**
     * Class constructor.
     * @param c                     context
     * @param textViewResourceId    textViewResourceId for item mapping
     * @param list                  item array
     */
    public WayAdapter(Context c, int textViewResourceId, List<Way> list) {
        super(c, textViewResourceId, list);
        this.context = c;
        this.items = list;
    }
    
    /**
     * Return a view representing the way.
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
            // Inflated without a parent, so the inflater does not apply the row root's layout
            // params.
            v = vi.inflate(R.layout.waylist_row, null);
        }
        // A null item leaves a recycled row showing its previous texts.
        Way e = items.get(position);
        if (e != null) {
            TextView tt = (TextView) v.findViewById(R.id.waylist_toptext);
            TextView bt = (TextView) v.findViewById(R.id.waylist_bottomtext);
            if (tt != null) {
                tt.setText(e.getMessage());
            }
            if(bt != null){
                // A distance of 12, for example, shows as "12m".
                bt.setText(""+e.distance+"m");
            }
        }
        return v;
    }

}
