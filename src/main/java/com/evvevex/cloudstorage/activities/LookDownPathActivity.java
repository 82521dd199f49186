/*
 * Shows the current download folder and opens SelectDownPathActivity to change it.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;

public class LookDownPathActivity extends BaseActivity implements OnClickListener{

	private TextView mTv_downPath;
	private ImageView mBtn_back;
	private TextView mBtn_set;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.look_down_path);
		mContext = this;
		bindViews();
	}
	@Override
	public void onResume() {
		super.onResume();
		String path = SysApp.downloadPath;
		// The prefix is 19 characters, so substring(19) keeps the rest; for example
		// "/storage/emulated/0/Download" shows as the R.string.photo text followed by "/Download".
		if(path.startsWith("/storage/emulated/0")){
			path = getString(R.string.photo)+path.substring(19);
		}
		mTv_downPath.setText(path);
	}
	private void bindViews(){
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mTv_downPath = (TextView) findViewById(R.id.down_path);
		mBtn_set = (TextView) findViewById(R.id.btn_set);
		mBtn_set.setOnClickListener(this);
		mBtn_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_set:
			startActivity(new Intent(this, SelectDownPathActivity.class));
			break;

		default:
			break;
		}
	}
}
