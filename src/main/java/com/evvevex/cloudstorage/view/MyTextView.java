package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports each change of its size, so the path strip can learn the width a
 * folder label takes once it is laid out.
 */
public class MyTextView extends TextView {

	private SizeChangeListener sizeChangeListener;

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSizeChangeListener(SizeChangeListener listener) {
		this.sizeChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangeListener != null) {
			sizeChangeListener.sizeChanged(w, h, oldw, oldh);
		}
	}

	public interface SizeChangeListener {
		void sizeChanged(int w, int h, int oldw, int oldh);
	}
}
