/*
 * setProgress stores the clamped sweep and invalidates the view. onDraw centres a square in the
 * padded area and draws the rim, then the progress arc over it, both with the same stroke width.
 */
package com.dalrotia.xiaobao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a faint ring with an arc drawn clockwise from the top. The
 * progress is in degrees, 0 to 360 (callers scale a percentage by 3.6).
 */
public class ProgressWheel extends View {

	private int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The stroke is 3dp converted to pixels, so a density of 2 gives 6px.
		float width = 3 * getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(width);
		rimPaint.setColor(Color.argb(0x66, 0xcc, 0xcc, 0xcc));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(width);
		barPaint.setColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
	}

	/**
	 * Degrees of the arc; values outside 0..360 are clamped.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke so the stroke stays inside the square. For a 100x60
		// view with no padding and a 6px stroke, size is 60, left is 20, and the oval spans 23..77
		// by 3..57.
		float half = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// In drawArc, 0° is at 3 o'clock, so -90 starts at the top; the sweep runs clockwise, and
		// 180 draws the right half.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
