/*
 * Adds nothing to AbstractTalkingTouchView; RFIDActivity fills its four corner NavItems and
 * registers itself as its listener.
 */
package at.fhj.ways4all.navcom.rfid;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

/**
 * RFIDView
 */
public class RFIDView extends AbstractTalkingTouchView {
    /**
     * TAG
     */
    private static final String TAG = "RFIDView";

    /**
     * Debug
     */
    private static final boolean D = true;

    /**
     * Class contructor.
     * @param c     context
     */
    public RFIDView(Context c) {
        super(c);
    }

}
