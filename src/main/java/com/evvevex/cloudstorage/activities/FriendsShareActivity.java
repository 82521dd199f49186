package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseFragmentActivity;
import com.evvevex.cloudstorage.enums.ShareListEnum;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * The friends-and-shares screen, opened from the main screen and from the share notification. It
 * hosts ShareFriendsFragment, whose tabs, add button and bottom bars live in this layout, and
 * passes the back key and the chosen download folder (request 1000) to the fragment's handler.
 */
public class FriendsShareActivity extends BaseFragmentActivity {

	private CommonLog log = LogFactory.createLog("FriendsShareActivity");
	private ImageView mBtn_back;
	private Handler mHandler;
	private ShareFriendsFragment shareFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment is built anew below, so saved fragment state is not restored over it.
		if (savedInstanceState != null) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_share_activity);

		// The share lists load only while the share list counts as visible.
		ShareListEnum.setCurrentMode(ShareListEnum.VISIBLE);

		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mBtn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Built after setContentView: the constructor looks up btn_add in this layout.
		shareFragment = new ShareFriendsFragment(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.share_container, shareFragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cloud screen, which btn_add opens, resets the mode; coming back sets it again.
		ShareListEnum.setCurrentMode(ShareListEnum.VISIBLE);
	}

	/** The fragment hands over its handler; back and results go to it. */
	public void getHandler(Handler handler) {
		mHandler = handler;
	}

	/** The friend whose shares were asked for ("userid" extra), 0 when none. */
	public int getFriendId() {
		return getIntent().getIntExtra("userid", 0);
	}

	@Override
	public void onBackPressed() {
		// The fragment steps back one page and closes this screen from a top-level list.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(-1);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.v("requestCode:" + requestCode + " resultCode:" + resultCode);
		// 1000 is the folder chosen for an offline download of shared files.
		if (resultCode == Activity.RESULT_OK && requestCode == 1000 && mHandler != null && data != null) {
			Message msg = new Message();
			msg.what = 1000;
			msg.obj = data.getStringExtra("choose_path");
			mHandler.sendMessage(msg);
		}
	}
}
