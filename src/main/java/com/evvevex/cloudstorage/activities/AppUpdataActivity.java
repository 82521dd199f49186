/*
 * Update screen that checks the version on creation, shows the release notes as HTML in a WebView,
 * and lets the user download and install the package. One button moves between states through
 * isLoading and isDownload. The UpdateManager callbacks change the status text, the progress bar
 * and the button label as the check and the download proceed.
 */
package com.evvevex.cloudstorage.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.managers.UpdateManager;

public class AppUpdataActivity extends BaseActivity {

	private ProgressBar mWaitProgress, mDownloadProgress;
	private WebView mWebView;
	private TextView mTextView, mUpdata_app;
	private ImageView mBtn_back;
	private UpdateManager updateManager;
	/**
	 * True while a download started from the button is running; cleared on cancel or on failure.
	 */
	private boolean isLoading = false;
	/**
	 * Set from the downloadCompleted result; once true, the button installs instead of
	 * downloading.
	 */
	private boolean isDownload = false;
	/**
	 * Kept so that downloadCanceled can restore the update message.
	 */
	private CharSequence newVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_updata_activity);
		init();
		checkUpdata();
	}

	private void init() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mWaitProgress = (ProgressBar) findViewById(R.id.progressBar);
		mDownloadProgress = (ProgressBar) findViewById(R.id.progress);
		mTextView = (TextView) findViewById(R.id.textView);
		mUpdata_app = (TextView) findViewById(R.id.updata_app);
		mWebView = (WebView) findViewById(R.id.updata_content_webview);
		// Release notes are shown without zoom, in a single column, at font size 18.
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setDefaultFontSize(18);
		updateManager = new UpdateManager(this, appUpdateCb);

		// Until the check callback arrives, only the wait spinner and the "checking" text are
		// visible.
		mDownloadProgress.setVisibility(View.GONE);
		mWebView.setVisibility(View.INVISIBLE);
		mTextView.setText(R.string.checkingUpdata);
		mUpdata_app.setVisibility(View.INVISIBLE);
		mUpdata_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: the first tap starts the download and relabels the button as cancel; a
				// second tap cancels it and restores the label; after a successful download, each
				// tap calls update again.
				if (isDownload) {
					updateManager.update();
				} else {
					if (!isLoading) {
						isLoading = true;
						startUpdata();
						mUpdata_app.setText(R.string.cancel);
					} else {
						isLoading = false;
						updateManager.cancelDownload();
						mUpdata_app.setText(R.string.dialog_update_btnupdate);
					}

				}
			}
		});

		mBtn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void checkUpdata() {
		updateManager.checkUpdate();
	}

	/**
	 * 开始下载更新包
	 */
	private void startUpdata() {
		mDownloadProgress.setVisibility(View.VISIBLE);
		mTextView.setText(getText(R.string.dialog_downloading_msg));
		// The callback's progress values are drawn against a max of 100.
		mDownloadProgress.setIndeterminate(false);
		mDownloadProgress.setMax(100);
		mDownloadProgress.setProgress(0);
		updateManager.downloadPackage();
	}

	/**
	 * 检查更新回调
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo, String updateString) {
			mWaitProgress.setVisibility(View.GONE);
			if (hasUpdate) {
				// 需要升级
				newVersion = updateInfo;
				mTextView.setText(getString(R.string.dialog_update_msg) + updateInfo);
				mUpdata_app.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.VISIBLE);
				
				// The update string is loaded as UTF-8 HTML with no base URL.
				mWebView.loadDataWithBaseURL(null, updateString, "text/html",
						"utf-8", null);// 拼接升级内容

			} else {
				mTextView.setText(R.string.hightVersion);
			}
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			// On failure isLoading is reset, so the next tap starts a new download.
			isDownload = sucess;
			if (sucess) {
				// Installation starts as soon as the download succeeds; the new button label leads
				// later taps to run it again.
				updateManager.update();
				mTextView.setText(getText(R.string.dialog_down_success_msg));
                mUpdata_app.setText(R.string.dialog_setup_msg);
			} else {
				isLoading = false;
				mDownloadProgress.setVisibility(View.GONE);
				mTextView
						.setText(getText(R.string.dialog_downfailed_msg));
				mUpdata_app.setText(R.string.dialog_downfailed_btndown);
			}
		}

		@Override
		public void downloadCanceled() {
			// isLoading was already cleared by the click handler before cancelDownload was called.
			mTextView.setText(getString(R.string.dialog_update_msg) + newVersion);
			mDownloadProgress.setVisibility(View.GONE);
		}

		@Override
		public void downloadProgressChanged(int progress) {
			mDownloadProgress.setProgress(progress);
		}

		@Override
		public void netError() {
			// The update button stays hidden unless an earlier check found an update.
			mTextView.setText(R.string.net_bad);
			mWaitProgress.setVisibility(View.GONE);
		}
	};

}
