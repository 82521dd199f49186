/*
 * Searches locally stored notes or password entries for the keyword typed into a text field, and
 * lists the matches. The search_type extra from the launching intent picks the mode: "note"
 * queries notes and opens NoteReadActivity on tap, and any other value queries password info and
 * opens BrowsePwdInfoActivity. Each query runs on a background thread through NoteNativeDBHelper.
 * The result is posted to mHandler, which stores it in notelists and gives it to the adapter on
 * the main thread. A shared isCancel flag, set by the progress dialog's cancel callback or by
 * onDestroy, makes both the thread and the handler drop a pending result.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.NoteContensListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoteSearchActivity extends IShowActivity {

	private CommonLog log = LogFactory.createLog("NoteSearchActivity");
	
	private static final String TAG = "NoteSearchActivity"; 
	
	private SysApp app = null;

	private Context mContext = null;

	private LinearLayout rootLayout = null;
	
	private LinearLayout noSearched = null;
	
	private ListView noteListView = null;
	
	private List<CloudNoteContentsBean> notelists = null;

	private EditText noteSearch= null;
	
	
	private NoteContensListAdapter contentAdapter = null;

	private NoteNativeDBHelper dbHelper = null;
	
	private ImageLoader imageLoader = null;
	
	/**
	 * Stays 0 unless a note opened from the results returns RESULT_OK, and it is handed to
	 * setResult when leaving through the back key or back button.
	 */
	private int resultCode = 0;
	
	/**
	 * The default is overwritten in onCreate by the intent extra, and every branch compares
	 * against "note", so any other value means password-info mode.
	 */
	private String search_type = "note";
	
	/**
	 * Reset to false at the start of each search and set true by the dialog cancel callback or
	 * onDestroy.
	 */
	private boolean isCancel = false;
	
	// 0: no result, 1: note results, 2: password info results
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isCancel) {
				return;
			}
			// For an empty message msg.obj is null, so case 0 replaces notelists with an empty
			// list and the adapter gets an empty list rather than null.
			notelists = (List<CloudNoteContentsBean>) msg.obj;
			switch (msg.what) {
			case 0:
				noSearched.setVisibility(View.VISIBLE);
				notelists = new ArrayList<CloudNoteContentsBean>();
				// Case 0 must clear whichever kind of list the adapter shows, so search_type picks
				// the setter.
				if (search_type.equals("note")) {
					contentAdapter.setNoteList(notelists);
				} else {
					contentAdapter.setPwdInfoList(notelists);
				}
				contentAdapter.notifyDataSetChanged();
				break;
			case 1:
				contentAdapter.setNoteList(notelists);
				contentAdapter.notifyDataSetChanged();
				break;	
			case 2:
				contentAdapter.setPwdInfoList(notelists);
				break;	
			}
			// Runs after every delivered outcome, and a cancelled result returns early above,
			// leaving the dialog to the cancel callback.
			DialogUtil.cancelDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_search_activity);
		app = (SysApp) this.getApplication();
		mContext = NoteSearchActivity.this;
		search_type = this.getIntent().getStringExtra("search_type");
		imageLoader = new ImageLoader(mContext);
		dbHelper = new NoteNativeDBHelper(this);
		rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
		noteListView = (ListView) this.findViewById(R.id.note_listview);
		contentAdapter = new NoteContensListAdapter(this, imageLoader);
		noteListView.setAdapter(contentAdapter);
		initView();
	}

	/**
	 * <p>
	 * Description: 初始化界面
	 * </p>
	 * 
	 */
	private void initView() {
	
		
		noSearched = (LinearLayout) findViewById(R.id.note_search_no_result);
		
		noteSearch = (EditText) findViewById(R.id.note_search_text);
		
		noteSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Either the IME send action or a hardware Enter triggers the search, and the
				// event is reported handled even when empty text only shows the toast.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
					if(noteSearch.getText().length() <= 0) {
						Toast.makeText(mContext, R.string.note_search_text_null_msg, 2000).show();
					} else {
						// The dialog is requested with a 500 ms delay argument, and cancelling it
						// sets isCancel so the pending result is ignored.
						DialogUtil.dialogDelayShow(mContext, "", 500L, new DialogUtil.onCancelDialogListener() {
							
							@Override
							public void cancelDialog() {
								isCancel = true;
								DialogUtil.cancelDialog();
							}
						});
						// isQueryNote is true only when search_type is "note".
						searchNoteAndrefreshUI(noteSearch.getText().toString(), search_type.equals("note"));
					}
					handled =  true;
				}
				return handled;
			}
		});
		
		noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(search_type.equals("note")) {
					Intent intent = new Intent(mContext, NoteReadActivity.class);
					// position indexes notelists, the same list the handler last gave the adapter.
					intent.putExtra("EDIT_NOTE_BEAN", (Serializable)notelists.get(position));
					startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(mContext, BrowsePwdInfoActivity.class);
					intent.putExtra("pwdInfo", (Serializable)notelists.get(position));
					startActivityForResult(intent, 1);
				}
			}
		});
		
		findViewById(R.id.main_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NoteSearchActivity.this.setResult(resultCode);
				NoteSearchActivity.this.finish();
			}
		});
	}
	
	/**
	 * <p>Description: 根据关键字搜索记事和密码信息</p>
	 */
	public void searchNoteAndrefreshUI(final String searchStr, final boolean isQueryNote) {
		// Hides the no-result panel and rootLayout before querying, and addMaskLayer makes
		// rootLayout visible again.
		noSearched.setVisibility(View.GONE);
		if(rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
		}
		isCancel = false;
		new Thread() {
			@Override
			public void run() {
				// This runs on a worker thread; the result is handed to the handler, which
				// replaces notelists on the main thread where the item click listener reads it.
				List<CloudNoteContentsBean> result = dbHelper.queryNoteContentsList(searchStr, isQueryNote);
				// Checked after the query returns, so a search cancelled mid-query sends no
				// message at all.
				if(!isCancel)
				if((result != null && result.size()> 0 )) {
					// what is 1 for notes and 2 for password info, matching the handler cases, and
					// a null or empty result sends 0.
					mHandler.obtainMessage(isQueryNote ? 1 : 2, result).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	@Override
	public void addMaskLayer() {
		rootLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPostExecuteTask(Bundle bundle) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reruns the same search text so the list reflects changes made in the
		// opened screen, and only note mode records resultCode.
		if(resultCode == RESULT_OK) {
			if(search_type.equals("note")) {
				this.resultCode = resultCode;
				searchNoteAndrefreshUI(noteSearch.getText().toString(), true);
			} else {
				searchNoteAndrefreshUI(noteSearch.getText().toString(), false);
			}
		}
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// The back key is caught on ACTION_DOWN so the result code is set before finishing,
			// and all other keys fall through to super.
			case KeyEvent.KEYCODE_BACK:
				NoteSearchActivity.this.setResult(resultCode);
				this.finish();
				result = true;
				break;
			}
		}
		if(!result) {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting isCancel and removing queued messages keeps a late worker result from reaching
		// views of a destroyed activity.
		isCancel = true;
		mHandler.removeCallbacksAndMessages(null);
		contentAdapter.dispose();
		if(imageLoader != null) {
			imageLoader.clearCache();
		}
	}
}
