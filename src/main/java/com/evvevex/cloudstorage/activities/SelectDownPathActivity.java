/*
 * Lets the user browse external storage folders and choose one as the download directory. getData
 * lists only the non-hidden subdirectories of mDir as row maps, and each new MyAdapter rebuilds
 * fileItems from those rows in the same order. Tapping a row opens that folder. The OK button
 * stores the directory being shown in SysApp.downloadPath, saves it for the current user, and
 * closes the screen. The back button and the system back key climb one level at a time and close
 * the screen only at the entry directory.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDownPathActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private LinearLayout root_layout;
	private ListView lvShowFile;
	private TextView tvNowPath;
	private ImageView btnBack;
	private TextView btnSure;
	private List<Map<String, Object>> mData;
	private MyAdapter mAdapter;
	private ArrayList<ItemFileBean> fileItems = new ArrayList<ItemFileBean>();
	private String mDir = "";
	private String downPath = SysApp.downloadPath;// 当前选择的下载目录
	private ArrayList<ItemFileBean> selectFiles = new ArrayList<ItemFileBean>();
	private String strRootPath;// 入口目录
	private boolean isRun = true;

	@SuppressLint("SdCardPath")
	private List<Map<String, Object>> getData() {
		// Returns null when mDir cannot be listed, so callers replace the result with an empty
		// list before building an adapter.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File f = new File(mDir);
		File[] files = f.listFiles();
		if (files == null) {
			list = null;
			return list;
		}
		Arrays.sort(files);
		// The parent row appears only for paths under /mnt/ other than /sdcard; its path is the
		// parent directory, so tapping it climbs one level.
		if (!mDir.equals("/sdcard") && mDir.startsWith("/mnt/")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "Back to ../");
			map.put("info", f.getParent());
			map.put("img", R.drawable.folder);
			list.add(map);
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Plain files and names starting with '.' are skipped, so every row shows the
				// folder icon.
				if (files[i].isDirectory()
						&& !files[i].getName().startsWith(".")) {
					Map<String, Object> map = new HashMap<String, Object>();
					ItemFileBean bean = new ItemFileBean();

					map.put("title", files[i].getName());
					bean.setFilename(files[i].getName());
					map.put("info", files[i].getPath());
					bean.setFilepath(files[i].getPath());
					map.put("img", R.drawable.folder);
					bean.setFolder(true);
					list.add(map);
					fileItems.add(bean);
				}

			}
		}

		return list;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_ok:
			// The directory currently shown becomes the download path, not a tapped row, and
			// nothing is written when it already matches the saved one.
			if (!SysApp.downloadPath.equals(mDir)) {
				SysApp.downloadPath = mDir;
				// The static field is updated first so this process sees the new path at once; the
				// value is then stored with the current user and key "downloadPath".
				SysApp.getSp().putKv2Region(SysApp.getCurrentUser(),
						"downloadPath", mDir);
			}
			finish();
			break;
		case R.id.passdoc_back:
			// mDir must contain a '/', otherwise substring(0, -1) throws.
			String backPath = mDir.substring(0, mDir.lastIndexOf('/'));
			boolean isContain = strRootPath.contains(backPath);
			// The screen closes when the parent lies above the root, that is, when it is a
			// substring of the root other than the root itself. Example with root
			// /storage/emulated/0: from /storage/emulated/0/Music/Rock the parent
			// /storage/emulated/0/Music is not contained in the root, so the list moves up
			// instead.
			if (!strRootPath.equals(backPath) & isContain) {
				finish();
				return;
			} else {
				mDir = backPath;
				tvNowPath.setText(mDir);
				mData = getData();
				if (mData == null) {
					mData = new ArrayList<Map<String, Object>>();
				}
				MyAdapter adapter = new MyAdapter(this);
				lvShowFile.setAdapter(adapter);
			}
			break;
		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_down_path_activity);
		// selectFiles starts empty each time the screen is created.
		selectFiles.clear();
		// The external storage path is both the starting directory and the limit that the back
		// handling compares against.
		mDir = Environment.getExternalStorageDirectory().getPath();
		strRootPath = mDir;
		tvNowPath = (TextView) findViewById(R.id.tv_passdoc_now_path);
		tvNowPath.setText(mDir);
		btnBack = (ImageView) findViewById(R.id.passdoc_back);
		btnBack.setOnClickListener(this);
		btnSure = (TextView) findViewById(R.id.btn_ok);
		btnSure.setOnClickListener(this);
		lvShowFile = (ListView) findViewById(R.id.passdoc_listview);
		mData = getData();
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
		}
		mAdapter = new MyAdapter(this);
		lvShowFile.setAdapter(mAdapter);
		lvShowFile.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every row built by getData carries the folder icon, so a tap opens the row's path, which
		// for the parent row is the directory above.
		if ((Integer) mData.get(position).get("img") == R.drawable.folder) {
			mDir = (String) mData.get(position).get("info");
			tvNowPath.setText(mDir);
			mData = getData();
			if (mData == null) {
				mData = new ArrayList<Map<String, Object>>();
			}
			MyAdapter adapter = new MyAdapter(this);
			lvShowFile.setAdapter(adapter);
		} else {
			ItemFileBean fileItem = (ItemFileBean) parent
					.getItemAtPosition(position);
			if (fileItem.isSelecteded()) {
				fileItem.getIvChecked().setImageResource(
						R.drawable.disk_passdoc_checkbox);
				fileItem.setChecked(false);
				selectFiles.remove(fileItem);
			} else {
				fileItem.getIvChecked().setImageResource(
						R.drawable.disk_passdoc_checkbox_checked);
				fileItem.setChecked(true);
				selectFiles.add(fileItem);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Same rule as the back button in onClick, so both ways out stop at the entry directory.
		String backPath = mDir.substring(0, mDir.lastIndexOf('/'));
		boolean isContain = strRootPath.contains(backPath);
		if (!strRootPath.equals(backPath) & isContain) {
			super.onBackPressed();
		} else {
			mDir = backPath;
			tvNowPath.setText(mDir);
			mData = getData();
			if (mData == null) {
				mData = new ArrayList<Map<String, Object>>();
			}
			MyAdapter adapter = new MyAdapter(this);
			lvShowFile.setAdapter(adapter);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater li;

		private boolean isSelectAll;

		public MyAdapter(Context context) {
			li = LayoutInflater.from(context);
			// Rebuilding the outer fileItems keeps bean positions aligned with mData for getItem.
			fileItems = new ArrayList<ItemFileBean>();
			int count = mData.size();
			for (int i = 0; i < count; i++) {
				ItemFileBean ifb = new ItemFileBean();
				if ((Integer) mData.get(i).get("img") == R.drawable.folder) {
					ifb.setFolder(true);
				} else {
					ifb.setFolder(false);
				}
				String filename = (String) mData.get(i).get("title");
				ifb.setFilename(filename);
				String filepath = (String) mData.get(i).get("info");
				ifb.setFilepath(filepath);
				fileItems.add(ifb);
			}

		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return fileItems.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemFileBean ifb = fileItems.get(position);
			// A fresh row is inflated on every call, and convertView is ignored.
			convertView = li.inflate(R.layout.up_doc_item, null);
			ImageView ivImg = (ImageView) convertView.findViewById(R.id.img);
			ivImg.setImageResource((Integer) mData.get(position).get("img"));
			if ((Integer) mData.get(position).get("img") == R.drawable.folder) {
				ifb.setFolder(true);
			} else {
				ifb.setFolder(false);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			String filename = (String) mData.get(position).get("title");
			tvTitle.setText(filename);
			ifb.setFilename(filename);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.info);
			tvInfo.setVisibility(View.GONE);
			String filepath = (String) mData.get(position).get("info");
			ifb.setFilepath(filepath);
			ImageView ivChecked = (ImageView) convertView
					.findViewById(R.id.iv_checked);
			// The checkbox stays hidden on every row, because this screen chooses a directory by
			// showing it rather than by ticking rows.
			ivChecked.setVisibility(View.INVISIBLE);
			ifb.setIvChecked(ivChecked);
			fileItems.set(position, ifb);
			return convertView;
		}
	}

}
