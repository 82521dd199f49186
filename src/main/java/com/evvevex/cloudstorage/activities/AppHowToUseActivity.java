/*
 * Guide screen with two controls. The FAQ image opens the web page from the stlinkWeb string in
 * whichever app handles ACTION_VIEW, and the back image closes the screen.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

/**
 * 操作指南
 *
 */
public class AppHowToUseActivity extends BaseActivity {
	private ImageView ivFAQ;
	private ImageView ivBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_howtouse_activity_bg);
		ivFAQ = (ImageView) findViewById(R.id.iv_faq);
		ivFAQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection no page is opened; NetUtil's network settings
				// dialog is shown instead.
				if (NetUtil.checkNetState(AppHowToUseActivity.this)) {
					String faqUrl = getResources().getString(R.string.stlinkWeb);
					Uri uri = Uri.parse(faqUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// If no installed app can view the link, startActivity throws
					// ActivityNotFoundException, and a three-second toast reports it instead of
					// crashing the screen.
					try{
					startActivity(intent);
					} catch (ActivityNotFoundException e){
						ToastUtil.TextToast(AppHowToUseActivity.this, getString(R.string.doNotOpenWay), 3000);
					}

				} else {
					NetUtil.showNetSetDialog(AppHowToUseActivity.this);
				}

			}

		});
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}
}
