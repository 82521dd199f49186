package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.galvovik.gridview.PagingGridView;

import java.util.Arrays;

/**
 * Stand-in for StickyGridHeaders' {@code StickyGridHeadersGridView}. BrowseNetImageActivity calls
 * paging members on it (setPagingableListener, onFinishLoading, setFootState, setState) that the
 * served StickyGridHeaders 1.0.1 class lacks, so this one is a PagingGridView; the served jar is
 * not needed beside it (its class of this name would shadow or be shadowed by this one).
 * <p>
 * An adapter that is a StickyGridHeadersSimpleAdapter is shown in sections: each run of items with
 * the same getHeaderId starts on a new row under its getHeaderView drawn across the row. The
 * headers scroll with the items (they do not stick to the top).
 */
public class StickyGridHeadersGridView extends PagingGridView {

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			adapter = new SectionAdapter((StickyGridHeadersSimpleAdapter) adapter);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Lays the caller's items out in sections. Each section's row is lead fillers then the header
	 * cell (a row is placed below its last cell, so the header ends the row), then the items,
	 * then row-end fillers.
	 */
	private class SectionAdapter extends BaseAdapter {

		private static final int ITEM = 0;
		private static final int HEADER = 1;
		private static final int LEAD = 2;
		private static final int ROW_END = 3;

		private final StickyGridHeadersSimpleAdapter inner;
		/** Per cell: its kind and the caller's position (for a header, its section's first item). */
		private int[] kinds = new int[0];
		private int[] positions = new int[0];
		private int size;
		private int builtColumns = -1;

		SectionAdapter(StickyGridHeadersSimpleAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					builtColumns = -1;
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					builtColumns = -1;
					notifyDataSetInvalidated();
				}
			});
		}

		private void build() {
			int cols = getColumnCount();
			if (builtColumns == cols) {
				return;
			}
			builtColumns = cols;
			size = 0;
			int n = inner.getCount();
			long section = 0;
			int inRow = 0;
			for (int i = 0; i < n; i++) {
				long id = inner.getHeaderId(i);
				if (i == 0 || id != section) {
					section = id;
					for (; inRow > 0 && inRow < cols; inRow++) {
						add(ROW_END, -1);
					}
					for (int j = 0; j < cols - 1; j++) {
						add(LEAD, -1);
					}
					add(HEADER, i);
					inRow = 0;
				}
				add(ITEM, i);
				inRow = (inRow + 1) % cols;
			}
			for (; inRow > 0 && inRow < cols; inRow++) {
				add(ROW_END, -1);
			}
		}

		private void add(int kind, int position) {
			if (size == kinds.length) {
				kinds = Arrays.copyOf(kinds, Math.max(16, size * 2));
				positions = Arrays.copyOf(positions, kinds.length);
			}
			kinds[size] = kind;
			positions[size] = position;
			size++;
		}

		@Override
		public int getCount() {
			build();
			return size;
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount() + 3;
		}

		@Override
		public int getItemViewType(int position) {
			build();
			int types = inner.getViewTypeCount();
			switch (kinds[position]) {
			case ITEM:
				return inner.getItemViewType(positions[position]);
			case HEADER:
				return types;
			case LEAD:
				return types + 1;
			default:
				return types + 2;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			build();
			return kinds[position] == ITEM && inner.isEnabled(positions[position]);
		}

		@Override
		public Object getItem(int position) {
			build();
			return kinds[position] == ITEM ? inner.getItem(positions[position]) : null;
		}

		@Override
		public long getItemId(int position) {
			build();
			return kinds[position] == ITEM ? inner.getItemId(positions[position]) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			build();
			switch (kinds[position]) {
			case ITEM:
				return inner.getView(positions[position], convertView, parent);
			case HEADER:
				FullRowCell cell = convertView instanceof FullRowCell ? (FullRowCell) convertView
						: new FullRowCell(getContext(), StickyGridHeadersGridView.this);
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				View header = inner.getHeaderView(positions[position], old, cell);
				if (header != old) {
					cell.removeAllViews();
					cell.addView(header);
				}
				cell.forceLayout();
				return cell;
			case LEAD:
				return RowFiller.obtain(convertView, getContext(), false);
			default:
				return RowFiller.obtain(convertView, getContext(), true);
			}
		}
	}
}
