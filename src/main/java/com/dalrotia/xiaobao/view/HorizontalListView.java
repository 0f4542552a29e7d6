/*
 * Places adapter items edge to edge in content coordinates. scrollPos is the content x shown at
 * the left padding edge, and the children are a contiguous run of positions from firstPosition
 * whose left edge is firstLeft. Gestures and flings only move scrollPos, directly or through the
 * Scroller, then request a layout. onLayout calls fill to drop children that left the window and
 * add ones that entered it, clamps to maxScroll and positions the children. While a fling runs, a
 * layout is reposted each frame until the Scroller finishes.
 */
package com.dalrotia.xiaobao.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out in one horizontal row. Only the items in view are children (getChildAt(0) is
 * the leftmost visible one); scrolled-out views are reused. It scrolls and flings with the finger,
 * and a tap on an item goes to the OnItemClickListener through performItemClick, whatever the
 * adapter's isEnabled says. Items are not selectable.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** Adapter position of the first child. */
	private int firstPosition = 0;
	/** Content x of the first child's left edge. */
	private int firstLeft = 0;
	/** Content x shown at the view's left edge. */
	private int scrollPos = 0;
	/** Largest scrollPos; unknown (MAX_VALUE) until the last item has been laid out. */
	private int maxScroll = Integer.MAX_VALUE;
	/**
	 * Set by the data observer so that the next onLayout rebuilds every child from firstPosition
	 * rather than keeping stale views.
	 */
	private boolean dataChanged = false;

	/**
	 * Views taken out of the row and handed back to the adapter as convertView. They are stored
	 * and reused only when the adapter reports a single view type.
	 */
	private final LinkedList<View> recycled = new LinkedList<View>();
	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * onChanged keeps the scroll position and defers the rebuild to onLayout; onInvalidated resets
	 * to the start immediately.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	/**
	 * Each run requests a layout; onLayout reads the Scroller's next x and posts this again until
	 * the fling ends.
	 */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A finger going down stops a running fling so the finger takes over at the
				// current position.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getParent() != null) {
					// Once the finger drags, the parent may no longer intercept, so an enclosing
					// scrolling container cannot take over the gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is positive when the finger moves left, which moves the content
				// forward; onLayout clamps the result to 0..maxScroll.
				scrollPos += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling (negative velocityX) scrolls
				// forward. The upper bound is maxScroll, which stays MAX_VALUE until the last item
				// has been laid out.
				scroller.fling(scrollPos, 0, (int) -velocityX, 0, 0, maxScroll, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					// Hit rects and the event's x and y are both in this view's coordinates; the
					// adapter position is firstPosition plus the child index.
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private synchronized void reset() {
		removeAllViewsInLayout();
		recycled.clear();
		firstPosition = 0;
		firstLeft = 0;
		scrollPos = 0;
		maxScroll = Integer.MAX_VALUE;
		dataChanged = false;
		scroller.forceFinished(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see the event first, and the gesture detector sees every event as well, so the
		// row scrolls even when a child consumes the touch.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// When the height is not fixed, item 0 is measured without limits and wrapped with
		// padding. For example, a 120px item with 8px top and bottom padding under AT_MOST 100
		// gives min(136, 100) = 100.
		if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			// Wrap the height around the first item.
			View child = obtainView(0);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			// The probe view goes onto the reuse list, so the first layout can take it back.
			recycle(child);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (dataChanged) {
			// Rebuild the children from the same first item, keeping the scroll offset.
			while (getChildCount() > 0) {
				View child = getChildAt(0);
				removeViewInLayout(child);
				recycle(child);
			}
			// If the data shrank below firstPosition, the row starts over at item 0; otherwise the
			// current offset is kept.
			if (firstPosition >= adapter.getCount()) {
				firstPosition = 0;
				firstLeft = 0;
			}
			// The end is unknown again, because the item count or widths may have changed.
			maxScroll = Integer.MAX_VALUE;
			dataChanged = false;
		}
		// During a fling, the Scroller's current x replaces scrollPos.
		if (scroller.computeScrollOffset()) {
			scrollPos = scroller.getCurrX();
		}
		if (scrollPos < 0) {
			scrollPos = 0;
			scroller.forceFinished(true);
		}

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		fill(width);
		// maxScroll is known only after fill has reached the last item, so the clamp follows fill,
		// and fill runs again for the clamped position. For example, a 300px window with content
		// ending at x 1000 gives maxScroll 700, so a scrollPos of 750 becomes 700.
		if (scrollPos > maxScroll) {
			scrollPos = maxScroll;
			scroller.forceFinished(true);
			fill(width);
		}
		positionChildren();

		if (!scroller.isFinished()) {
			post(scrollStep);
		}
	}

	/**
	 * Keeps the invariant that the children are contiguous from firstPosition and child 0 starts
	 * at firstLeft, and makes them cover content x from scrollPos to scrollPos + width.
	 */
	private void fill(int width) {
		int count = adapter.getCount();
		removeLeft();
		// Drop children that have gone out on the right.
		int lastRight = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			lastRight += getChildAt(i).getMeasuredWidth();
		}
		while (getChildCount() > 0) {
			View child = getChildAt(getChildCount() - 1);
			// A child stays while its left edge is before the window's right edge. In window
			// 0..300, a last child spanning 280..380 stays, while one spanning 310..400 is
			// removed.
			if (lastRight - child.getMeasuredWidth() < scrollPos + width) {
				break;
			}
			lastRight -= child.getMeasuredWidth();
			removeViewInLayout(child);
			recycle(child);
		}
		// With every child removed, the next item is placed at firstLeft.
		if (getChildCount() == 0) {
			lastRight = firstLeft;
		}
		if (firstPosition > count) {
			firstPosition = count;
		}
		// Add on the right.
		int next = firstPosition + getChildCount();
		while (lastRight < scrollPos + width && next < count) {
			View child = obtainView(next);
			addAndMeasure(child, -1);
			lastRight += child.getMeasuredWidth();
			next++;
		}
		// Only once the last item has been added is the content end known. maxScroll becomes the
		// content's right edge minus the width, or 0 when the content is narrower than the view.
		if (next >= count) {
			maxScroll = Math.max(0, lastRight - width);
		}
		// Run again because children added on the right may have advanced past a scrollPos that
		// jumped forward, as after a data rebuild.
		removeLeft();
		// Add on the left.
		while (firstLeft > scrollPos && firstPosition > 0) {
			View child = obtainView(firstPosition - 1);
			addAndMeasure(child, 0);
			firstPosition--;
			firstLeft -= child.getMeasuredWidth();
		}
		// Scrolled back past the first item's edge: keep content starting at 0.
		if (firstPosition == 0 && firstLeft != 0) {
			scrollPos -= firstLeft;
			maxScroll = maxScroll == Integer.MAX_VALUE ? maxScroll : maxScroll - firstLeft;
			firstLeft = 0;
		}
	}

	/**
	 * Drops children that have gone out on the left, but never the last one.
	 */
	private void removeLeft() {
		// A child whose right edge equals scrollPos is fully out, so it is removed; firstLeft and
		// firstPosition advance together to keep the invariant.
		while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= scrollPos) {
			View child = getChildAt(0);
			firstLeft += child.getMeasuredWidth();
			firstPosition++;
			removeViewInLayout(child);
			recycle(child);
		}
	}

	private void positionChildren() {
		// Content x is mapped to view x by subtracting scrollPos; children are laid out left to
		// right at the top padding.
		int x = getPaddingLeft() + firstLeft - scrollPos;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, top, x + w, top + child.getMeasuredHeight());
			x += w;
		}
	}

	private View obtainView(int position) {
		// With several view types, a pooled view could be the wrong type, so no convertView is
		// offered.
		View convertView = adapter.getViewTypeCount() == 1 ? recycled.poll() : null;
		return adapter.getView(position, convertView, this);
	}

	private void recycle(View child) {
		if (adapter.getViewTypeCount() == 1) {
			recycled.offer(child);
		}
	}

	/**
	 * The view is added without requesting another layout. The width is exact when set and
	 * otherwise unbounded; the height is exact, fills the inner height for MATCH_PARENT, or is
	 * capped by it. The inner height is clamped at 0 while the view has no size yet.
	 */
	private void addAndMeasure(View child, int index) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (params.height == LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}
}
