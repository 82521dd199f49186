/*
 * Lets the user create, rename and delete friend groups on the server while keeping the shared
 * group collection in SysApp and the list adapter in step. Create and rename get the name from
 * CreateFolderActivity and continue in onActivityResult, with request code 1001 for creation and
 * 1002 for renaming. Delete asks for confirmation in a dialog and then calls delGroup. A server
 * reply counts as success only when JSON2BeanManager.getCode returns 0. Only then is the SysApp
 * collection changed and handed back to the adapter; otherwise a toast reports the failure.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.FriendsGroupAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGroupManagerActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBtn_back;
    private ImageView mBtn_new;
    private ImageView mBtn_rename;
    private ImageView mBtn_del;
    private ListView mListview;
    private Context mContext;
    private FriendsGroupAdapter adapter;
    /**
     * URL-encoded form of the entered name that is sent to the server. It is assigned the raw name
     * before encoding, so it stays unencoded if encoding throws.
     */
    private String postString = "";
    /**
     * Unencoded name from the same result, kept so the local group shows readable text. For
     * example, "a b" is sent as "a+b" but stored as "a b".
     */
    private String groupName = "";
    /**
     * Group built from the latest successful create reply, just before it is added to
     * SysApp.friendGroup.
     */
    private MyFriendGroupBean group;
    private FrameLayout fl_create, fl_rename, fl_del;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed name entry changes nothing; the intent data is read only when the
        // result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            postString = data.getStringExtra("name");
            groupName = postString;
            try {
                postString = URLEncoder.encode(postString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 1001 matches the create request started from the fl_create click in onClick.
            if (requestCode == 1001) {
                //添加
                DialogUtil.dialogDelayShow(mContext, "", 500);
                // Both listeners dismiss the loading dialog shown just before this call first,
                // whatever the outcome.
                RequestManager.addGroupRequest(postString, mContext, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        DialogUtil.cancelDialog();
                        if (JSON2BeanManager.getCode(jsonObject) == 0) {
                            //添加成功
                            try {
                                group = new MyFriendGroupBean();
                                group.setGroupName(groupName);
                                // The new group's id comes from the "id" field of the server
                                // reply, and its name is the raw text the user typed.
                                group.setGroupId(jsonObject.getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SysApp.friendGroup.add(group);
                            // Passing the shared collection to the adapter again makes the list
                            // show the added entry.
                            adapter.setData(SysApp.friendGroup);
                        } else {
                            //添加失败
                            ToastUtil.TextToast(mContext, getString(R.string.crieatGroupFail), 2000);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("addGroupRequest", "err:" + error);
                        DialogUtil.cancelDialog();
                        ToastUtil.TextToast(mContext, getString(R.string.crieatGroupFail), 2000);
                    }
                });
            }
            // 1002 matches the rename request from onClick, which starts only when a checked group
            // with a positive id exists.
            if (requestCode == 1002) {
                //修改
                Map<String, String> mMap = new HashMap<String, String>();
                // The id is read before the request is sent. The callback therefore renames the
                // group that was checked at send time, even if the selection changes while
                // waiting.
                final int id = adapter.getCheckGroup().getGroupId();
                mMap.put("id", String.valueOf(id));
                mMap.put("name", postString);
                RequestManager.modifyGroupRequest(mMap, mContext, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        DialogUtil.cancelDialog();
                        if (JSON2BeanManager.getCode(jsonObject) == 0) {
                            //修改成功
                            for (MyFriendGroupBean mMyFriendGroupBean : SysApp.friendGroup) {
                                // Matching is by id rather than by object, and every entry with
                                // that id receives the new name.
                                if (mMyFriendGroupBean.getGroupId() == id) {
                                    mMyFriendGroupBean.setGroupName(groupName);
                                }
                            }
                            adapter.setData(SysApp.friendGroup);
                        } else {
                            // A nonzero reply code leaves the local names untouched and only shows
                            // the reNameFail toast.
                            ToastUtil.TextToast(mContext, getString(R.string.reNameFail), 2000);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtil.cancelDialog();
                        ToastUtil.TextToast(mContext, getString(R.string.reNameFail), 2000);
                    }
                });

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_edit_activity);
        mContext = this;
        bindViews();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the adapter from the shared collection each time the activity returns to the
        // foreground, so changes made while another screen was on top appear here too.
        adapter.setData(SysApp.friendGroup);
    }

    private void bindViews() {
        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mListview = (ListView) findViewById(R.id.listview);
        mBtn_rename = (ImageView) findViewById(R.id.btn_rename);
        mBtn_del = (ImageView) findViewById(R.id.btn_del);
        fl_create = (FrameLayout) findViewById(R.id.fl_create);
        fl_rename = (FrameLayout) findViewById(R.id.fl_rename);
        fl_del = (FrameLayout) findViewById(R.id.fl_del);
        // Clicks are registered on the back button and on the three frame containers, and all of
        // them are handled in onClick below.
        mBtn_back.setOnClickListener(this);
        fl_create.setOnClickListener(this);
        fl_rename.setOnClickListener(this);
        fl_del.setOnClickListener(this);
    }

    private void init() {
        // The adapter must exist before onResume runs, because onResume calls setData on it;
        // onCreate creates it through init first.
        adapter = new FriendsGroupAdapter(mContext);
        mListview.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.fl_create:
                Intent intent1 = new Intent(FriendsGroupManagerActivity.this, CreateFolderActivity.class);
                intent1.putExtra("title", "creatGroup");
                // The "title" extra tells CreateFolderActivity which mode to open in, and the
                // result comes back to onActivityResult with code 1001.
                startActivityForResult(intent1, 1001);
                break;
            case R.id.fl_rename:
                // Rename needs a checked group whose id is above 0. With no selection the user
                // sees selectGroup, and with an id of 0 or below the user sees noRename.
                if (adapter.getCheckGroup() != null) {
                    if (adapter.getCheckGroup().getGroupId() > 0) {
                        Intent intent = new Intent(FriendsGroupManagerActivity.this, CreateFolderActivity.class);
                        intent.putExtra("title", "rename");
                        // The current name is passed as "oldname" so the entry screen can start
                        // from it.
                        intent.putExtra("oldname", adapter.getCheckGroup().getGroupName());
                        startActivityForResult(intent, 1002);
                    } else {
                        ToastUtil.TextToast(mContext, getString(R.string.noRename), 2000);
                    }
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.selectGroup), 2000);
                }
                break;
            case R.id.fl_del:
                if (adapter.getCheckGroup() != null) {
                    if (adapter.getCheckGroup().getGroupId() > 0) {
                        // Deletion goes through the same checks as rename: a checked group with a
                        // positive id. Otherwise the user sees selectGroup or noDel.
                        DialogUtil.dialogMsgWithTwoButton(mContext, getString(R.string.confirmDel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only the positive button triggers the request; any other
                                    // button closes the dialog and sends nothing.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        delGroup();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    } else {
                        ToastUtil.TextToast(mContext, getString(R.string.noDel), 2000);
                    }
                } else {
                    ToastUtil.TextToast(mContext, getString(R.string.selectGroup), 2000);
                }
                break;
        }
    }

    private void delGroup() {
        DialogUtil.dialogDelayShow(mContext, null, 100);
        // The request sends the checked group's id. The success handler calls
        // adapter.getCheckGroup() again when the reply arrives, so it removes whichever group is
        // checked at that moment.
        RequestManager.deleteGroupRequest(adapter.getCheckGroup().getGroupId(), mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                DialogUtil.cancelDialog();
                if (JSON2BeanManager.getCode(jsonObject) == 0) {
                    //删除成功
                    SysApp.friendGroup.remove(adapter.getCheckGroup());
                    // Removal happens only after the server reports code 0, so a rejected delete
                    // leaves both the collection and the list as they were.
                    adapter.setData(SysApp.friendGroup);
                } else {
                    //删除失败
                    ToastUtil.TextToast(mContext, getString(R.string.delFail), 2000);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or transport error shows the same delFail toast as a nonzero reply
                // code.
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(mContext, getString(R.string.delFail), 2000);
            }
        });
    }
}
