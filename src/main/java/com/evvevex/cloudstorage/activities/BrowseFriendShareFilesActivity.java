/*
 * Shows one user's shared files in a pull-to-refresh list and lets the viewer block or unblock
 * that user's shares or add the user as a friend. The user id comes from the launching intent and
 * falls back to the current account's id. Every load goes through getOneFriendAllShares, which
 * checks the cloud connection and then calls doGetOneFriendAllShares. The response code there
 * chooses between a file list, a blocked notice, a no-relation notice or an error layout. Paging
 * uses fromTime as a cursor, and adding a friend first picks a group in FriendsMoveGroupActivity,
 * whose answer returns through onActivityResult.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareFriendInfoBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.RequestManager.ICheckConnectCallback;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.OneFriendShareAllFilesAdapter;
import com.mellelia.xlistview.library.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BrowseFriendShareFilesActivity extends BaseActivity implements
        OnClickListener {
    private Context mContext;
    private ImageView mBtn_back;
    private TextView mTitle, mBtn_block, mBtn_unblock, mBtn_add;
    private OneFriendShareAllFilesAdapter oneFriendShareAllFilesAdapter;
    private XListView mXListView;
    /**
     * Holds the page most recently parsed from a successful response, not the whole list; the
     * adapter keeps the accumulated rows.
     */
    private List<ShareFilesBean> friendShareFiles = new ArrayList<ShareFilesBean>();
    private ShareFilesBean shareFileBean;
    /**
     * Paging cursor in seconds, set to the share time of the adapter's last item after each
     * successful load and sent as from_time on load-more.
     */
    private long fromTime;
    private CommonLog log = LogFactory.createLog("BrowseFriendShareFilesActivity");
    /**
     * Id of the user whose shares are shown; each request on this screen is built from it.
     */
    private int chickUserId = 0;
    /**
     * Set from the last server answer (true on code 1, false on code 0), so the block button sends
     * the opposite state.
     */
    private boolean isBlocked = false;
    private EmptyLayout mLayout;
    private LinearLayout mLl_add_friend;
    private Animation bottomAnimIn;
    private Animation bottomAnimOut;
    /**
     * Filled on response codes 0 and 1; the item click handler reads its figure and nickname.
     */
    private ShareFriendInfoBean mFriendInfoBean = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 2001, the group picker started from the add
        // button, is handled here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2001) {
                // Defaults to 0 when no extra is present, which counts as a valid group and goes
                // on to addFriend.
                int groupId = data.getIntExtra("group_id", 0);
                // A negative group id means no group was chosen, so only a toast is shown and no
                // request is made.
                if(groupId<0){
                    ToastUtil.TextToast(mContext, R.string.not_join,
                            2000);
                }else{
                    addFriend(groupId, chickUserId);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_one_friend_share_files_activity);
        mContext = this;
        // When the intent carries no "userid", the screen shows the signed-in account's own
        // shares.
        chickUserId = getIntent().getIntExtra("userid", SysApp.currentAccount.getUserId());
        bindViews();
        // 增加下拉刷新控件的监听器。
        oneFriendShareAllFilesAdapter = new OneFriendShareAllFilesAdapter(this);
        mXListView.setAdapter(oneFriendShareAllFilesAdapter);
        mLayout = new EmptyLayout(mContext, mXListView);
        mXListView.setXListViewListener(new XListView.IXListViewListener() {
            // 下拉刷新时会调用此方法
            @Override
            public void onRefresh() {
                getOneFriendAllShares(chickUserId, false);
            }

            // 上拉加载更多时会调用此方法
            @Override
            public void onLoadMore() {
                getOneFriendAllShares(chickUserId, true);
            }
        });
        // The first two list positions are not data rows, so adapter index is position minus 2;
        // for example, position 5 opens item 3, while positions 0 and 1 do nothing.
        mXListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                if (position >= 2
                        && position - 2 < oneFriendShareAllFilesAdapter
                                .getCount()) {
                    Intent i = new Intent(BrowseFriendShareFilesActivity.this,
                            BrowseShareFilesActivity.class);
                    ShareFilesBean shareFileBean = oneFriendShareAllFilesAdapter
                            .getItem(position - 2);
                    // The sender's figure and nickname are copied onto the bean before it goes
                    // into the intent, so the detail screen receives them with the file.
                    shareFileBean.setFromFigure(mFriendInfoBean.getFigure());
                    shareFileBean.setFromUser(mFriendInfoBean.getNickname());
                    i.putExtra("sharefile", shareFileBean);
                    startActivity(i);
                }
            }

        });
        // Loaded once here; addFriendVisible plays them when the add-friend bar appears or
        // disappears.
        bottomAnimIn = AnimationUtils.loadAnimation(this,
                R.anim.cloud_menu_bottom_in);
        bottomAnimOut = AnimationUtils.loadAnimation(this,
                R.anim.cloud_menu_bottom_out);
        // Initial load is a refresh, so it asks for the newest page starting from the current
        // time.
        getOneFriendAllShares(chickUserId, false);
    }

    private void bindViews() {
        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mTitle = (TextView) findViewById(R.id.title);
        mXListView = (XListView) findViewById(R.id.list_view);
        mLl_add_friend = (LinearLayout) findViewById(R.id.ll_add_friend);
        mBtn_block = (TextView) findViewById(R.id.btn_block);
        mBtn_unblock = (TextView) findViewById(R.id.btn_cancel_block);
        mBtn_add = (TextView) findViewById(R.id.btn_add);
        mBtn_back.setOnClickListener(this);
        mBtn_block.setOnClickListener(this);
        mBtn_unblock.setOnClickListener(this);
        mBtn_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_block:
            // Toggles the block state: if the last response said the shares were blocked, this
            // sends an unblock, and the other way round.
            blockFriendsShares(chickUserId, !isBlocked);
            break;
        case R.id.btn_add:
        	// Request code 2001 must match the check in onActivityResult, or the chosen group is
        	// never used.
        	startActivityForResult(new Intent(BrowseFriendShareFilesActivity.this,
        			FriendsMoveGroupActivity.class), 2001);
        	break;
        default:
            break;
        }
    }

    /**
     * Shows the loading layout, then runs the fetch only if the connection check succeeds; on a
     * connection error it shows an error layout whose retry calls doGetOneFriendAllShares
     * directly, skipping both the check and the loading layout.
     */
    private void getOneFriendAllShares(final int chickUserId,
            final boolean isLoadMore) {
        if (mLayout != null) {
            mLayout.setLoadLayout();
        }
        RequestManager.checkCloudConnectStatus(BrowseFriendShareFilesActivity.this,
        		new ICheckConnectCallback() {

            @Override
            public void connectNormal() {
                doGetOneFriendAllShares(chickUserId, isLoadMore);


            }
            @Override
            public void connectError(int errorStatusCode) {
                if (mLayout != null) {
                    mLayout.setErrorLayout(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            doGetOneFriendAllShares(
                                    chickUserId,
                                    isLoadMore);
                        }
                    });
                }
            }
        });
    }

    private void doGetOneFriendAllShares(final int chickUserId,
            final boolean isLoadMore) {
        // Asks RequestManager to cancel requests tied to this context before the new fetch is
        // made.
        RequestManager.cancelRequest(mContext);
        // A refresh starts from now in whole seconds, for example 1,000,000,999 ms gives 1,000,000
        // s through integer division; a load-more replaces it with the stored cursor.
        long from_time = System.currentTimeMillis() / 1000;
        if (isLoadMore) {
            from_time = fromTime;
        }

        RequestManager.getOneFriendShares(chickUserId, from_time,
                mContext, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject wholeObject) {
                        // Both the dialog and the list's refresh and load-more spinners are
                        // stopped before the code is inspected, whatever the outcome.
                        DialogUtil.cancelDialog();
                        onReset();
                        int code = JSON2BeanManager.getCode(wholeObject);
                        log.v("code sucess: " + code);
                        if (code == 0) {
                            mFriendInfoBean = JSON2BeanManager.getOneShareFriendInfoBean(wholeObject);
                            // A group id of 0 or more means the user already sits in one of the
                            // viewer's groups, so the add-friend bar is hidden; a negative id
                            // shows it.
                            if(mFriendInfoBean.getGroupId()>=0){
                                addFriendVisible(false);
                            }else{
                                addFriendVisible(true);
                            }
                            oneFriendShareAllFilesAdapter.setFriendInfo(mFriendInfoBean);
                            friendShareFiles = JSON2BeanManager.getShareFilesBean(wholeObject);
                            // Load-more appends the new page, while a refresh replaces the data
                            // and also updates the title when a nickname is present.
                            if (isLoadMore) {
                                oneFriendShareAllFilesAdapter
                                        .addData(friendShareFiles);
                            } else {
                                if(!TextUtils.isEmpty(mFriendInfoBean.getNickname())){
                                    mTitle.setText(mFriendInfoBean.getNickname());
                                }
                                oneFriendShareAllFilesAdapter
                                        .setData(friendShareFiles);
                            }
                            // The cursor is taken from the adapter's last item after merging, so
                            // an empty page leaves fromTime unchanged.
                            ShareFilesBean mShareFilesBean = oneFriendShareAllFilesAdapter
                                    .getLastItem();
                            if (mShareFilesBean != null) {
                                fromTime = mShareFilesBean.getShareTime();
                            }
                            // The empty layout is checked against the adapter total, not the page,
                            // so an empty load-more after earlier pages shows no empty notice.
                            if (oneFriendShareAllFilesAdapter.getCount() == 0) {
                                mLayout.setEmptyLayout(
                                        mContext
                                                .getString(R.string.friendShareNull),
                                        new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                getOneFriendAllShares(
                                                        chickUserId, isLoadMore);
                                            }
                                        });
                            }
                            // Twenty is treated as a full page: a page of 15 turns auto-load off,
                            // while a page of 20 keeps it on for the next load-more.
                            if (friendShareFiles.size() < 20) {
                                mXListView.setAutoLoad(false);
                            } else {
                                mXListView.setAutoLoad(true);
                            }
                            // On another user's page the button reads "block"; on one's own page
                            // it is hidden, since blocking oneself has no meaning here.
                            if(chickUserId != SysApp.currentAccount.getUserId()){
                                mBtn_block.setText(R.string.block);
                            }else{
                                mBtn_block.setVisibility(View.INVISIBLE);
                            }
                            isBlocked = false;
                        } else if (code == 1) {
                            mFriendInfoBean = JSON2BeanManager.getOneShareFriendInfoBean(wholeObject);
                            if(mFriendInfoBean.getGroupId()>=0){
                                addFriendVisible(false);
                            }else{
                                addFriendVisible(true);
                            }
                            isBlocked = true;
                            oneFriendShareAllFilesAdapter.clearData();
                            mBtn_block.setVisibility(View.VISIBLE);
                            mBtn_block.setText(R.string.cancelBlock);
                            mLayout.setLayout(
                                    getString(R.string.hadBlockHisShare),
                                    getString(R.string.cancelBlock), 0,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            blockFriendsShares(chickUserId,
                                                    false);
                                        }
                                    });

                        } else if (code == 2) {
                        	addFriendVisible(true);
                            oneFriendShareAllFilesAdapter.clearData();
                            mLl_add_friend.setVisibility(View.GONE);
                            mLayout.setLayout(getString(R.string.no_relation), null, 0, null);
                        } else {

                            mLayout.setErrorLayout(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    getOneFriendAllShares(chickUserId,
                                            isLoadMore);
                                }
                            });
                        }
                    }
                }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError err) {
                        log.e("VolleyError:" + err);
                        // On a network failure auto-load is turned off so the list does not keep
                        // firing load-more; the retry button restores loading.
                        mXListView.stopLoadMore();
                        onReset();
                        mXListView.setAutoLoad(false);
                        DialogUtil.cancelDialog();
                        mLayout.setErrorLayout(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                getOneFriendAllShares(chickUserId, isLoadMore);
                            }
                        });
                    }
                });
    }

    /**
     * Sends a block or unblock request for a single id; on success it reloads the first page,
     * whose response code then sets isBlocked and the button text.
     */
    private void blockFriendsShares(final int friendId, final boolean isBlocked) {
        // The request takes an array of ids, so the single friend id is wrapped in a one-element
        // array.
        int[] ids = new int[1];
        ids[0] = friendId;
        RequestManager.blockFriendsSharesRequest(ids, isBlocked,
                mContext, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        log.v("blockShares success:" + jsonObject);
                        int code = JSON2BeanManager.getCode(jsonObject);
                        if (code == 0) {
                            getOneFriendAllShares(friendId, false);
                            ToastUtil.TextToast(mContext,
                                    getString(R.string.operSuccess),
                                    2000);
                        } else {
                            ToastUtil.TextToast(mContext,
                                    getString(R.string.operFail),
                                    2000);
                        }
                    }
                }, new ErrorListener() {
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

    /**
     * Stops both the pull-down refresh and the load-more indicators, since the caller does not
     * track which one started the fetch.
     */
    private void onReset() {
        mXListView.stopRefresh();
        mXListView.stopLoadMore();
    }
    
    /**
     * Adds user_id to group group_id behind a loading dialog delayed by 500 ms, so a fast reply
     * may close it before it shows; the dialog is cancelled on every path.
     */
    private void addFriend(final int group_id, final int user_id){
        DialogUtil.dialogDelayShow(this, "", 500L);
        RequestManager.addFriendRequest(group_id, user_id, mContext,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        int code = JSON2BeanManager.getCode(jsonObject);
                        if (code == 0) {
                            DialogUtil.cancelDialog();
                            // On success the add-friend bar is hidden here, without reloading the
                            // list.
                            addFriendVisible(false);
                            ToastUtil.TextToast(
                                    mContext,
                                    getString(R.string.addFriendSuccess),
                                    2000);
                        } else {
                        	DialogUtil.cancelDialog();
                            ToastUtil.TextToast(mContext,
                                    getString(R.string.operFail),
                                    2000);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtil.cancelDialog();
                        ToastUtil.TextToast(mContext,
                                getString(R.string.operFail),
                                2000);
                        log.e(error.getMessage() + "::" + error);
                    }
                });
    }
    
    /**
     * Changes visibility and plays the slide animation only when the state actually changes, so
     * repeated calls with the same value do not restart the animation.
     */
    private void addFriendVisible(boolean isV) {
        if(isV){
            if (mLl_add_friend.getVisibility() != View.VISIBLE) {
                mLl_add_friend.setVisibility(View.VISIBLE);
                mLl_add_friend.startAnimation(bottomAnimIn);
            }
        }else{
            if (mLl_add_friend.getVisibility() == View.VISIBLE) {
                mLl_add_friend.setVisibility(View.GONE);
                mLl_add_friend.startAnimation(bottomAnimOut);
            }
        }

    }
}
