package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with their rows sliding in and out. Its
 * adapter must be an {@link AnimatedExpandableListAdapter}, which supplies the child rows through
 * getRealChildView / getRealChildrenCount; the list animates the rows it draws.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/** Length of the slide of one group's rows, in milliseconds. */
	static final int ANIMATION_DURATION = 250;

	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		this.adapter = (AnimatedExpandableListAdapter) adapter;
		super.setAdapter(adapter);
	}

	/**
	 * Expands the group; its rows slide in as they are drawn.
	 *
	 * @return true if the group was expanded, false if it already was
	 */
	public boolean expandGroupWithAnimation(final int groupPos) {
		adapter.startExpandAnimation(groupPos);
		boolean expanded = expandGroup(groupPos);
		// The mark lasts for one drawing pass of the group's rows.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.stopAnimation(groupPos);
			}
		}, ANIMATION_DURATION);
		return expanded;
	}

	/**
	 * Slides the group's visible rows out, then collapses the group. With no row of the group on
	 * screen it collapses at once.
	 *
	 * @return true if the group was expanded before
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		if (!isGroupExpanded(groupPos)) {
			return false;
		}
		int first = getFirstVisiblePosition();
		boolean animated = false;
		int count = adapter.getChildrenCount(groupPos);
		for (int i = 0; i < count; i++) {
			int flatPos = getFlatListPosition(getPackedPositionForChild(groupPos, i));
			View row = getChildAt(flatPos - first);
			if (row != null && flatPos >= first) {
				row.startAnimation(AnimatedExpandableListAdapter.makeAnimation(false));
				animated = true;
			}
		}
		if (!animated) {
			return collapseGroup(groupPos);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseGroup(groupPos);
			}
		}, ANIMATION_DURATION);
		return true;
	}

	/**
	 * Adapter for {@link AnimatedExpandableListView}: subclasses give the child rows through
	 * getRealChildView and getRealChildrenCount; rows of a group that is opening get the slide-in
	 * animation.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private final SparseBooleanArray expanding = new SparseBooleanArray();

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		void startExpandAnimation(int groupPosition) {
			expanding.put(groupPosition, true);
		}

		void stopAnimation(int groupPosition) {
			expanding.delete(groupPosition);
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (view != null) {
				if (expanding.get(groupPosition)) {
					view.startAnimation(makeAnimation(true));
				} else {
					// A recycled row may still hold the end state of a slide-out.
					view.clearAnimation();
				}
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		static Animation makeAnimation(boolean in) {
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
			set.addAnimation(in
					? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f)
					: new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f));
			set.setDuration(ANIMATION_DURATION);
			set.setFillAfter(!in);
			return set;
		}
	}
}
