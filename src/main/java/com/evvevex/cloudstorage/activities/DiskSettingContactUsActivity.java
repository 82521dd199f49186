package com.evvevex.cloudstorage.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.ToastUtil;

/**
 * 联系我们
 * 
 */
public class DiskSettingContactUsActivity extends BaseActivity {
	private TextView tvWebsite;
	private Button btnExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_setting_contact_me_activity);
		tvWebsite = (TextView) findViewById(R.id.tv_website);
		// The underline is added to the paint's existing flags rather than replacing them.
		tvWebsite.getPaint().setFlags(tvWebsite.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); // 添加下划线
		btnExit = (Button) findViewById(R.id.btn_contact_us_exit);
		tvWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://"+ tvWebsite.getText().toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// Without an app able to view the address, startActivity throws, and a toast is
				// shown instead.
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					ToastUtil.TextToast(DiskSettingContactUsActivity.this, getString(R.string.doNotOpenWay), 3000);
				}
			}
		});
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DiskSettingContactUsActivity.this.finish();
			}
		});
	}
}
