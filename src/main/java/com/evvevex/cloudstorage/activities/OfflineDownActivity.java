/*
 * Creates offline download tasks from a typed link or an uploaded torrent file, and lists, pauses,
 * resumes, cancels and clears them. onResume starts a Timer that fetches the task list at once and
 * then every 15 seconds, and hands the same list to both OfflineAdapter lists; onStop cancels it.
 * Request callbacks and a worker thread report back by sending message codes to the handler, which
 * updates the views and shows toasts. The target cloud folder is stored per account in SysApp's
 * key-value store and shown as a personal or public cloud path, depending on whether it starts
 * with a slash.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.evvevex.cloudstorage.bean.OfflineTaskBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.ICountListener;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.CommonUtils;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.OfflineAdapter;
import com.herily.dialog.HerilyAlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 离线下载
 * 
 */
public class OfflineDownActivity extends BaseActivity implements
		View.OnClickListener {

	private CommonLog log = LogFactory.createLog("OfflineDownActivity");
	private ImageView mBtn_back;
	private TextView mTv_title;
	private ImageView mImg_opear;
	private TextView mBtn_http_down;
	private TextView mBtn_bt_down;
	private PopupWindow mPopupWindow;
	private TextView mDownNum;
	private ListView mDownList;
	private OfflineAdapter downAdapter;
	private OfflineAdapter downOverAdapter;
	private TextView mDownOverNum;
	private ListView mDownOverList;
	private LinearLayout mLl_down_oper;
	private LinearLayout mLl_layout;
	private TextView mBtn_down_type;
	private EditText mBt_user;
	private EditText mBt_pwd;
	private TextView mDownPath;
	private TextView mBtn_startDown;
	private EditText mEt_http_address;
	private TextView mBtn_bt_address;
	private Animation inAnim;
	private Animation exitAnim;
	private Timer time;
	private TimerTask timetask;
	/**
	 * Local path of the torrent file returned by SelectBtActivity; it stays empty until one is
	 * picked, and the bt branch of the start button checks for that.
	 */
	private String filepath = "";
	/**
	 * Target cloud folder sent with both task types. A leading "/" is shown under the personal
	 * cloud label; anything else is shown under the public cloud label with a "/" inserted.
	 */
	private String downPath = "";
	// down type 0:http 1:bt
	private int downType = 0;
	/**
	 * Last task list fetched by getOfflineTaskStatus. Both adapters are given this same list
	 * object.
	 */
	private List<OfflineTaskBean> files = new ArrayList<OfflineTaskBean>();
	private EmptyLayout mEmptyLayout;
	private Context mContext;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful returns are handled, so a cancelled picker leaves the current torrent
		// and folder as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2001) {
				filepath = data.getStringExtra("filepath");
				// Only the file name is shown. For "/sdcard/a.torrent", lastIndexOf gives 7 and
				// the label reads "a.torrent"; a path with no slash gives -1 + 1 = 0, so the whole
				// string is shown.
				mBtn_bt_address.setText(filepath.substring(filepath
						.lastIndexOf("/") + 1));

				if (!TextUtils.isEmpty(filepath)) {
					mBtn_startDown.setEnabled(true);
				}
			}

			if (requestCode == 2002) {
				downPath = data.getStringExtra("choose_path");
				// The chosen folder is saved under the current account so that bindViews restores
				// it next time.
				SysApp.getSp().putKv2Region(SysApp.currentAccount.getUserAccount(), "offlineDownloadPath", downPath);
				// Same display rule as bindViews: "/docs" shows as the personal cloud label plus
				// "/docs", and "team" shows as the public cloud label plus "/team".
				if (downPath.startsWith("/")) {
					mDownPath.setText(getString(R.string.myCloud) + downPath);
				} else {
					mDownPath.setText(getString(R.string.publiccloud) + "/"
							+ downPath);
				}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_down_activity);
		mContext = this;
		// Views must be bound before setListener and init, because both use the fields that
		// bindViews fills.
		bindViews();
		setListener();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading layout stays on the running list until the first poll result replaces it.
		mEmptyLayout.setLoadLayout();
		// Polling is restarted on every resume because onStop cancels and nulls both the timer and
		// its task.
		startTimeer();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here stops the 15 second polling while the screen is not visible.
		if (time != null) {
			time.cancel();
			time = null;
		}
		if (timetask != null) {
			timetask.cancel();
			timetask = null;
		}
	}

	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mTv_title = (TextView) findViewById(R.id.tv_title);
		mImg_opear = (ImageView) findViewById(R.id.img_opear);
		mBtn_http_down = (TextView) findViewById(R.id.http_down);
		mBtn_bt_down = (TextView) findViewById(R.id.bt_down);
		mDownNum = (TextView) findViewById(R.id.downNum);
		mDownList = (ListView) findViewById(R.id.downList);
		mDownOverNum = (TextView) findViewById(R.id.downOverNum);
		mDownOverList = (ListView) findViewById(R.id.downOverList);
		mLl_down_oper = (LinearLayout) findViewById(R.id.ll_down_oper);
		mLl_layout = (LinearLayout) findViewById(R.id.ll_layout);
		mBtn_down_type = (TextView) findViewById(R.id.btn_down_type);
		mBt_user = (EditText) findViewById(R.id.bt_user);
		mBt_pwd = (EditText) findViewById(R.id.bt_pwd);
		mDownPath = (TextView) findViewById(R.id.downPath);
		mBtn_startDown = (TextView) findViewById(R.id.btn_startDown);

		mEt_http_address = (EditText) findViewById(R.id.address_http);
		mBtn_bt_address = (TextView) findViewById(R.id.address_bt);

		mBtn_http_down.setTextColor(getResources().getColor(R.color.black));
		mBtn_bt_down.setTextColor(getResources().getColor(R.color.black));
		// Start stays disabled until a link is typed or a torrent is chosen.
		mBtn_startDown.setEnabled(false);
		Object value = SysApp.getSp().getKvOfRegion(SysApp.currentAccount.getUserAccount(),
				"offlineDownloadPath");
		// With no saved folder, the default is "/", which shows as the personal cloud root.
		if (null != value) {
			String path = String.valueOf(value);
			downPath = path;
			if (path.startsWith("/")) {
				mDownPath.setText(getString(R.string.myCloud) + path);
			} else {
				mDownPath.setText(getString(R.string.publiccloud) + "/" + path);
			}
		} else {
			downPath = "/";
			mDownPath.setText(R.string.myCloud);
		}

	}

	private void setListener() {
		mBtn_back.setOnClickListener(this);
		mImg_opear.setOnClickListener(this);
		mBtn_http_down.setOnClickListener(this);
		mBtn_bt_down.setOnClickListener(this);
		mBtn_down_type.setOnClickListener(this);
		mBtn_startDown.setOnClickListener(this);
		mDownPath.setOnClickListener(this);
		mBtn_bt_address.setOnClickListener(this);

		mDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The fast double click guard keeps one tap from sending two pause or resume
				// commands.
				if (!CommonUtils.isFastDoubleClick()) {
					controlTask(downAdapter.getItem(position));
				}
			}
		});
		mDownOverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				log.i("position:" + position);
				if (!CommonUtils.isFastDoubleClick()) {
					OfflineTaskBean task = downOverAdapter.getItem(position);
					// Finished tasks are not controlled; a tap only shows their path, creation
					// time and size.
					displayAttributeDialog(task);
				}
			}
		});
		mEt_http_address.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The start button follows the link field: enabled when it has at least one
				// character, and disabled when it is emptied.
				if (s.length() > 0) {
					mBtn_startDown.setEnabled(true);
				} else {
					mBtn_startDown.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void init() {
		inAnim = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		exitAnim = AnimationUtils
				.loadAnimation(this, R.anim.cloud_menu_top_out);
		exitAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The outer container is hidden only after the slide-out animation ends, so the
				// panel stays visible while it animates away. The show paths set it back to
				// VISIBLE before starting inAnim.
				mLl_layout.setVisibility(View.INVISIBLE);
			}
		});
		downAdapter = new OfflineAdapter(mContext, new ICountListener() {
			@Override
			public void changeCount(int num) {
				// Every count change on the running list also sets the finished list's adapter
				// back to type 1.
				downOverAdapter.setType(1);
				mDownNum.setText(getString(R.string.downTask) + ":" + num);
			}
		});
		downOverAdapter = new OfflineAdapter(mContext, new ICountListener() {
			@Override
			public void changeCount(int num) {
				mDownOverNum.setText(getString(R.string.downOverTask) + ":"
						+ num);
			}
		});
		mDownList.setAdapter(downAdapter);
		// The two adapters take the same task list, so the type set here (0 for the running list,
		// 1 for the finished one) is what makes them show different rows and counts.
		downAdapter.setType(0);
		mDownOverList.setAdapter(downOverAdapter);
		downOverAdapter.setType(1);

		mDownNum.setText(getString(R.string.downTask) + ":"
				+ downAdapter.getCount());
		mDownOverNum.setText(getString(R.string.downOverTask) + ":"
				+ downOverAdapter.getCount());

		// The empty layout is attached to the running list. Its load, error and no task states are
		// set from onResume, the handler and getOfflineTaskStatus.
		mEmptyLayout = new EmptyLayout(this, mDownList);
	}

	@Override
	public void onBackPressed() {
		// When the link or torrent panel is open, Back closes it instead of leaving. Because
		// visibility is set to INVISIBLE before the animation starts, a second Back finishes the
		// activity.
		if (mLl_down_oper.getVisibility() == View.INVISIBLE) {
			finish();
		} else {
			mBtn_http_down.setTextColor(getResources().getColor(R.color.black));
			mBtn_bt_down.setTextColor(getResources().getColor(R.color.black));

			mLl_down_oper.setVisibility(View.INVISIBLE);
			mLl_down_oper.startAnimation(exitAnim);
			return;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The back button behaves the same as the system Back key in onBackPressed.
			if (mLl_down_oper.getVisibility() == View.INVISIBLE) {
				finish();
			} else {
				mBtn_http_down.setTextColor(getResources().getColor(
						R.color.black));
				mBtn_bt_down.setTextColor(getResources().getColor(R.color.black));

				mLl_down_oper.setVisibility(View.INVISIBLE);
				mLl_down_oper.startAnimation(exitAnim);
			}

			break;
		case R.id.img_opear:
			popSchedule(mImg_opear);
			break;
		case R.id.http_down:
			// Type 0 selects link mode: the text field is shown in place of the torrent label, and
			// start is enabled only if a link is already typed.
			downType = 0;
			mBtn_bt_down.setTextColor(getResources().getColor(R.color.black));
			mBtn_http_down.setTextColor(getResources().getColor(R.color.blue));
			mBtn_down_type.setText(R.string.link);
			mEt_http_address.setHint(getString(R.string.inaddress));
			mBtn_bt_address.setVisibility(View.INVISIBLE);
			mEt_http_address.setVisibility(View.VISIBLE);
			if (mLl_down_oper.getVisibility() == View.INVISIBLE) {
				mLl_layout.setVisibility(View.VISIBLE);
				mLl_down_oper.setVisibility(View.VISIBLE);
				mLl_down_oper.startAnimation(inAnim);
			}
			mBtn_startDown.setEnabled(!TextUtils.isEmpty(
					mEt_http_address.getText()) ? true : false);
			break;
		case R.id.bt_down:
			// Type 1 selects torrent mode. Start stays disabled while the label is empty or still
			// shows the default prompt text, that is, until SelectBtActivity has returned a file.
			downType = 1;
			mBtn_down_type.setText(R.string.bt);
			mBtn_bt_down.setTextColor(getResources().getColor(R.color.blue));
			mBtn_http_down.setTextColor(getResources().getColor(R.color.black));
			mBtn_bt_address.setVisibility(View.VISIBLE);
			mEt_http_address.setVisibility(View.INVISIBLE);
			if (mLl_down_oper.getVisibility() == View.INVISIBLE) {
				mLl_layout.setVisibility(View.VISIBLE);
				mLl_down_oper.setVisibility(View.VISIBLE);
				mLl_down_oper.startAnimation(inAnim);
			}
			if (mBtn_bt_address.getText().equals(getString(R.string.inbt))
					|| TextUtils.isEmpty(mBtn_bt_address.getText())) {
				mBtn_startDown.setEnabled(false);
			} else {
				mBtn_startDown.setEnabled(true);
			}
			break;
		case R.id.address_bt:
			startActivityForResult(new Intent(this, SelectBtActivity.class),
					2001);
			break;
		case R.id.downPath:
			Intent intent = new Intent(this, MoveToNetActivity.class);
			// pass_status 4 opens MoveToNetActivity as a folder picker. Its choice comes back
			// under "choose_path" with request code 2002.
			intent.putExtra("pass_status", 4);
			startActivityForResult(intent, 2002);
			break;
		case R.id.btn_startDown:
			if (downType == 0) {
				// httpDown only queues a request, so the panel closes at once and the result comes
				// later as handler code 6 or 7.
				httpDown(downPath);
				mLl_down_oper.setVisibility(View.INVISIBLE);
				mLl_down_oper.startAnimation(exitAnim);
			} else if (downType == 1) {
				if (TextUtils.isEmpty(filepath)) {
					ToastUtil.TextToast(this,
							getString(R.string.indownCloudPath), 2000);
				} else {
					// The torrent upload uses a blocking HttpURLConnection, so it runs on its own
					// thread; Android does not allow network I/O on the main thread. The dialog
					// shown here is closed by handler code 6 or 7.
					DialogUtil.dialogDelayShow(mContext, "", 0);
					new Thread() {
						public void run() {
							btDown(filepath, downPath);
							Message msg = new Message();
							// Code 1 is sent after btDown returns, whether it succeeded or failed,
							// so the task list is fetched again at once instead of waiting for the
							// next 15 second poll.
							msg.what = 1;
							handler.sendMessage(msg);
						};
					}.start();
				}
				mLl_down_oper.setVisibility(View.INVISIBLE);
				mLl_down_oper.startAnimation(exitAnim);
			}

			break;
		case R.id.down_again:
			// Each popup action first dismisses the popup, then sends a request for every task;
			// the result arrives later through the handler.
			mPopupWindow.dismiss();
			controlAll("r");
			break;
		case R.id.pause_all:
			mPopupWindow.dismiss();
			controlAll("p");
			break;
		case R.id.cancel_all:
			mPopupWindow.dismiss();
			controlAll("d");
			break;
		case R.id.clear_record:
			mPopupWindow.dismiss();
			clear();
			break;
		default:
			break;
		}

	}

	/**
	 * 每隔15s启动timer,查询离线下载任务状态
	 * 
	 */
	private void startTimeer() {
		// A new TimerTask is created on each call, because a TimerTask that has been scheduled
		// once cannot be scheduled again.
		timetask = new TimerTask() {
			@Override
			public void run() {
				getOfflineTaskStatus();
			}
		};
		// Any previous timer is cancelled before it is replaced, so two timers never poll at the
		// same time.
		if (time != null) {
			time.cancel();
		}
		time = new Timer();
		// With a delay of 0 and a period of 15000 ms, the first fetch happens at once and then
		// every 15 seconds on the Timer's background thread.
		time.schedule(timetask, 0, 15000);
	}

	/**
	 * This Handler is created on the main thread, so background threads post here to touch views.
	 * Codes: 1 refresh after the torrent upload thread ends, 2 single task command accepted, 3
	 * operation failed, 4 bulk command accepted with the command in obj, 5 running list emptied, 6
	 * task created, 7 task creation failed, 8 the task list could not be loaded, 9 finished list
	 * cleared.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Code 1 comes from the torrent upload thread and triggers a fresh fetch from the
				// main thread.
				getOfflineTaskStatus();
				break;
			case 2:
				// Code 2 tells the adapter to apply the status change it recorded in
				// setSelectPosotion before the request was sent.
				downAdapter.updataStatus();
				break;
			case 3:
				ToastUtil.TextToast(OfflineDownActivity.this,
						getString(R.string.operFail), 2000);
				break;
			case 4:
				downAdapter.updataAll(String.valueOf(msg.obj));
				ToastUtil.TextToast(OfflineDownActivity.this,
						getString(R.string.operSuccess), 2000);
				break;
			case 5:
				downAdapter.clear();
				mDownNum.setText(getString(R.string.downTask) + ":"
						+ downAdapter.getCount());
				break;
			case 6:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(OfflineDownActivity.this,
						getString(R.string.startDown), 2000);
				break;
			case 7:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(OfflineDownActivity.this,
						getString(R.string.createTaskFail), 2000);
				break;
			case 8:
				mEmptyLayout.setErrorLayout(null);
				break;
			case 9:
				// A new empty list: clear() would also empty the task list that the running list's
				// adapter shares.
				downOverAdapter.setData(new ArrayList<OfflineTaskBean>());
				mDownOverNum.setText(getString(R.string.downOverTask) + ":"
						+ downOverAdapter.getCount());
				break;
			default:
				break;
			}
		};
	};

	/**
	 * bt下载
	 * 
	 * @param filePath
	 *            bt文件路径
	 * @param downpath
	 *            下载路径
	 * @throws NullPointerException
	 */
	private boolean btDown(String filePath, String downpath)
			throws NullPointerException {
		// Posts the torrent file to downloadFileOffline as a single multipart part and reports the
		// result as handler code 6 or 7. It blocks for up to 60 seconds on connect and 60 on read,
		// so it must not run on the main thread.
		HttpURLConnection httpURLConnection = null;
		byte[] data = new byte[1024];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer();
		sb.append(SysApp.currentAccount.getCloudTerminalURL());
		sb.append("/downloadFileOffline");
		sb.append("?access_token=");
		sb.append(SysApp.currentAccount.getToken());
		sb.append("&sign=");
		sb.append(StringUtil
				.getSignStr("downloadFileOffline"));
		sb.append("&user_id=");
		sb.append(SysApp.currentAccount.getUserId());
		sb.append("&path=");
		// The target folder goes in the query string after passing through
		// StringUtil.getEncodeStr, while the file itself goes in the body.
		sb.append(StringUtil.getEncodeStr(downpath));

		String request = sb.toString();
		// log the endpoint only, the query carries the access token
		Log.e("OfflineDownActivity", "request"
				+ SysApp.currentAccount.getCloudTerminalURL() + "/downloadFileOffline");
		try {
			URL url = new URL(request);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(new Integer(60 * 1000));
			httpURLConnection.setReadTimeout(new Integer(60 * 1000));
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=******");
			httpURLConnection.connect();

			DataOutputStream dos = new DataOutputStream(
					httpURLConnection.getOutputStream());

			try {
				File file = new File(filePath);
				FileInputStream fis = new FileInputStream(file);
				try {
					// The part is named "files", carries the local file name, and has no
					// Content-Type header of its own.
					dos.writeBytes("--******\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + file.getName() + "\"\r\n\r\n");
					int len;
					// The file is copied in 1024 byte chunks, so the whole file is never held in
					// memory.
					while ((len = fis.read(data)) != -1) {
						dos.write(data, 0, len);
					}
				} finally {
					fis.close();
				}
				// The closing boundary is written after the file stream is closed, and dos is
				// closed even if reading the file throws.
				dos.writeBytes("\r\n--******--\r\n");
				dos.flush();
			} finally {
				dos.close();
			}

			InputStream is = httpURLConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			Message msg = new Message();
			String Str;
			// Only the first line of the response is parsed as JSON. An empty response counts as a
			// failure and sends code 7.
			if ((Str = br.readLine()) != null) {
				Log.v("OfflineDownActivity", "Str:" + Str);
				JSONObject jsonObject;
				jsonObject = new JSONObject(Str);
				int code = JSON2BeanManager.getCode(jsonObject);
				// A code of 0 means the task was created; any other value, a parse error or an I/O
				// error ends in code 7.
				if (code == 0) {
					msg.what = 6;
					handler.sendMessage(msg);
				} else {
					msg.what = 7;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = 7;
				handler.sendMessage(msg);
			}
			is.close();
			httpURLConnection.disconnect();
			return true;
		} catch (Exception e) {
			Log.e("OfflineDownActivity", "e:" + e);
			Message msg = new Message();
			msg.what = 7;
			handler.sendMessage(msg);
			return false;
		} finally {
			// The connection is also disconnected here, so it is released when an exception skips
			// the disconnect inside the try.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}
	}

	/**
	 * http 下载
	 * 
	 * @param downpath
	 */
	private boolean httpDown(String downpath) {
		// Sends the link task through RequestManager and returns before any response. The
		// callbacks report back as handler code 6 on success or 7 on failure.
		Map<String, String> mMap = new HashMap<String, String>();

		mMap.put("sign",
				StringUtil
						.getSignStr("downloadFileOffline"));
		mMap.put("url", mEt_http_address.getText().toString().trim());
		mMap.put("downpath", downpath);
		// User name and password are sent only when both fields are non-empty; if only one is
		// filled in, neither is sent.
		if ((mBt_user.getText().length() > 0)
				&& (mBt_pwd.getText().length() > 0)) {
			mMap.put("user_name", mBt_user.getText().toString());
			mMap.put("pwd", mBt_pwd.getText().toString());
		}
		RequestManager.httpDownRequest(mMap, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject resultObject) {
						Log.v("OfflineDownActivity", "resultObject:"
								+ resultObject);
						Message msg = new Message();
						int code = JSON2BeanManager
								.getCode(resultObject);
						if (code == 0) {
							msg.what = 6;
							handler.sendMessage(msg);
						} else {
							msg.what = 7;
							handler.sendMessage(msg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e("OfflineDownActivity", "err:" + err);
						Message msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				});
		return false;
	}

	/**
	 * 获取任务状态
	 */
	private void getOfflineTaskStatus() {
		Map<String, String> mMap = new HashMap<String, String>();
		// Offset 0 and limit 100 ask for the first 100 tasks in one page, and no later pages are
		// requested.
		mMap.put("offset", "0");
		mMap.put("limit", "100");
		RequestManager.getOfflinetaskStatueRequest(mMap, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						// The dialog from a torrent upload is closed here too, because a
						// successful upload is followed by this fetch.
						DialogUtil.cancelDialog();
						Log.v("OfflineDownActivity", "jsonObject:" + jsonObject);
						int code = JSON2BeanManager.getCode(jsonObject);
						if (code == 0) {
							files = JSON2BeanManager
									.getOfflineTaskStatus(jsonObject);
							// The same list object goes to both adapters, and each one's type
							// decides which rows it counts and shows.
							downAdapter.setData(files);
							mDownNum.setText(getString(R.string.downTask) + ":"
									+ downAdapter.getCount());
							downOverAdapter.setData(files);
							mDownOverNum.setText(getString(R.string.downOverTask)
									+ ":" + downOverAdapter.getCount());
							// The no task layout is chosen from the running list's count only, so
							// it can show while finished tasks still exist.
							if (downAdapter.getCount() == 0) {
								mEmptyLayout.setLayout(
										getString(R.string.no_task), null, 0,
										null);
							}
						} else {
							Message msg = new Message();
							msg.what = 8;
							handler.sendMessage(msg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e("OfflineDownActivity", "err:" + err);
						DialogUtil.cancelDialog();
						Message msg = new Message();
						msg.what = 8;
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 启动暂停任务
	 * 
	 * @param task
	 *            任务, 动作 r:run p:pause
	 */
	private void controlTask(OfflineTaskBean task) {
		String command = "";
		// The command toggles the current status: "r" or "w" becomes pause ("p"), and "p" or "e"
		// becomes run ("r"). Any other status leaves the command as an empty string.
		if (task.getStatus().equals("r") || task.getStatus().equals("w")) {
			command = "p";
		} else if (task.getStatus().equals("p")
				|| task.getStatus().equals("e")) {
			command = "r";
		}
		// If the adapter does not accept the change, a toast is shown, but the request below is
		// still sent.
		if (!downAdapter.setSelectPosotion(task.getTaskId(), command)) {
			ToastUtil.TextToast(this, getString(R.string.taskRun), 2000);
		}
		HashMap<String, String> mMap = new HashMap<String, String>();
		mMap.put("task_id", String.valueOf(task.getTaskId()));
		mMap.put("command", command);
		RequestManager.controlOfflinetaskStatueRequest(mMap, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.v("OfflineDownActivity", "jsonObject:" + jsonObject);
						Message msg = new Message();
						int code = JSON2BeanManager.getCode(jsonObject);
						if (code == 0) {
							msg.what = 2;
						} else {
							msg.what = 3;
						}
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e("OfflineDownActivity", "err:" + err);
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 控制全部任务
	 * 
	 */
	private void controlAll(final String command) {

		HashMap<String, String> mMap = new HashMap<String, String>();
		// No task_id is sent, so the command applies to every task. On success, "d" empties the
		// running list (5), while "r" and "p" update all rows with the command (4).
		mMap.put("command", command);
		RequestManager.controlOfflinetaskStatueRequest(mMap, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.v("OfflineDownActivity", "jsonObject:" + jsonObject);
						Message msg = new Message();
						int code = JSON2BeanManager.getCode(jsonObject);
						if (code == 0) {
							if (command.equals("d")) {
								msg.what = 5;
							} else {
								msg.what = 4;
								msg.obj = command;
							}
						} else {
							msg.what = 3;
						}
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e("OfflineDownActivity", "err:" + err);
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 清空下载完成纪录
	 * 
	 */
	private void clear() {
		// Asks the server to clear the finished task records. On success, code 9 empties only the
		// finished list's view.
		RequestManager.clearOfflinetaskRecoredRequest(mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.v("OfflineDownActivity", "jsonObject:" + jsonObject);
						Message msg = new Message();
						int code = JSON2BeanManager.getCode(jsonObject);
						if (code == 0) {
							msg.what = 9;
						} else {
							msg.what = 3;
						}
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.e("OfflineDownActivity", "err:" + err);
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				});
	}

	private View popupView;

	/**
	 * 弹出窗方法
	 * 
	 * @param btn
	 *            按钮
	 */
	private void popSchedule(View btn) {
		// The popup is inflated and its listeners are attached only on the first call; later calls
		// show the same window again.
		if (popupView == null) {
			popupView = LayoutInflater.from(this).inflate(
					R.layout.offline_oper_popup, null);
			mPopupWindow = new PopupWindow(popupView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			TextView canaelAll = (TextView) popupView
					.findViewById(R.id.cancel_all);
			TextView pauseAll = (TextView) popupView.findViewById(R.id.pause_all);
			TextView downAgain = (TextView) popupView
					.findViewById(R.id.down_again);
			TextView clear = (TextView) popupView.findViewById(R.id.clear_record);
			canaelAll.setOnClickListener(this);
			pauseAll.setOnClickListener(this);
			downAgain.setOnClickListener(this);
			clear.setOnClickListener(this);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(false);
			// An empty BitmapDrawable gives the window a non-null background, which some Android
			// versions need before a PopupWindow will handle the Back key and outside touches.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable(
					getResources(), (Bitmap) null));
		}
		mPopupWindow.showAsDropDown(btn, 0, 0);
	}

	/**
	 * 显示文件属性弹出框
	 * 
	 * @param file
	 */
	private void displayAttributeDialog(OfflineTaskBean file) {
		HerilyAlertDialog.Builder pd = new HerilyAlertDialog.Builder(mContext);
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_file_attribute, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_path);
		TextView path = (TextView) v.findViewById(R.id.path);
		TextView tag_createTime = (TextView) v.findViewById(R.id.tag_create_time);
		TextView createTime = (TextView) v.findViewById(R.id.create_time);
		TextView updateTime = (TextView) v.findViewById(R.id.update_time);
		String filePath = file.getFilepath();
		// Builds the shown path from the task's folder and name. For folder "/docs" and name
		// "a.iso", the result is the personal cloud label plus "/docs/a.iso"; for "team", it is
		// the public cloud label plus "/team/a.iso".
		if (!filePath.endsWith("/")) {
			filePath = filePath + "/";
		}
		if (filePath.startsWith("/")) {
			filePath = getString(R.string.myCloud) + filePath;
		} else {
			filePath = getString(R.string.publiccloud) + "/" + filePath;
		}
		filePath += file.getTaskName();
		path.setText(filePath);

		tag_createTime.setText(R.string.create_time_);
		createTime.setText(file.getFormatCreateTime());
		// The view with the update time id is used here to show the task's total size, and
		// StringUtil.getSuitByteUnit picks the unit.
		updateTime.setText(getString(R.string.file_size_)
				+ StringUtil.getSuitByteUnit(file.getTotalSize()));
		pd.setCancelable(true);
		pd.setView(v);
		pd.show();
	}
}
