/*
 * Shows a three-page swipeable product introduction and leads to the login choice screen. onCreate
 * inflates the three page layouts and keeps them in a list, which a PagerAdapter adds to and
 * removes from the ViewPager by position. It also wires the start button found inside the third
 * page. MyOnPagerChangedListener marks the current page by giving its indicator dot the white
 * drawable and the other two dots the black one.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;

import java.util.ArrayList;

/**
 * 产品功能介绍页
 * 
 */
public class ProductsIntroduceActivity extends BaseActivity {

	private ViewPager mViewPager;
	private Button btn_start;
	private ImageView img0;
	private ImageView img1;
	private ImageView img2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_introduction_activity);

		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPagerChangedListener());
		LayoutInflater inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.products_introduction_one, null);
		View view2 = inflater.inflate(R.layout.products_introduction_two, null);
		View view3 = inflater.inflate(R.layout.products_introduction_three,
				null);

		// The start button lives in the third page's layout, so it is looked up on view3; the
		// three dots come from the activity's own layout.
		btn_start = (Button) view3.findViewById(R.id.start);
		img0 = (ImageView) findViewById(R.id.imgone);
		img1 = (ImageView) findViewById(R.id.imgtwo);
		img2 = (ImageView) findViewById(R.id.imgthree);
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProductsIntroduceActivity.this,
						LoginChooseActivity.class);
				startActivity(intent);
				// finish removes this screen, so pressing back from the login choice does not
				// return to the introduction.
				finish();
			}
		});

		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);

		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public int getCount() {
				return views == null ? 0 : views.size();
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		};
		mViewPager.setAdapter(adapter);
	}

	public class MyOnPagerChangedListener implements ViewPager.OnPageChangeListener {

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}

		/**
		 * The adapter holds only three pages, so positions 0 to 2 are the only cases; the dot at
		 * the selected index turns white.
		 */
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				img0.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.white_point));
				img1.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				img2.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				break;

			case 1:
				img0.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				img1.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.white_point));
				img2.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				break;

			case 2:
				img0.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				img1.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.black_point));
				img2.setImageDrawable(ProductsIntroduceActivity.this
						.getResources().getDrawable(R.drawable.white_point));
				break;

			}
		}
	}

}
