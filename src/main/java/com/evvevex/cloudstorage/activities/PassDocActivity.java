/*
 * Lets the user browse local storage from the external storage root, tick files, and queue them as
 * document uploads to a cloud folder chosen in MoveToNetActivity. getData lists a directory into
 * title/info/img maps held in mData. MyAdapter mirrors those maps as ItemFileBean objects in
 * fileItems so that list positions line up, and clicks on files add or remove beans in
 * selectFiles. Confirming starts TaskThread, which hashes the ticked files in addDocTask, hands
 * them to TaskManager and reports back through handler. The volatile isRun flag lets a back press
 * or destruction stop the worker.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.interfaces.IUploadShowBean;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 传文件
 * 
 */
public class PassDocActivity extends IUploadActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 传输文件列表 */
	private ArrayList<ItemFileBean> fileItems = new ArrayList<ItemFileBean>();
	/** 当前路径 */
	private String mDir = "";
	private ListView lvShowFile;
	/**
	 * Rows of the current directory, each a map with "title" (the name), "info" (the full path)
	 * and "img" (a folder or document icon); the adapter and onItemClick both index into it by
	 * list position.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter mAdapter;
	private String strTargetFolder = "";
	/** 上传路径选择按钮 */
	private LinearLayout llPassTo;
	private TextView tvUploadPath;
	private TextView tvUploadFolderName;
	private TextView tvNowPath;
	private Button btnAllSelect;
	private Button btnSure;
	private ImageView btnBack;
	private Context mContext;
	/**
	 * Starting directory recorded in onCreate; the back button compares against it to decide
	 * between going up a level and closing the screen.
	 */
	private String strRootPath;
	/**
	 * Worker started by the confirm button; onBackPressed and onDestroy check whether it is still
	 * alive before stopping it.
	 */
	private TaskThread thread;

	/**
	 * Remote folder the uploads go to: "/" is shown as the personal cloud, "" as the public cloud,
	 * and anything else by its last path segment.
	 */
	private String strTargetPath = SysApp.strDocUploadPath;
	/** 选中的文件/夹集合 */
	private ArrayList<ItemFileBean> selectFiles = new ArrayList<ItemFileBean>();

	/** 线程开关 */
	private volatile boolean isRun = true;

	/**
	 * @Description:获取当前目录应显示项目,data集合的第一个元素索引为0
	 * @return
	 */
	@SuppressLint("SdCardPath")
	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		File f = new File(mDir);

		// listFiles returns null when mDir is not a readable directory, which makes this method
		// return null; each caller replaces that with an empty list.
		File[] files = f.listFiles();

		if (files == null)
		{
			items = null;
		}
		else
		{
			// File ordering compares path strings, so entries appear in lexicographic name order
			// within the directory.
			Arrays.sort(files);
			// A "Back to ../" row pointing at the parent is added only under /mnt/ paths and never
			// for /sdcard itself; it carries the folder icon, so clicking it navigates up.
			if (!mDir.equals("/sdcard"))
			{
				if (mDir.startsWith("/mnt/"))
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", "Back to ../");
					map.put("info", f.getParent());
					map.put("img", R.drawable.folder);
					items.add(map);
				}
			}

			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					ItemFileBean itemFileBean = new ItemFileBean();

					map.put("title", files[i].getName());
					itemFileBean.setFilename(files[i].getName());
					map.put("info", files[i].getPath());
					itemFileBean.setFilepath(files[i].getPath());

					if (files[i].isDirectory())
					{
						map.put("img", R.drawable.folder);
						itemFileBean.setFolder(true);
					}
					else
					{
						map.put("img", R.drawable.ex_doc);
						itemFileBean.setFolder(false);
					}
					items.add(map);
					fileItems.add(itemFileBean);
				}
			}
		}
		return items;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1001 is the request code used when opening MoveToNetActivity from the upload-path row.
		if (resultCode == RESULT_OK && requestCode == 1001)
		{
			strTargetPath = data.getStringExtra("choose_path");
			if (strTargetPath.equals("/"))
			{
				tvUploadFolderName.setText(getString(R.string.myCloud));
			}
			else if (strTargetPath.equals(""))
			{
				tvUploadFolderName.setText(getString(R.string.publiccloud));
			}
			else
			{
				// For example, "/docs/work" is shown as "work".
				String strTargetFolder = strTargetPath.substring(strTargetPath.lastIndexOf('/') + 1);
				tvUploadFolderName.setText(strTargetFolder);
			}
			// The choice is written to the shared SysApp value and to the user's stored
			// preferences only when it differs, so the next visit starts from it.
			if (!strTargetPath.equals(SysApp.strDocUploadPath))
			{
				SysApp.strDocUploadPath = strTargetPath;
				SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upDoclCloudPath", SysApp.strDocUploadPath);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.passdoc_back:

			// Worked case with root "/storage/emulated/0": from "/storage/emulated/0/Download" the
			// parent equals the root, so the list moves up; from the root itself the parent
			// "/storage/emulated" is contained in the root string but not equal to it, so the
			// screen closes.
			String backPath = mDir.substring(0, mDir.lastIndexOf('/'));
			boolean flag = strRootPath.contains(backPath);
			if (!strRootPath.equals(backPath) & flag)
			{
				finish();
			}
			else
			{
				mDir = backPath;
				tvNowPath.setText(mDir);
				mData = getData();
				if (mData == null)
				{
					mData = new ArrayList<Map<String, Object>>();
				}
				// A new adapter is built because its constructor regenerates fileItems from the
				// freshly loaded mData.
				MyAdapter adapter = new MyAdapter(PassDocActivity.this);
				lvShowFile.setAdapter(adapter);
			}
				break;
			case R.id.passdoc_operat:
				/* 全选或全不选 */
				mAdapter.selectAll();
				break;
			case R.id.passdoc_sure:
				/* 确认上传 */
				if (selectFiles.size() <= 0)
				{
					ToastUtil.TextToast(getApplicationContext(), getString(R.string.chooseFiletoUp), 2000);
					return;
				}
				
					// The progress dialog stays up until handler receives a message, because
					// handleMessage cancels it first.
					DialogUtil.loadProgress(mContext, "");

					// Without a network the worker is never started; message 0 only closes the
					// dialog and shows a toast.
					if (!NetUtil.checkNetState(this)) {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						thread = new TaskThread();
						thread.start();
					}
				break;
			default:
				break;
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and the
	 * worker reports through it. Codes: 0 means no network, 1 means tasks were queued with the
	 * count in obj, and 2 means the run was cancelled.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg)
		{
			DialogUtil.cancelDialog();
			switch (msg.what)
			{
				case 0:
					ToastUtil.TextToast(getApplicationContext(), getString(R.string.net_cannot_use), 2000);
					break;
				case 1:
					Integer.valueOf(String.valueOf(msg.obj));
					ToastUtil.TextToast(getApplicationContext(), getString(R.string.addUpTask), 2000);
					finish();
					break;
				// Sent by addDocTask when isRun was cleared during a run.
				case 2:
					finish();
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_doc_activity);

		mContext = this;
		selectFiles.clear();
		// The external storage directory is both the first folder shown and the root that the back
		// button measures against.
		mDir = Environment.getExternalStorageDirectory().getPath();
		strRootPath = mDir;
		tvNowPath = (TextView) findViewById(R.id.tv_passdoc_now_path);
		tvNowPath.setText(mDir);
		btnBack = (ImageView) findViewById(R.id.passdoc_back);
		btnBack.setOnClickListener(this);
		btnAllSelect = (Button) findViewById(R.id.passdoc_operat);
		btnAllSelect.setOnClickListener(this);
		btnSure = (Button) findViewById(R.id.passdoc_sure);
		btnSure.setOnClickListener(this);
		llPassTo = (LinearLayout) findViewById(R.id.ll_upload_path_choose);
		llPassTo.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(PassDocActivity.this, MoveToNetActivity.class);
				startActivityForResult(intent, 1001);
			}
		});
		tvUploadPath = (TextView) findViewById(R.id.tv_upload_path);
		tvUploadFolderName = (TextView) findViewById(R.id.tv_folder_name);

		// The counter starts at zero; updateSelectNum rewrites it after each change.
		tvUploadPath.setText(String.format(getString(R.string.chooseNum), 0));

		lvShowFile = (ListView) findViewById(R.id.passdoc_listview);
		mData = getData();
		if (mData == null)
		{
			mData = new ArrayList<Map<String, Object>>();
		}
		mAdapter = new MyAdapter(this);
		lvShowFile.setAdapter(mAdapter);
		lvShowFile.setOnItemClickListener(this);

		// Reads the folder last chosen, which onActivityResult keeps in SysApp.
		strTargetPath = SysApp.strDocUploadPath;

		if (strTargetPath.equals("/"))
		{
			tvUploadFolderName.setText(getString(R.string.myCloud));
		}
		else if (strTargetPath.equals(""))
		{
			tvUploadFolderName.setText(getString(R.string.publiccloud));
		}
		else
		{
			String strTargetFolder = strTargetPath.substring(strTargetPath.lastIndexOf('/') + 1);
			tvUploadFolderName.setText(strTargetFolder);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The icon resource serves as the folder flag, so the "Back to ../" row also counts as a
		// folder here.
		if ((Integer) mData.get(position).get("img") == R.drawable.folder)
		{
			mDir = (String) mData.get(position).get("info");

			tvNowPath.setText(mDir);
			mData = getData();
			if (mData == null)
			{
				mData = new ArrayList<Map<String, Object>>();
			}
			MyAdapter adapter = new MyAdapter(this);
			lvShowFile.setAdapter(adapter);
		}
		else
		{
			// 切换checkBox样式
			ItemFileBean itemBean = (ItemFileBean) parent.getItemAtPosition(position);
			// The bean's ImageView was attached in getView, so the checkbox image can be changed
			// directly without rebinding the row.
			if (itemBean.isSelecteded() == true)
			{
				itemBean.getIvChecked().setImageResource(R.drawable.disk_passdoc_checkbox);
				// 置为未选中
				itemBean.setChecked(false);
				selectFiles.remove(itemBean);
			}
			else
			{
				itemBean.getIvChecked().setImageResource(R.drawable.disk_passdoc_checkbox_checked);
				// 置为选中
				itemBean.setChecked(true);
				selectFiles.add(itemBean);
			}
			updateSelectNum();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void updateSelectNum()
	{
		// Counts only entries in selectFiles whose flag is still set.
		int num = 0;
		Iterator<ItemFileBean> iterator = selectFiles.iterator();
		while (iterator.hasNext())
		{
			ItemFileBean tempIfb = iterator.next();
			if (tempIfb.isSelecteded())
			{
				num++;
			}
		}
		tvUploadPath.setText(String.format(getString(R.string.chooseNum), num));
	}

	/**
	 * @Description:为选中的文件建立上传任务,返回处理的文件数
	 * @param selectFiles
	 * @param strTargetPath
	 */
	private int addDocTask(ArrayList<IUploadShowBean> selectFiles, String strTargetPath)
	{
		int num = 0;
		List<FileBean> cfs = new ArrayList<FileBean>();
		// Locks the list passed in; TaskThread passes a fresh copy, so selections changed on the
		// UI thread during the run do not affect this iteration.
		synchronized (selectFiles) {
			Iterator<IUploadShowBean> iterator = selectFiles.iterator();
			// isRun is checked before each file, so a cancel takes effect between files.
			while (isRun && iterator.hasNext()) {
				if (isRun) {
					ItemFileBean ifb = (ItemFileBean) iterator.next();
					// Folders are skipped even if present; only ticked files get a task.
					if ((!ifb.isFolder()) && ifb.isSelecteded()) {
						FileBean cf = new FileBean();
						String url = ifb.getFilepath();
						String name = url.substring(url.lastIndexOf('/') + 1);
						String fileHash = null;
						try {
							// A file whose hash cannot be read throws IOException and is skipped
							// without being counted; for example, three ticked files with one
							// unreadable give num 2 and two queued tasks.
							fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
							cf.setSourcePath(url);
							cf.setFileName(name);
							cf.setTargetpath(strTargetPath);
							cf.setFileType(CommConst.FILE_TYPE_DOC);
							cf.setUserName(SysApp.getCurrentUser());
							cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
							cf.setStrHashcode(fileHash);
							cfs.add(cf);
							num++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// On cancel the activity is told to close, but the files already collected are still
			// handed to TaskManager below.
			if (!isRun) {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}

			TaskManager.addTaskList(cfs, true, CommConst.FILE_STATUS_READY_UP);
		}

		// Sent after the tasks are queued, with status 1015, the same intent that onBackPressed
		// and onDestroy send on cancel.
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1015);
		sendBroadcast(intent);

		return num;
	}

	/**
	 * Adapter over mData whose constructor rebuilds the activity's fileItems so each position
	 * holds an ItemFileBean for the same row; getItem returns that bean, which onItemClick casts.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater li;
		private boolean isSelectAll;

		public MyAdapter(Context context) {
			li = LayoutInflater.from(context);

			fileItems = new ArrayList<ItemFileBean>();
			int count = mData.size();
			for (int i = 0; i < count; i++) {
				ItemFileBean itemBean = new ItemFileBean();
				if ((Integer) mData.get(i).get("img") == R.drawable.folder) {
					itemBean.setFolder(true);
				} else {
					itemBean.setFolder(false);
				}
				String name = (String) mData.get(i).get("title");
				itemBean.setFilename(name);
				String path = (String) mData.get(i).get("info");
				itemBean.setFilepath(path);
				fileItems.add(itemBean);
			}
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return fileItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemFileBean ifb = fileItems.get(position);
			// A new row view is inflated on every call, so convertView is never reused and each
			// row gets a fresh checkbox ImageView.
			convertView = li.inflate(R.layout.up_doc_item, null);

			ImageView ivImg = (ImageView) convertView.findViewById(R.id.img);
			ivImg.setImageResource((Integer) mData.get(position).get("img"));
			if ((Integer) mData.get(position).get("img") == R.drawable.folder) {
				ifb.setFolder(true);
			} else {
				ifb.setFolder(false);
			}

			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			String title = (String) mData.get(position).get("title");
			tvTitle.setText(title);
			ifb.setFilename(title);

			TextView tvInfo = (TextView) convertView.findViewById(R.id.info);
			String info = (String) mData.get(position).get("info");
			tvInfo.setText(info);
			tvInfo.setVisibility(View.GONE);
			ifb.setFilepath(info);

			ImageView ivChecked = (ImageView) convertView.findViewById(R.id.iv_checked);
			// Storing the ImageView in the bean lets onItemClick and selectAll change the checkbox
			// image without redrawing the row.
			ifb.setIvChecked(ivChecked);
			// contains uses ItemFileBean equality, so a bean rebuilt for the same row keeps its
			// ticked state when it matches one in selectFiles.
			if (selectFiles.contains(ifb)) {
				ifb.setChecked(true);
			}
			if (!ifb.isFolder()) {
				if (ifb.isSelecteded()) {
					ivChecked.setImageResource(R.drawable.disk_passdoc_checkbox_checked);
				} else {
					ivChecked.setImageResource(R.drawable.disk_passdoc_checkbox);
				}
			} else {
				// Folders cannot be ticked, so their checkbox is hidden but keeps its space.
				ivChecked.setVisibility(View.INVISIBLE);
			}
			fileItems.set(position, ifb);

			return convertView;
		}

		/**
		 * Toggles between ticking every file in fileItems and clearing all of them; isSelectAll
		 * belongs to this adapter instance, so each new adapter starts in the unticked state.
		 */
		public void selectAll() {
			if (!isSelectAll) {
				Iterator<ItemFileBean> iterator = fileItems.iterator();
				while (iterator.hasNext()) {
					ItemFileBean ifb = iterator.next();
					if (!ifb.isFolder()) {
						// The contains check keeps a file from being added twice when it was
						// already ticked by hand.
						if (!selectFiles.contains(ifb)) {
							selectFiles.add(ifb);
						}
						ImageView tempIv = ifb.getIvChecked();
						// Rows not yet drawn have no ImageView; their flag is still set, and
						// getView shows the ticked image when they appear.
						if (tempIv != null) {
							tempIv.setImageResource(R.drawable.disk_passdoc_checkbox_checked);
						}
						ifb.setChecked(true);
					}
				}
				isSelectAll = true;
				updateSelectNum();
			} else {
				Iterator<ItemFileBean> iterator = fileItems.iterator();
				while (iterator.hasNext()) {
					ItemFileBean ifb = iterator.next();
					ImageView tempIv = ifb.getIvChecked();
					if (tempIv != null) {
						tempIv.setImageResource(R.drawable.disk_passdoc_checkbox);
					}
					ifb.setChecked(false);
					selectFiles.remove(ifb);
				}
				isSelectAll = false;
				updateSelectNum();
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * @Description:添加任务的线程
	 */
	class TaskThread extends Thread
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			// Snapshot of the selection passed to addDocTask, taken on the worker thread.
			ArrayList<IUploadShowBean> set = new ArrayList<IUploadShowBean>(selectFiles);
			int num = addDocTask(set, strTargetPath);
			msg.what = 1;
			msg.obj = num;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The isRun check makes the stop run only once: after a back press clears it, onDestroy
		// skips this block.
		if (thread != null && thread.isAlive() && isRun)
		{
			isRun = false;
			// addDocTask stops at its next isRun check.
			thread.interrupt();
			Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
			intent.putExtra("status", 1015);
			sendBroadcast(intent);
			DialogUtil.cancelDialog();
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// Same stop as onBackPressed, for when the activity is destroyed without a back press.
		if (thread != null && thread.isAlive() && isRun)
		{
			isRun = false;
			thread.interrupt();
			Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
			intent.putExtra("status", 1015);
			sendBroadcast(intent);
			DialogUtil.cancelDialog();
		}
		super.onDestroy();
	}
}
