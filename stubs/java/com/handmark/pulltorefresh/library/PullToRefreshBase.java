package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the PullToRefresh library's {@code com.handmark.pulltorefresh.library.PullToRefreshBase}.
 * The served 2.1.1 apklib can't carry what BrowseNetImageActivity calls (its grid is a
 * StickyGridHeadersGridView with paging members), so this holds just those members: a vertical
 * layout of a pull header over the refreshable view. Dragging down while the refreshable view is
 * at its top shows the header; letting go past the header's height calls
 * OnRefreshListener2.onPullDownToRefresh, and the header stays until onRefreshComplete. The header
 * is the app's xlistview_header layout.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Drag distance is divided by this, so the header follows the finger at a slower pace. */
	private static final float DRAG_RATIO = 2f;
	private static final int RESET_MS = 200;

	private final T refreshableView;
	private final View header;
	private final TextView headerHint;
	private final ImageView headerArrow;
	private final ProgressBar headerProgress;
	private final int headerHeight;
	private final int touchSlop;

	private OnRefreshListener2<T> refreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY, lastY;
	private ValueAnimator reset;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		View content = header.findViewById(R.id.xlistview_header_content);
		headerHeight = content.getLayoutParams() != null && content.getLayoutParams().height > 0
				? content.getLayoutParams().height : (int) (60 * getResources().getDisplayMetrics().density);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Makes the view that is pulled; attrs are this layout's own. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so a drag down pulls the header. */
	protected abstract boolean isReadyForPullStart();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		refreshListener = listener;
	}

	/** Ends the refresh: the header slides away. */
	public void onRefreshComplete() {
		refreshing = false;
		setHeaderState(false);
		resetHeader();
	}

	private void setHeaderState(boolean ready) {
		headerArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		headerArrow.setRotation(ready ? 180f : 0f);
		headerProgress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		headerHint.setText(refreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private int getHeaderVisibleHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
	}

	private void resetHeader() {
		if (reset != null) {
			reset.cancel();
		}
		reset = ValueAnimator.ofInt(getHeaderVisibleHeight(), refreshing ? headerHeight : 0);
		reset.setDuration(RESET_MS);
		reset.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		reset.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && ev.getY() - downY > touchSlop && isReadyForPullStart()) {
				pulling = true;
				lastY = ev.getY();
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (reset != null) {
				reset.cancel();
			}
			setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + (ev.getY() - lastY) / DRAG_RATIO));
			lastY = ev.getY();
			setHeaderState(getHeaderVisibleHeight() > headerHeight);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			if (getHeaderVisibleHeight() > headerHeight) {
				refreshing = true;
				setHeaderState(false);
				if (refreshListener != null) {
					refreshListener.onPullDownToRefresh(this);
				}
			}
			resetHeader();
			return true;
		default:
			return true;
		}
	}
}
