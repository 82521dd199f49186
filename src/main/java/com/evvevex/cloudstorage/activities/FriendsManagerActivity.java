/*
 * Shows the user's friends grouped in an animated expandable list and lets them select members to
 * delete, to move to another group, or to block or unblock their shares. getMyFriendsInfo loads
 * the groups on every resume and on each MyFriendsEvent posted through EventBus, and stores them
 * both in the adapter and in SysApp.friendGroup, where FriendsMoveGroupActivity reads them. Each
 * bulk action collects member ids from the adapter's selection, shows a delayed progress dialog,
 * sends one request and on success reloads the whole list, whose response closes the dialog.
 * Moving first goes through FriendsMoveGroupActivity under request code 1003 to pick the target
 * group.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.MyFriendsEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.AnimatedExpandableListView;
import com.evvevex.cloudstorage.view.adapter.MyFriendsManagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendsManagerActivity extends BaseActivity implements View.OnClickListener {

	private CommonLog log = LogFactory.createLog("MyFriendsManagerActivity");
	private AnimatedExpandableListView listView;
	private ImageView mBtn_back;
	private TextView mBtn_add;
	private ImageView mBtn_move;
	private ImageView mBtn_del;
	private ImageView mBtn_block;
	private FrameLayout fl_move;
	private FrameLayout fl_block;
	private FrameLayout fl_del;
	private FrameLayout fl_group;
	private Context mContext;
	private MyFriendsManagerAdapter adapter;
	private List<MyFriendGroupBean> groups = new ArrayList<MyFriendGroupBean>();
	private EmptyLayout mLayout;
	/**
	 * Bit set describing the current selection, rebuilt by setButtonBg: bit 0 (value 1) means the
	 * selected members are blocked, and bit 1 (value 2) means the selection mixes blocked and
	 * unblocked members. onClick reads bit 0 to choose between blocking and unblocking.
	 */
	private int buttonTypeFlag = 0;// 1=全部被屏蔽；2=有屏蔽有不屏蔽；0=全部不屏蔽
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends_manager_activity);
		mContext = this;
		// Registered here and unregistered in onDestroy, so MyFriendsEvent reloads reach this
		// screen for its whole lifetime, not only while it is in front.
		EventBus.getDefault().register(this);
		adapter = new MyFriendsManagerAdapter(this);
		listView = (AnimatedExpandableListView) findViewById(R.id.ex_list);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		// EmptyLayout wraps the list so that getMyFriendsInfo can switch between the loading,
		// empty and error states.
		mLayout = new EmptyLayout(mContext, listView);

		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mBtn_add = (TextView) findViewById(R.id.btn_add);
		mBtn_move = (ImageView) findViewById(R.id.btn_move);
		mBtn_del = (ImageView) findViewById(R.id.btn_del);
		mBtn_block = (ImageView) findViewById(R.id.btn_block);
		fl_move = (FrameLayout) findViewById(R.id.fl_move);
		fl_block = (FrameLayout) findViewById(R.id.fl_block);
		fl_del = (FrameLayout) findViewById(R.id.fl_del);
		fl_group = (FrameLayout) findViewById(R.id.fl_group);

		mBtn_back.setOnClickListener(this);
		mBtn_add.setOnClickListener(this);
		fl_move.setOnClickListener(this);
		fl_block.setOnClickListener(this);
		fl_del.setOnClickListener(this);
		fl_group.setOnClickListener(this);

		// Checking a whole group changes the selection, so the block button state is recomputed
		// here just as it is for single child clicks.
		adapter.setOnGroupCheckBoxListener(new MyFriendsManagerAdapter.onGroupCheckBoxListener() {

			@Override
			public void onGroupCheckBox() {
				setButtonBg();
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				// Returning true consumes the click, so the default instant toggle does not run
				// and only the animated expand or collapse is shown.
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A child row click toggles that member's check box rather than opening anything,
				// and the block button is then refreshed for the new selection.
				adapter.onClickCheckBox(groupPosition, childPosition);
				setButtonBg();
				return true;
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 0, 0, getString(R.string.editGroup));

			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getMyFriendsInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread for each posted MyFriendsEvent; the reload clears the
	 * current adapter data first.
	 */
	public void onEventMainThread(MyFriendsEvent myFriendsEvent) {
		getMyFriendsInfo();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the single edit-group item is added to the context menu, so any selection opens the
		// group manager.
		Intent intent = new Intent(this, FriendsGroupManagerActivity.class);
		startActivity(intent);
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Delete, move and block each need at least one selected member; otherwise a toast asks
		// the user to pick a friend.
		case R.id.fl_del:
			if (null == adapter.getSelectMember()
					|| 0 == adapter.getSelectMember().size()) {
				ToastUtil.TextToast(mContext, getString(R.string.select_friend),
						2000);
			} else {
				DialogUtil.dialogMsgWithTwoButton(mContext,
						getString(R.string.confirmDel), listener);
			}
			break;
		case R.id.fl_move:
			if (null == adapter.getSelectMember()
					|| 0 == adapter.getSelectMember().size()) {
				ToastUtil.TextToast(mContext, getString(R.string.select_friend),
						2000);
			} else {
				Intent intent = new Intent(this, FriendsMoveGroupActivity.class);
				startActivityForResult(intent, 1003);
			}
			break;
		case R.id.btn_add:
			Intent intent = new Intent(this,SearchFriendActivity.class);
			startActivity(intent);
			break;
		case R.id.fl_block:
			if (null == adapter.getSelectMember()
					|| 0 == adapter.getSelectMember().size()) {
				ToastUtil.TextToast(mContext, getString(R.string.select_friend),
						2000);
			} else {
				String confirmMsg = "";
				// If bit 0 is clear, the selection is unblocked and the dialog offers blocking; if
				// it is set, all selected members are blocked and it offers unblocking. Mixed
				// selections are kept out by setButtonBg making fl_block unclickable.
				if (0 == (buttonTypeFlag & 1)) {
					confirmMsg = getString(R.string.confirmBlock);
				} else {
					confirmMsg = getString(R.string.isCancelBlock);
				}
				DialogUtil.dialogMsgWithTwoButton(mContext, confirmMsg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The same bit, read when the user confirms, decides the
									// request: true asks to block and false asks to unblock.
									blockFriendsShares(adapter.getSelectMember(),
											0 == (buttonTypeFlag & 1));
									break;
								default:
									break;
								}

							}
						});
			}
			break;
		case R.id.fl_group:
			Intent intent2 = new Intent(this, FriendsGroupManagerActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android delivers this result before onResume, so the move reads the adapter's selection
		// before onResume's getMyFriendsInfo clears the adapter data. group_id is 0 when the
		// picker had no checked group.
		if (resultCode == RESULT_OK && requestCode == 1003) {
			int group_id = data.getIntExtra("group_id", 0);
			moveFriends2Group(adapter.getSelectMember(), group_id);
		}
	}

	/**
	 * Clears the adapter and shows the loading state, then requests the friend groups. On code 0
	 * the parsed groups go to the adapter and to the shared SysApp.friendGroup, and an empty
	 * result switches to the empty layout. A non-zero code or a network error shows an error
	 * layout whose click runs this method again. In every path, any progress dialog opened by a
	 * bulk action is closed here.
	 */
	private void getMyFriendsInfo() {
		adapter.clearData();
		mLayout.setLoadLayout();
		/** 发起获取好友信息请求 */
		RequestManager.getMyFriendsInfoRequest(mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						log.v("getMyFriendsInfo success:" + jsonObject);
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							groups = JSON2BeanManager
									.getFriendsInfoFromJson(jsonObject);
							SysApp.friendGroup = groups;
							adapter.setFriendGroupData(groups);
							DialogUtil.cancelDialog();
							if (adapter.getGroupCount() == 0) {//分组个数为空
								mLayout.setEmptyLayout(null);
							}
						} else {
							DialogUtil.cancelDialog();
							mLayout.setErrorLayout(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									getMyFriendsInfo();
								}
							});
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log.e(error.getMessage() + "::" + error);
						DialogUtil.cancelDialog();
						mLayout.setErrorLayout(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getMyFriendsInfo();
							}
						});
					}
				});
	}

	/** 删除好友*/
	private void delFriend(List<MyFriendMemberBean> list) {
		// Member ids are copied into an int array in selection order, the form that the delete
		// request takes.
		int ids[] = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ids[i] = list.get(i).getMemberId();
		}
		// On success the dialog stays open, because getMyFriendsInfo's response closes it; only
		// the failure paths cancel it directly.
		DialogUtil.dialogDelayShow(mContext, "", 500);
		/** 发起删除好友请求 */
		RequestManager.deleteFriendRequest(ids, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						log.i("delFriend success:" + jsonObject);
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							getMyFriendsInfo();
							ToastUtil.TextToast(mContext,
									getString(R.string.delSuccess),
									2000);
						} else {
							DialogUtil.cancelDialog();
							ToastUtil.TextToast(mContext,
									getString(R.string.delFail),
									2000);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log.e(error.getMessage() + "::" + error);
						DialogUtil.cancelDialog();
						ToastUtil.TextToast(mContext,
								getString(R.string.delFail), 2000);
					}
				});
	}
	
	/**
	 * 移动好友到某分组 
	 * @param list 要移动的好友
	 * @param group_id 移动到的分组id
	 */
	private void moveFriends2Group(List<MyFriendMemberBean> list, int group_id) {
		// Ids are collected the same way as in delFriend; group_id is passed through unchanged
		// from FriendsMoveGroupActivity's result.
		int ids[] = new int[list.size()];
		for(int i=0;i<list.size();i++){
			ids[i] = list.get(i).getMemberId();
		}
		DialogUtil.dialogDelayShow(mContext, "", 500);
		/** 发起移动好友到某分组请求*/
		RequestManager.groupFriendsRequest(ids, group_id, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						log.e("moveFriends2Group:" +jsonObject);
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							// 请求成功，刷新数据
							getMyFriendsInfo();
							ToastUtil.TextToast(mContext,
									getString(R.string.moveFriendSuccess),
									2000);
						} else {
							DialogUtil.cancelDialog();
							ToastUtil.TextToast(mContext,
									getString(R.string.moveFriendFail),
									2000);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log.e(error.getMessage() + "::" + error);
						ToastUtil.TextToast(mContext,
								getString(R.string.moveFriendFail),
								2000);
						DialogUtil.cancelDialog();
					}
				});
	}
	
	/** 屏蔽好友分享*/
	private void blockFriendsShares(List<MyFriendMemberBean> list, boolean flag) {
		int ids[] = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ids[i] = list.get(i).getMemberId();
		}
		DialogUtil.dialogDelayShow(mContext, "", 500);
		/** 发起屏蔽好友分享请求 */
		RequestManager.blockFriendsSharesRequest(ids, flag, mContext,
			new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject jsonObject) {
							log.i("blockShares success:" + jsonObject);
							// Success shows no toast, unlike delete and move; the reload alone
							// refreshes the list.
							if (JSON2BeanManager.getCode(jsonObject) == 0) {
								getMyFriendsInfo();
							} else {
								DialogUtil.cancelDialog();
								ToastUtil.TextToast(mContext,
										getString(R.string.operFail),
										2000);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							log.e(error.getMessage() + "::" + error);
							DialogUtil.cancelDialog();
							ToastUtil.TextToast(mContext,
									getString(R.string.operFail),
									2000);
						}
					});
	}

	/** 修改底部按钮背景 */
	private void setButtonBg() {
		// Recomputes buttonTypeFlag from scratch on each selection change. With nothing selected,
		// only the icon resets to the block icon, and fl_block's clickability is left as it was.
		buttonTypeFlag = 0;
		int selectCount = adapter.getSelectMember().size();
		if (0 == selectCount) {
			mBtn_block.setImageResource(R.drawable.ic_blocked);
			return;
		}else if(1 == selectCount){
			// For one member, bit 0 copies its blocked state; for example, a blocked member gives
			// flag 1 and the unblock icon.
			buttonTypeFlag |= adapter.getSelectMember().get(0).getBlocked() ? 1:0;
		}else{
			// Compares each neighbouring pair, and any difference marks the selection as mixed.
			// For example, blocked, blocked, unblocked fails at the last pair and ends with flag
			// 2.
			boolean flag = true;
			for (int i = 1; i < selectCount; i++) {
				if (adapter.getSelectMember().get(i).getBlocked() != adapter
						.getSelectMember().get(i - 1).getBlocked()) {
					flag = false;
				}
			}
			if (flag) {
				buttonTypeFlag |= adapter.getSelectMember().get(0).getBlocked() ? 1:0;
				// 0xfffffffd clears bit 1 (value 2); for an all-blocked selection the flag stays
				// 1, since 1 & 0xfffffffd = 1.
				buttonTypeFlag &= 0xfffffffd;//强制移除第二位
			}else{
				buttonTypeFlag |= 2;//强置标识含有非屏蔽分享
			}
			// 0xfffffffb clears bit 2 (value 4); the mixed and blocked bits pass through, for
			// example 2 & 0xfffffffb = 2.
			buttonTypeFlag &= 0xfffffffb;//强置去除操作组标识
		}
		//设置按钮样式
		if ((buttonTypeFlag & 2) > 0) {
			// For a mixed selection the block button is disabled and greyed out, because a single
			// action cannot both block and unblock.
			fl_block.setClickable(false);
			mBtn_block.setImageResource(R.drawable.ic_blocked_grey);
		} else {
			fl_block.setClickable(true);
			// Only bit 0 picks the icon: set shows the unblock icon, clear shows the block icon.
			if (1 == (buttonTypeFlag & 1)) {
				mBtn_block.setImageResource(R.drawable.ic_unblocked);
			} else {
				mBtn_block.setImageResource(R.drawable.ic_blocked);
			}
		}
	}

	/**
	 * dialog监听接口
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button deletes, and the selection is read at confirmation time
			// rather than when the dialog opened.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				delFriend(adapter.getSelectMember());
				break;
			default:
				break;
			}
		}
	};
	

}
