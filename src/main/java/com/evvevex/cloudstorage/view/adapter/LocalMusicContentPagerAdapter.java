/*
 * Pages between two LocalMusicFragment instances made in the constructor with the same activity.
 * getItem returns them by index, and getCount is always 2. The empty destroyItem keeps both alive
 * as the pager moves between them.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.evvevex.cloudstorage.fragment.LocalMusicFragment;

public class LocalMusicContentPagerAdapter extends FragmentPagerAdapter {
	private final String T = "LocalMusicContentPagerAdapter";
	private Fragment[] fragments;
	private Activity activity;

	public LocalMusicContentPagerAdapter(FragmentManager fm,Activity activity) {
		super(fm);
		this.activity = activity;
		fragments = new Fragment[2];
		fragments[0] = new LocalMusicFragment(activity);
		fragments[1] = new LocalMusicFragment(activity);

	}

	@Override
	public Fragment getItem(int position) {
		// position must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
		return fragments[position];
	}
	
	public void setParams(int index) {
	}
	

	@Override
	public int getCount() {
		return fragments.length;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// 保留已创建的fragment，不做销毁
	}

}
