/*
 * Pages between two LocalAlbumFragment instances for the same folder, both built once in the
 * constructor. Index 0 runs in NOT_BACKUP_ALBUMS mode and index 1 in ALL_ALBUMS mode. Because
 * destroyItem is empty, the pager keeps both fragments, and getItem always returns these same two.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.evvevex.cloudstorage.enums.LocalAlbumsModeEnum;
import com.evvevex.cloudstorage.fragment.LocalAlbumFragment;

public class LocalAlbumContentPagerAdapter extends FragmentPagerAdapter {
	private final String T = "LocalAlbumContentPagerAdapter";
	private Fragment[] fragments;
	private Activity activity;
	private String folderId;

	public LocalAlbumContentPagerAdapter(FragmentManager fm,Activity activity,String folderId) {
		super(fm);
		this.activity = activity;
		this.folderId = folderId;
		fragments = new Fragment[2];
		fragments[0] = new LocalAlbumFragment(activity, folderId,LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS);
		fragments[1] = new LocalAlbumFragment(activity, folderId,LocalAlbumsModeEnum.ALL_ALBUMS);

	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}
	
	public void setParams(int index) {
		// index must be 0 or 1; the fragment at that index is told its own index through
		// setFragmentData.
		LocalAlbumFragment fragment = (LocalAlbumFragment) getItem(index);
		fragment.setFragmentData(index);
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
