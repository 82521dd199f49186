/*
 * Lets the user pick a friend group and returns its id to the caller as the group_id extra with
 * RESULT_OK. The group list comes from the shared SysApp.friendGroup when it already has entries,
 * and otherwise from a fresh request that also fills it. A new group can be created through
 * CreateFolderActivity under request code 1004. On success the group is appended to
 * SysApp.friendGroup and the adapter is refilled, so it can be picked straight away.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.FriendsGroupAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMoveGroupActivity extends BaseActivity implements
		View.OnClickListener {

	private FriendsGroupAdapter adapter;
	private ImageView mBtn_back;
	private TextView mBtn_ok;
	private TextView mBtn_cancel;
	private ImageView mBtn_new;
	private Context mContext;
	private ListView mListview;
	private EmptyLayout mEmptylayout;

	private MyFriendGroupBean group;

	/**
	 * Holds the name returned by CreateFolderActivity, URL-encoded as UTF-8 before it is sent with
	 * addGroupRequest.
	 */
	private String postString;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			postString = data.getStringExtra("name");
			// groupName keeps the unencoded text for the locally added group, because the response
			// callback reads it later.
			groupName = postString;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run; if it did, the raw name would be sent.
				postString = URLEncoder.encode(postString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (requestCode == 1004) {
				RequestManager.addGroupRequest(postString, mContext,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject object) {
								try {
									// Only code 0 adds the group, using the id from the response
									// together with the unencoded name.
									if (object.getInt("code") == 0) {
										MyFriendGroupBean group = new MyFriendGroupBean();
										group.setGroupName(groupName);
										group.setGroupId(object.getInt("id"));
										SysApp.friendGroup.add(group);
										adapter.setData(SysApp.friendGroup);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								ToastUtil.TextToast(mContext, getString(R.string.crieatGroupFail), 2000);
							}
						});
			}
		}
	}

	/**
	 * Unencoded name of the group being created, shared between onActivityResult and its
	 * asynchronous response callback.
	 */
	private String groupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_move_group_activity);
		mContext = this;
		bindViews();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null or empty cache triggers a network load; otherwise the cached groups are shown
		// without a request.
		if (null == SysApp.friendGroup || 0 == SysApp.friendGroup.size()) {
			getMyFriendsInfo();
		} else {
			adapter.setData(SysApp.friendGroup);
		}
	}

	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mListview = (ListView) findViewById(R.id.listview);
		mBtn_ok = (TextView) findViewById(R.id.btn_ok);
		mBtn_cancel = (TextView) findViewById(R.id.btn_cancel);
		mBtn_new = (ImageView) findViewById(R.id.btn_new);
		mBtn_back.setOnClickListener(this);
		mBtn_ok.setOnClickListener(this);
		mBtn_cancel.setOnClickListener(this);
		mBtn_new.setOnClickListener(this);
	}

	private void init() {
		adapter = new FriendsGroupAdapter(mContext);
		mListview.setAdapter(adapter);
		mEmptylayout = new EmptyLayout(this, mListview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// Defaults to 0 when no group is checked; FriendsManagerActivity passes the value
			// unchanged to groupFriendsRequest.
			int group_id = 0;
			Intent i = new Intent();
			if (null != adapter.getCheckGroup()) {
				group_id = adapter.getCheckGroup().getGroupId();
			}
			i.putExtra("group_id", group_id);
			setResult(RESULT_OK, i);
			finish();
			break;
		case R.id.btn_new:
			Intent intent1 = new Intent(this, CreateFolderActivity.class);
			// The entered name comes back in the "name" extra and is handled in onActivityResult
			// under code 1004.
			intent1.putExtra("title", "creatGroup");
			startActivityForResult(intent1, 1004);
			break;
		default:
			break;
		}
	}

	/**
	 * On code 0 the parsed groups replace SysApp.friendGroup and fill the adapter; a network error
	 * shows an error layout whose click retries the load.
	 */
	private void getMyFriendsInfo() {
		mEmptylayout.setLoadLayout();
		/** 发起获取好友信息请求 */
		RequestManager
				.getMyFriendsInfoRequest(mContext,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								if (JSON2BeanManager.getCode(jsonObject) == 0) {
									SysApp.friendGroup = JSON2BeanManager
											.getFriendsInfoFromJson(jsonObject);
									adapter.setData(SysApp.friendGroup);
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								mEmptylayout.setErrorLayout(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										getMyFriendsInfo();

									}
								});
							}
						});
	}

}
