/*
 * Lets the user browse the file system from /sdcard and pick files, returning their full paths to
 * the caller. getData lists the directory in mDir into mData, MyAdapter draws those rows, and
 * onItemClick either moves into a folder (rebuilding mData) or toggles a file's selection.
 * Selected paths are kept in clickMediasName across folder changes. The confirm button sends that
 * list back as the "CHECK_MEDIA" extra with RESULT_OK. The back button and back key only clear the
 * selection while anything is selected.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.evvevex.cloudstorage.interfaces.IShowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAnnexActivity extends IShowActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "CheckAnnexActivity";
	/**
	 * 是否多选
	 */
	private boolean isCheckMutil = false;
	/**
	 * Full paths of the selected files. setChickPosititon adds a path only when it is absent, so
	 * each path appears at most once.
	 */
	private ArrayList<String> clickMediasName = new ArrayList<String>();

	/**
	 * Directory currently shown. The exact string "/sdcard" is treated as the root, where no "go
	 * up" row is added.
	 */
	private String mDir = "/sdcard";

	private ListView annexList = null;
	private List<Map<String, Object>> mData;
	private ImageView goBack = null;
	private TextView title = null;
	private TextView currentPath = null;

	private MyAdapter adapter = null;

	private LinearLayout checkCountLinear = null;
	private ImageView removeAllCheck = null;
	private ImageView sureChecked = null;
	private TextView noteCheckCount = null;

	private final String DATA_IMG = "img";
	private final String DATA_URL = "url";
	private final String DATA_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_check_annex_activity);
		initView();
	}

	private void initView() {

		Intent intent = getIntent();
		String Strtitle = intent.getStringExtra("explorer_title");
		// Falls back to the field's initial false when the caller sent no such extra.
		isCheckMutil = intent.getBooleanExtra("IS_CHECK_MUTIL", isCheckMutil);

		annexList = (ListView) findViewById(R.id.note_check_annex_list_view);
		annexList.setOnItemClickListener(this);

		goBack = (ImageView) findViewById(R.id.btn_back);
		goBack.setOnClickListener(this);

		checkCountLinear = (LinearLayout) findViewById(R.id.note_checked_mutil_files);
		removeAllCheck = (ImageView) findViewById(R.id.note_remove_all_check);
		removeAllCheck.setOnClickListener(this);
		sureChecked = (ImageView) findViewById(R.id.note_sure_all_check);
		sureChecked.setOnClickListener(this);
		noteCheckCount = (TextView) findViewById(R.id.note_check_count);

		title = (TextView) findViewById(R.id.note_check_title);
		if (Strtitle != null) {
			title.setText(Strtitle);
		}
		// currentPath must be found before getData runs, because getData writes the current
		// directory into it.
		currentPath = (TextView) findViewById(R.id.note_check_annex_dir);
		mData = getData();
		adapter = new MyAdapter(this);
		annexList.setAdapter(adapter);
	}

	/**
	 * Prepare some data to use for the list adapter.
	 */
	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		File f = new File(mDir);
		// listFiles returns null when mDir is not a readable directory. The list then holds only
		// the "go up" row, or nothing at the root.
		File[] files = f.listFiles();
		currentPath.setText(mDir);

		// 不在/sdcard时 添加返回上一级目录的条目
		if (!mDir.equals("/sdcard")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(DATA_TITLE, getString(R.string.back_to_before));
			map.put(DATA_URL, f.getParent());
			map.put(DATA_IMG, R.drawable.folder);
			list.add(map);
		}

		if (files != null) {
			int count = files.length;
			for (int i = 0; i < count; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(DATA_TITLE, files[i].getName());
				map.put(DATA_URL, files[i].getPath());
				// The icon resource id also marks the row type: onItemClick compares DATA_IMG with
				// R.drawable.folder to choose navigation over selection.
				if (files[i].isDirectory()) {
					map.put(DATA_IMG, R.drawable.folder);
				} else {
					map.put(DATA_IMG, R.drawable.ex_doc);
				}
				list.add(map);
			}
		}

		return list;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Follows whatever list mData currently points to; onItemClick replaces it and then
			// calls notifyDataSetChanged.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Toggles one file row's selection and updates the counter bar. v must be a row built by
		 * getView, since its tag holds the ViewHolder. Example: with nothing selected, tapping a
		 * file adds its path, the count becomes 1 and the bar shows. Tapping it again removes the
		 * path, the count becomes 0 and the bar hides.
		 */
		public void setChickPosititon(int position, View v) {
			String path = (String) mData.get(position).get(DATA_URL);

			ViewHolder holder = (ViewHolder) v.getTag();
			
			//path 是否在名称中 true表示已经在其中 
			boolean isExist = false;
			for (String i : clickMediasName) {
				if (i.equals(path)) {//原先已包含此路径
					isExist = true;
				}
			}
			//既然已经存在 那么就要删除
			if (isExist) {
				clickMediasName.remove(path);
				holder.linearBg.setBackgroundResource(R.drawable.a_empty);
			} else {
				clickMediasName.add(path);
				holder.linearBg.setBackgroundResource(R.drawable.music_main_item_bg_foucs_color);
			}
			
			int checkCount = clickMediasName.size();
			if (checkCount <= 0) {
				checkCountLinear.setVisibility(View.GONE);
			} else {
				checkCountLinear.setVisibility(View.VISIBLE);
			}
			// note_checked is used as a format string that receives the selected count.
			noteCheckCount.setText(String.format(getString(R.string.note_checked), checkCount));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// saved in its tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.note_check_annex_listview_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.linearBg = (LinearLayout) convertView.findViewById(R.id.bg_linear);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.img.setImageResource((Integer) mData.get(position).get(DATA_IMG));
			holder.title.setText((String) mData.get(position).get(DATA_TITLE));
			
			// The highlight is worked out again on every bind because a recycled row may still
			// carry another row's background. Comparing paths also restores highlights after
			// leaving a folder and coming back.
			boolean isSelect = false;
			String path = (String) mData.get(position).get(DATA_URL);
			for (String i : clickMediasName) {
				if (i.equals(path)) {
					isSelect = true;
					break;
				}
			}
			if (isSelect) {
				holder.linearBg.setBackgroundResource(R.drawable.music_main_item_bg_foucs_color);
			} else {
				holder.linearBg.setBackgroundResource(R.drawable.a_empty);
			}
			
			return convertView;
		}

	}

	public final class ViewHolder {
		public ImageView img;
		public LinearLayout linearBg;
		public TextView title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Log.d(TAG, (String) mData.get(position).get(DATA_URL));

		// The "go up" row also uses the folder icon, so it takes this navigation branch too.
		if (((Integer) mData.get(position).get(DATA_IMG)).intValue() == R.drawable.folder) {
			// 数据刷新
			mDir = (String) mData.get(position).get(DATA_URL);
			mData = getData();
			adapter.notifyDataSetChanged();
		} else {
			adapter.setChickPosititon(position, view);
		}
	}

	@Override
	public void onPostExecuteTask(Bundle bundle) {

	}

	@Override
	public void addMaskLayer() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.note_remove_all_check:
			// Clearing the list and notifying the adapter redraws every visible row without
			// highlight.
			checkCountLinear.setVisibility(View.GONE);
			clickMediasName.clear();
			adapter.notifyDataSetChanged();
			break;
		case R.id.note_sure_all_check:
			finishWithResult();
			break;
		default:
			break;
		}
	}
	
	private void finishWithResult() {
		Intent intent = new Intent();
		// The list is sent even when empty, still with RESULT_OK.
		intent.putStringArrayListExtra("CHECK_MEDIA", clickMediasName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a selection, the first back press only clears it and consumes the key. A later
		// press, with nothing selected, reaches super and leaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && clickMediasName.size() > 0) {
			checkCountLinear.setVisibility(View.GONE);
			clickMediasName.clear();
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
