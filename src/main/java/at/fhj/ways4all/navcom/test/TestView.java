/*
 * Touch view shown by the test screen; it only forwards the context to AbstractTalkingTouchView.
 */
package at.fhj.ways4all.navcom.test;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

public class TestView extends AbstractTalkingTouchView {

	public TestView(Context context) {
		super(context);
	}

}
