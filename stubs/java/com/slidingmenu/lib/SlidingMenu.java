package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's {@code com.slidingmenu.lib.SlidingMenu}, which no
 * registry serves under this name. It keeps only what CloudMainActivity and NoteMainActivity call:
 * a menu view lying behind a content view; opening the menu slides the content to the right so
 * the menu shows on the left, closing slides it back. A horizontal drag opens or closes it too
 * (from anywhere in TOUCHMODE_FULLSCREEN, from the left edge in TOUCHMODE_MARGIN), and a tap on
 * the content while the menu is open closes it.
 */
public class SlidingMenu extends FrameLayout {

	/** The menu lies on the left. */
	public static final int LEFT = 0;

	/** Closed menu opens only from a drag that starts at the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** Closed menu opens from a drag that starts anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int SLIDE_MS = 250;
	private static final int MARGIN_DP = 48;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout menuFrame;
	private final FrameLayout contentFrame;
	private final GradientDrawable shadow;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset = 0;
	private int behindWidth = -1;
	private int shadowWidth = 0;
	private boolean fadeEnabled = true;
	private float fadeDegree = 0f;

	private boolean menuShowing = false;
	private float offset = 0f;
	private ValueAnimator slide;

	private OnOpenListener openListener;
	private OnClosedListener closedListener;

	private final int touchSlop;
	private float downX, downY, dragStartOffset;
	private boolean dragging, mayDrag;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000, 0x66000000 });
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		// As the library's does, it pads itself by the system windows (status and action bars).
		setFitsSystemWindows(true);
	}

	/** Puts the view that the menu slides over; SlidingFragmentActivity's setContentView lands here. */
	public void setContent(View view) {
		contentFrame.removeAllViews();
		contentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu view lying behind the content; setBehindContentView lands here. */
	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Only LEFT is known: the menu always lies on the left. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/** Width of the content strip left visible when the menu is open, in px. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		behindWidth = -1;
		requestLayout();
	}

	/** Width of the menu, in px; takes the place of an earlier setBehindOffset. */
	public void setBehindWidth(int px) {
		behindWidth = px;
		requestLayout();
	}

	public void setShadowWidth(int px) {
		shadowWidth = px;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		applyOffset(offset);
	}

	/** How far the menu is dimmed while covered, 0 (never) to 1 (fully). */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		applyOffset(offset);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	/** Opens the menu when closed, closes it when open. */
	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	private void setMenuShowing(boolean show) {
		boolean changed = menuShowing != show;
		menuShowing = show;
		slideTo(show ? menuWidth() : 0);
		if (changed) {
			if (show && openListener != null) {
				openListener.onOpen();
			} else if (!show && closedListener != null) {
				closedListener.onClosed();
			}
		}
	}

	private int menuWidth() {
		int width = getWidth();
		if (behindWidth > 0) {
			return width > 0 ? Math.min(behindWidth, width) : behindWidth;
		}
		return Math.max(0, width - behindOffset);
	}

	private void slideTo(float target) {
		if (slide != null) {
			slide.cancel();
			slide = null;
		}
		if (getWidth() == 0 || offset == target) {
			// Not laid out yet: onLayout places the content for the current state.
			applyOffset(target);
			return;
		}
		slide = ValueAnimator.ofFloat(offset, target);
		slide.setDuration(SLIDE_MS);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				slide = null;
			}
		});
		slide.start();
	}

	private void applyOffset(float value) {
		offset = value;
		contentFrame.setTranslationX(value);
		int width = menuWidth();
		float open = width > 0 ? Math.min(1f, value / width) : (menuShowing ? 1f : 0f);
		menuFrame.setAlpha(fadeEnabled ? 1f - fadeDegree * (1f - open) : 1f);
		// The covered menu takes no touches.
		menuFrame.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int menu = behindWidth > 0 ? Math.min(behindWidth, width) : Math.max(0, width - behindOffset);
		menuFrame.measure(MeasureSpec.makeMeasureSpec(menu, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging && (slide == null || changed)) {
			// A new size moves the open position, so a slide under way ends there at once.
			if (slide != null) {
				slide.cancel();
				slide = null;
			}
			applyOffset(menuShowing ? menuWidth() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowWidth > 0 && offset > 0) {
			int edge = (int) offset;
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			if (menuShowing) {
				// A touch on the uncovered content belongs to the menu: a tap closes it.
				mayDrag = downX >= offset;
				return mayDrag;
			}
			mayDrag = touchModeAbove == TOUCHMODE_FULLSCREEN
					|| downX <= MARGIN_DP * getResources().getDisplayMetrics().density;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mayDrag && startsDrag(ev)) {
				return true;
			}
			return false;
		default:
			return dragging;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (menuShowing ? dx < 0 : dx > 0)) {
			dragging = true;
			dragStartOffset = offset;
			downX = ev.getX();
			if (slide != null) {
				slide.cancel();
				slide = null;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mayDrag) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startsDrag(ev);
			}
			if (dragging) {
				float value = dragStartOffset + ev.getX() - downX;
				applyOffset(Math.max(0, Math.min(menuWidth(), value)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				setMenuShowing(offset > menuWidth() / 2f);
			} else if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setMenuShowing(false);
			}
			mayDrag = false;
			return true;
		default:
			return true;
		}
	}
}
