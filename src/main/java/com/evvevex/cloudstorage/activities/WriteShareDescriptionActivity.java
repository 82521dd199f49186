/*
 * Lets the user type text for one of three actions, chosen by the "title" intent extra: sharing
 * files with friends, commenting or replying on a share, or creating a share link. onCreate copies
 * the extras into the mode fields, and the share button calls one request flow according to type.
 * Sharing and link creation take two requests: the file ids are first sent through
 * addShare2CloudRequest, and the "files" array it returns is added to the parameter map for a
 * second server request. A text watcher trims the input to a weighted limit and updates the
 * remaining-count label.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.ShareMsgBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteShareDescriptionActivity extends BaseActivity {
	private CommonLog log = LogFactory.createLog("WriteDescriptionActivity");
	private ImageView mBtn_back;
	private EditText mEt_description;
	private TextView mBtn_share;
	private TextView mTv_word;
	/**
	 * Sent unchanged as the "users" parameter in share mode; only set when the title is
	 * "description".
	 */
	private String friendsIds = "";
	private TextView mTv_title;
	private Context mContext;
	private String from = "";
	/**
	 * File ids read from the intent in share and link modes; both flows loop over them to build
	 * the "file_ids" array.
	 */
	private ArrayList<Integer> filesIds;
	private int type = 0; // 0:share;1:comment;2:copylink;
	private int shareId = 0;
	/**
	 * In comment mode, 0 means a plain comment (title "comment"); any other value makes it a reply
	 * to that user (title "reply").
	 */
	private int toUserId = 0;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_description_activity);
		mContext = this;
		String title = getIntent().getStringExtra("title");
		// Views must be bound before the branches below set the title and hint on them.
		bindViews();
		// If the title matches none of the three strings, type stays 0 and the extras for share
		// mode are never read.
		if (title.equals("description")) {
			type = 0;
			friendsIds = getIntent().getStringExtra("friendsIds");
			filesIds = getIntent().getIntegerArrayListExtra("filesIds");

			from = getIntent().getStringExtra("from");
			mTv_title.setText(R.string.write_description);
			mEt_description.setHint(R.string.writewords);
		} else if (title.equals("comment")) {
			type = 1;
			shareId = getIntent().getIntExtra("share_id", 0);
			toUserId = getIntent().getIntExtra("to_user", 0);
			if (toUserId == 0) {
				mTv_title.setText(R.string.comment);
			} else {
				mTv_title.setText(R.string.reply);
			}
			mEt_description.setHint(R.string.write_comment);
		} else if (title.equals("link")) {
			filesIds = getIntent().getIntegerArrayListExtra("filesIds");
			mTv_title.setText(R.string.write_description);
			type = 2;
		}
		mEt_description.addTextChangedListener(mInputTextWatcher);
	}

	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mEt_description = (EditText) findViewById(R.id.et_description);
		mBtn_share = (TextView) findViewById(R.id.btn_share);
		mTv_word = (TextView) findViewById(R.id.tv_word);
		mTv_title = (TextView) findViewById(R.id.title);
		// Starts the counter at the full 140; the watcher lowers it as text is typed.
		mTv_word.setText(String.format(getString(R.string.input_words_num), 140));
		mBtn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		mBtn_share.setOnClickListener(new View.OnClickListener() {

			// Reads the current text at press time, so an empty description is sent as an empty
			// string.
			public void onClick(View v) {
				if (type == 0) {
					shareFiles2Friends(friendsIds, mEt_description.getText().toString());
				} else if (type == 1) {
					commentRequest(mEt_description.getText().toString());
				} else if (type == 2) {
					createLink(mEt_description.getText().toString());
				}
			}
		});

	}

	private void commentRequest(final String description) {
		// Each flow opens a progress dialog here; every success and error path below cancels it.
		DialogUtil.dialogDelayShow(mContext, null, 100);
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("share_id", String.valueOf(shareId));
		mMap.put("to_user", String.valueOf(toUserId));
		mMap.put("comment", description);
		RequestManager.createCommentRequest(mMap, mContext, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject jsonObject) {
				log.v("createCommentRequest success:" + jsonObject);
				DialogUtil.cancelDialog();
				// A code of 0 is the only success case; any other code shows the failure toast and
				// keeps the activity open.
				int code = JSON2BeanManager.getCode(jsonObject);
				if (code == 0) {
					ToastUtil.TextToast(mContext, R.string.operSuccess, 2000);
					// Builds the new comment locally from the current account and the response, so
					// the caller can show it without reloading.
					final ShareMsgBean msg = new ShareMsgBean();
					try {
						msg.setFromFiguer(SysApp.currentAccount.getAccountInfoBean().getFigure());
						msg.setFromNickname(SysApp.currentAccount.getUsernick());
						msg.setFromUserId(SysApp.currentAccount.getUserId());
						msg.setCreatTime(jsonObject.getLong("comment_time"));
						msg.setComment(description);
						msg.setCommentId(jsonObject.getInt("id"));
						// When the server returns no "to_nickname", toUserId is reported as 0, so
						// the caller sees a plain comment rather than a reply.
						if (!jsonObject.isNull("to_nickname")) {
							msg.setToNickname(jsonObject.getString("to_nickname"));
							msg.setToUserId(toUserId);
						} else {
							msg.setToUserId(0);
						}
					} catch (JSONException e) {
						log.e("commentRequest err:" + e);
					}
					// Returns msg and result=1 to the caller after a 500 ms delay, while the
					// success toast is showing.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent it = new Intent(WriteShareDescriptionActivity.this, ShareFileMsgActivity.class);
							it.putExtra("result", 1);
							it.putExtra("msg", msg);
							setResult(RESULT_OK, it);
							finish();
						}
					}, 500);

				} else {
					ToastUtil.TextToast(mContext, R.string.operFail, 2000);
				}
			}
		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError arg0) {
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(mContext, R.string.operFail, 2000);
			}
		});
	}

	private void shareFiles2Friends(String shareIds, String description) {
		DialogUtil.dialogDelayShow(mContext, null, 100);
		final Map<String, String> mMap = new HashMap<String, String>();
		// mMap is final because the response listener adds "files" to it before the second
		// request.
		mMap.put("users", shareIds);
		mMap.put("description", description);
		JSONObject fileIdsObject;
		try {
			fileIdsObject = new JSONObject();
			JSONArray array = new JSONArray();
			// Builds {"file_ids":[...]} from filesIds, for example [3,7] gives {"file_ids":[3,7]}.
			for (int i = 0; i < filesIds.size(); i++) {
				array.put(filesIds.get(i));
			}
			fileIdsObject.put("file_ids", array);

			// The false flag separates this call from the link flow, which passes true; the dialog
			// stays open until addShare2ServerRequest finishes.
			RequestManager.addShare2CloudRequest(fileIdsObject, mContext, false, new Response.Listener<JSONObject>() {

				public void onResponse(JSONObject jsonObject) {
					log.v("addShare2CloudRequest success:" + jsonObject);
					try {
						JSONArray keys = jsonObject.getJSONArray("files");
						// The returned "files" array is stored as its JSON text in the "files"
						// parameter next to "users" and "description".
						mMap.put("files", keys.toString());
						addShare2ServerRequest(mMap);
					} catch (JSONException e) {
						log.e("JSONException err:" + e);
						DialogUtil.cancelDialog();
						ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
					}
				}
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {
					log.e(error.getMessage() + "::" + error);
					DialogUtil.cancelDialog();
					ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
				}
			});
		} catch (JSONException e) {
			log.e("JSONException e:" + e);
			e.printStackTrace();
			DialogUtil.cancelDialog();
			ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
		}

	}

	/**
	 * Second step of sharing: reports the outcome, and on code 0 sets RESULT_OK with no extras and
	 * closes.
	 */
	private void addShare2ServerRequest(Map mMap) {
		RequestManager.addShare2ServerRequest(mMap, mContext, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject jsonObject) {
				log.v("addShare2ServerRequest success:" + jsonObject);
				DialogUtil.cancelDialog();
				int code = JSON2BeanManager.getCode(jsonObject);
				if (code == 0) {
					ToastUtil.TextToast(mContext, getString(R.string.shareSuccess), 2000);
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
				}
			}
		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				log.e(error.getMessage() + "::" + error);
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
			}
		});
	}

	/**
	 * Same first step as sharing, but the map holds only "description" and the returned array goes
	 * under the key "file" instead of "files".
	 */
	private void createLink(String text) {
		DialogUtil.dialogDelayShow(mContext, null, 100);
		final Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("description", text);
		JSONObject fileIdsObject;
		try {
			fileIdsObject = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < filesIds.size(); i++) {
				array.put(filesIds.get(i));
			}
			fileIdsObject.put("file_ids", array);

			// Passes true here, where the share flow passes false; the rest of the flow matches
			// sharing.
			RequestManager.addShare2CloudRequest(fileIdsObject, mContext, true, new Response.Listener<JSONObject>() {

				public void onResponse(JSONObject jsonObject) {
					log.v("addShare2CloudRequest success:" + jsonObject);
					try {
						JSONArray keys = jsonObject.getJSONArray("files");
						mMap.put("file", keys.toString());
						createLink2ServerRequest(mMap);
					} catch (JSONException e) {
						log.e("JSONException err:" + e);
						DialogUtil.cancelDialog();
						ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
					}
				}
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {
					log.e(error.getMessage() + "::" + error);
					DialogUtil.cancelDialog();
					ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
				}
			});
		} catch (JSONException e) {
			log.e("JSONException e:" + e);
			e.printStackTrace();
			DialogUtil.cancelDialog();
			ToastUtil.TextToast(mContext, getString(R.string.shareFail), 2000);
		}

	}

	/**
	 * Second step of link creation; on code 0 the returned "link_url" is copied to the clipboard.
	 */
	private void createLink2ServerRequest(Map mMap) {
		RequestManager.createLink2ServerRequest(mMap, mContext, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject jsonObject) {
				log.v("createLink2ServerRequest success:" + jsonObject);
				DialogUtil.cancelDialog();
				int code = JSON2BeanManager.getCode(jsonObject);
				if (code == 0) {
					String url;
					try {
						url = jsonObject.getString("link_url");
						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
						clip.setText(url); // 复制
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ToastUtil.TextToast(mContext, getString(R.string.createLinkSuccess), 2000);
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.TextToast(mContext, getString(R.string.copyLinkFail), 2000);
				}
			}
		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				log.e(error.getMessage() + "::" + error);
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(mContext, getString(R.string.copyLinkFail), 2000);
			}
		});
	}

	private TextWatcher mInputTextWatcher = new TextWatcher() {
		// editStart and editEnd are never read; temp holds the latest full text captured in
		// onTextChanged for afterTextChanged.
		private int editStart;
		private int editEnd;
		private String temp;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s.toString();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(temp)) {
				String limitSubstring = getLimitSubstring(temp);
				try {
					// The remaining count subtracts half the GBK byte length: 10 Chinese
					// characters (2 GBK bytes each) give 140-10=130, and 10 ASCII letters give
					// 140-5=135.
					String text = String.format(getString(R.string.input_words_num), (140 - limitSubstring.getBytes("gbk").length / 2));
					mTv_word.setText(text);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Writing the text back fires this watcher again, but the trimmed text then equals
				// temp, so it stops after one extra pass.
				if (!TextUtils.isEmpty(limitSubstring) && !limitSubstring.equals(temp)) {
					mEt_description.setText(limitSubstring);
					// Moves the cursor to the end, since setText would otherwise place it at the
					// start.
					mEt_description.setSelection(limitSubstring.length());
				}
			} else {
				mTv_word.setText(String.format(getString(R.string.input_words_num), 140));
			}
		}
	};

	// Cuts the input where its weighted length (3-byte UTF-8 chars count as 2) exceeds 280
	private String getLimitSubstring(String inputStr) {
		// Counts one character at a time: 141 Chinese characters (3 UTF-8 bytes each) reach 282 at
		// index 140 and are cut to 140, while ASCII text keeps its first 280 characters.
		int orignLen = inputStr.length();
		int resultLen = 0;
		String temp;
		for (int i = 0; i < orignLen; i++) {
			temp = inputStr.substring(i, i + 1);
			try {
				if (temp.getBytes("utf-8").length == 3) {
					resultLen += 2;
				} else {
					resultLen++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Cutting at i drops the character that crossed the limit, so the result never weighs
			// more than 280.
			if (resultLen > 280) {
				inputStr = inputStr.substring(0, i);
				break;
			}
		}
		// Input within the limit is returned unchanged, which afterTextChanged uses to decide
		// whether to rewrite the field.
		return inputStr;
	}

}
