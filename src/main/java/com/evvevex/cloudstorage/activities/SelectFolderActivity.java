/*
 * Lets the user choose which local photo and video folders are backed up automatically. onCreate
 * shows a spinner, then a worker thread builds the folder list from MediaStore and seeds
 * tmpBackUpFolder from SysApp.autoBackUpFolderPath. A handler message with what 1 fills the grid
 * on the UI thread. Grid taps toggle folders in tmpBackUpFolder. The OK button writes that
 * selection into SysApp.autoBackUpFolderPath and the current user's preferences, then calls
 * AutoBackUpTask.updataPath on another thread.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AutoUpLoadFolderBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.view.adapter.SelectFolderAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectFolderActivity extends BaseActivity {

	private GridView gridView;
	/**
	 * Every folder found by getAllFolder; the worker thread replaces the whole list, and the click
	 * handler indexes it by grid position.
	 */
	private List<AutoUpLoadFolderBean> folderBeans = new ArrayList<AutoUpLoadFolderBean>();
	/**
	 * Working selection, matched by path. It starts as the saved backup paths and is copied back
	 * to SysApp only when OK is pressed.
	 */
	private List<AutoUpLoadFolderBean> tmpBackUpFolder = new ArrayList<AutoUpLoadFolderBean>();

	private ImageView bnBack;
	private TextView bnOK;
	private Context ctx;
	private ProgressBar waitBar;

	private SelectFolderAdapter selectFolderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_folder);

		init();

		// The MediaStore queries and thumbnail decoding run off the UI thread; the handler message
		// is what hands both lists back.
		new Thread() {
			@Override
			public void run() {

				folderBeans = getAllFolder();

				for (String path : SysApp.autoBackUpFolderPath) {
					AutoUpLoadFolderBean fb = new AutoUpLoadFolderBean();
					fb.path = path;

					// Saved entries carry only a path, so the display name is the text after the
					// last slash, e.g. "photo:/sdcard/DCIM/Camera" gives "Camera".
					fb.foldername = path.substring(path.lastIndexOf("/") + 1);
					tmpBackUpFolder.add(fb);
				}

				Message msg = new Message();
				msg.what = 1;

				handler.sendMessage(msg);

			}
		}.start();

	}

	/**
	 * This handler is created with the activity on the UI thread, so the spinner and grid are
	 * touched there, and only after the worker has filled both lists.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			waitBar.setVisibility(View.GONE);
			selectFolderAdapter = new SelectFolderAdapter(ctx, folderBeans);
			gridView.setAdapter(selectFolderAdapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The position indexes folderBeans directly because the adapter was built from
					// that same list.
					setTmpBackUpFolder(folderBeans.get(position));
					selectFolderAdapter.setChickPosititon(position);
				}

			});
		}
	};

	private void init() {
		waitBar = (ProgressBar) findViewById(R.id.waitBar);
		waitBar.setVisibility(View.VISIBLE);
		gridView = (GridView) findViewById(R.id.select_folder_gv);

		bnBack = (ImageView) findViewById(R.id.select_folder_back);
		bnOK = (TextView) findViewById(R.id.select_ok);
		ctx = this;

		bnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		bnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// saveBackUpFolder runs synchronously first, so the SysApp path list is already
				// replaced when the update thread starts.
				saveBackUpFolder();

				new Thread() {
					@Override
					public void run() {
						AutoBackUpTask.getInstance(ctx).updataPath();
					}
				}.start();
				finish();

			}
		});

	}

	/**
	 * 切换文件夹在临时选择中的状态
	 */
	public void setTmpBackUpFolder(AutoUpLoadFolderBean afb) {
		String path = afb.path;
		// A null or empty path is ignored, so such a folder can never enter the selection.
		if (path == null || path.length() <= 0) {
			return;
		}
		boolean isDel = false;
		// Every entry with the same path is removed, duplicates included; the folder is added only
		// when none was found, so each tap acts as a toggle.
		for (Iterator iterator = tmpBackUpFolder.iterator(); iterator.hasNext();) {

			AutoUpLoadFolderBean fb = (AutoUpLoadFolderBean) iterator.next();

			if (fb.path.equals(path)) {
				isDel = true;
				iterator.remove();
			}

		}

		if (!isDel) {
			tmpBackUpFolder.add(afb);
		}

	}

	/**
	 * 保存自动备份的文件夹
	 */
	private void saveBackUpFolder() {

		// The shared path list is cleared and the current user's preference entry for each listed
		// folder name is removed before the selection is re-added, so deselected folders drop out
		// of both.
		SysApp.autoBackUpFolderPath.clear();
		for (AutoUpLoadFolderBean fb : folderBeans) {
			SysApp.getSp().remove(SysApp.getCurrentUser(), fb.foldername);
		}

		for (AutoUpLoadFolderBean folder : tmpBackUpFolder) {

			SysApp.autoBackUpFolderPath.add(folder.path);
			SysApp.getSp().putMultiKv2Region(SysApp.getCurrentUser(),
					new String[][] { { folder.foldername, folder.path }, });

		}

	}

	/**
	 * Returns one bean per media folder: photo folders first when SysApp.isBackUpPhoto is set,
	 * then video folders when SysApp.isBackUpVideo is set; with both off the list is empty.
	 */
	private ArrayList<AutoUpLoadFolderBean> getAllFolder() {
		// The provider places the selection inside parentheses in its WHERE clause. This text
		// closes that parenthesis, appends GROUP BY bucket_display_name, and turns the provider's
		// closing parenthesis into an SQL comment, giving one row per folder.
		String selection = " 0==0" + ") group by " + "bucket_display_name"
				+ " --(";

		ArrayList<AutoUpLoadFolderBean> list = new ArrayList<AutoUpLoadFolderBean>();
		Cursor cursor = null;

		ContentResolver cr = getContentResolver();
		if (SysApp.isBackUpPhoto) {
			// The count column comes last, at index 5, which is why it is read by position. The
			// other columns come from one file of the group, which supplies the sample name, path
			// and thumbnail.
			String[] photoProjection = {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATA,
					"count(" + MediaStore.Images.ImageColumns._ID + ")", };

			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					photoProjection, selection, null, "");

			while (cursor.moveToNext()) {
				AutoUpLoadFolderBean pf = new AutoUpLoadFolderBean();
				pf.count = cursor.getInt(5);// 文件夹的图片数量
				pf.folderId = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
				pf.foldername = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				pf.fileId = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				pf.finaName = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				String path = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

				// The file name is cut off to get the folder, and the type prefix keeps photo and
				// video entries for the same directory apart, e.g. "/sdcard/DCIM/a.jpg" becomes
				// "photo:/sdcard/DCIM".
				pf.path = "photo:" + path.substring(0, path.lastIndexOf("/"));
				BitmapFactory.Options options = new BitmapFactory.Options();
				pf.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, pf.fileId,
						MediaStore.Images.Thumbnails.MICRO_KIND, options);
				pf.type = "photo";
				list.add(pf);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (SysApp.isBackUpVideo) {

			String[] videoProjection = {
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATA,
					"count(" + MediaStore.Images.ImageColumns._ID + ")", };

			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					videoProjection, selection, null, "");

			while (cursor.moveToNext()) {
				AutoUpLoadFolderBean pf = new AutoUpLoadFolderBean();
				pf.count = cursor.getInt(5);// 文件夹的视频数量
				pf.folderId = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
				pf.foldername = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
				pf.finaName = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				String path = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DATA));

				pf.path = "video:" + path.substring(0, path.lastIndexOf("/"));
				// Video thumbnails are decoded from the sample file's path, because no file id is
				// read for videos.
				pf.bitmap = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MICRO_KIND);
				pf.type = "video";
				list.add(pf);

			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return list;
	}

}
