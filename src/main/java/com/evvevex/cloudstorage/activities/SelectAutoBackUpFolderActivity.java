/*
 * Lets the user choose which photo and video folders are backed up automatically and starts that
 * backup. On start a background thread reads every media folder from MediaStore and loads the
 * currently saved folders from SysApp.autoBackUpFolderPath; the handler then builds the grid on
 * the UI thread. Taps toggle folders in tmpBackUpFolder, and pressing OK writes that set to SysApp
 * and the per-user store, then runs AutoBackUpTask on another thread. That thread reports the
 * result to the handler through message codes.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FolderBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.SelectAutoBackFolderAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择自动备份文件夹的界面
 * */
public class SelectAutoBackUpFolderActivity extends BaseActivity {
	private GridView gridView;
	private SelectAutoBackFolderAdapter selectFolderAdapter;
	private List<FolderBean> folderBeans = new ArrayList<FolderBean>();
	private Context ctx;
	private ImageView bnBack;
	private TextView bnOK;
	// 未保存之前保存的选中的自动备份文件夹集合。
	private List<FolderBean> tmpBackUpFolder = new ArrayList<FolderBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_auto_backup_folder);
		ctx = this;
		init();
		// 获取所有文件夹信息
		new Thread() {
			@Override
			public void run() {
				// The MediaStore queries and thumbnail loading run off the UI thread; the grid is
				// only built once message 1 arrives.
				folderBeans = getAllFolder();
				for (String string : SysApp.autoBackUpFolderPath) {
					FolderBean fb = new FolderBean();
					fb.path = string;
					// The folder name is the text after the last slash, e.g.
					// "photo:/sdcard/DCIM/Camera" gives "Camera".
					fb.foldername = string.substring(string
							.lastIndexOf("/") + 1);
					tmpBackUpFolder.add(fb);
				}
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void init() {
		// Shown with no delay while folders load; the handler's message 1 closes it.
		DialogUtil.dialogDelayShow(ctx, "", 0);
		gridView = (GridView) findViewById(R.id.select_folder_gv);
		bnBack = (ImageView) findViewById(R.id.select_folder_back);
		bnOK = (TextView) findViewById(R.id.select_ok);
		bnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.dialogDelayShow(ctx, "", 500,
						new DialogUtil.onCancelDialogListener() {
							@Override
							public void cancelDialog() {
								// Cancelling the dialog sets isStopUp on the shared AutoBackUpTask
								// instance so the running upload can stop.
								DialogUtil.cancelDialog();
								AutoBackUpTask.getInstance(ctx).isStopUp = true;
							}
						});
				// The selection is saved first, so the task's updataPath and startAutoUpload read
				// the new folder list.
				saveBackUpFolder();
				// 异步备份所有文件
				new Thread() {
					@Override
					public void run() {
						AutoBackUpTask.getInstance(ctx).updataPath();
						int size = AutoBackUpTask.getInstance(ctx)
								.startAutoUpload();
						Message msg = new Message();
						// startAutoUpload's result is mapped to a message: -1 becomes -1
						// (cancelled), 0 becomes 0 (success), any other value becomes 2 (backup
						// running).
						if (size == -1) {
							msg.what = -1;
						} else if (size == 0) {
							msg.what = 0;
						} else {
							msg.what = 2;
						}
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
	}

	/**
	 * Toggles a folder: any stored entries with the same path are all removed, otherwise the
	 * folder is added. For example, tapping "photo:/sdcard/DCIM" twice adds it and then removes
	 * it. Folders with an empty path are ignored.
	 */
	public void setTmpBackUpFolder(FolderBean afb) {
		String path = afb.path;
		if (!TextUtils.isEmpty(path)) {
			boolean isDel = false;
			Iterator<FolderBean> iter = tmpBackUpFolder.iterator();
			while (iter.hasNext()) {
				FolderBean os = iter.next();
				if (os.path.equals(path)) {
					isDel = true;
					iter.remove();
				}
			}
			if (!isDel) {
				tmpBackUpFolder.add(afb);
			}
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 comes from the folder-loading thread; -1, 0 and 2 come from the backup
			// thread. Each of these cases closes the progress dialog.
			switch (msg.what) {
			case -1:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(getApplicationContext(),
						getString(R.string.cancelOper), 2000);
				break;
			case 0:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(getApplicationContext(),
						getString(R.string.backUpSuccess), 2000);
				break;
			case 1:
				DialogUtil.cancelDialog();
				selectFolderAdapter = new SelectAutoBackFolderAdapter(ctx,
						folderBeans);
				gridView.setAdapter(selectFolderAdapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The list and the adapter share the same positions, because the adapter
						// was built from folderBeans.
						setTmpBackUpFolder(folderBeans.get(position));
						selectFolderAdapter.setChickPosititon(position);
					}
				});
				break;
			case 2:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(getApplicationContext(),
						getString(R.string.backUping), 2000);
				break;
			default:
				break;
			}
		}

	};

	private void saveBackUpFolder() {
		// The global list is rebuilt from scratch, so any folder that is no longer selected drops
		// out.
		SysApp.autoBackUpFolderPath.clear();

		// 从配置中移除所有文件夹之前的备份记录
		for (FolderBean fb : folderBeans) {
			if (!TextUtils.isEmpty(fb.foldername)) {
				SysApp.getSp().remove(SysApp.getCurrentUser(), fb.foldername);
			}
		}
		for (FolderBean folder : tmpBackUpFolder) {
			SysApp.autoBackUpFolderPath.add(folder.path);
			// Each selected folder is stored as a folder name to path pair in the current user's
			// region.
			SysApp.getSp().putMultiKv2Region(
					SysApp.getCurrentUser(),
					new String[][] { new String[] { folder.foldername,
							folder.path } });
		}
	}

	/**
	 * 获取所有文件夹
	 */
	private ArrayList<FolderBean> getAllFolder() {
		// 借助 selection 拼接出 group by，按文件夹分组
		String select = " 0==0) group by bucket_display_name --(";
		ArrayList<FolderBean> list = new ArrayList<FolderBean>();
		ContentResolver cr = getContentResolver();
		// Photo and video folders are added only when their SysApp backup flag is set; with both
		// off the list is empty.
		if (SysApp.isBackUpPhoto) {
			{
				String[] projection = { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA, "count(" + MediaStore.Images.Media._ID + ")" };
				Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						select, null, "");
				while (c.moveToNext()) {
					FolderBean pf = new FolderBean();
					// Column 5 is the count(_ID) projection entry, i.e. the number of files in the
					// bucket.
					pf.count = c.getInt(5);
					pf.folderId = c.getString(c
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					pf.foldername = c.getString(c
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					pf.fileId = c
							.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
					pf.fileName = c.getString(c
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = c.getString(c
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// The path keeps only the directory of the row's file, prefixed with the media
					// type, e.g. "/sdcard/DCIM/Camera/a.jpg" gives "photo:/sdcard/DCIM/Camera".
					int firstIndex = path.lastIndexOf("/");
					pf.path = "photo" + ":"
							+ path.substring(0, firstIndex);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The thumbnail of that single file stands for the folder in the grid.
					pf.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, pf.fileId,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
					pf.type = "photo";
					list.add(pf);
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		if (SysApp.isBackUpVideo) {
			{
				String[] projection = {MediaStore.Video.Media.BUCKET_ID,
						MediaStore.Video.Media.BUCKET_ID,
						MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Video.Media.DATA, "count(" + MediaStore.Video.Media._ID + ")" };
				Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
						select, null, "");
				while (c.moveToNext()) {
					FolderBean pf = new FolderBean();
					pf.count = c.getInt(5);
					pf.folderId = c.getString(c
							.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
					pf.foldername = c.getString(c
							.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
					pf.fileName = c.getString(c
							.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					String path = c.getString(c
							.getColumnIndex(MediaStore.Video.Media.DATA));
					int firstIndex = path.lastIndexOf("/");
					pf.path = "video" + ":"
							+ path.substring(0, firstIndex);
					
					// Video thumbnails are built from the file path instead of a MediaStore id.
					pf.bitmap = ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Images.Thumbnails.MICRO_KIND);
					pf.type = "video";
					list.add(pf);
				}
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return list;
	}
}
