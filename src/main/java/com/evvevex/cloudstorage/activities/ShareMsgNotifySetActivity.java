/*
 * Lets the current account switch share-message notifications: a master switch stored as
 * "msg_notify" and two sub-options stored as "voice_notify" and "shack_notify". Each is a boolean
 * in a per-user region of SysApp's store keyed by the account's user ID, and a missing value is
 * written back as true. Turning the master switch off hides the two sub-option rows. Every master
 * change is also posted on the EventBus as a ShareNotifyEvent.
 */
package com.evvevex.cloudstorage.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.ShareNotifyEvent;

import de.greenrobot.event.EventBus;

/**
 * 分享消息通知设置页面
 *
 */
public class ShareMsgNotifySetActivity extends BaseActivity {

	private ImageView mIv_back;
	private CheckBox mCb_receive_notify;
	private TextView mTv_voice;
	private CheckBox mCb_voice_notify;
	private TextView mTv_shack;
	private CheckBox mCb_shack_notify;
	private LinearLayout ll_voice;
	private LinearLayout ll_shack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_msg_notify_set_activity);
		bindViews();
		// Listeners are attached before the stored values are applied, so a setChecked call below
		// that changes a box's state fires its listener, saving the value again and, for the
		// master box, posting a ShareNotifyEvent.
		setListener();

		Object o = SysApp.getSp().getKvOfRegion("msg_notify",
				Integer.valueOf(SysApp.currentAccount.getUserId()));
		Object shack = SysApp.getSp().getKvOfRegion("shack_notify",
				Integer.valueOf(SysApp.currentAccount.getUserId()));
		Object voice = SysApp.getSp().getKvOfRegion("voice_notify",
				Integer.valueOf(SysApp.currentAccount.getUserId()));
		// A missing value means the setting was never saved; it defaults to on and is written back
		// so later reads find it.
		if (o == null) {
			SysApp.getSp().putKv2Region("msg_notify",
					SysApp.currentAccount.getUserId(), true);
			mCb_receive_notify.setChecked(true);
			ll_voice.setVisibility(View.VISIBLE);
			ll_shack.setVisibility(View.VISIBLE);
		} else {
			// Stored values pass through String.valueOf and Boolean.valueOf, so only "true" in any
			// letter case reads as on and anything else reads as off.
			if (!Boolean.valueOf(String.valueOf(o))) {
				mCb_receive_notify.setChecked(false);
				ll_voice.setVisibility(View.INVISIBLE);
				ll_shack.setVisibility(View.INVISIBLE);
			} else 
				if (Boolean.valueOf(String.valueOf(o))) {
				mCb_receive_notify.setChecked(true);
				ll_voice.setVisibility(View.VISIBLE);
				ll_shack.setVisibility(View.VISIBLE);
			}
		}
		// The sub-options follow the same rule: missing means on and is saved, otherwise the
		// stored value is parsed.
		if (shack == null) {
			SysApp.getSp().putKv2Region("shack_notify",
					SysApp.currentAccount.getUserId(), true);
			mCb_shack_notify.setChecked(true);
		} else {
			mCb_shack_notify.setChecked(Boolean.valueOf(String.valueOf(shack)));
		}
		if (voice == null) {
			SysApp.getSp().putKv2Region("voice_notify",
					SysApp.currentAccount.getUserId(), true);
			mCb_voice_notify.setChecked(true);
		} else {
			mCb_voice_notify.setChecked(Boolean
					.valueOf(String.valueOf(voice)));
		}
	}

	private void bindViews() {
		mIv_back = (ImageView) this.findViewById(R.id.iv_back);
		mCb_receive_notify = (CheckBox) this
				.findViewById(R.id.cb_receive_notify);
		mTv_voice = (TextView) this.findViewById(R.id.tv_voice);
		mCb_voice_notify = (CheckBox) this.findViewById(R.id.cb_voice_notify);
		mTv_shack = (TextView) this.findViewById(R.id.tv_shack);
		mCb_shack_notify = (CheckBox) this.findViewById(R.id.cb_shack_notify);
		ll_voice = (LinearLayout) this.findViewById(R.id.ll_voice);
		ll_shack = (LinearLayout) this.findViewById(R.id.ll_shack);
	}

	private void setListener() {
		mIv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCb_receive_notify
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// INVISIBLE hides the sub-option rows but keeps their space in the layout;
						// turning the master off leaves the stored sub-option values as they were.
						if (isChecked) {
							ll_voice.setVisibility(View.VISIBLE);
							ll_shack.setVisibility(View.VISIBLE);
							SysApp.getSp().putKv2Region(
									"msg_notify",
									SysApp.currentAccount.getUserId(),
									true);
						} else {
							ll_voice.setVisibility(View.INVISIBLE);
							ll_shack.setVisibility(View.INVISIBLE);
							SysApp.getSp().putKv2Region(
									"msg_notify",
									SysApp.currentAccount.getUserId(),
									false);
						}
						// 广播消息通知开关的变更
						EventBus.getDefault().post(new ShareNotifyEvent(isChecked));
					}
				});

		mCb_shack_notify
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each sub-option saves straight to the store on every change and has no
						// other effect here.
						SysApp.getSp().putKv2Region(
								"shack_notify",
								SysApp.currentAccount.getUserId(),
								isChecked);
					}
				});
		mCb_voice_notify
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SysApp.getSp().putKv2Region(
								"voice_notify",
								SysApp.currentAccount.getUserId(),
								isChecked);
					}
				});
	}
}
