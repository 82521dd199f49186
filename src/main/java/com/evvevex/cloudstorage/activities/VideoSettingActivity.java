/*
 * Lets the user choose the cloud folder that video uploads go to, and stores it per user in
 * SysApp's key-value store under "upVideolCloudPath". onCreate loads the stored value into the
 * shared SysApp.strVideoUploadPath, shows its last segment, and records it as the original.
 * Picking a folder opens MoveToNetActivity with request 1001, and the result is written to the
 * shared path and saved at once. Back and the exit button share the same logic: after a change,
 * Save writes the path again, while Cancel restores the original and saves that.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.ToastUtil;

public class VideoSettingActivity extends BaseActivity {
	private LinearLayout llChoosePath;
	private ImageView btnExit;
	/**
	 * Holds the path as it was just before the latest folder pick, so the result can be compared
	 * against it.
	 */
	private String strTempPath;
	private TextView tvFolderName;
	/**
	 * Only a pick that changes the path sets this. Once set, it stays true for the rest of the
	 * session.
	 */
	private boolean isChangedConfig = false;
	/**
	 * The value when the screen opened, which Cancel restores.
	 */
	private String strOriginalPath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1001) {
			SysApp.strVideoUploadPath = data.getStringExtra("choose_path");
			// An empty path and "/" both mean the root. Either is stored as "/" and labelled with
			// the myCloud string, and this branch never sets isChangedConfig.
			if(SysApp.strVideoUploadPath.equals("") || SysApp.strVideoUploadPath.equals("/"))
			{
				SysApp.strVideoUploadPath = "/";
				tvFolderName.setText(getString(R.string.myCloud));
			}
			else
			{
				int indexNum = SysApp.strVideoUploadPath.lastIndexOf('/');
				// A path without any '/' also falls back to the root.
				if(indexNum < 0)
				{
					SysApp.strVideoUploadPath = "/";
					tvFolderName.setText(getString(R.string.myCloud));
				}else
				{
					// The substring keeps the leading slash, so "/Videos/Trip" is shown as
					// "/Trip".
					String strTargetFolder = SysApp.strVideoUploadPath.substring(SysApp.strVideoUploadPath.lastIndexOf('/'));
					if(!SysApp.strVideoUploadPath.equals(strTempPath))
					{
						isChangedConfig = true;
					}
					tvFolderName.setText(strTargetFolder);
				}
			}	
			// The path is saved right away, so the dialog's Save only writes the same value again.
			// Cancel is what undoes the pick.
			saveUpCloudpath();
		}
	}
	@Override
	public void onBackPressed() {
		// With an unsaved-looking change, back asks first; cancel restores the path held when
		// the screen opened.
		if(isChangedConfig)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.isSaveChange));
			builder.setTitle(getString(R.string.hint));
			builder.setPositiveButton(getString(R.string.save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {		
							saveUpCloudpath();
							ToastUtil.TextToast(VideoSettingActivity.this,
									getString(R.string.save_success), 2000);
							finish();
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SysApp.strVideoUploadPath = strOriginalPath;
							saveUpCloudpath();
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_setting_activity);
		llChoosePath = (LinearLayout) findViewById(R.id.ll_video_setting_choosepath);
		btnExit = (ImageView) findViewById(R.id.btn_album_setting_exit);
		tvFolderName = (TextView) findViewById(R.id.tv_folder_name);
		llChoosePath.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This snapshot is taken before leaving, so onActivityResult can tell whether the
				// returned path differs.
				strTempPath = SysApp.strVideoUploadPath;
				Intent intent = new Intent(VideoSettingActivity.this,
						MoveToNetActivity.class);
				startActivityForResult(intent, 1001);
			}
		});
		btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isChangedConfig)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoSettingActivity.this);
					builder.setMessage(getString(R.string.isSaveChange));
					builder.setTitle(getString(R.string.hint));
					builder.setPositiveButton(getString(R.string.save),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {		
									saveUpCloudpath();
									ToastUtil.TextToast(VideoSettingActivity.this,
											getString(R.string.save_success), 2000);
									finish();
								}
							});
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									SysApp.strVideoUploadPath = strOriginalPath;
									saveUpCloudpath();
									finish();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else
				{
					finish(); 
				}
			}
		});
		// The stored value is read from the current user's region. When it is null, the existing
		// static path is kept.
		Object path = SysApp.getSp().getKvOfRegion(
				SysApp.getCurrentUser(), "upVideolCloudPath");
		if (path != null) {
			SysApp.strVideoUploadPath = String.valueOf(path);
		}
		if(SysApp.strVideoUploadPath.equals("/") || SysApp.strVideoUploadPath.equals("")){
			tvFolderName.setText(getString(R.string.myCloud));
		}else{
			int charPos = SysApp.strVideoUploadPath.lastIndexOf('/');
			// When the only '/' is at index 0, as in "/Videos", the whole path is shown, which is
			// the same text the substring would give. A path without a slash, such as "Videos", is
			// also shown as is.
			if(charPos > 0){
				String uploadFolderName = SysApp.strVideoUploadPath.substring(charPos);
				tvFolderName.setText(uploadFolderName);
			}else{
				Log.d("dqq", "app.strUploadPath  ---------   "+SysApp.strVideoUploadPath);
				tvFolderName.setText(SysApp.strVideoUploadPath);
			}
		}
		// Resetting here means the save prompt only appears after a folder pick made on this
		// screen.
		isChangedConfig = false;
		strOriginalPath = SysApp.strVideoUploadPath;
	}


	/**
	 * Writes the shared upload path into the current user's region of the store.
	 */
	private void saveUpCloudpath() {
		SysApp.getSp().putKv2Region(SysApp.getCurrentUser(),
				"upVideolCloudPath",SysApp.strVideoUploadPath);
	}
}
