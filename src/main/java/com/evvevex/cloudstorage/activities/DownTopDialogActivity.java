/*
 * Shows a small menu for the download list whose four buttons each act on tasks through
 * TaskManager or the database, then broadcast int "status" codes on the DOWN_UP_ACT_RECEIVER and
 * DOWN_UP_RECEIVER actions before closing. A touch that reaches the activity itself also closes
 * it.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;

import java.util.List;

public class DownTopDialogActivity extends Activity implements View.OnClickListener{
	LinearLayout llDownCancel;
	LinearLayout llDownPause;
	LinearLayout llDownClean;
	LinearLayout llDownAgain;
	@Override
	public void onClick(View view) {
		// Both intents are rebuilt on every click; intent carries the first action and intent2 the
		// second, and each case sets its "status" extra before sending.
		Intent intent= new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
		Intent intent2= new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		switch(view.getId())
		{
			case R.id.down_cancel_layout:
				// Cancels through TaskManager with argument 2, then broadcasts on both actions
				// before closing.
				TaskManager.cancelTask(2);
				intent.putExtra("status", 1001);
				sendBroadcast(intent);
				intent2.putExtra("status", 3001);
				sendBroadcast(intent2);
				intent.putExtra("status", 1001);
				sendBroadcast(intent);
				finish();
				break;
			case R.id.down_pause_layout:
				intent2.putExtra("status", 3001);
				sendBroadcast(intent2);
				// Each entry returned for 1002 that is downloading or ready to download becomes
				// paused, and every entry, changed or not, is written back through
				// updataOperation.
				List<FileBean> fbs = TaskManager.getTask(1002);
				for (FileBean file : fbs) {
					if (file.getFileStatus() == CommConst.FILE_STATUS_DOWNING) {
						file.setFileStatus(CommConst.FILE_STATUS_DOWN_PAUSE);
					}else if (file.getFileStatus() == CommConst.FILE_STATUS_READY_DOWN) {
						file.setFileStatus(CommConst.FILE_STATUS_DOWN_PAUSE);
					}
					SysApp.getDbUtil().updataOperation(file);
				}
				intent.putExtra("status", 1001);
				sendBroadcast(intent);
				finish();
				break;
			case R.id.down_again_layout:
				intent2.putExtra("status", 5012);
				sendBroadcast(intent2);
				finish();
				break;
			case R.id.down_clean_layout:
				TaskManager.cancelTask(1006);
				intent.putExtra("status", 1001);
				sendBroadcast(intent);
				finish();
				break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
					
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.down_top_dialog);
		
		llDownCancel = (LinearLayout)findViewById(R.id.down_cancel_layout);
		
		llDownCancel.setOnClickListener(this);
		
		llDownPause = (LinearLayout)findViewById(R.id.down_pause_layout);
		
		llDownPause.setOnClickListener(this);
		
		llDownClean = (LinearLayout)findViewById(R.id.down_clean_layout);
		
		llDownClean.setOnClickListener(this);
		
		llDownAgain = (LinearLayout)findViewById(R.id.down_again_layout);
		
		llDownAgain.setOnClickListener(this);
		
		llRoot = (LinearLayout) findViewById(R.id.root_layout);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	private LinearLayout llRoot;
}
