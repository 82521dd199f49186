/*
 * Holds a recorder state (idle, recording or playing) and notifies one listener each time setState
 * changes it.
 */
package com.evvevex.cloudstorage.utils;

public class RecorderHelper {
	public final static int IDLE_STATE 		= 0;
	public final static int RECORDING_STATE = 1;
	public final static int PLAYING_STATE 	= 2;
	
	int mState = IDLE_STATE;
	
	
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}
	
	public void setState(int state) {
		// Setting the current state again sends no notification.
		if (state != mState) {
			mState = state;
			singalStateChanged(mState);
		}
	}
	
	public void singalStateChanged(int state) {
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onStateChanged(state);
		}
	}
	
	
	OnStateChangedListener mOnStateChangedListener = null;
	
	public interface OnStateChangedListener {
		public void onStateChanged(int state);
	}
}
