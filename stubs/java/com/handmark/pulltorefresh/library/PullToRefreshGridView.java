/*
 * Pulls to refresh a StickyGridHeadersGridView; only the six grid attributes in GRID_ATTRS are
 * copied from this layout onto the grid, and a pull may start when the grid is empty or its first
 * row sits at the top padding.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.Arrays;

/**
 * Stand-in for the PullToRefresh library's {@code com.handmark.pulltorefresh.library.PullToRefreshGridView}
 * (the served 2.1.1 apklib can't carry what BrowseNetImageActivity calls): pull to refresh over a
 * StickyGridHeadersGridView. The grid takes the grid attributes written on this view in the layout
 * (android:numColumns, columnWidth, stretchMode, horizontalSpacing, verticalSpacing, gravity).
 */
public class PullToRefreshGridView extends PullToRefreshBase<StickyGridHeadersGridView> {

	private static final int[] GRID_ATTRS = sorted(android.R.attr.gravity, android.R.attr.horizontalSpacing,
			android.R.attr.verticalSpacing, android.R.attr.stretchMode, android.R.attr.columnWidth,
			android.R.attr.numColumns);

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static int[] sorted(int... attrs) {
		Arrays.sort(attrs);
		return attrs;
	}

	@Override
	protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
		StickyGridHeadersGridView grid = new StickyGridHeadersGridView(context);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, GRID_ATTRS);
			for (int i = 0; i < GRID_ATTRS.length; i++) {
				if (!a.hasValue(i)) {
					continue;
				}
				int attr = GRID_ATTRS[i];
				if (attr == android.R.attr.numColumns) {
					grid.setNumColumns(a.getInt(i, 1));
				} else if (attr == android.R.attr.columnWidth) {
					grid.setColumnWidth(a.getDimensionPixelSize(i, 0));
				} else if (attr == android.R.attr.stretchMode) {
					grid.setStretchMode(a.getInt(i, GridView.STRETCH_COLUMN_WIDTH));
				} else if (attr == android.R.attr.horizontalSpacing) {
					grid.setHorizontalSpacing(a.getDimensionPixelSize(i, 0));
				} else if (attr == android.R.attr.verticalSpacing) {
					grid.setVerticalSpacing(a.getDimensionPixelSize(i, 0));
				} else if (attr == android.R.attr.gravity) {
					grid.setGravity(a.getInt(i, 0));
				}
			}
			a.recycle();
		}
		return grid;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView grid = getRefreshableView();
		if (grid.getChildCount() == 0) {
			return true;
		}
		return grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}
}
