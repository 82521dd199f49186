/*
 * Small dialog-like screen that asks for a name and returns it to the caller. The "title" extra
 * picks the mode: "rename" pre-fills "oldname", while "creatGroup" sets a group title and hint.
 * Confirm accepts only non-empty text without "/" and returns it as the "name" extra with
 * RESULT_OK. Cancel, back and an outside touch close it without setting a result.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.ToastUtil;

/**
 * 创建、重命名文件夹的页面
 *
 */
public class CreateFolderActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    /**
     * 标题
     */
    private TextView mTv_title;
    /**
     * 输入框
     */
    private EditText mEditText;
    /**
     * 确认
     */
    private TextView mBtn_confirm;
    /**
     * 取消
     */
    private TextView mBtn_cancel;

    private String title = "";
    private String oldname = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_folder_activity);
        // An outside touch finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);

        mContext = this;
        bindViews();

        title = getIntent().getStringExtra("title");
        oldname = getIntent().getStringExtra("oldname");

        // A null or unrecognised title leaves the layout's own title and hint in place.
        if (null != title) {
            if (title.equals("rename")) {
                mTv_title.setText(getString(R.string.rename));
                mEditText.setText(oldname);

                if (null != oldname) {
                    // Places the cursor before the extension. For example, "report.pdf" gives 6,
                    // so the cursor sits before ".pdf". "notes" (-1) and ".bashrc" (0) both fall
                    // back to the length, so the cursor goes to the end.
                    int indexOf = oldname.lastIndexOf(".");

                    if (indexOf <= 0) {
                        indexOf = oldname.length();
                    }
                    mEditText.setSelection(indexOf);
                }

            } else if (title.equals("creatGroup")) {
                mTv_title.setText(getString(R.string.crieatGroup));
                mEditText.setHint(getString(R.string.inCrieatGroupName));

            }
        }

        mEditText.requestFocus();
    }

    /**
     * 初始化各控件
     */
    private void bindViews() {

        mTv_title = (TextView) findViewById(R.id.title);
        mEditText = (EditText) findViewById(R.id.editText);

        mBtn_confirm = (TextView) findViewById(R.id.btn_confirm);
        mBtn_cancel = (TextView) findViewById(R.id.btn_cancel);

        mBtn_confirm.setOnClickListener(this);
        mBtn_cancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // 事件监听
        switch (v.getId()) {
            case R.id.btn_confirm:
                // 确认
                if (TextUtils.isEmpty(mEditText.getText().toString())) {
                    ToastUtil.TextToast(mContext, R.string.in_null, 2000);
                } else if (mEditText.getText().toString().indexOf("/") >= 0) {
                    // 判断是否含有错误字符
                    ToastUtil.TextToast(mContext, R.string.in_err, 2000);
                } else {

                    // This is the only path that sets a result; the caller reads the text from the
                    // "name" extra.
                    Intent i = new Intent();
                    i.putExtra("name", mEditText.getText().toString());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
            case R.id.btn_cancel:
                // 取消
                finish();
                // Called after finish() so the slide animation applies to this screen's exit; the
                // confirm path closes without it.
                overridePendingTransition(R.anim.cloud_menu_top_in, R.anim.cloud_menu_top_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.cloud_menu_top_in, R.anim.cloud_menu_top_out);
    }
}
