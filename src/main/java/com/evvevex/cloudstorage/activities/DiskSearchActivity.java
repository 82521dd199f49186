/*
 * Lets the user search the cloud disk by keyword under a path and shows the hits in a paged list.
 * A search starts from the search button or the keyboard's search action with offset 0. Scrolling
 * to the end asks for the next page, using the adapter's current count as the offset.
 * searchFilesOrFolder adds the path and sort flags to the parameter map and sends it through
 * RequestManager. On success the page goes to the adapter; on failure an error layout re-sends the
 * same map when tapped.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.managers.FileManage;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.SearchResultAdapter;
import com.mellelia.xlistview.library.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 搜索结果界面
 * 
 * 
 */
public class DiskSearchActivity extends BaseActivity implements View.OnClickListener {
	private ImageView back;
	private LinearLayout ll_noresult;
	private EditText etSearchValue;
	private Button btnSearch;
	private XListView listView;
	private SearchResultAdapter resultAdapter;
	private EmptyLayout mlayout;
	private Context mContext;
	private String path = "/";
	/**
	 * Last keyword submitted; onLoadMore reuses it, so later pages query the same text even if the
	 * edit box has changed since.
	 */
	private String keyWord;
	private LinearLayout llRootLayout;
	private static final String T = "DiskSearchActivity";
	private static CommonLog log = LogFactory.createLog(T);
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_res_activity);
		mContext = DiskSearchActivity.this;
		// The disk screen opens the search without a path: the whole disk ("/") is searched then.
		if (getIntent().hasExtra("path")) {
			path = getIntent().getStringExtra("path");
		}
		back = (ImageView) findViewById(R.id.btn_mydisksearch_back);
		back.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btn_mydisk_search);
		btnSearch.setOnClickListener(this);
		etSearchValue = (EditText) findViewById(R.id.mydisk_searchedit);
		listView = (XListView) findViewById(R.id.search_listview);
		ll_noresult = (LinearLayout) findViewById(R.id.nofolder_layout);
		llRootLayout = (LinearLayout) findViewById(R.id.ll_root_layout);
		resultAdapter = new SearchResultAdapter(this);
		listView.setAutoLoad(true);
		listView.setAdapter(resultAdapter);
		mlayout = new EmptyLayout(this, listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.getCount();
				// Positions 0 and count+1 are not results and are ignored; others map to adapter
				// index position-1, e.g. with 10 results positions 1..10 reach items 0..9, while 0
				// and 11 do nothing.
				if (position != 0 && position != (resultAdapter.getCount()+1)) { //因为加了一个footView,所以实际位置位置+1
					if(resultAdapter.getItem(position - 1) != null) {
						if(resultAdapter.getItem(position - 1).getFileStatus() > 0) {		//有操作则提示以免删除错误文件
							ToastUtil.TextToast(mContext, R.string.operating,2000);
						} else{
							FileBean cloudFile = (FileBean) parent.getItemAtPosition(position);
							cloudFile.getFileType();
							FileManage.openFile(DiskSearchActivity.this, cloudFile, resultAdapter.getData());
						 }
						}
						
				}
			}
		});
		
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				Map<String, String> mMap = new HashMap<String, String>();
				// The offset is the number of results already loaded, so with 20 rows shown the
				// next request starts at 20.
				mMap.put("offset", String.valueOf(resultAdapter.getCount()));
				mMap.put("query", keyWord);
				searchFilesOrFolder(mMap);
			}
		});

		// 添加按键监听
		etSearchValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyWord = etSearchValue.getText().toString();
					if (!TextUtils.isEmpty(keyWord)) {
						Map<String, String> mMap = new HashMap<String, String>();
						mMap.put("offset", "0");
						mMap.put("query", keyWord);
						searchFilesOrFolder(mMap);
					}
					// The action counts as handled even when the box is empty, so an empty search
					// simply does nothing.
					handled = true;
				}
				return handled;
			}
		});
	}

	/** 搜索数据  */
	private void searchFilesOrFolder(final Map<String,String> mMap) {
		// A map without an "offset" key is treated as a first-page search.
		String offset = "0";
		final String requestOffset; 
		if(mMap.containsKey("offset")) {
			offset = mMap.get("offset");
		}
		// A zero offset means a new search: requests tagged with this activity are cancelled so an
		// older query's pages are not delivered, auto-load is re-enabled in case the last search
		// turned it off, and the searching dialog is shown after a 500 ms delay.
		if(offset.equals("0")){
			RequestManager.cancelRequest(this);
			listView.setAutoLoad(true);
			if(mlayout != null) {
				DialogUtil.dialogDelayShow(mContext, getString(R.string.searching),500);
			}
		}
		// These keys go into the caller's map, so a retry re-sends them unchanged. path comes from
		// the intent extra, or is the "/" default when the extra is absent.
		mMap.put("path", path);
		mMap.put("reverse", "true");
		// Final copy captured by the callbacks, so each response is paired with the offset it was
		// requested at.
		requestOffset = offset;
		RequestManager.seachFileOrFolder(mContext, mMap, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject wholeObject) {
				DialogUtil.cancelDialog();
				// Clears the dialog and ends the list's refresh and load-more states before the
				// result is applied.
				onReset();
				log.i("seachFileOrFolder success ------>" + wholeObject);
				if (JSON2BeanManager.getCode(wholeObject) == 0) {
					ArrayList<FileBean> files = JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null);
					int cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject); // 总搜索结果数
					resultAdapter.setData(files, Integer.valueOf(requestOffset));
					// A total of 0 shows the empty layout. When the loaded count reaches the
					// server's total, auto-load stops and the footer shows the count, e.g. total
					// 25 and 25 rows loaded.
					if(cloudFileCount == 0) {
						mlayout.setEmptyLayout(null);
					} else if(cloudFileCount == resultAdapter.getCount()) {
						listView.setAutoLoad(false);
						listView.setFooterTextAndColor(StringUtil.displayFileFolderCount(resultAdapter.getCount(), 0), Color.WHITE);
					}
				}else{
					// A non-zero code shows the error layout; its retry re-sends this same map,
					// keeping its offset, path and reverse keys.
					mlayout.setErrorLayout(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							searchFilesOrFolder(mMap);
						}
						});
					}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// Network failures get the same error layout and retry as a non-zero result code.
				onReset();
				DialogUtil.cancelDialog();
				mlayout.setErrorLayout(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						searchFilesOrFolder(mMap);
					}
					});
			}
		});
	}

	/**
	 * Called first in both the success and error callbacks, so the spinner and list indicators
	 * never stay on after a request ends.
	 */
	private void onReset() {
		DialogUtil.cancelDialog();
		listView.stopRefresh();
		listView.stopLoadMore();
	}
	
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_mydisksearch_back:
            finish();
            break;
        case R.id.btn_mydisk_search:
        	// Same path as the keyboard search action: the keyword is saved, and only non-empty
        	// text starts a search from offset 0.
        	keyWord = etSearchValue.getText().toString();
        	if(!TextUtils.isEmpty(keyWord)) {
        		Map<String, String> mMap = new HashMap<String, String>();
        		mMap.put("offset", "0");
        		mMap.put("query", keyWord);
        		searchFilesOrFolder(mMap);
        	}
            break;
        default:
            break;
        }
    }
}
