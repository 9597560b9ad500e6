package at.fhj.ways4all.navcom;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finger input for the talking touch views: a touch speaks what is under it, a double tap chooses it.
 */
public final class Touch {

	private Touch() {
	}

	/** One finger down and up at the centre of the area. */
	public static void tap(View view, RectF area) {
		send(view, MotionEvent.ACTION_DOWN, area);
		send(view, MotionEvent.ACTION_UP, area);
	}

	/**
	 * After a pause, two taps in quick succession at the centre of the area (the views take two
	 * finger-downs within 300 ms, measured by the wall clock, as a double tap).
	 */
	public static void doubleTap(View view, RectF area) {
		pause();
		tap(view, area);
		tap(view, area);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Longer than a double tap's gap, so the next touch starts a new gesture. */
	public static void pause() {
		try {
			Thread.sleep(350);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The area of row index (from 0) on the first page of a list view. */
	public static RectF row(AbstractTalkingTouchListView list, int index) {
		float top = list.getListItemTop().getArea().bottom + index * list.getListItemHeight();
		return new RectF(0, top, list.getWidth(), top + list.getListItemHeight());
	}

	private static void send(View view, int action, RectF area) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, area.centerX(), area.centerY(), 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
