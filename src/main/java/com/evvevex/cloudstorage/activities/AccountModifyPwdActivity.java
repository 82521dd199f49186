/*
 * Lets the user change the account password by entering the old password and two copies of a new
 * one. onClick checks the fields in a fixed order and only then calls modifyPwd. modifyPwd sends
 * "oldpwd" and "newpwd" to RequestManager.modyfyAccountPwd behind a progress dialog. On result
 * code 0 the cookie returned by the server replaces the account's cookie and is saved as
 * "pwdcookie" in the current user's region of SysApp's store. The fields are then cleared and the
 * screen closes. Any other code or a network error only shows a failure toast.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountModifyPwdActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBtn_back;
    private EditText mEt_old_pwd;
    private EditText mEt_new_pwd_1, mEt_new_pwd_2;
    private TextView mBtn_ok;
    private TextView mBtn_cancel;
    private Context mContext = null;
    private CommonLog log = LogFactory.createLog("AccountModifyPwdActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.account_modify_pwd_activity);

        bindViews();

    }

    private void bindViews() {
        mEt_old_pwd = (EditText) this.findViewById(R.id.et_old_pwd);
        mEt_new_pwd_1 = (EditText) this.findViewById(R.id.et_new_pwd_1);
        mEt_new_pwd_2 = (EditText) this.findViewById(R.id.et_new_pwd_2);

        mBtn_ok = (TextView) findViewById(R.id.btn_ok);

        mBtn_back = (ImageView) findViewById(R.id.btn_back);

        mBtn_back.setOnClickListener(this);
        mBtn_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_ok:
                // Checks run in order and the first failing one shows its toast: old password
                // empty, new copies differ, first copy empty, then length outside 6 to 16. Because
                // the mismatch test comes first, one filled copy with the other empty fails as a
                // mismatch. Two empty copies pass it and reach the empty-password toast. Example:
                // "abc12" typed twice is 5 characters long and gets pwdErr, while "abc123" passes.
                if (mEt_old_pwd.getText().toString().length() == 0) {
                    ToastUtil.TextToast(this, getString(R.string.inoldPwd), 2000);
                } else if (!mEt_new_pwd_1.getText().toString().equals(mEt_new_pwd_2.getText().toString())) {
                    ToastUtil.TextToast(this, getString(R.string.pwddifferent), 2000);
                } else if (mEt_new_pwd_1.getText().toString().length() == 0) {
                    ToastUtil.TextToast(this, getString(R.string.innewPwd), 2000);
                } else if (mEt_new_pwd_2.getText().toString().length() == 0) {
                    ToastUtil.TextToast(this, getString(R.string.confirmNewpwd), 2000);
                } else if (mEt_new_pwd_1.getText().toString().length() > 16 || mEt_new_pwd_1.getText().toString().length() < 6) {
                    ToastUtil.TextToast(this, getString(R.string.pwdErr), 2000);
                } else {
                    modifyPwd();
                }
                break;
        }
    }

    private void modifyPwd() {
        Map<String, String> mMap = new HashMap<String, String>();
        mMap.put("oldpwd", mEt_old_pwd.getText().toString());
        mMap.put("newpwd", mEt_new_pwd_1.getText().toString());
        // Shows the progress dialog with no message and a delay argument of 100. Both callbacks
        // cancel it before showing their toast.
        DialogUtil.dialogDelayShow(AccountModifyPwdActivity.this, null, 100);
        RequestManager.modyfyAccountPwd(mMap, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject arg0) {
                DialogUtil.cancelDialog();
                // the response carries the session cookie, so only the result code is logged
                log.v("suc:" + JSON2BeanManager.getCode(arg0));
                if (JSON2BeanManager.getCode(arg0) == 0) {
                    ToastUtil.TextToast(AccountModifyPwdActivity.this, getString(R.string.modifyPwdSuccess), 2000);

                    // A missing "cookie" field throws JSONException. The stack trace is printed
                    // and the success path still clears the fields and finishes, leaving the
                    // previous cookie in place.
                    try {
                        String cookie = arg0.getString("cookie");
                        SysApp.currentAccount.setCookie(cookie);
                        SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "pwdcookie", cookie);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    clearPwd();
                    finish();
                } else {
                    ToastUtil.TextToast(AccountModifyPwdActivity.this, getString(R.string.modifyFail), 2000);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                log.i("err:" + arg0);
                DialogUtil.cancelDialog();
                ToastUtil.TextToast(AccountModifyPwdActivity.this, getString(R.string.modifyFail), 2000);
            }
        });
    }

    /**
     * Empties all three password fields. It is called only after a successful change, so after a
     * failure the typed values stay and can be corrected and resubmitted.
     */
    private void clearPwd() {
        mEt_old_pwd.setText("");
        mEt_new_pwd_1.setText("");
        mEt_new_pwd_2.setText("");
    }
}
