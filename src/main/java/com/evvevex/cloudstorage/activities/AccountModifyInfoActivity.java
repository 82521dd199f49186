/*
 * Single-field editor for either the nickname or the signature. The caller's "tag" extra picks the
 * title and is also sent as the request parameter name, and the "data" extra prefills the text.
 * Confirming non-empty text sends a one-entry map to RequestManager.setAccountInfo behind a
 * progress dialog. On result code 0 the new text is returned under "data" with RESULT_OK. Any
 * other code or a network error shows a failure toast and the screen stays open.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountModifyInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBtn_back;
    private TextView mTitle;
    private EditText mEt_info;
    private TextView mBtn_ok;
    private TextView mBtn_cancel;
    private Context mContext = null;

    /**
     * Taken from the "tag" extra and sent unchanged as the map key in modifyInfo.
     */
    private String key;
    private String data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_modify_info_activity);
        mContext = this;

        key = getIntent().getStringExtra("tag");
        data = getIntent().getStringExtra("data");

        bindViews();

    }

    private void bindViews() {
        mEt_info = (EditText) this.findViewById(R.id.et_info);
        mBtn_ok = (TextView) findViewById(R.id.btn_ok);

        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mTitle = (TextView) this.findViewById(R.id.title);

        // Requires the tag extra, since key is dereferenced here. Any value other than "nickname"
        // gets the signature title.
        if (key.equals("nickname")) {
            mTitle.setText(getString(R.string.modifyNick));
        } else {
            mTitle.setText(getString(R.string.modifySignature));
        }

        mBtn_back.setOnClickListener(this);
        mBtn_ok.setOnClickListener(this);

        mEt_info.setText(data);
        // Places the cursor after the prefilled text. It is skipped when no data extra was given,
        // because data.length() needs a non-null string.
        if (data != null){
            mEt_info.setSelection(data.length());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_ok:
                // Only empty input is rejected. Whitespace-only text counts as filled and is sent.
                if (mEt_info.getText().toString().length() > 0){
                    modifyInfo();
                } else {
                    ToastUtil.TextToast(this, getString(R.string.inInfoNull), 2000);
                }
                break;
        }
    }

    private void modifyInfo() {
        Map<String, String> mMap = new HashMap<String, String>();
        mMap.put(key, mEt_info.getText().toString());

        // dialogDelayShow is called with 500 before the request starts, and both callbacks call
        // cancelDialog before reporting.
        DialogUtil.dialogDelayShow(mContext, "", 500);
        RequestManager.setAccountInfo(mMap, mContext, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject arg0) {
                Log.v("", "setAccountInfo：" + arg0);
                DialogUtil.cancelDialog();
                if (JSON2BeanManager.getCode(arg0) == 0) {
                    Intent i = new Intent();
                    // Returns the field's text as it is when the response arrives. The caller
                    // stores that text in the account.
                    i.putExtra("data", mEt_info.getText().toString());
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    ToastUtil.TextToast(AccountModifyInfoActivity.this, getString(R.string.modifyFail), 2000);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                DialogUtil.cancelDialog();
                Log.e("", "err:" + arg0);
                ToastUtil.TextToast(AccountModifyInfoActivity.this, getString(R.string.modifyFail), 2000);
            }
        });

    }


}
