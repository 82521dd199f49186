/*
 * ImageSwitcherActivity sets up a ViewPager whose adapter builds each page as a new ImageView only
 * when the pager asks for it. The adapter adds that view to the pager and removes it again when
 * the page is dropped, so only the pages the pager keeps hold images. The path list read in
 * onCreate is the single state the adapter and the activity share.
 */
package com.evvevex.cloudstorage.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Full-screen local images. "pathes" lists the image files and "pos" the one to show first; a swipe
 * moves to the neighbours. Images load through the app's ImageLoader with SysApp.options_img.
 */
public class ImageSwitcherActivity extends BaseActivity {

	private ViewPager mViewPager;
	private ArrayList<String> pathes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_switcher_activity);

		pathes = getIntent().getStringArrayListExtra("pathes");
		// A missing extra becomes an empty list, so getCount returns 0 and the pager shows no
		// page.
		if (pathes == null) {
			pathes = new ArrayList<String>();
		}
		int pos = getIntent().getIntExtra("pos", 0);

		mViewPager = (ViewPager) findViewById(R.id.image_pager);
		mViewPager.setAdapter(new ImagePagerAdapter());
		// An out-of-range pos, such as 5 with three paths, is ignored and the pager stays on page
		// 0.
		if (pos >= 0 && pos < pathes.size()) {
			mViewPager.setCurrentItem(pos);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pathes.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imageView = new ImageView(ImageSwitcherActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ViewPager) container).addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage("file://" + pathes.get(position), imageView,
					SysApp.options_img);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its ImageView, so identity comparison pairs a page with its
			// view.
			return view == object;
		}
	}
}
