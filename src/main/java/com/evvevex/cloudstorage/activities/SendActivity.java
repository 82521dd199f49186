/*
 * Receives content shared from other apps and queues it for upload to the cloud drive. onCreate
 * turns the share intent into either a list of content URIs or, for plain text, a temporary .txt
 * file. It then drops any item that resolves into the app's own data directory and shows the first
 * item's name with the current target folder. The target folder lives in the static
 * SysApp.sendToCloudPath; the folder picker changes it, and it is read again when the upload is
 * queued. Pressing start hands the work to one background thread and closes the screen at once, so
 * hashing and task creation finish after the activity is gone.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传其他应用分享文件功能
 */
public class SendActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout mLl_file_name;
	private TextView mTv_up_folder_name;
	private LinearLayout mLl_up_path;
	private ImageView mIv_icon;
	private TextView mTv_select_file_name;
	private TextView mStart_up;

	/** 向网盘上传的文件路径 sharePath */
	private String filePath;
	/** 普通文件uri */
	private ArrayList<Uri> uris = null;
	private CommonLog log = LogFactory.createLog("SendActivity");
	/** 文件类型 */
	private String mine_type = "";

	private Context mContext;
	/** 文本内容 */
	private String text_context = "";
	/** 文件名称,包含后缀名 */
	private String file_name = "";
	/** 文本生成为txt文件后的临时路径 */
	private String temppath = "";

	/**
	 * A single thread runs upload preparation in submission order; shutdown in onDestroy still
	 * lets already-submitted work run, so an upload queued just before the screen closes is not
	 * dropped.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * 设置上传到网盘的目标路径
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 2001, the folder picker started in onClick, updates
		// the target; cancelled picks and other codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 2001:
					setUpPath(data.getStringExtra("choose_path"));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.send_activity);
		Intent intent = getIntent();
		// A multi-item share carries a list under EXTRA_STREAM; a single-item share carries one
		// Uri instead, and a text share carries neither, which the branch below tells apart.
		uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		/** uri为空,是文本,或者单文件 */
		if (uris == null) {
			Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
			if (uri != null) {
				// 分享为单文件
				uris = new ArrayList<Uri>();
				uris.add(uri);
			} else {
				// 分享内容为文本
				mine_type = "text";
				text_context = intent.getExtras().getString("android.intent.extra.TEXT");

				if (!TextUtils.isEmpty(text_context)) {
					try {
						// The name uses whole seconds, e.g. 1700000000123 ms gives
						// myfile_1700000000.txt, so two text shares in the same second map to one
						// path; the old file is deleted first so the new text replaces it instead
						// of being appended. If the text is empty or null nothing is written and
						// temppath stays empty.
						temppath = SysApp.LOCAL_ROOT_FLODER + "/temp/myfile_"
								+ System.currentTimeMillis() / 1000 + ".txt";
						File file = new File(temppath);
						File parentFile = file.getParentFile();
						if (!parentFile.exists()) {
							parentFile.mkdirs();
						}
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						FileWriter outStream = new FileWriter(file, true);
						outStream.write(text_context);
						outStream.flush();
						outStream.close();
						log.i("text_path:" + temppath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// Any write failure closes the screen without queuing anything.
						finish();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						finish();
						return;
					}
				}
			}
		}
		// Text shares skip this filter because uris stays null for them.
		if (uris != null) {
			Iterator<Uri> it = uris.iterator();
			while (it.hasNext()) {
				String sourcePath = StringUtil.getPath(this, it.next());
				// URIs that cannot be resolved to a path are kept here and skipped later in
				// startUpFiles; if every item is removed the screen closes with nothing queued.
				if (sourcePath != null && isAppPrivateFile(sourcePath)) {
					it.remove();
				}
			}
			if (uris.isEmpty()) {
				finish();
				return;
			}
		}
		mContext = this;
		this.bindViews();
		// 获取分享的文件路径,获取文件名显示
		if (mine_type.equals("text")) {
			filePath = temppath;
		} else {
			// Only the first item's name is shown, even when several files are shared.
			filePath = StringUtil.getPath(mContext, uris.get(0));
		}
		if (filePath != null) {
			// Shows the part after the last '/', e.g. "/sdcard/DCIM/a.jpg" shows "a.jpg"; a path
			// with no '/' is shown whole because lastIndexOf returns -1.
			mTv_select_file_name.setText(filePath.substring(filePath
					.lastIndexOf("/") + 1));
		}

		// "/" is shown as the user's own cloud label; any other saved path is shown in full here,
		// while setUpPath shows only its last segment.
		if (SysApp.sendToCloudPath.equals("/")) {
			mTv_up_folder_name.setText(this.getString(R.string.myCloud));
		} else {
			mTv_up_folder_name.setText(SysApp.sendToCloudPath);
		}
	}

	/**
	 * 判断文件是否位于本应用的私有数据目录内
	 */
	private boolean isAppPrivateFile(String path) {
		try {
			// Both paths are made canonical so ".." segments and symbolic links cannot hide a
			// location inside the data directory.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so a sibling such as "/data/data/com.appx" does not match
			// a data directory "/data/data/com.app".
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If either path cannot be resolved, the file counts as private and is dropped from
			// the share.
			return true;
		}
	}

	/**
	 * 离线检测
	 * */
	@Override
	public void onResume() {
		// With no logged-in user the login screen opens on top with from=2; this activity still
		// goes on to resume.
		if (SysApp.getCurrentUser() == null) {
			Intent i = new Intent(this, LoginMainActivity.class);
			i.putExtra("from", 2);
			startActivity(i);
		}
		super.onResume();
	}

	private void bindViews() {
		this.mLl_file_name = (LinearLayout) findViewById(R.id.ll_file_name);
		this.mTv_up_folder_name = (TextView) findViewById(R.id.tv_up_folder_name);
		this.mLl_up_path = (LinearLayout) findViewById(R.id.ll_up_path);
		this.mIv_icon = (ImageView) findViewById(R.id.iv_icon);
		this.mTv_select_file_name = (TextView) findViewById(R.id.tv_select_file_name);
		this.mStart_up = (TextView) findViewById(R.id.start_up);

		this.mLl_up_path.setOnClickListener(this);
		this.mStart_up.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.ll_up_path:
				Intent i = new Intent(this, MoveToNetActivity.class);
				i.putExtra("pass_status", 1);
				// Request code 2001 is the one onActivityResult checks before applying the chosen
				// folder.
				startActivityForResult(i, 2001);
				break;
			case R.id.start_up:
				// The text or file branch is chosen from mine_type set in onCreate; these fields
				// are read on the executor thread after the activity has already finished.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						if (mine_type.equals("text")) {
							startUpTextfile(filePath);
						} else {
							startUpFiles(uris);
						}
					}
				});
				ToastUtil.TextToast(mContext, R.string.addUpTask,
						2000);
				finish();
				overridePendingTransition(R.anim.cloud_menu_bottom_in,
						R.anim.cloud_menu_bottom_out);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置上传路径
	 *
	 * @param path
	 */
	private void setUpPath(String path) {
		// "/" stands for the user's own root and "" for the public area, each shown with a fixed
		// label; otherwise only the last segment is shown, e.g. "/docs/work" shows "work".
		if (path.equals("/")) {
			this.mTv_up_folder_name.setText(this
					.getString(R.string.myCloud));
		} else if (path.equals("")) {
			this.mTv_up_folder_name.setText(this
					.getString(R.string.publiccloud));
		} else {

			String strTargetFolder = path
					.substring(path.lastIndexOf('/') + 1);
			this.mTv_up_folder_name.setText(strTargetFolder);
		}
		// The choice goes into SysApp.sendToCloudPath, which the upload methods read, and is saved
		// under the current user's region only when it differs, so picking the same folder again
		// writes nothing.
		if (!path.equals(SysApp.sendToCloudPath)) {
			SysApp.sendToCloudPath = path;
			// 保存目标路径
			SysApp.getSp().putKv2Region(SysApp.getCurrentUser(),
					"send2CloudPath", path);
		}
	}

	/**
	 * 上传多个普通文件类型
	 */
	private void startUpFiles(ArrayList<Uri> uris) {
		// Builds one FileBean per resolvable URI, all aimed at the current target folder in the
		// ready-to-upload state, then hands the whole list to TaskManager in one call; if no URI
		// resolves, an empty list is still passed.
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		Iterator<Uri> it = uris.iterator();
		while (it.hasNext()) {
			Uri uri = it.next();
			String sourcePath = StringUtil.getPath(mContext, uri);
			if (sourcePath == null) {
				continue;
			}
			FileBean file = new FileBean();
			file.setSourcePath(sourcePath);
			String name = sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
			file.setFileName(name);
			file.setTargetpath(SysApp.sendToCloudPath);
			file.setFileType(StringUtil.getFileTypeByPath(mContext, sourcePath));
			file.setUserName(SysApp.getCurrentUser());
			file.setFileStatus(CommConst.FILE_STATUS_READY_UP);
			try {
				/**
				 * 将值转为小写.
				 */
				String fileHash = StringUtil.getFileSHA(sourcePath).toLowerCase(Locale.getDefault());
				file.setStrHashcode(fileHash);
			} catch (IOException e) {
				e.printStackTrace();
			}
			files.add(file);
		}
		TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_UP);
		// After queuing, a broadcast on this action with status 1011 notifies receivers registered
		// for transfer changes.
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1011);
		sendBroadcast(intent);
	}

	/**
	 * 上传文本文件
	 */
	private void startUpTextfile(String path) {
		// Same steps as startUpFiles for a single file, except the type is fixed to the document
		// type instead of derived from the path.
		FileBean file = new FileBean();
		file.setSourcePath(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		file.setFileName(name);
		file.setTargetpath(SysApp.sendToCloudPath);
		file.setFileType(CommConst.FILE_TYPE_DOC);
		file.setUserName(SysApp.getCurrentUser());
		file.setFileStatus(CommConst.FILE_STATUS_READY_UP);
		try {
			/**
			 * 将值转为小写
			 */
			String fileHash = StringUtil.getFileSHA(path).toLowerCase(
					Locale.getDefault());
			file.setStrHashcode(fileHash);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		files.add(file);
		TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_UP);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1011);
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.cloud_menu_bottom_in,
				R.anim.cloud_menu_bottom_out);
	}

	@Override
	protected void onDestroy() {
		// shutdown accepts no new tasks but lets the pending upload task complete.
		executor.shutdown();
		super.onDestroy();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message falls to the default case and is ignored.
			switch (msg.what) {
				default:
					break;
			}
		}

	};
}
