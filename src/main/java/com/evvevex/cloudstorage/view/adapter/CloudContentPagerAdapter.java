package com.evvevex.cloudstorage.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.evvevex.cloudstorage.comm.SlidingFragmentBaseActivity;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;

/**
 * The three pages of the cloud screen, created once and kept: 0 the private cloud, 1 the public
 * cloud (both CloudFragment, each in its browse mode), 2 the friends' shares.
 */
public class CloudContentPagerAdapter extends FragmentPagerAdapter {
	private Fragment[] fragments;

	public CloudContentPagerAdapter(FragmentManager fm, SlidingFragmentBaseActivity activity) {
		super(fm);
		fragments = new Fragment[3];
		// Each CloudFragment sets the global browse mode as it is made; the screen sets the mode of
		// the page it shows afterwards.
		fragments[0] = new CloudFragment(activity, CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
		fragments[1] = new CloudFragment(activity, CloudFragmentModeEnums.PUBLIC_BROWSE_MODE);
		fragments[2] = new ShareFriendsFragment(activity);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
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
