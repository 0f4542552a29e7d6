package com.dalrotia.xiaobao.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that, after startAutoScroll, turns to the next page every few seconds and goes back
 * to the first page after the last. Paging pauses while the user touches it (and starts again
 * when the finger is lifted) and while the view is not attached to a window.
 */
public class AutoScrollViewPager extends ViewPager {

	private static final long INTERVAL = 4000;

	private boolean autoScroll = false;
	private boolean touching = false;

	/**
	 * Reschedules itself after each step, so paging goes on until a touch or detach removes it.
	 */
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			schedule();
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAutoScroll() {
		autoScroll = true;
		schedule();
	}

	private void schedule() {
		// Removing first keeps at most one pending step, so repeated start or attach calls never
		// speed up paging.
		removeCallbacks(scrollTask);
		if (autoScroll && !touching) {
			postDelayed(scrollTask, INTERVAL);
		}
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		// With zero or one page nothing moves, but the task still reschedules.
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		setCurrentItem(next >= adapter.getCount() ? 0 : next, true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Cancels the pending step so the page never turns under the finger.
			touching = true;
			removeCallbacks(scrollTask);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			schedule();
			break;
		}
		// The flags change before ViewPager sees the event, and the drag is still handled
		// normally.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-arms after a detach removed the task. Before startAutoScroll it posts nothing.
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		// autoScroll stays true, so reattaching resumes paging.
		removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}
}
