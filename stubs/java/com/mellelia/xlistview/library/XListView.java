package com.mellelia.xlistview.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the XListView library's {@code com.mellelia.xlistview.library.XListView}, which no
 * registry serves under this name. A ListView with a pull-down header and a load-more footer,
 * inflated from xlistview_header and xlistview_footer through the project's fixed-number R
 * of this package.
 * <ul>
 * <li>Pull to refresh (on unless setPullRefreshEnable(false)): dragging the top of the list down
 * past the header's height and letting go calls onRefresh; the header stays until stopRefresh.
 * setRefreshTime fills the header's time line.</li>
 * <li>Load more: with setAutoLoad(true) the footer coming into view calls onLoadMore; with
 * setPullLoadEnable(true) dragging the end of the list up and letting go does. The footer shows
 * its progress wheel until stopLoadMore, then the text last given to setFooterTextAndColor.</li>
 * </ul>
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();

		/**
		 * The header went back out of sight: a pull let go short of refreshing, or a refresh
		 * ended. Only some screens implement it, so it does nothing unless overridden.
		 */
		default void onReset() {
		}
	}

	/** Drag distance is divided by this, so the header follows the finger at a slower pace. */
	private static final float DRAG_RATIO = 1.8f;
	private static final int RESET_MS = 200;
	private static final int PULL_LOAD_DP = 50;

	private IXListViewListener listViewListener;
	private OnScrollListener userScrollListener;

	private View headerView;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private int headerHeight;
	private ValueAnimator headerReset;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	private CharSequence footerText;
	private int footerTextColor;

	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = false;
	private boolean autoLoad = false;
	private boolean refreshing = false;
	private boolean loadingMore = false;

	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		ViewGroup.LayoutParams contentParams = headerContent.getLayoutParams();
		headerHeight = contentParams != null && contentParams.height > 0 ? contentParams.height
				: (int) (60 * getResources().getDisplayMetrics().density);
		headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerTextColor = footerHint.getCurrentTextColor();
		addFooterView(footerView, null, false);
		showFooterText();
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// The list keeps listening itself for auto load; the caller's listener is told too.
		userScrollListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		if (!enable && !refreshing) {
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		showFooterText();
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
		showFooterText();
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + " " + time);
	}

	/** Background colour of the footer. */
	public void setFootColor(int color) {
		footerView.setBackgroundColor(color);
	}

	/** Text the footer shows whenever it is not loading, in the given colour. */
	public void setFooterTextAndColor(String text, int color) {
		footerText = text;
		footerTextColor = color;
		showFooterText();
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderState(false, false);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		loadingMore = false;
		footerProgress.setVisibility(View.INVISIBLE);
		setFooterBottom(0);
		showFooterText();
	}

	private void showFooterText() {
		if (loadingMore) {
			return;
		}
		footerHint.setTextColor(footerTextColor);
		if (footerText != null) {
			footerHint.setText(footerText);
		} else if (pullLoadEnable || autoLoad) {
			footerHint.setText(R.string.xlistview_footer_hint_normal);
		} else {
			footerHint.setText("");
		}
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderState(false, true);
		if (listViewListener != null) {
			listViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		loadingMore = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_footer_hint_load_more);
		// Posted: auto load starts from onScroll, which runs while the list lays itself out.
		post(new Runnable() {
			@Override
			public void run() {
				if (loadingMore && listViewListener != null) {
					listViewListener.onLoadMore();
				}
			}
		});
	}

	private void setHeaderState(boolean ready, boolean loading) {
		headerArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		headerArrow.setRotation(ready ? 180f : 0f);
		headerProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		headerHint.setText(loading ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private int getHeaderVisibleHeight() {
		return headerView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		lp.height = Math.max(0, height);
		headerView.setLayoutParams(lp);
	}

	private void resetHeaderHeight() {
		if (headerReset != null) {
			headerReset.cancel();
		}
		int target = refreshing ? headerHeight : 0;
		if (target == 0 && listViewListener != null) {
			listViewListener.onReset();
		}
		headerReset = ValueAnimator.ofInt(getHeaderVisibleHeight(), target);
		headerReset.setDuration(RESET_MS);
		headerReset.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		headerReset.start();
	}

	private int getFooterBottom() {
		return footerContent.getPaddingBottom();
	}

	private void setFooterBottom(int bottom) {
		footerContent.setPadding(footerContent.getPaddingLeft(), footerContent.getPaddingTop(),
				footerContent.getPaddingRight(), Math.max(0, bottom));
	}

	private boolean atEnd() {
		return getLastVisiblePosition() >= getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				if (headerReset != null) {
					headerReset.cancel();
				}
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / DRAG_RATIO));
				setHeaderState(getHeaderVisibleHeight() > headerHeight, false);
				setSelection(0);
				return true;
			}
			if (pullLoadEnable && !loadingMore && atEnd() && (getFooterBottom() > 0 || deltaY < 0)) {
				int bottom = (int) (getFooterBottom() - deltaY / DRAG_RATIO);
				setFooterBottom(bottom);
				footerHint.setText(bottom > pullLoadDistance() ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
				return true;
			}
			break;
		default:
			lastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				if (pullRefreshEnable && !refreshing && getHeaderVisibleHeight() > headerHeight) {
					startRefresh();
				} else if (!refreshing) {
					setHeaderState(false, false);
				}
				resetHeaderHeight();
			}
			if (getFooterBottom() > 0) {
				boolean load = pullLoadEnable && !loadingMore && getFooterBottom() > pullLoadDistance();
				setFooterBottom(0);
				if (load) {
					startLoadMore();
				} else {
					showFooterText();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int pullLoadDistance() {
		return (int) (PULL_LOAD_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer is the last row: once it shows and rows besides header and footer exist, the
		// next page is asked for.
		if (autoLoad && !loadingMore && !refreshing && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
