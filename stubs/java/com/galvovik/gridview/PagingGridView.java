package com.galvovik.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

/**
 * Stand-in for the PagingGridView library's {@code com.galvovik.gridview.PagingGridView}, which no
 * registry serves under this name. A GridView that pages: when its last row comes into view while
 * more items exist, it shows the project's LoadingView (state 0, loading) in a footer row
 * below the items and asks its Pagingable for more; onFinishLoading ends the page.
 * <p>
 * A GridView holds only adapter cells, so the footer is a cell of the adapter this grid wraps
 * around the caller's: the last cell of an extra row, drawn across the whole row. Rows that end
 * short are filled with blank cells as tall as the row.
 */
public class PagingGridView extends GridView {

	public interface Pagingable {
		void onLoadMoreItems();
	}

	private Pagingable pagingableListener;
	private boolean loading;
	private boolean hasMoreItems;
	private LoadingView loadingView;
	private FullRowCell footerCell;
	private FooterAdapter footerAdapter;
	private OnScrollListener userScrollListener;
	private int columns;

	public PagingGridView(Context context) {
		super(context);
		init();
	}

	public PagingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		loadingView = new LoadingView(getContext());
		footerCell = new FullRowCell(getContext(), this);
		footerCell.addView(loadingView);
		// Full-row cells draw beyond their own cell.
		setClipChildren(false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!loading && hasMoreItems && pagingableListener != null && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loading = true;
					setFootState(0);
					// Posted: onScroll also runs while the grid lays itself out.
					post(new Runnable() {
						@Override
						public void run() {
							if (loading && pagingableListener != null) {
								pagingableListener.onLoadMoreItems();
							}
						}
					});
				}
				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setPagingableListener(Pagingable listener) {
		pagingableListener = listener;
	}

	/**
	 * Ends the page being loaded. hasMoreItems says whether another page exists: if so the footer
	 * goes quiet and the next scroll to the end asks for it, if not the footer shows the end text.
	 * The caller has already put the page's items in its adapter, so newItems is not read.
	 */
	public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
		loading = false;
		this.hasMoreItems = hasMoreItems;
		setFootState(hasMoreItems ? -1 : 1);
	}

	/** Sets how the footer looks, in LoadingView's states (-1 quiet, 0 loading, 1 and 2 end text, 3 hidden). */
	public void setFootState(int state) {
		loadingView.setState(state);
	}

	/**
	 * Sets the paging state, in LoadingView's states: 0 is loading; 1, 2 and 3 (end text, or
	 * nothing shown) mean no further page is asked for; the footer shows the state.
	 */
	public void setState(int state) {
		if (state == 0) {
			loading = true;
		} else if (state >= 1 && state <= 3) {
			loading = false;
			hasMoreItems = false;
		}
		setFootState(state);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// The grid keeps listening itself for paging; the caller's listener is told too.
		userScrollListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		footerAdapter = adapter == null ? null : new FooterAdapter(adapter);
		super.setAdapter(footerAdapter);
	}

	/** Cells in a row; 1 until the grid has measured itself. */
	protected int getColumnCount() {
		return Math.max(1, getNumColumns());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int count = getColumnCount();
		if (count != columns) {
			columns = count;
			// Fill cells depend on the number of columns, known only now.
			post(new Runnable() {
				@Override
				public void run() {
					if (footerAdapter != null) {
						footerAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/** Wraps the caller's adapter: its cells, blank cells to end the last row, then the footer row. */
	private class FooterAdapter extends BaseAdapter {

		private final ListAdapter inner;

		FooterAdapter(ListAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		private int innerCount() {
			return inner.getCount();
		}

		private int padCount() {
			int cols = getColumnCount();
			return (cols - innerCount() % cols) % cols;
		}

		@Override
		public int getCount() {
			return innerCount() + padCount() + getColumnCount();
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount() + 3;
		}

		@Override
		public int getItemViewType(int position) {
			int n = innerCount();
			if (position < n) {
				return inner.getItemViewType(position);
			}
			int types = inner.getViewTypeCount();
			if (position < n + padCount()) {
				return types;
			}
			return position == getCount() - 1 ? types + 2 : types + 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position < innerCount() && inner.isEnabled(position);
		}

		@Override
		public Object getItem(int position) {
			return position < innerCount() ? inner.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < innerCount() ? inner.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int n = innerCount();
			if (position < n) {
				return inner.getView(position, convertView, parent);
			}
			if (position == getCount() - 1) {
				footerCell.forceLayout();
				return footerCell;
			}
			return RowFiller.obtain(convertView, getContext(), position < n + padCount());
		}
	}

	/**
	 * A blank cell. A row-end filler is as tall as the cell before it in its row, so the row keeps
	 * its height (a GridView places the next row below its last cell); a lead filler, before a
	 * full-row cell, is flat.
	 */
	protected static class RowFiller extends View {

		private boolean matchRow;

		public RowFiller(Context context) {
			super(context);
		}

		public static View obtain(View convertView, Context context, boolean matchRow) {
			RowFiller filler = convertView instanceof RowFiller ? (RowFiller) convertView : new RowFiller(context);
			filler.matchRow = matchRow;
			filler.forceLayout();
			return filler;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = 0;
			if (matchRow && getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) getParent();
				int index = parent.indexOfChild(this);
				if (index > 0) {
					height = parent.getChildAt(index - 1).getMeasuredHeight();
				}
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/**
	 * The last cell of a row whose one child spans the whole row: it is measured as wide as the
	 * grid's content and laid out starting at the row's left edge.
	 */
	protected static class FullRowCell extends FrameLayout {

		private final GridView grid;

		public FullRowCell(Context context, GridView grid) {
			super(context);
			this.grid = grid;
			setClipChildren(false);
		}

		private int rowWidth(int cellWidth) {
			int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			return width > 0 ? width : cellWidth;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
			int height = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(MeasureSpec.makeMeasureSpec(rowWidth(cellWidth), MeasureSpec.EXACTLY), heightSpec);
				height = child.getMeasuredHeight();
			}
			setMeasuredDimension(cellWidth, height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				int shift = left - grid.getPaddingLeft();
				child.layout(-shift, 0, child.getMeasuredWidth() - shift, child.getMeasuredHeight());
			}
		}
	}
}
