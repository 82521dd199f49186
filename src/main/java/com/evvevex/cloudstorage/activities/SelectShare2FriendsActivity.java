/*
 * Lets the user pick friends to share the incoming file ids with. Friend groups are fetched from
 * the server on every resume and shown in an expandable list whose adapter holds the check state.
 * Each child tap or group checkbox change re-derives from the adapter's selection whether the
 * share button is enabled. Sharing starts WriteShareDescriptionActivity with the selected member
 * ids, the file ids and the "from" value, and an OK result from it closes this screen as well.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.AnimatedExpandableListView;
import com.evvevex.cloudstorage.view.adapter.MyFriendsManagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectShare2FriendsActivity extends BaseActivity implements View.OnClickListener {
	private AnimatedExpandableListView listView;
	private ImageView mBtn_back;
	private TextView mBtn_add;
	private TextView mBtn_share;
	private ImageView mBtn_del;
	private Context mContext;
	private Animation animBig;
	private Animation animSmall;
	private EmptyLayout mEmptyLayout;
	private CommonLog log = LogFactory.createLog("MyFriendsManagerActivity");
	private MyFriendsManagerAdapter adapter;
	/**
	 * Replaced as a whole by each successful fetch before being handed to the adapter.
	 */
	private List<MyFriendGroupBean> groups = new ArrayList<MyFriendGroupBean>();
	private ArrayList<Integer> filesIds;
	/**
	 * Forwarded unchanged to the description screen; see onCreate for how it is read.
	 */
	private String from = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_share_to_friends_activity);
		mContext = this;
		filesIds = getIntent().getIntegerArrayListExtra("filesIds");
		// The extra is read as a plain object and turned into text, so the int 0 sent by
		// SelectShareModeActivity arrives here as "0".
		from = String.valueOf(getIntent().getExtras().get("from"));
		adapter = new MyFriendsManagerAdapter(this);
		listView = (AnimatedExpandableListView) this.findViewById(R.id.ex_list);
		listView.setAdapter(adapter);
		this.registerForContextMenu(listView);
		listView.setCacheColorHint(0);// 告诉ListView，现在的颜色选择状态是透明色

		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mBtn_add = (TextView) findViewById(R.id.btn_add);
		mBtn_share = (TextView) findViewById(R.id.btn_share);


		mBtn_back.setOnClickListener(this);
		mBtn_add.setOnClickListener(this);
		mBtn_share.setOnClickListener(this);
		// Nothing is selected yet, so sharing stays off until the adapter reports at least one
		// selected member.
		mBtn_share.setEnabled(false);

		animBig = AnimationUtils.loadAnimation(mContext, R.anim.edit_text_big);
		animSmall = AnimationUtils.loadAnimation(mContext, R.anim.edit_text_small);

		mEmptyLayout = new EmptyLayout(this, listView);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}

				// Returning true marks the click as handled, so the list does not also run its
				// default, unanimated expand or collapse.
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The tapped position goes to the adapter first, then the button state is
				// recomputed from its whole selection rather than toggled, so it matches however
				// many members are checked.
				adapter.onClickCheckBox( groupPosition,childPosition);
				if (adapter.getSelectMember().size() > 0) {
					mBtn_share.setEnabled(true);
				} else {
					mBtn_share.setEnabled(false);
				}
				return false;
			}
		});
		// A group checkbox can change several members at once, so the same size check is repeated
		// here.
		adapter.setOnGroupCheckBoxListener(new MyFriendsManagerAdapter.onGroupCheckBoxListener() {
			
			@Override
			public void onGroupCheckBox() {
				if (adapter.getSelectMember().size() > 0) {
					mBtn_share.setEnabled(true);
				} else {
					mBtn_share.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, for example after SearchFriendActivity, so old rows
		// are dropped and the list is reloaded, and the share button is disabled again.
		adapter.clearData();
		mBtn_share.setEnabled(false);
		mEmptyLayout.setLoadLayout();
		getMyFriendsInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			startActivity(new Intent(this, SearchFriendActivity.class));
			break;
		case R.id.btn_share:
			Intent intent = new Intent(this, WriteShareDescriptionActivity.class);
			intent.putExtra("friendsIds", getIds(adapter.getSelectMember()));
			intent.putExtra("filesIds", filesIds);
			intent.putExtra("title", "description");
			intent.putExtra("from", from);
			// Request code 1003 is matched in onActivityResult.
			startActivityForResult(intent, 1003);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful share closes this screen; any other result leaves it open, where
		// onResume reloads the list.
		if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
			finish();
		}
	}

	private void getMyFriendsInfo() {
		RequestManager.getMyFriendsInfoRequest(mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				log.i("getMyFriendsInfo success:" + jsonObject);
				// Both outcomes call DialogUtil.cancelDialog, and an error is only logged.
				groups = JSON2BeanManager.getFriendsInfoFromJson(jsonObject);
				adapter.setFriendGroupData(groups);// 配置组数据
				DialogUtil.cancelDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				log.e(error.getMessage() + "::" + error);
				DialogUtil.cancelDialog();
			}
		});
	}

	/**
	 * Builds a bracketed, comma-separated list of member ids, so members 3 and 7 give "[3,7]". The
	 * closing bracket is written after the last element, so the result is complete only for a
	 * non-empty list; the share button that calls this is enabled only while the selection is
	 * non-empty.
	 */
	private String getIds(List<MyFriendMemberBean> friends) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < friends.size(); i++) {
			sb.append(friends.get(i).getMemberId());
			if (i == friends.size() - 1) {
				sb.append("]");
			} else {
				sb.append(",");
			}
		}
		return sb.toString();
	}
}
