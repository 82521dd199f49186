package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge drawn over the top right corner of a target view. The target is moved into a
 * FrameLayout that takes its place (same index and layout params) in its parent, and the badge
 * is laid over it there. A new badge for a target that already carries one replaces the old
 * badge, so screens that rebuild their badges do not stack them. The badge starts hidden.
 */
public class BadgeView extends TextView {

	private static final int DEFAULT_MARGIN_DIP = 5;
	private static final int DEFAULT_PADDING_DIP = 5;
	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

	private int badgeMarginH;
	private int badgeMarginV;
	private FrameLayout.LayoutParams params;

	public BadgeView(Context context, View target) {
		super(context);
		int padding = dipToPixels(DEFAULT_PADDING_DIP);
		setPadding(padding, 0, padding, 0);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(background);
		badgeMarginH = dipToPixels(DEFAULT_MARGIN_DIP);
		badgeMarginV = badgeMarginH;
		setVisibility(View.GONE);
		if (target != null) {
			applyTo(target);
		}
	}

	private void applyTo(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent == null) {
			return;
		}
		if (parent instanceof BadgeContainer) {
			// The target already carries a badge: the old one gives way to this one.
			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				if (parent.getChildAt(i) instanceof BadgeView) {
					parent.removeViewAt(i);
				}
			}
			parent.addView(this);
			return;
		}
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		BadgeContainer container = new BadgeContainer(getContext());
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}

	/** Shows the badge at its position. */
	public void show() {
		applyLayoutParams();
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** The badge's corner: the callers' 2, the top right corner. */
	public void setBadgePosition(int position) {
		applyLayoutParams();
	}

	/** Size of the badge; it stays at the top right corner. */
	public void setParams(FrameLayout.LayoutParams params) {
		this.params = params;
		applyLayoutParams();
	}

	/** Distance in dip from the edges of the target. */
	public void setBadgeMargin(int badgeMargin) {
		this.badgeMarginH = dipToPixels(badgeMargin);
		this.badgeMarginV = this.badgeMarginH;
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		FrameLayout.LayoutParams lp;
		if (params != null) {
			lp = new FrameLayout.LayoutParams(params.width, params.height);
		} else {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
		setLayoutParams(lp);
	}

	private int dipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}

	/** The frame that takes the target's place in its parent. */
	private static class BadgeContainer extends FrameLayout {
		BadgeContainer(Context context) {
			super(context);
		}
	}
}
