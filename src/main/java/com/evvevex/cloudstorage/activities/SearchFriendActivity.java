/*
 * Lets the user find other users and add one as a friend, either by searching by account or
 * nickname ("other cloud" tab) or by picking from a list fetched without a keyword ("local cloud"
 * tab). The field friend_type records the active tab and decides which of the two adapters the
 * list shows and which one item clicks, the add button and the returned group read from. One
 * button serves both as "search" and "add friend", switched through btn_type by focus changes on
 * the keyword field and by list item clicks. Adding requires a checked member, then a group picked
 * in FriendsMoveGroupActivity (request code 2001), then addFriend sends the request and posts a
 * MyFriendsEvent on success.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.event.MyFriendsEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.SearchFriendAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加好友搜索选择好友界面
 */
public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private CommonLog log = LogFactory.createLog("SearchFriendActivity");

    private TextView btn_keyword;
    private ImageView btn_back;
    private PopupWindow mPopupWindow;
    private View popupView;
    /**
     * Search field sent as the "type" parameter: 1 searches by account, 2 by nickname; set from
     * the drop-down popup.
     */
    private int type = 1;
    private LinearLayout ll_search;
    private TextView localCloudFriend;
    private TextView otherCloudFriend;
    private TextView btn_add;

    private EditText editText;

    private List<MyFriendMemberBean> members = new ArrayList<MyFriendMemberBean>();
    private SearchFriendAdapter localAdapter;
    private SearchFriendAdapter searchAdapter;
    /**
     * Decides what btn_add does: BUTTON_TYPE_SEARCH runs a keyword search, BUTTON_TYPE_FRIEND
     * starts the add flow.
     */
    private int btn_type = 0;
    private final int BUTTON_TYPE_SEARCH = 0;
    private final int BUTTON_TYPE_FRIEND = 1;

    /**
     * Active tab: 0 is the keyword search tab backed by searchAdapter, 1 is the local list backed
     * by localAdapter.
     */
    private int friend_type = 0;

    private ListView friendsList;

    private EmptyLayout mEmptyLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2001 is the request code used when btn_add opens FriendsMoveGroupActivity.
        if (resultCode == RESULT_OK && requestCode == 2001) {
            // A missing extra gives 0, which counts as a valid group; only a negative id is
            // refused.
            int groupId = data.getIntExtra("group_id", 0);
            if (groupId < 0) {
                ToastUtil.TextToast(mContext, R.string.not_join, 2000);
            } else {
                // The member comes from whichever tab is active when the result arrives, so it is
                // the one checked before the group picker opened.
                if (friend_type == 0) {
                    addFriend(groupId, searchAdapter.getCheckMember().getMemberId());
                } else {
                    addFriend(groupId, localAdapter.getCheckMember().getMemberId());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friend);
        mContext = this;
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        btn_add = (TextView) findViewById(R.id.btn_add);
        friendsList = (ListView) findViewById(R.id.search_list);
        btn_keyword = (TextView) findViewById(R.id.select_keyword);
        editText = (EditText) findViewById(R.id.editText);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        localCloudFriend = (TextView) findViewById(R.id.localCloudFriend);
        otherCloudFriend = (TextView) findViewById(R.id.otherCloudFriend);
        localCloudFriend.setOnClickListener(this);
        otherCloudFriend.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_keyword.setOnClickListener(this);

        searchAdapter = new SearchFriendAdapter(mContext);
        localAdapter = new SearchFriendAdapter(mContext);

        // The search tab is the starting tab, matching the initial friend_type of 0.
        otherCloudFriend.setSelected(true);
        localCloudFriend.setSelected(false);
        otherCloudFriend.setTextColor(getResources().getColor(R.color.blue));
        localCloudFriend.setTextColor(getResources().getColor(R.color.grey));

        friendsList.setAdapter(searchAdapter);
        friendsList.setCacheColorHint(Color.TRANSPARENT);
        mEmptyLayout = new EmptyLayout(mContext, friendsList);
        mEmptyLayout.setSearchEmptyLayout(getString(R.string.search_hint));

        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Moving focus off the keyword field fires its focus listener into add mode, so a
                // later tap back into the field switches the button to search mode again.
                friendsList.requestFocus();
                btn_add.setText(getString(R.string.addFriend));
                btn_type = BUTTON_TYPE_FRIEND;
                // Only the adapter of the active tab gets the check, so the other tab's selection
                // is left as it was.
                if (friend_type == 0) {
                    searchAdapter.onClickCheckBox(position);
                } else {
                    localAdapter.onClickCheckBox(position);
                }

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the keyword field has focus the button searches; once focus leaves, it
                // adds the checked friend.
                if (hasFocus) {
                    btn_add.setText(getString(R.string.search));
                    btn_type = BUTTON_TYPE_SEARCH;
                } else {
                    btn_add.setText(getString(R.string.addFriend));
                    btn_type = BUTTON_TYPE_FRIEND;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            // While the drop-down is open, back only closes it instead of leaving the screen.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                this.finish();
            }
            break;
        // The account and nick views live only inside the popup, so these clicks can only come
        // after popSchedule has created mPopupWindow.
        case R.id.account:
            type = 1;
            btn_keyword.setText(getString(R.string.account));
            mPopupWindow.dismiss();
            break;
        case R.id.nick:
            btn_keyword.setText(getString(R.string.nickname));
            mPopupWindow.dismiss();
            type = 2;
            break;
        case R.id.btn_add:
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            if (btn_type == BUTTON_TYPE_SEARCH) {
                searchOtherFriends(editText.getText().toString());
            } else {
                // Each tab keeps its own checked member, so the check is made against the adapter
                // of the active tab.
                if ((friend_type == 0 && searchAdapter.getCheckMember() == null)
                        || (friend_type == 1 && localAdapter.getCheckMember() == null)) {
                    ToastUtil.TextToast(mContext, getString(R.string.select_friend), 2000);
                } else {
                    startActivityForResult(new Intent(this, FriendsMoveGroupActivity.class), 2001);
                }
            }
            break;
        case R.id.select_keyword:
            popSchedule(btn_keyword);
            break;
        case R.id.otherCloudFriend:
            ll_search.setVisibility(View.VISIBLE);
            // Returning to the search tab drops earlier results and shows the search hint again
            // until a new search is run.
            friend_type = 0;
            otherCloudFriend.setTextColor(getResources().getColor(R.color.blue));
            localCloudFriend.setTextColor(getResources().getColor(R.color.grey));
            friendsList.setAdapter(searchAdapter);
            searchAdapter.clear();
            mEmptyLayout.setSearchEmptyLayout(getString(R.string.search_hint));
            otherCloudFriend.setSelected(true);
            localCloudFriend.setSelected(false);
            break;
        case R.id.localCloudFriend:
            ll_search.setVisibility(View.GONE);
            friend_type = 1;
            friendsList.setAdapter(localAdapter);
            // The local tab has no keyword field, so its list is requested as soon as the tab is
            // opened.
            searchLocalFriends();
            localCloudFriend.setSelected(true);
            otherCloudFriend.setSelected(false);
            localCloudFriend.setTextColor(getResources().getColor(R.color.blue));
            otherCloudFriend.setTextColor(getResources().getColor(R.color.grey));
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back button: an open drop-down is closed first.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void searchOtherFriends(String key) {
        // For example, type 2 with keyword "tom" sends type=2 and keyword=tom.
        Map<String, String> mMap = new HashMap<String, String>();
        mMap.put("type", String.valueOf(type));
        mMap.put("keyword", key);
        // Earlier results are cleared and a "searching" placeholder is shown before the request
        // goes out.
        searchAdapter.clear();
        mEmptyLayout.setSearchEmptyLayout(getString(R.string.searching));
        RequestManager.searchFriendRequest(mMap, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                log.v("searchFriendRequest success:" + jsonObject);
                // The shared members field is overwritten by both searches and holds only the
                // latest result.
                members = JSON2BeanManager.getSearchInfoFromJson(jsonObject);
                DialogUtil.cancelDialog();
                // The adapter was already cleared before the request, so an empty result leaves
                // the list empty and shows the "no results" layout.
                if (members.size() > 0)
                    searchAdapter.setData(members);
                else {
                    mEmptyLayout.setSearchEmptyLayout(getString(R.string.search_empty));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.e(error.getMessage() + "::" + error);
                DialogUtil.cancelDialog();
                // A failed request replaces the placeholder with the error layout.
                mEmptyLayout.setErrorLayout(null);
            }
        });
    }

    private void searchLocalFriends() {
        // Same flow as searchOtherFriends, but without keyword parameters and with results going
        // into localAdapter.
        localAdapter.clear();
        mEmptyLayout.setSearchEmptyLayout(getString(R.string.searching));
        RequestManager.searchLocalFriendRequest(mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                log.v("searchFriendRequest success:" + jsonObject);
                members = JSON2BeanManager.getSearchInfoFromJson(jsonObject);
                if (members.size() > 0)
                    localAdapter.setData(members);
                else {
                    mEmptyLayout.setSearchEmptyLayout(getString(R.string.search_empty));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.e(error.getMessage() + "::" + error);
                mEmptyLayout.setErrorLayout(null);
            }
        });
    }

    private void addFriend(int groupId, int friendId) {
        // The progress dialog is closed in both the success and the error callback.
        DialogUtil.dialogDelayShow(SearchFriendActivity.this, "", 500);
        RequestManager.addFriendRequest(groupId, friendId, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                DialogUtil.cancelDialog();
                // A code of 0 counts as success; the MyFriendsEvent goes to the default EventBus
                // so any subscriber can react to the new friend.
                if (JSON2BeanManager.getCode(jsonObject) == 0) {
                    ToastUtil.TextToast(mContext, getString(R.string.addFriendSuccess), 2000);
                    EventBus.getDefault().post(new MyFriendsEvent());
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.operFail), 2000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.cancelDialog();
                log.e(error.getMessage() + ":" + error);
            }
        });
    }

    private void popSchedule(View btn) {
        // The popup and its view are built once on first use and reused afterwards; popupView
        // being null marks the first call.
        if (popupView == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.drop_down_item, null);
            // Focusable is passed as true, so the popup takes key events while it is shown.
            mPopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            TextView account = (TextView) popupView.findViewById(R.id.account);
            TextView nick = (TextView) popupView.findViewById(R.id.nick);
            account.setOnClickListener(this);
            nick.setOnClickListener(this);

            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(false);
            // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }

        // Shown under the keyword button, shifted 20 pixels to the right.
        mPopupWindow.showAsDropDown(btn, 20, 0);
    }

}
