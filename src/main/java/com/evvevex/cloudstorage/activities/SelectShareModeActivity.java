/*
 * Offers two ways to share the file ids passed in. Picking friends opens
 * SelectShare2FriendsActivity with from set to 0, while creating a link opens
 * WriteShareDescriptionActivity titled "link". Either choice closes this menu once the next screen
 * starts, and the confirm button and back both close it with the bottom slide animation.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;

public class SelectShareModeActivity extends Activity implements View.OnClickListener {

	private static CommonLog log = LogFactory.createLog("SelectShareModeActivity");
	private ImageView mShare_friends;
	private ImageView mCopy_address;
	private TextView mConfim;

	private Context mContext;
	private ArrayList<Integer> filesIds;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_share_mode_activity);
		filesIds = getIntent().getIntegerArrayListExtra("filesIds");
		mContext = this;
		bindViews();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back plays the same bottom slide transition as the confirm button.
		overridePendingTransition(R.anim.cloud_menu_bottom_in, R.anim.cloud_menu_bottom_out);
	}

	private void bindViews() {
		mShare_friends = (ImageView) findViewById(R.id.share_friends);
		mCopy_address = (ImageView) findViewById(R.id.copy_address);
		mConfim = (TextView) findViewById(R.id.confim);
		mShare_friends.setOnClickListener(this);
		mCopy_address.setOnClickListener(this);
		mConfim.setOnClickListener(this);
		// Link sharing is only offered for exactly one file; with two or more ids the copy-address
		// option is disabled.
		if (filesIds.size() == 1) {
			mCopy_address.setEnabled(true);
		}else {
			mCopy_address.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_friends:
			// 开启选择联系人页面
			Intent shareIntent = new Intent(SelectShareModeActivity.this, SelectShare2FriendsActivity.class);
			shareIntent.putIntegerArrayListExtra("filesIds", filesIds);
			// Sent as an int, which the friends screen turns into the text "0".
			shareIntent.putExtra("from", 0);
			startActivity(shareIntent);
			this.finish();
			break;
		case R.id.copy_address:
			Intent intent = new Intent(SelectShareModeActivity.this, WriteShareDescriptionActivity.class);
			intent.putIntegerArrayListExtra("filesIds", filesIds);
			// No "from" extra is sent on this path.
			intent.putExtra("title", "link");
			startActivity(intent);
			this.finish();
			break;
		case R.id.confim:
			this.finish();
			overridePendingTransition(R.anim.cloud_menu_bottom_in, R.anim.cloud_menu_bottom_out);
			break;
		}
	}

}
