/*
 * Lets the user browse external storage from its entry directory and pick one file, then hands
 * that file's path back to the caller. getData turns the listing of mDir into row maps holding the
 * name ("title"), the path ("info") and the icon ("img"). Each MyAdapter built after a listing
 * rebuilds the shared fileItems list from mData, so bean positions match row positions. A row tap
 * either enters a folder or toggles a file's check mark and records its path in filePath, which
 * the confirm button returns under the extra "filepath" with RESULT_OK. The back button and the
 * system back key climb one directory at a time and close the screen only at the entry directory.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBtActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView lvShowFile;
	private TextView tvNowPath;
	private ImageView btnBack;
	private TextView btnSure;
	private List<Map<String, Object>> mData;
	private MyAdapter mAdapter;
	/**
	 * Replaced by every MyAdapter constructor; getItem and onItemClick read whichever list was
	 * built last, so its order must match mData.
	 */
	private ArrayList<ItemFileBean> fileItems = new ArrayList<ItemFileBean>();
	private String mDir = "";
	/**
	 * Path of the file checked last; empty means nothing is selected, and confirm then only shows
	 * a toast.
	 */
	private String filePath = "";
	private String strRootPath;// 入口目录

	@SuppressLint("SdCardPath")
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File f = new File(mDir);
		File[] files = f.listFiles();
		if (files == null) {
			list = null;
			return list;
		}
		Arrays.sort(files);
		// The parent row is added only for paths under /mnt/ other than /sdcard; because its icon
		// is the folder icon, tapping it goes through the folder branch of onItemClick and opens
		// the parent path held in "info".
		if (!mDir.equals("/sdcard") && mDir.startsWith("/mnt/")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "Back to ../");
			map.put("info", f.getParent());
			map.put("img", R.drawable.folder);
			list.add(map);
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				ItemFileBean bean = new ItemFileBean();
				map.put("title", files[i].getName());
				bean.setFilename(files[i].getName());
				map.put("info", files[i].getPath());
				bean.setFilepath(files[i].getPath());
				if (files[i].isDirectory()) {
					map.put("img", R.drawable.folder);
					bean.setFolder(true);
				} else {
					map.put("img", R.drawable.ex_doc);
					bean.setFolder(false);
				}
				list.add(map);
				// These beans are dropped as soon as the caller builds a new MyAdapter, which
				// replaces fileItems.
				fileItems.add(bean);
				Log.d("dqq", "fileItems   ====   " + fileItems.size());
			}
		}

		return list;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.passdoc_back:
			if (onBack()) {
				finish();
			}
			break;
		case R.id.btn_sure:
			// Confirm succeeds only after a file has been checked.
			if (filePath.length() > 0) {
				Intent i = new Intent();
				i.putExtra("filepath", filePath);
				setResult(RESULT_OK, i);
				finish();
			} else {
				ToastUtil.TextToast(
						SelectBtActivity.this.getApplicationContext(),
						getString(R.string.chooseFiletoUp), 2000);
			}
			break;
		}
	}

	// Goes up one directory; returns true when already at the entry directory
	private boolean onBack() {
		boolean isFinish = true;
		// mDir must contain a '/', otherwise substring(0, -1) throws.
		int pos = mDir.lastIndexOf('/');
		String backPath = mDir.substring(0, pos);
		boolean isContain = strRootPath.contains(backPath);
		// Example with root /storage/emulated/0: from /storage/emulated/0/Download the parent
		// equals the root, so the list moves up and false is returned. From the root itself the
		// parent /storage/emulated is contained in the root but not equal to it, so nothing
		// changes and true tells the caller to close.
		if (strRootPath.equals(backPath) | !isContain) {
			mDir = backPath;
			tvNowPath.setText(mDir);
			mData = getData();
			if (mData == null) {
				mData = new ArrayList<Map<String, Object>>();
			}
			MyAdapter adapter = new MyAdapter(this);
			lvShowFile.setAdapter(adapter);
			isFinish = false;
		}
		return isFinish;
	}

	/**
	 * Maps message codes to outcomes: 0 shows the network-unavailable toast, 1 carries a task
	 * count in obj and closes the screen when it is positive, and 2 closes it outright.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtil.TextToast(SelectBtActivity.this
						.getApplicationContext(), getString(R.string.net_cannot_use), 2000);
				break;
			case 1:
				// obj must print as an integer, or Integer.valueOf throws NumberFormatException.
				int taskcount = Integer.valueOf(String.valueOf(msg.obj));
				if (taskcount > 0) {
					ToastUtil.TextToast(SelectBtActivity.this
							.getApplicationContext(), getString(R.string.addUpTask), 2000);
					finish();
				} else {
					ToastUtil.TextToast(SelectBtActivity.this
							.getApplicationContext(), getString(R.string.chooseFiletoUp), 2000);
				}

				break;
			case 2:
				finish();
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_bt_activity);
		// The external storage path is both the starting directory and the climb limit used by
		// onBack.
		mDir = Environment.getExternalStorageDirectory().getPath();
		strRootPath = mDir;
		tvNowPath = (TextView) findViewById(R.id.tv_passdoc_now_path);
		tvNowPath.setText(mDir);
		btnBack = (ImageView) findViewById(R.id.passdoc_back);
		btnBack.setOnClickListener(this);
		btnSure = (TextView) findViewById(R.id.btn_sure);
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
		// Rows are told apart by icon id: folders, including the parent row, navigate, while
		// ex_doc rows toggle selection.
		if ((Integer) mData.get(position).get("img") == R.drawable.folder) {
			mDir = (String) mData.get(position).get("info");
			tvNowPath.setText(mDir);
			mData = getData();
			if (mData == null) {
				mData = new ArrayList<Map<String, Object>>();
			}
			MyAdapter adapter = new MyAdapter(this);
			lvShowFile.setAdapter(adapter);
		} else if((Integer) mData.get(position).get("img") == R.drawable.ex_doc){
			// The bean comes from fileItems, and its checkbox view was stored by the latest
			// getView for this row, so the image can change without rebinding.
			ItemFileBean fileItem = (ItemFileBean) parent
					.getItemAtPosition(position);
			if (fileItem.isSelecteded()) {
				fileItem.getIvChecked().setImageResource(
						R.drawable.disk_passdoc_checkbox);
				fileItem.setChecked(false);
				// Unchecking clears filePath, so confirm is refused again until another file is
				// checked.
				filePath = "";
			} else {
				fileItem.getIvChecked().setImageResource(
						R.drawable.disk_passdoc_checkbox_checked);
				fileItem.setChecked(true);
				filePath = fileItem.getFilepath();
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Behaves like the on-screen back button: the activity closes only when onBack reports the
		// entry directory.
		boolean isFinish = onBack();
		if (isFinish) {
			super.onBackPressed();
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
			// Rebuilding the outer fileItems here keeps bean positions aligned with mData for
			// getItem and getView.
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
			// Row count follows mData rather than fileItems; both have the same size right after
			// construction.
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
			// A fresh row is inflated on every call and convertView is ignored, so each checkbox
			// view stored in a bean belongs to one row only.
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
			// The path is kept in the hidden info view and in the bean, but it is not displayed.
			tvInfo.setVisibility(View.GONE);
			String filepath = (String) mData.get(position).get("info");
			tvInfo.setText(filepath);
			ifb.setFilepath(filepath);
			ImageView ivChecked = (ImageView) convertView
					.findViewById(R.id.iv_checked);
			ifb.setIvChecked(ivChecked);
			if (ifb.isFolder()) {
				ivChecked.setVisibility(View.INVISIBLE);
			} else {
				// The check mark is redrawn from the bean's state, so notifyDataSetChanged keeps
				// the toggles made in onItemClick.
				if (ifb.isSelecteded()) {
					ivChecked
							.setImageResource(R.drawable.disk_passdoc_checkbox_checked);
				} else {
					ivChecked.setImageResource(R.drawable.disk_passdoc_checkbox);
				}
			}
			fileItems.set(position, ifb);
			return convertView;
		}
	}

}
