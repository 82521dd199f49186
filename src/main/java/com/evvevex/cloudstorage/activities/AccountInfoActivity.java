/*
 * Shows the signed-in account's head image, account name, nickname and signature, and starts child
 * screens that edit them. Every displayed value comes from SysApp.currentAccount: setAccountInfo
 * copies it into the views at creation and again after any child screen returns RESULT_OK.
 * Nickname and signature edits come back as text under the "data" extra, and onActivityResult
 * writes that text into both the account and its info bean before refreshing. A new head image
 * passes through ClipActivity under request code 5003. Leaving by the back button or the back key
 * reports RESULT_OK to the caller.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.HeadFigureBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.herily.dialog.HerilyAlertDialog;

import org.json.JSONObject;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBtn_back;
    private TextView mTag_head;
    private RelativeLayout mLl_account;
    private RelativeLayout mRl_head;
    private ImageView mIc_user_img;
    private TextView mUsername;// 账号

    private RelativeLayout mLl_nick;
    private TextView mUsernick;// 昵称，可修改
    private RelativeLayout mLl_sex, mLl_birthday, mLl_signature;
    private TextView mSex;// 性别
    private TextView mBirthday;// 生日
    private TextView mSignature;// 签名
    private TextView mBtn_modify_pwd;
    /**
     * Set to this activity in onCreate and passed as the context for RequestManager calls.
     */
    private Context mContext = null;
    private CommonLog log = LogFactory.createLog("AccountInfoActivity");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled, so a cancelled child screen leaves the account
        // untouched and the views are not refreshed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1001 comes from the signature row in onClick. The text is stored on
                // the account and on its info bean so both copies agree.
                case 1001:
                    SysApp.currentAccount.setSignature(data.getStringExtra("data"));
                    SysApp.currentAccount.getAccountInfoBean().setSignature(
                            data.getStringExtra("data"));
                    break;

                // Request code 1002 comes from the nickname row and updates the account and the
                // info bean's nickname in the same way.
                case 1002:

                    SysApp.currentAccount.setUserNick(data.getStringExtra("data"));

                    SysApp.currentAccount.setUserNick(data.getStringExtra("data"));
                    SysApp.currentAccount.getAccountInfoBean().setNickname(
                            data.getStringExtra("data"));
                    break;

                case 1003:

                    // Builds a new head figure from the "pic" extra with picture type 0, then sets
                    // it on both the account and the info bean.
                    HeadFigureBean figuer = new HeadFigureBean();
                    figuer.setPic(data.getStringExtra("pic"));
                    figuer.setPicType(0);

                    SysApp.currentAccount.setFigure(figuer);
                    SysApp.currentAccount.getAccountInfoBean().setFiguer(figuer);
                    break;

                case 5001:
                    // The picture location is read from the static ImageUtils.imageUriFromCamera,
                    // not from the result intent. Nothing happens if that field is null.
                    if (ImageUtils.imageUriFromCamera != null) {
                        Intent intent = new Intent(this, ClipActivity.class);
                        intent.putExtra("path", ImageUtils.imageUriFromCamera.toString());
                        this.startActivityForResult(intent, 5003);
                    }
                    break;
                case 5002:
                    // Here the picture location comes from the result intent's data URI. A missing
                    // intent or URI is ignored. Either way it is handed to ClipActivity as a
                    // string under "path", with 5003 as the follow-up code.
                    if (data != null && data.getData() != null) {
                        Intent intent = new Intent(this, ClipActivity.class);
                        intent.putExtra("path", data.getData().toString());
                        this.startActivityForResult(intent, 5003);
                    }
                    break;
                case 5003:
                    data.getStringExtra("path");
                    // The head image view is redrawn from the account's current figure, not from
                    // the returned extra.
                    ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), mIc_user_img);
                    break;
            }
            // This runs for every request code under RESULT_OK, including unmatched ones, so the
            // text views always show the account's latest values.
            setAccountInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_activity);
        mContext = this;

        // Views must be bound before setAccountInfo writes into them.
        bindViews();
        setAccountInfo();

    }

    private void bindViews() {
        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mTag_head = (TextView) findViewById(R.id.tag_head);
        mIc_user_img = (ImageView) findViewById(R.id.ic_user_img);
        mLl_account = (RelativeLayout) this.findViewById(R.id.ll_account);
        mRl_head = (RelativeLayout) this.findViewById(R.id.rl_head);
        mUsername = (TextView) this.findViewById(R.id.username);

        mLl_nick = (RelativeLayout) this.findViewById(R.id.ll_nick);
        mUsernick = (TextView) this.findViewById(R.id.usernick);
        mLl_signature = (RelativeLayout) this.findViewById(R.id.ll_signature);
        mSignature = (TextView) this.findViewById(R.id.signature);
        mBtn_modify_pwd = (TextView) findViewById(R.id.btn_modify_pwd);

        mBtn_back.setOnClickListener(this);
        mRl_head.setOnClickListener(this);
        mLl_nick.setOnClickListener(this);
        mLl_signature.setOnClickListener(this);
        mBtn_modify_pwd.setOnClickListener(this);
    }

    /**
     * Returns false and leaves every view as laid out when the account name is null or empty.
     * Otherwise it fills the image, name, nickname and signature and returns true. An empty or
     * null signature shows the "unwrite" placeholder string instead of blank text.
     */
    private boolean setAccountInfo() {
        if (TextUtils.isEmpty(SysApp.currentAccount.getUserAccount())) {
            return false;
        } else {
            ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), mIc_user_img);
            mUsername.setText(SysApp.currentAccount.getUserAccount());
            mUsernick.setText(SysApp.currentAccount.getUsernick());

            if (TextUtils.isEmpty(SysApp.currentAccount.getSignature())) {
                mSignature.setText(getString(R.string.unwrite));
            } else {
                mSignature.setText(SysApp.currentAccount.getSignature());
            }

            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Reports RESULT_OK in the same way as onBackPressed, then closes.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.rl_head:
                showImagePickDialog();
                break;
            // The nickname and signature rows open the same editor. They are told apart by the
            // "tag" extra ("nickname" or "signature") and by request code 1002 or 1001. The
            // current value is passed as "data" so the editor can prefill it.
            case R.id.ll_nick:
                Intent nickIntent = new Intent(this, AccountModifyInfoActivity.class);
                nickIntent.putExtra("tag", "nickname");
                nickIntent.putExtra("data", SysApp.currentAccount.getUsernick());
                startActivityForResult(nickIntent, 1002);
                break;
            case R.id.ll_signature:
                Intent signIntent = new Intent(this, AccountModifyInfoActivity.class);
                signIntent.putExtra("tag", "signature");
                signIntent.putExtra("data", SysApp.currentAccount.getSignature());
                startActivityForResult(signIntent, 1001);

                break;

            case R.id.btn_modify_pwd:
                // Started without a result, so nothing on this screen is refreshed when the
                // password screen returns.
                startActivity(new Intent(this, AccountModifyPwdActivity.class));
                break;
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so message 0
     * reruns setAccountInfo on the UI thread even when it is posted from a network callback.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 设置基本资料
                    setAccountInfo();
                    break;
                default:
                    break;

            }
        }

    };

    /**
     * Asks the server for account info and, when JSON2BeanManager reports code 0, posts message 0
     * so the views are refilled from SysApp.currentAccount. The response body and any error are
     * only logged here.
     */
    private void getAccountInfo() {
        RequestManager.getAccountInfo(mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.v("", "succ:" + jsonObject);
                if (JSON2BeanManager.getCode(jsonObject) == 0) {
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Log.e("", "err:" + arg0);

            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();


    }

    private void showImagePickDialog() {
        // Item order matters: index 0 opens the camera and index 1 opens the local image picker,
        // both through ImageUtils with this activity.
        String[] choices = new String[]{getString(R.string.camera_img), getString(R.string.local_img)};
        new HerilyAlertDialog.Builder(this)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before either picker starts. Cancel passes a
                        // null listener, so it only closes the dialog.
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                ImageUtils.openCameraImage(AccountInfoActivity.this);
                                break;
                            case 1:
                                ImageUtils.openLocalImage(AccountInfoActivity.this);
                        }

                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
