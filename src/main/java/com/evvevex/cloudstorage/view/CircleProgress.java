/*
 * Setters store a value and call invalidate, and onDraw rebuilds the whole picture from those
 * fields on every pass. Each draw fits a centred square into the padded area, paints the remainder
 * arc, then the progress arc, then the percentage text, reusing the same paints and rectangle.
 */
package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as an image downloads, with the percentage written in
 * its middle. Progress runs from 0 to the maximum (100); values outside are held to that range.
 */
public class CircleProgress extends View {

	private static final int DEFAULT_FINISHED_COLOR = Color.rgb(66, 145, 241);
	private static final int DEFAULT_UNFINISHED_COLOR = Color.rgb(204, 204, 204);
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

	private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();

	private int progress = 0;
	private int max = 100;
	private float finishedStrokeWidth;
	private float unfinishedStrokeWidth;

	public CircleProgress(Context context) {
		this(context, null);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// Widths are in pixels; 3 dp at density 2 gives 6 px.
		finishedStrokeWidth = 3 * density;
		unfinishedStrokeWidth = 3 * density;
		finishedPaint.setStyle(Paint.Style.STROKE);
		finishedPaint.setColor(DEFAULT_FINISHED_COLOR);
		unfinishedPaint.setStyle(Paint.Style.STROKE);
		unfinishedPaint.setColor(DEFAULT_UNFINISHED_COLOR);
		textPaint.setColor(DEFAULT_TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * density);
	}

	public void setProgress(int progress) {
		// With max 100, setProgress(150) stores 100 and setProgress(-5) stores 0.
		if (progress > max) {
			progress = max;
		} else if (progress < 0) {
			progress = 0;
		}
		this.progress = progress;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setMax(int max) {
		// Zero or negative values are ignored, so onDraw never divides by zero.
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	public int getMax() {
		return max;
	}

	public void setFinishedStrokeWidth(float width) {
		this.finishedStrokeWidth = width;
		invalidate();
	}

	public void setUnfinishedStrokeWidth(float width) {
		this.unfinishedStrokeWidth = width;
		invalidate();
	}

	/** Size of the percentage text in pixels. */
	public void setTextSize(float size) {
		textPaint.setTextSize(size);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by the thicker stroke keeps both arcs inside the square.
		float stroke = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Width 200 and height 120 with no padding give size 120, left 40, top 0.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		// Strokes are centred on the path, hence the half-stroke inset; stroke 6 gives 43,3 to
		// 157,117.
		ring.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);

		// Progress 25 of 100 sweeps 90 degrees; -90 is twelve o'clock, and the remainder starts
		// where the progress arc ends.
		float sweep = progress * 360f / max;
		unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
		canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, unfinishedPaint);
		finishedPaint.setStrokeWidth(finishedStrokeWidth);
		canvas.drawArc(ring, -90, sweep, false, finishedPaint);

		// Integer division truncates: 1 of 3 shows 33%.
		String text = progress * 100 / max + "%";
		// Ascent is negative and descent positive, so subtracting half their sum centres the
		// glyphs on centerY.
		float baseline = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, ring.centerX(), baseline, textPaint);
	}
}
