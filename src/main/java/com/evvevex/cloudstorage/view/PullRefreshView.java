/*
 * Wraps a scrolling child in a vertical layout that has a pull-down header, kept hidden by a
 * negative top margin. onInterceptTouchEvent takes over a downward drag only when canScroll finds
 * the child at index 1 at its top. onTouchEvent then passes each move to doMovement, which grows
 * the margin, and on release fling either starts refresh or hides the header again. After release,
 * the Scroller animates the header, and computeScroll copies each scroller position into the
 * margin on every redraw. Once refresh has called the listener, the header stays shown at margin 0
 * and onTouchEvent declines touches until finishRefresh is called.
 */
package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

public class PullRefreshView extends LinearLayout {
	/**
	 * Compared against the raw Y difference between two consecutive events, not the total drag, so
	 * one move step must exceed 5 px downward to be intercepted.
	 */
	private static final float MIN_MOVE_DISTANCE = 5;  //当用户手指移动距离大于此距离，容器就开始向下平移
	
	/**
	 * Shared by both touch handlers: each stores the raw Y of the latest event so the next move is
	 * measured from it.
	 */
	private int lastY; //记录最后移动所处的Y坐标值
	private Scroller scroller;	//滚动控制
	private Context mContext;
	private View refreshView; //下拉动画区域
	private ProgressBar pbRefresh;  //刷新状态时旋转的进度条效果
	private ImageView refreshIndicatorView; //指示变化的图标
	private TextView downTextView;  //“下拉可以刷新”、“释放可以刷新”和“正在刷新”文字的显示
	private TextView timeTextView;  //最近刷新的时间

	/**
	 * Starts in dp and is turned into px by init(), which each constructor calls once.
	 */
	private int refreshTargetTop = -50;  //下拉“刷新区域”相对本身顶部上方的隐藏区域,单位dp
	
	/**
	 * onTouchEvent checks for REFRESHING, which fling sets and finishRefresh clears.
	 */
	private Status status = Status.NORMAL; //可刷新的状态
	
	private RefreshListener refreshListener; //刷新监听器，其中方法在UI线程中调用
	private String downCanRefreshText;  //下拉可以刷新时显示的文本
	private String releaseCanRefreshText;  //释放可以刷新时显示的文本
	private String refreshTime; //刷新时间
	private static final String REFRESH_DOWN_TEXT = "下拉可准备执行刷新";
	private static final String REFRESH_RELEASE_TEXT = "释放后执行刷新";

	private static final String TAG = "dqq";
	
	enum Status{
		DRAGGING,  //下拉状态
		NORMAL, //正常状态（收回隐藏状态）
		REFRESHING; //刷新中状态
	}
	
	/**
	 * dip转px
	 * 
	 * @param context
	 * @param dip
	 * @return
	 */
	private static int getPixelByDip(Context context, int dip) {
		// Adds 0.5 before the int cast, which truncates toward zero; for the default -50 dp at
		// density 2 this gives (int)(-99.5) = -99 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
	
	public PullRefreshView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * 该容器所包含的元素是否可见或滚动到上拉边界，
	 * 是则返回true，让这个容器内部元素无法响应滚动事件，而交给这个容器的onTouchEvent去处理
	 * 并不是绝对准确的好使
	 * @return
	 */
	private boolean canScroll(){
		// Index 0 is the header that init adds during construction, so children declared in XML
		// start at index 1; with only the header present, nothing counts as at the top.
		if(getChildCount()>1){
			View childView = this.getChildAt(1); //注意，第一个子容器是下拉刷新容器，第二个才是第二层容器
			if(childView instanceof ListView){
				// On a ListView, getChildAt returns the first visible row rather than the
				// adapter's first item, hence the extra first-visible-position check below.
				View firstChild = ((ListView)childView).getChildAt(0);
				if (firstChild == null) { //列表为空时视为已在顶部
					return true;
				}
				int top = firstChild.getTop();
				int pad = ((ListView) childView).getListPaddingTop();
				// At the top means the first row sits within 3 px of the list's top padding and is
				// item 0; for example, top 10 with padding 8 qualifies, while top 12 does not.
				return (Math.abs(top-pad) < 3 && ((ListView) childView).getFirstVisiblePosition() == 0);
			} else if(childView instanceof ScrollView) {
				return ((ScrollView)childView).getScrollY() == 0;
			}
		}
		// Any other child type is never treated as at the top, so pulling never starts for it.
		return false;
	}
	
	/**
	 * 由父容器来调用,当父容器调用父容器中的getScrollX()和getScrollY()方法的时候，
	 * 父容器就会调用此内部子容器的computeScroll()方法。此方法设置了子容器平移的动画效果 
	 * 由于子容器自身并无scollerTo或scrollBy方法，所以调用invalidate和postInvalidate也会使computeScroll()方法被调用
	 * 这样就使得子容器可依据滚动状态(currX,currY)进行不断重绘
	 */
	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()){//返回true则说明滚动尚未结束
			Log.i(TAG, "----->computeScroll()");
			int currentY = scroller.getCurrY();
			LinearLayout.LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
			// Keeps the margin from going above the hidden position. returnInitState scrolls by
			// refreshTargetTop from the current margin: from -60 with a target of -99 the scroller
			// runs toward -159, but the margin stops at -99.
			int targetY = Math.max(currentY, refreshTargetTop);
			lp.topMargin = targetY;
			//设置此刷新容器在当前滑动状态下的刷新容器的topMargin
			refreshView.setLayoutParams(lp);
			// Requesting another draw makes computeScroll run again, repeating until
			// computeScrollOffset returns false.
			postInvalidate();
		}
	}
	
	/**
	 * 具体到当前容器且当前容器的子容器都无法滚动或滚动到边界时，有都会打到此函数执行具体的刷新动画效果操作
	 * 且检测是否可刷新
	 * @param y
	 */
	private void doMovement(int y) {
		status = Status.DRAGGING;
		LinearLayout.LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		// Only 30% of the finger movement is applied, giving drag resistance. The compound
		// assignment truncates to int, so -99 plus a 20 px move becomes -93, and a 3 px move gives
		// -98.1, stored as -98.
		lp.topMargin += (y * 0.3f);
		Log.d("dqq", "lp.topMargin    ====  " + lp.topMargin);
		refreshView.setLayoutParams(lp);
		refreshView.invalidate();
		invalidate();
		
		timeTextView.setVisibility(View.VISIBLE);
		downTextView.setVisibility(View.VISIBLE);
		refreshIndicatorView.setVisibility(View.VISIBLE);
		pbRefresh.setVisibility(View.GONE);
		// A margin above 0 means the whole header is visible; fling uses the same threshold to
		// decide whether to refresh.
		if (lp.topMargin > 0) {  //达到可以刷新的状态点，即“向下拉出”的位置
			downTextView.setText(releaseCanRefreshText);
			refreshIndicatorView.setImageResource(R.drawable.refresh_releseup);
		} else {
			downTextView.setText(downCanRefreshText);
			refreshIndicatorView.setImageResource(R.drawable.refresh_down);
		}
	}

	/**
	 * 结束刷新状态
	 */
	public void finishRefresh() {
		Log.i(TAG, "------->finishRefresh()");
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int top = lp.topMargin;
		refreshIndicatorView.setVisibility(View.VISIBLE);
		timeTextView.setVisibility(View.VISIBLE);
		downTextView.setVisibility(View.VISIBLE);
		refreshTimeBySystem();
		pbRefresh.setVisibility(View.GONE);
		Log.d("zzz",  "finishRefresh  is called ==== refreshTargetTop  ==== " + refreshTargetTop);
		// startScroll takes a distance, not a target: from margin 0, where refresh leaves the
		// header, moving by refreshTargetTop ends exactly at the hidden position.
		scroller.startScroll(0, top, 0, refreshTargetTop);
		invalidate();
		// Resetting status lets onTouchEvent accept drags again.
		status = Status.NORMAL;
	}
	
	/**
	 * 手指离开屏幕时的惯性滚动处理，处于释放可刷新状态时进入刷新滚动处理，
	 *    否则返回原始正常隐藏位置
	 */
	private void fling(){
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		// Release is judged only by the final margin, not by finger velocity.
		if(lp.topMargin>0){  //处于释放可刷新状态
			status = Status.REFRESHING;
			Log.i(TAG, "fling ----->REFRESHING");
			refresh();
		} else {  //处于收回隐藏状态
			Log.i(TAG, "fling ----->NORMAL");
			status = Status.NORMAL;
			returnInitState();
		}
	}
	
	private void init() {
		refreshTargetTop = getPixelByDip(mContext, refreshTargetTop);
        scroller = new Scroller(mContext);
        refreshView = LayoutInflater.from(mContext).inflate(R.layout.refresh_list_header_bar, null);
        refreshIndicatorView = (ImageView) refreshView.findViewById(R.id.indicator);
        pbRefresh = (ProgressBar) refreshView.findViewById(R.id.refresh_list_header_progressbar);
        downTextView = (TextView) refreshView.findViewById(R.id.refresh_list_header_text);
        timeTextView = (TextView) refreshView.findViewById(R.id.refresh_list_header_last_update);
        // The header's height equals the hidden distance, so a top margin of refreshTargetTop
        // places it entirely above this layout's top edge.
        LayoutParams lp = new LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		-refreshTargetTop
        		);
        lp.topMargin = refreshTargetTop;
        lp.gravity = Gravity.CENTER;
        // Added before any XML children are attached, which is why canScroll looks at index 1.
        addView(refreshView, lp);//添加在本容器的最上方，依靠此刷新区域距顶部负数偏移时刻隐藏之
        downCanRefreshText = REFRESH_DOWN_TEXT;
        releaseCanRefreshText = REFRESH_RELEASE_TEXT;
        refreshTime = "";
        if (refreshTime != null) {
			setRefreshTime(refreshTime);
		}
    }
	
	/**
	 * 判断是否可以刷新的关键
	 * <p>{@link #onTouchEvent}执行顺序在{@link #onInterceptTouchEvent}之后
	 *@param ev 本容器和所有元素的touch事件
	 *@return 是否拦截事件，传递给自己的onTouchEvent进行处理。 返回为true时，拦截，即不传递给子元素，执行自己的onTouchEvent方法
	 *									返回false时，不拦截，传递给子元素onTouchEvent()方法
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// getRawY is screen-relative, so deltas stay consistent even while the changing header
		// margin shifts the content under the finger.
		int y = (int) ev.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastY;
			lastY = y;
			// Only downward steps larger than the threshold, with the child at its top, are taken
			// over; upward drags and mid-list scrolling stay with the child.
			if (deltaY > MIN_MOVE_DISTANCE && canScroll()) {
				Log.i(TAG, "canScroll");
				return true; //拦截事件，交给自身的onTouchEvent处理
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, returning false declines the gesture, so the header cannot be dragged
		// until finishRefresh runs.
		if(status==Status.REFRESHING){
			return false;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i(TAG, "MotionEvent.ACTION_DOWN");
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i(TAG, "MotionEvent.ACTION_MOVE");
			// Moves are applied step by step; an upward step lowers the margin, letting the user
			// push the header back up before releasing.
			int deltaY = y - lastY;
			doMovement(deltaY);
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			Log.i(TAG, "MotionEvent.ACTION_UP");
			fling();
			break;
		}
		// Returning true, including for ACTION_DOWN, keeps the following move and up events coming
		// to this view.
		return true;
	}
	
	/**
	 * 处于释放刷新状态时，处理刷新逻辑，平移该刷新下拉容器
	 */
	private void refresh(){
		Log.i(TAG, " ---> refresh()");
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int top = lp.topMargin;
		refreshIndicatorView.setVisibility(View.GONE);
		pbRefresh.setVisibility(View.VISIBLE);
		downTextView.setVisibility(View.GONE);
		// Scrolls by -top so the header ends at margin 0: fully shown, no lower.
		scroller.startScroll(0, top, 0, 0 - top);
		Log.d("zzz", "如果是正常刷新返回的数值   ==== " + top);
		invalidate();
		// The listener runs synchronously on the touch thread right after the animation starts.
		// Only finishRefresh resets status, so its owner must call it or the view stays in the
		// refreshing state.
		if(refreshListener!=null){
			refreshListener.onRefresh(this);
			Log.d("zzz", "!!!!!!!!!!!!!!!");
		} else {
			Log.d("zzz", "$$$$$$$$$$$$$$$$");
		}
	}
	
	private void refreshTimeBySystem() {
		setRefreshText("正在更新");
	}
	
	/**
	 * 松手时如果不在刷新状态，则把刷新区域隐藏起来,回到当前容器的顶部
	 */
	private void returnInitState(){
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int top = lp.topMargin;
		scroller.startScroll(0, top, 0, refreshTargetTop);
		invalidate();
	}
	
	/**
	 * @param refreshListener 实现刷新回到方法
	 */
	public void setRefreshListener(RefreshListener refreshListener){
		this.refreshListener = refreshListener;
	}
	
	private void setRefreshText(String refreshText) {
		Log.i(TAG, "------>setRefreshText");
		timeTextView.setText(refreshText);
	}

	/**
	 * @param lastRefreshTime 最后刷新时间
	 */
	public void setRefreshTime(String lastRefreshTime) {
		timeTextView.setText("正在更新");
	}

	/**
	 * 刷新的回调接口
	 */
	public interface RefreshListener {
		/**
		 * Receives this view, on which finishRefresh can be called when loading ends.
		 */
		public void onRefresh(PullRefreshView view);
	}

}
