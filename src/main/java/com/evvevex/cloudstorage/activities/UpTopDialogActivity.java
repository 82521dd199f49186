/*
 * Shows a small menu of actions on the upload queue and closes when its work is done or on touches
 * no child view handles. Each button broadcasts a status code to the transfer receiver. For
 * cancel, pause and clean it also starts a worker thread that changes TaskManager state. That
 * worker posts a message to the handler, which broadcasts a refresh to the transfer screen, hides
 * the progress layout and finishes.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpTopDialogActivity extends Activity implements View.OnClickListener {

	private static List<FileBean> files = Collections
			.synchronizedList(new ArrayList<FileBean>());

	LinearLayout llUpCancel;
	LinearLayout llUpClean;
	LinearLayout llUpPause;
	LinearLayout llReUpload;
	private LinearLayout llroot;

	/**
	 * Messages 1 and 2 both broadcast status 1002 to the screen receiver; any other value only
	 * closes the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");

			switch (msg.what) {
			case 1:
				uiIntent.putExtra("status", 1002);
				sendBroadcast(uiIntent);
				break;

			case 2:
				uiIntent.putExtra("status", 1002);
				sendBroadcast(uiIntent);
				break;

			default:
				break;
			}

			llroot.setVisibility(View.INVISIBLE);
			finish();

		}
	};

	@Override
	public void onClick(View view) {

		Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
		Intent serviceIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");

		// Reloaded on every click, so the cancel thread locks whatever list TaskManager currently
		// returns for 1.
		files = TaskManager.getTask(1);

		final int id = view.getId();
		switch (id) {
		case R.id.up_cancel_layout:

			llroot.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {

					// The list's lock is held while cancelling, so other code synchronizing on
					// that same list waits until the cancel is done.
					synchronized (files) {
						TaskManager.cancelTask(1);

						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
			}.start();

			// Sent at once, without waiting for the worker thread.
			serviceIntent.putExtra("status", 3011);
			sendBroadcast(serviceIntent);

			break;
		case R.id.up_pause_layout:

			llroot.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {

					List<FileBean> fbs = Collections
							.synchronizedList(new ArrayList<FileBean>());
					// The empty synchronized list is replaced straight away; the loop locks
					// whatever getTask(1001) returns.
					fbs = TaskManager.getTask(1001);

					synchronized (fbs) {

						for (FileBean file : fbs) {

							// Only uploading or queued files switch to paused, and each change is
							// saved through the database helper; files in other states are left as
							// they are.
							if (file.getFileStatus() == CommConst.FILE_STATUS_UPING
									|| file.getFileStatus() == CommConst.FILE_STATUS_READY_UP) {
								TaskManager
										.getTask(1001)
										.get(fbs.indexOf(file))
										.setFileStatus(
												CommConst.FILE_STATUS_UP_PAUSE);
								SysApp.getDbUtil().updataOperation(file);
							}
						}
					}

					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}.start();

			serviceIntent.putExtra("status", 3011);
			sendBroadcast(serviceIntent);

			break;
		case R.id.up_again_layout:

			// Re-upload needs no local work: the service receiver gets 5011 and the dialog closes
			// at once.
			serviceIntent.putExtra("status", 5011);
			sendBroadcast(serviceIntent);

			finish();
			break;
		case R.id.up_clean_layout:

			new Thread() {
				@Override
				public void run() {
					TaskManager.cancelTask(
							1005);
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}

			}.start();

			// The activity finishes before the clean thread posts its message; the handler still
			// runs later and calls finish again.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_upanddown);
		llUpCancel = (LinearLayout) findViewById(R.id.up_cancel_layout);
		llUpCancel.setOnClickListener(this);
		llUpClean = (LinearLayout) findViewById(R.id.up_clean_layout);
		llUpClean.setOnClickListener(this);
		llUpPause = (LinearLayout) findViewById(R.id.up_pause_layout);
		llUpPause.setOnClickListener(this);
		llReUpload = (LinearLayout) findViewById(R.id.up_again_layout);
		llReUpload.setOnClickListener(this);

		llroot = (LinearLayout) findViewById(R.id.root_layout);

		Log.e("111", "ll:" + llroot);

	}

	/**
	 * 点击窗口外部边缘，自动退出activity
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		finish();
		return true;
	}
}
