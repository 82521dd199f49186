/*
 * Shows upload and download tasks on two tabs, each with a pending list and a finished list. The
 * user can open upload pickers or use a popup menu on each tab to pause, restart, cancel or clear
 * tasks. Clicks from the toolbar, the tabs and both popups all arrive in onClick, which calls
 * TaskManager and then posts a refresh code to handler, either directly, from a TaskManager
 * callback or from a worker thread. MsgReceiver forwards the int "status" of each broadcast it
 * receives to the same handler, but only while the activity is resumed. The handler turns those
 * codes into adapter reloads and count-label updates on the main thread.
 */
package com.evvevex.cloudstorage.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.DownOverTaskItemAdapter;
import com.evvevex.cloudstorage.view.adapter.DownTaskItemAdapter;
import com.evvevex.cloudstorage.view.adapter.UploadOverTaskItemAdapter;
import com.evvevex.cloudstorage.view.adapter.UploadTaskItemAdapter;

/**
 * Both popup menus use this activity as their click listener and share item ids, so one onClick
 * serves the toolbar, the tabs and whichever popup belongs to the current tab.
 */
public class UpAndDownActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 上传
	 */
	private static final int UP = 0x0401;
	/**
	 * 下载
	 */
	private static final int DOWN = 0x0402;

	/**
	 * Tag handed to LogFactory; the resulting log is written only in the upload-restart callback.
	 */
	private final String T = "UpAndDownActivity";
	private CommonLog log = LogFactory.createLog(T);

	private LinearLayout llMenuBar, llMenuUpBar;
	/** 返回 */
	private ImageView back;
	/** 管理 */
	private ImageView opera;
	/** 上传相册的点击 */
	private ImageView passPho;
	/** 上传音乐的点击 */
	private ImageView passMusic;
	/** 上传视频的点击 */
	private ImageView passVideo;
	/** 上传文档的点击 */
	private ImageView passDoc;
	/** 上传下载按钮 */
	private TextView ll_btn_up, ll_btn_down;
	/** 上传的pager adapterview  */
	private LinearLayout upPager;
	private LinearLayout downPager;
	/** down内容的listview */
	private ListView downScrollView;
	private ListView finshedDownView;
	/** up 内容的listview */
	private ListView upScrollView;
	private ListView finshedUpView;
	
	/** 下载数量显示控件 */
	private TextView tvDownNum;
	/** 下载完成数量显示 控件 */
	private TextView tvDownoverNum;
	/** 上传数量显示控件 */
	private TextView tvUpNum;
	/** 上传完成数量显示控件 */
	private TextView tvUpOverNum;
	public String strTargetPath;
	/**
	 * Starts true, is set true in onResume and false in onPause; MsgReceiver discards every
	 * broadcast while it is false, and onResume then reloads all four lists itself.
	 */
	private boolean isReceiveBroadcast = true;
	/** 记录上传下载状态的 */
	private int upOrDown = UP;

	/** 上传的pop */
	private PopupWindow mPopupUpWindow;
	/**
	 * Doubles as the lazy-creation flag for the upload popup: popUpMenue builds the view and
	 * window only while this is null and reuses them afterwards.
	 */
	private View popupUpView;
	/** 下载的pop */
	private PopupWindow mPopupDownWindow;
	/**
	 * Lazy-creation flag for the download popup, used by popDownMenue the same way popupUpView is
	 * used for uploads.
	 */
	private View popupDownView;
	private Context mContext;
	/**
	 * One loader shared by all four adapters; onDestroy clears its cache.
	 */
	private ImageLoader imageLoader = null;

	/** 广播接收器 */
	private MsgReceiver msgReceiver;
	/** 上下载的adapter */
	private DownTaskItemAdapter downAdapter;
	private DownOverTaskItemAdapter downOverAdapter;
	private UploadTaskItemAdapter upAdapter;
	private UploadOverTaskItemAdapter upOverAdapter;

	/**
	 * 点击事件的响应
	 */
	@Override
	public void onClick(View v) {
		// A new intent is built on every click, with the DOWN_UP_RECEIVER action; branches add
		// their own "status" before broadcasting. MsgReceiver listens for a different action, so
		// these broadcasts are not fed back into handler by this activity.
		Intent serviceIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		switch (v.getId()) {
		case R.id.btn_upanddown_back:
			this.finish();
			break;

		case R.id.opreta:
			// The current tab decides the menu: the upload popup on the upload tab, the download
			// popup on the download tab.
			if (upOrDown == UP) {
				popUpMenue(opera);
			} else if (upOrDown == DOWN) {
				popDownMenue(opera);
			}
			break;

		case R.id.passphoto:
			// 打开上传相册的界面
			Intent intent_pho = new Intent(UpAndDownActivity.this,
					SelectUpAlbumFolderActivity.class);
			startActivity(intent_pho);
			break;

		case R.id.passmusic:
			// 打开上传音乐的界面
			Intent intent_music = new Intent(UpAndDownActivity.this,
					SelectUpMusicActivity.class);
			startActivity(intent_music);
			break;

		case R.id.passvideo:
			// 打开上传视频的界面
			Intent intent_video = new Intent(UpAndDownActivity.this,
					PassVideoActivity.class);
			startActivity(intent_video);
			break;

		case R.id.passdoc:
			// 打开上传文档的界面
			Intent intent_doc = new Intent(UpAndDownActivity.this,
					PassDocActivity.class);
			startActivity(intent_doc);
			break;

		// A tab switch updates selection state, text colour, pager visibility and upOrDown; init
		// reuses the DOWN branch to open on the download tab.
		case R.id.tv_up:
			upOrDown = UP;
			ll_btn_up.setSelected(true);
			ll_btn_down.setSelected(false);

			ll_btn_up.setTextColor(this.getResources().getColor(
					R.color.tag_color_blue));
			ll_btn_down.setTextColor(this.getResources().getColor(
					R.color.tag_color_grey));
			upPager.setVisibility(View.VISIBLE);
			downPager.setVisibility(View.GONE);

			break;

		case R.id.tv_down:
			upOrDown = DOWN;
			ll_btn_up.setSelected(false);
			ll_btn_down.setSelected(true);
			ll_btn_up.setTextColor(this.getResources().getColor(
					R.color.tag_color_grey));
			ll_btn_down.setTextColor(this.getResources().getColor(
					R.color.tag_color_blue));
			upPager.setVisibility(View.GONE);
			downPager.setVisibility(View.VISIBLE);
			break;
		case R.id.up_again://重新上传
			// The clicked item lives inside this popup, so the popup was already created by
			// popUpMenue and the field is non-null here.
			mPopupUpWindow.dismiss();
			// Cancelling this dialog stops the TaskManager executor instead of waiting for the
			// callback below.
			DialogUtil.dialogDelayShow(mContext, "", 0L,
					new DialogUtil.onCancelDialogListener() {

						@Override
						public void cancelDialog() {
							TaskManager.stopExecutor();
							DialogUtil.cancelDialog();
						}
					});
			// Type 1 selects uploads and 2 downloads, as in pauseAllTask and cancelTask. Only
			// result 0 refreshes the upload lists with 1002, broadcasts status 1011 and closes the
			// dialog; any other result leaves the dialog up until the user cancels it.
			TaskManager.restartAllTask(1, new TaskManager.TaskCallback() {
				
				@Override
				public void executeResult(int result) {
					if(result == 0){
						log.e("result:" + result);
						handler.sendEmptyMessage(1002);
						serviceIntent.putExtra("status",1011);
						sendBroadcast(serviceIntent);
						DialogUtil.cancelDialog();
					}
				}
			});
			
			break;
		case R.id.down_again://重新下载
			mPopupDownWindow.dismiss();
			DialogUtil.dialogDelayShow(mContext, "", 0L,
					new DialogUtil.onCancelDialogListener() {

						@Override
						public void cancelDialog() {
							TaskManager.stopExecutor();
							DialogUtil.cancelDialog();
						}
					});
			// Download counterpart: on result 0 it posts 1001 to refresh the download lists and
			// broadcasts status 1001.
			TaskManager.restartAllTask(2, new TaskManager.TaskCallback() {
				
				@Override
				public void executeResult(int result) {
					if(result == 0){
						handler.sendEmptyMessage(1001);
						serviceIntent.putExtra("status",1001);
						sendBroadcast(serviceIntent);
						DialogUtil.cancelDialog();
					}
				}
			});
			
			break;
		case R.id.pause_all://暂停全部
			// Maps the tab to TaskManager's type code; for example, on the download tab upOrDown
			// is DOWN, so type is 2 and the download popup is the one dismissed.
			int type = upOrDown == UP ? 1 : 2;
			if (upOrDown == UP) {
				mPopupUpWindow.dismiss();
			} else {
				mPopupDownWindow.dismiss();
			}

			DialogUtil.dialogDelayShow(mContext, "", 0L,
					new DialogUtil.onCancelDialogListener() {

						@Override
						public void cancelDialog() {
							TaskManager.stopExecutor();
							DialogUtil.cancelDialog();
						}
					});
			TaskManager.pauseAllTask(type, new TaskManager.TaskCallback() {
				
				@Override
				public void executeResult(int result) {
					if(result == 0){
						// upOrDown is read when the callback runs, not when the click happened; it
						// selects 1002 to refresh uploads or 1001 for downloads.
						handler.sendEmptyMessage((upOrDown == UP ? 1002 : 1001));
						DialogUtil.cancelDialog();
					}
				}
			});
			break;
			
		case R.id.cancel_all://删除全部
			DialogUtil.loadProgress(mContext, "");
			if (upOrDown == UP) {
				mPopupUpWindow.dismiss();
				// The work runs on a worker thread, and the refresh is sent as a message so that
				// handler touches adapters and labels on the main thread. Status 1013 is broadcast
				// before cancelTask(1) runs.
				new Thread() {

					@Override
					public void run() {
						serviceIntent.putExtra("status",1013);
						sendBroadcast(serviceIntent);
						TaskManager.cancelTask(1);
						Message msg = new Message();
						msg.what = 1002;
						handler.sendMessage(msg);
						DialogUtil.cancelDialog();
					}
					
				}.start();
			} else {
				mPopupDownWindow.dismiss();
				// Download counterpart: broadcasts status 1003, cancels type 2 and posts 1001.
				new Thread() {
					@Override
					public void run() {
						serviceIntent.putExtra("status",1003);
						sendBroadcast(serviceIntent);
						TaskManager.cancelTask(2);
						Message msg = new Message();
						msg.what = 1001;
						handler.sendMessage(msg);
						DialogUtil.cancelDialog();
					}
				}.start();
			}
			break;
			
		case R.id.clear_record://清除记录
			DialogUtil.loadProgress(mContext, "");
			if (upOrDown == UP) {
				mPopupUpWindow.dismiss();
				new Thread(){

					@Override
					public void run() {
						// 1005 is the same code init passes to getTask for the finished-upload
						// count.
						TaskManager.cancelTask(1005);
						Message msg = new Message();
						msg.what = 1002;
						handler.sendMessage(msg);
						DialogUtil.cancelDialog();
					}
					
				}.start();
			} else {
				mPopupDownWindow.dismiss();
				new Thread(){

					@Override
					public void run() {
						// 1006 matches the code init uses for the finished-download count.
						TaskManager.cancelTask(1006);
						Message msg = new Message();
						msg.what = 1001;
						handler.sendMessage(msg);
						DialogUtil.cancelDialog();
					}
					
				}.start();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 创建一个handler
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Built during construction on the main thread, so messages sent from worker threads
			// and callbacks are handled here on that thread. 1001 reloads both download lists and
			// 1002 both upload lists. 1011 and 1012 empty the pending download or upload adapter
			// and show a count of 0. Any other code is ignored, including the 0 that MsgReceiver
			// forwards when "status" is missing.
			switch (msg.what) {
			case 1001:
				downAdapter.upAdapterDate();
				downOverAdapter.upAdapterDate();
				// Each label is the resource text followed by the count in brackets; for example,
				// three pending downloads give the downTask text plus "(3)".
				tvDownNum.setText(getString(R.string.downTask) + "("
						+ downAdapter.getCount() + ")");
				tvDownoverNum.setText(getString(R.string.downOverTask) + "("
						+ downOverAdapter.getCount() + ")");
				break;
			case 1002:
				upAdapter.upAdapterDate();
				tvUpNum.setText(getString(R.string.upTask) + "("
						+ upAdapter.getCount() + ")");
				// Asks each upload list to lay itself out again after its data changed.
				upScrollView.requestLayout();
				upOverAdapter.upAdapterDate();
				tvUpOverNum.setText(getString(R.string.upOverTask) + "("
						+ upOverAdapter.getCount() + ")");
				finshedUpView.requestLayout();
				break;
			case 1011:
				downAdapter.clearDate();
				tvDownNum.setText(getString(R.string.downTask) + "("+ 0 + ")");
				break;
			case 1012:
				upAdapter.clearDate();
				tvUpNum.setText(getString(R.string.upTask) + "("+ 0 + ")");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_and_down);
		mContext = UpAndDownActivity.this;
		// init must run after setContentView, since every findViewById in it searches that layout.
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		isReceiveBroadcast = true;
		// Reloads adapter data directly, then queues 1002 and 1001 so handler reloads again and
		// updates all four count labels after onResume returns.
		upAdapter.upAdapterDate();
		upOverAdapter.upAdapterDate();
		downAdapter.upAdapterDate();
		downOverAdapter.upAdapterDate();
		
		handler.sendEmptyMessage(1002);
		handler.sendEmptyMessage(1001);
	}

	@Override
	public void onPause() {
		super.onPause();
		isReceiveBroadcast = false;
	}

	/**
	 * 初始化上传界面
	 */
	private void init() {
		// 判断是否是从相册跳过来因为如果是从相册跳过来的则要隐藏menubar和upmenubar
		boolean isFromAlbum = getIntent().getBooleanExtra("isFromAlbum", false);
		// 获取menu bar
		llMenuBar = (LinearLayout) findViewById(R.id.ll_menu_bar);
		llMenuUpBar = (LinearLayout) findViewById(R.id.ll_upmenu_bar);
		if (isFromAlbum) {
			// 隐藏menu bar和upMenu bar
			llMenuBar.setVisibility(View.GONE);
			llMenuUpBar.setVisibility(View.GONE);

		}
		// 获取返回按钮
		back = (ImageView) findViewById(R.id.btn_upanddown_back);
		back.setOnClickListener(this);
		// 获取上传界面的 管理按钮
		opera = (ImageView) findViewById(R.id.opreta);
		opera.setOnClickListener(this);
		// 照相的跳转
		passPho = (ImageView) findViewById(R.id.passphoto);
		passPho.setOnClickListener(this);
		// 音乐的跳转
		passMusic = (ImageView) findViewById(R.id.passmusic);
		passMusic.setOnClickListener(this);
		// 视频的跳转
		passVideo = (ImageView) findViewById(R.id.passvideo);
		passVideo.setOnClickListener(this);
		// 文档的跳转
		passDoc = (ImageView) findViewById(R.id.passdoc);
		passDoc.setOnClickListener(this);
		// 上传下载标签切换
		ll_btn_up = (TextView) findViewById(R.id.tv_up);
		ll_btn_up.setOnClickListener(this);

		ll_btn_down = (TextView) findViewById(R.id.tv_down);
		ll_btn_down.setOnClickListener(this);

		// 获取adapterview
		upPager = (LinearLayout) findViewById(R.id.uppager);
		downPager = (LinearLayout) findViewById(R.id.downpager);

		downScrollView = (ListView) findViewById(R.id.downlistview);
		finshedDownView = (ListView) findViewById(R.id.finish_downlistview);
		upScrollView = (ListView) findViewById(R.id.uplistview);
		finshedUpView = (ListView) findViewById(R.id.finish_uplistview);

		// 0 is a transparent hint, so scrolling does not paint a solid colour behind the rows.
		downScrollView.setCacheColorHint(0);
		finshedDownView.setCacheColorHint(0);
		upScrollView.setCacheColorHint(0);
		finshedUpView.setCacheColorHint(0);

		imageLoader = new ImageLoader(this);
		
		downAdapter = new DownTaskItemAdapter(this,imageLoader);
		downScrollView.setAdapter(downAdapter);
		downOverAdapter = new DownOverTaskItemAdapter(this,imageLoader);
		finshedDownView.setAdapter(downOverAdapter);
		 
		upAdapter = new UploadTaskItemAdapter(this,imageLoader);
		upScrollView.setAdapter(upAdapter);
		upOverAdapter = new UploadOverTaskItemAdapter(this,imageLoader);
		finshedUpView.setAdapter(upOverAdapter);

		// 获取数量显示控件
		tvDownNum = (TextView) findViewById(R.id.downtext);
		tvDownoverNum = (TextView) findViewById(R.id.finish_downtext);
		tvUpNum = (TextView) findViewById(R.id.uptext);
		tvUpOverNum = (TextView) findViewById(R.id.finish_uptext);

		// 设置下载及已下载的任务数量
		int downSize = TaskManager.getTask(1002).size();
		tvDownNum.setText(getString(R.string.downTask) + "(" + downSize + ")");
		tvDownoverNum.setText(getString(R.string.downOverTask) + "("
				+ TaskManager.getTask(1006).size() + ")");
		// 设置上传及已上传的任务数量
		int upSize = TaskManager.getTask(1001).size();
		tvUpNum.setText(getString(R.string.upTask) + "(" + upSize + ")");
		tvUpOverNum.setText(getString(R.string.upOverTask) + "("
				+ TaskManager.getTask(1005).size() + ")");

		// 设置上载tab页的下划线状态
		ll_btn_up.setSelected(true);
		ll_btn_down.setSelected(false);
		// Callers name the tab to open: 1025 (UP) or 1026 (DOWN).
		if (getIntent().getIntExtra("upOrDown", UP) == DOWN) {
			// The tab-switch branch needs ll_btn_down and both pagers, which are already looked up
			// above.
			onClick(ll_btn_down);
		}

		// 广播
		msgReceiver = new MsgReceiver();
		// 动态注册广播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
		registerReceiver(msgReceiver, intentFilter);

	}

	/**
	 * 清除图片缓存并注销广播接收器
	 */
	@Override
	public void onDestroy() {
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
		// 解除注册
		try {
			// An IllegalArgumentException from unregistering is swallowed, so the method still
			// reaches super.onDestroy.
			unregisterReceiver(msgReceiver);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				// Ignore this exception. This is exactly what is desired
			}
		}

		super.onDestroy();
	}

	private void popDownMenue(View btn) {
		// The first call inflates the download menu, wires its four items to onClick and makes the
		// window focusable; later calls only show it again below btn.
		if (popupDownView == null) {
			popupDownView = LayoutInflater.from(UpAndDownActivity.this).inflate(
					R.layout.offline_oper_popup, null);
			mPopupDownWindow = new PopupWindow(popupDownView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			TextView canaelAll = (TextView) popupDownView
					.findViewById(R.id.cancel_all);
			TextView pauseAll = (TextView) popupDownView
					.findViewById(R.id.pause_all);
			TextView downAgain = (TextView) popupDownView
					.findViewById(R.id.down_again);
			TextView clear = (TextView) popupDownView
					.findViewById(R.id.clear_record);

			canaelAll.setOnClickListener(this);
			pauseAll.setOnClickListener(this);
			downAgain.setOnClickListener(this);
			clear.setOnClickListener(this);
			mPopupDownWindow.setTouchable(true);

			mPopupDownWindow.setOutsideTouchable(false);
			// Wraps a null bitmap, so the window gets a non-null background that draws nothing.
			mPopupDownWindow.setBackgroundDrawable(new BitmapDrawable(
					getResources(), (Bitmap) null));
		}
		mPopupDownWindow.showAsDropDown(btn, 0, 0);
	}

	private void popUpMenue(View btn) {
		// Same lazy setup as popDownMenue, but with the upload menu layout, whose restart item is
		// up_again.
		if (popupUpView == null) {
			popupUpView = LayoutInflater.from(UpAndDownActivity.this).inflate(
					R.layout.up_oper_menu_popup, null);
			mPopupUpWindow = new PopupWindow(popupUpView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			TextView canaelAll = (TextView) popupUpView.findViewById(R.id.cancel_all);
			TextView pauseAll = (TextView) popupUpView.findViewById(R.id.pause_all);
			TextView upAgain = (TextView) popupUpView.findViewById(R.id.up_again);
			TextView clear = (TextView) popupUpView.findViewById(R.id.clear_record);

			canaelAll.setOnClickListener(this);
			pauseAll.setOnClickListener(this);
			upAgain.setOnClickListener(this);
			clear.setOnClickListener(this);
			mPopupUpWindow.setTouchable(true);

			mPopupUpWindow.setOutsideTouchable(false);
			mPopupUpWindow.setBackgroundDrawable(new BitmapDrawable(
					getResources(), (Bitmap) null));
		}
		mPopupUpWindow.showAsDropDown(btn, 0, 0);
	}

	// 广播接收器
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 0 when the extra is absent, a code handler ignores.
			int statusNum = intent.getIntExtra("status", 0);
			// Broadcasts that arrive while paused are dropped, not queued.
			if(isReceiveBroadcast) {
				Message msg = new Message();
				msg.what = statusNum;
				handler.sendMessage(msg);
			}
		}
	}

}
