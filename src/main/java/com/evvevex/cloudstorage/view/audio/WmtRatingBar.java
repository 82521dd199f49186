package com.evvevex.cloudstorage.view.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recording level bar of the note recorder: a row of segments of which the first
 * {@code rating} are lit. MyRecordView scales the microphone amplitude to 0..30 and sets it
 * every 200 ms.
 */
public class WmtRatingBar extends View {

	private static final int DEFAULT_MAX = 30;
	private static final int LIT_COLOR = Color.rgb(80, 164, 227);
	private static final int DARK_COLOR = Color.rgb(210, 210, 210);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int max = DEFAULT_MAX;
	private int rating = 0;

	public WmtRatingBar(Context context) {
		super(context);
	}

	public WmtRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WmtRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Number of lit segments, held to 0..max. */
	public void setRating(int rating) {
		if (rating < 0) {
			rating = 0;
		} else if (rating > max) {
			rating = max;
		}
		if (this.rating != rating) {
			this.rating = rating;
			invalidate();
		}
	}

	public void setMax(int max) {
		if (max > 0) {
			this.max = max;
			setRating(rating);
			invalidate();
		}
	}

	public int getMax() {
		return max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float slot = width / (float) max;
		float gap = slot / 4;
		for (int i = 0; i < max; i++) {
			paint.setColor(i < rating ? LIT_COLOR : DARK_COLOR);
			float left = getPaddingLeft() + i * slot;
			canvas.drawRect(left, getPaddingTop(), left + slot - gap, getPaddingTop() + height, paint);
		}
	}
}
