/*
 * Turns a fast rightward swipe across the layout into a back action on its hosting Activity.
 * onInterceptTouchEvent records the raw X position and clock time at ACTION_DOWN and claims the
 * gesture once it has moved far enough quickly enough. onTouchEvent then reads those same fields
 * at ACTION_UP to decide whether to call onBackPressed.
 */
package com.dalrotia.xiaobao.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SlideBackableView extends LinearLayout {
    private final String TAG = "SlideBackableView";
    /**
     * Raw screen X and wall-clock time of the last ACTION_DOWN; only onInterceptTouchEvent writes
     * them, and both handlers read them.
     */
    private int mLastMotionX;
    private long mLastMotionTime;

    public SlideBackableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = (int) ev.getRawX();
                mLastMotionTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example with a 1000 px wide view: the move must reach more than 600 px right of
                // the down point within 800 ms of it; a leftward move gives a negative distance
                // and never intercepts.
                final int distanceX = (int) ev.getRawX() - mLastMotionX;
                final long duration = System.currentTimeMillis() - mLastMotionTime;
                // a fast swipe to the right takes over the touch stream
                if (distanceX > (getWidth() * 0.6) && duration <= 800) {
                    result = true;
                }
                break;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_UP:
                final int distanceX = (int) ev.getRawX() - mLastMotionX;
                final long duration = System.currentTimeMillis() - mLastMotionTime;
                // A looser test than the intercept one: with a 1000 px width, more than 500 px
                // within 600 ms of ACTION_DOWN counts as a back swipe.
                if (distanceX > (getWidth() * 0.5) && duration <= 600) {
                    Context context = getContext();
                    // The back call is made only when the view's context is an Activity, but the
                    // event is consumed either way.
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                    result = true;
                    break;
                }
            // A failed ACTION_UP test has no break, so it falls through to here and goes to the
            // LinearLayout handler like every other action.
            default:
                result = super.onTouchEvent(ev);
                break;
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
