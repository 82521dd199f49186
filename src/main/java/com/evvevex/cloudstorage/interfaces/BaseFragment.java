package com.evvevex.cloudstorage.interfaces;

import android.support.v4.app.Fragment;

/**
 * A fragment that may take the Back key. When it starts it tells its activity, if that activity
 * implements BackHandledInterface, that it is the fragment now shown.
 */
public abstract class BaseFragment extends Fragment {

	public interface BackHandledInterface {
		void setSelectedFragment(BaseFragment selectedFragment);
	}

	/**
	 * Returns true when the fragment has handled Back itself.
	 */
	public abstract boolean onBackPressedFragment();

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
