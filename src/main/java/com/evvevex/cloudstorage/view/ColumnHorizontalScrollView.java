package com.evvevex.cloudstorage.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * The horizontal strip that holds the folder path (or column tabs) at the top of the cloud
 * screens. setParam hands it the row it scrolls and the optional shades and "more" button; while
 * it scrolls, the left shade shows when there is content hidden to the left and the right shade
 * when there is content hidden to the right.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	/** The row of labels inside the strip. */
	private View ll_content;
	/** Button that opens the full list of columns, shown when the row is wider than the strip. */
	private View ll_more;
	private ImageView leftImage;
	private ImageView rightImage;
	private int mScreenWidth = 0;
	private Activity activity;

	public ColumnHorizontalScrollView(Context context) {
		super(context);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param activity    the screen that owns the strip
	 * @param screenWidth width of the screen in pixels
	 * @param content     the row of labels inside the strip
	 * @param leftShade   shade over the left edge, or null
	 * @param rightShade  shade over the right edge, or null
	 * @param more        button for the full column list, or null
	 * @param column      the strip's row (the callers pass the content row again)
	 */
	public void setParam(Activity activity, int screenWidth, View content, ImageView leftShade,
			ImageView rightShade, View more, View column) {
		this.activity = activity;
		this.mScreenWidth = screenWidth;
		this.ll_content = content;
		this.leftImage = leftShade;
		this.rightImage = rightShade;
		this.ll_more = more;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateShades(l);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateShades(getScrollX());
	}

	private void updateShades(int scrollX) {
		if (activity == null || ll_content == null) {
			return;
		}
		int contentWidth = ll_content.getWidth();
		int visibleWidth = getWidth() > 0 ? getWidth() : mScreenWidth;
		boolean overflow = contentWidth > visibleWidth;
		if (ll_more != null) {
			ll_more.setVisibility(overflow ? View.VISIBLE : View.GONE);
		}
		if (leftImage != null) {
			leftImage.setVisibility(overflow && scrollX > 0 ? View.VISIBLE : View.GONE);
		}
		if (rightImage != null) {
			rightImage.setVisibility(overflow && scrollX + visibleWidth < contentWidth ? View.VISIBLE : View.GONE);
		}
	}
}
