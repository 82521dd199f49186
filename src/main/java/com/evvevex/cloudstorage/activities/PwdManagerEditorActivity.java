/*
 * Creates or edits one password-vault entry (title, account, password, remark and up to three
 * images) and saves it through PwdDBUtil. When an entry arrives in the "pwdInfo" extra,
 * parsePwdInfo reads its JSON content into fields and imgBeanList before the views exist, and init
 * then fills the views; otherwise a fresh bean with state 1 is made. imgBeanList is the working
 * image list: toFileBeanList mirrors it into imgFilelist, and updatePwdInfo writes both back into
 * the bean's content string, so the two lists must stay in step. Image compression and the
 * database write run on worker threads and report back through mHandler, which does the UI work
 * and finishing.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.PwdDBUtil;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.managers.ImgLoaderManager;
import com.evvevex.cloudstorage.utils.DESUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.herily.dialog.HerilyAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码保险箱编辑、创建
 */
public class PwdManagerEditorActivity extends BaseActivity implements
		View.OnClickListener {

	private CommonLog log = LogFactory.createLog("PwdManagerEditorActivity");
	private Context mContext;
	private EditText mAccount_record;// 记录账号
	private EditText mPwd_record;// 记录密码
	private EditText mTitle_record;// 记录标题
	private EditText mEt_remark;// 记录备注
	private ImageView mBtn_back;
	private TextView mTitle;
	private TextView mBtn_confirm;
	private TextView mAdd_img_remark;
	private ImageView mFirst_img;// 第一张图片
	private ImageView mSecond_img;// 第二张图片
	private ImageView mThird_img;// 第三张图片

	// 改变的图片
	private List<FileBean> imgFilelist = new ArrayList<FileBean>();

	/**
	 * Entry being edited. It is null before init only when creating; init then replaces it with a
	 * new bean, so later methods use it without a null check.
	 */
	private CloudNoteContentsBean pwdInfo;
	/**
	 * True when an entry was passed in; savePwdInfo then keeps the existing client create time.
	 */
	private boolean isModify = false;
	/**
	 * URI returned by ImageUtils.openCameraImage, read back in onActivityResult for request 5001,
	 * which uses this field and not the result intent.
	 */
	private Uri imgUri;
	// 现在含有的图片
	private ArrayList<ImgBean> imgBeanList = new ArrayList<ImgBean>();
	/**
	 * Values parsed from the stored JSON. pwd holds the decrypted password, or the raw stored text
	 * if decryption throws UnsupportedEncodingException.
	 */
	private String account;
	private String pwd;
	private String remark;
	//记录图片在服务器上的id
	private HashMap<String, Integer> imgMap = new HashMap<String, Integer>();
	// 信息是否发生改变的标志位
	private boolean infoChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_manager_modify);
		mContext = this;
		pwdInfo = (CloudNoteContentsBean) getIntent().getSerializableExtra(
				"pwdInfo");
		// Must run before init, because initDate reads account, pwd, remark and imgBeanList. init
		// runs after bindViews because it writes into the views, and its setText calls trip the
		// watchers, which is why init clears infoChanged afterwards.
		parsePwdInfo();
		bindViews();
		setOnListener();
		init();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; a cancelled pick or browse leaves all state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 5001:
				if (imgUri != null) {
					// Shows the loading dialog; mHandler cancels it on whichever message the
					// compression thread sends.
					DialogUtil.dialogDelayShow(mContext, "", 0);
					compressImgThread(imgUri.toString());
				}
				break;
			case 5002:
				if (data != null) {
					if (data.getData() != null) {
						DialogUtil.dialogDelayShow(mContext, "", 0);
						compressImgThread(data.getData().toString());
					}
				}
				break;
			// Result of ViewPagerActivity started by browseImage. The returned list replaces
			// imgBeanList wholesale. Only a change in count sets infoChanged, so the same count
			// with different paths is not flagged.
			case 100:
				// 浏览大图回传
				ArrayList<String> imgArray = data.getStringArrayListExtra("imgs");

				if (imgArray == null) {
					imgArray = new ArrayList<String>();
				}
				if (imgArray.size() != imgBeanList.size()) {
					infoChanged = true;
				}
				imgBeanList.clear();

				for (String path : imgArray) {
					ImgBean imgBean = new ImgBean();

					// Paths under /storage/ are local files saved in this editor; anything else is
					// treated as a stored name.
					if (path.startsWith("/storage/")) {
						imgBean.isLocal = true;
					} else {
						imgBean.isLocal = false;
					}
					imgBean.path = path;
					imgBeanList.add(imgBean);
				}
				// imgList转成imgFilelist
				toFileBeanList();
				updatePwdInfo(imgBeanList);
				displayImg();
				break;

			default:
				break;
			}
		}
	}

	// 图片信息：路径及是否为本地图片
	private class ImgBean {
		boolean isLocal;
		String path;

		/**
		 * Defaults to local with an empty path; empty paths are skipped by imgBean2FileBean and by
		 * the id mapping in parsePwdInfo.
		 */
		public ImgBean() {
			isLocal = true;
			path = "";
		}
	}
	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mTitle = (TextView) findViewById(R.id.title);
		mBtn_confirm = (TextView) findViewById(R.id.btn_confirm);
		mTitle_record = (EditText) findViewById(R.id.title_pwd_record);
		mAccount_record = (EditText) findViewById(R.id.account_pwd_record);
		mPwd_record = (EditText) findViewById(R.id.pwd_pwd_record);
		mEt_remark = (EditText) findViewById(R.id.et_remark);
		mAdd_img_remark = (TextView) findViewById(R.id.add_img_remark);
		mFirst_img = (ImageView) findViewById(R.id.first_img);
		mSecond_img = (ImageView) findViewById(R.id.second_img);
		mThird_img = (ImageView) findViewById(R.id.third_img);

		// One watcher on all four fields, so any keystroke or programmatic setText marks the entry
		// as changed.
		mTitle_record.addTextChangedListener(textWatcherListener);
		mAccount_record.addTextChangedListener(textWatcherListener);
		mEt_remark.addTextChangedListener(textWatcherListener);
		mPwd_record.addTextChangedListener(textWatcherListener);

	}

	/**
	 * 设置监听TextWather监听事件
	 */
	private TextWatcher textWatcherListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			infoChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void setOnListener() {
		mBtn_back.setOnClickListener(this);
		mBtn_confirm.setOnClickListener(this);
		mFirst_img.setOnClickListener(this);
		mSecond_img.setOnClickListener(this);
		mThird_img.setOnClickListener(this);

	}

	/**
	 * 没有详细信息表示是新建，有详细信息表示修改
	 */
	private void init() {
		// Starts the image count label at 0; for an existing entry initDate's displayImg
		// overwrites it.
		mAdd_img_remark.setText(String.format(
				getString(R.string.img_remark), 0));
		if (pwdInfo != null) {
			isModify = true;
			initDate();
			mTitle.setText(R.string.modify);
			infoChanged = false;
		} else {
			// A new entry gets state 1, the same state savePwdInfo stamps on every save.
			pwdInfo = new CloudNoteContentsBean();
			pwdInfo.setState(1);
			mTitle.setText(R.string.creat);
		}

	}
	/**
	 * 解析pwdInfo的contentArrayStr,并创建imgBeanList和imgMap供初始化图片和修改使用
	 */
	private void parsePwdInfo(){

		if (pwdInfo != null) {

			try {
				JSONObject content = null;
				// A NumberFormatException here abandons parsing and leaves fields and images
				// empty; a JSONException goes to the outer catch, keeping whatever was read before
				// it.
				try {
					content = new JSONObject(pwdInfo.getContentArrayStr().trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return;
				}
				// Server-side content list, whose entries are assumed to line up with the
				// non-empty image keys below.
				List<NoteContentType> noteContentTypeList = pwdInfo.getContentList();
				if (!content.isNull("account")) {
					account = content.getString("account");
				}
				if (!content.isNull("password")) {
					pwd = content.getString("password");
					if (!TextUtils.isEmpty(pwd)) {
						try {
							pwd = DESUtil.decrypt(pwd);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				if (!content.isNull("remark")) {
					remark = content.getString("remark");
				}
				// Keys img_1 to img_3 are read in order and empty values skipped, so imgBeanList
				// holds only non-empty paths in slot order.
				if (!content.isNull("img_1")) {
					ImgBean imgBean = new ImgBean();
					imgBean.path = content.getString("img_1");
					if (!TextUtils.isEmpty(imgBean.path)) {
						// Images count as local only when the entry's state is 1.
						imgBean.isLocal = pwdInfo.getState() == 1;
						imgBeanList.add(imgBean);
					}
				}
				if (!content.isNull("img_2")) {
					ImgBean imgBean = new ImgBean();
					imgBean.path = content.getString("img_2");
					if (!TextUtils.isEmpty(imgBean.path)) {
						imgBean.isLocal = pwdInfo.getState() == 1;
						imgBeanList.add(imgBean);
					}
				}
				if (!content.isNull("img_3")) {
					ImgBean imgBean = new ImgBean();
					imgBean.path = content.getString("img_3");
					if (!TextUtils.isEmpty(imgBean.path)) {
						imgBean.isLocal = pwdInfo.getState() == 1;
						imgBeanList.add(imgBean);
					}
				}

				// Pairs the n-th kept image with the n-th content-list entry. For example, with
				// img_1 and img_3 present, img_1's path maps to list[0]'s file id and img_3's to
				// list[1]'s. Keys are the paths exactly as stored, which is the form updatePwdInfo
				// later looks up.
				int index = 0;
				for (ImgBean img : imgBeanList) {
					if (!TextUtils.isEmpty(img.path)) {
						imgMap.put(img.path, noteContentTypeList.get(index).getFileId());
						index++;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
	/**
	 * 修改时给各组件赋值
	 */
	private void initDate() {
		// Each field is filled, and the optional ones made visible, only when there is a value;
		// values are trimmed.
		if (!TextUtils.isEmpty(pwdInfo.getTitle())) {
			mTitle_record.setText(pwdInfo.getTitle().trim());
		}
		if (!TextUtils.isEmpty(account)) {
			mAccount_record.setVisibility(View.VISIBLE);
			mAccount_record.setText(account.trim());
		}
		if (!TextUtils.isEmpty(pwd)) {
			mPwd_record.setVisibility(View.VISIBLE);
			mPwd_record.setText(pwd.trim());
		}
		if (!TextUtils.isEmpty(remark)) {
			mEt_remark.setVisibility(View.VISIBLE);
			mEt_remark.setText(remark.trim());
		}
		// displayImg reads only imgFilelist, so it is rebuilt from the parsed images first.
		toFileBeanList();
		displayImg();
	}

	@Override
	public void onBackPressed() {

		// Unsaved edits prompt to save or discard; otherwise the activity closes with RESULT_OK.
		if (infoChanged) {
			isSaveInfo();
		} else {
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			if (infoChanged) {
				isSaveInfo();
			} else {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case R.id.first_img:
			clickImgEvent(1);
			break;
		case R.id.second_img:
			clickImgEvent(2);
			break;
		case R.id.third_img:
			clickImgEvent(3);
			break;
		// Confirm saves directly, without the save-or-discard prompt.
		case R.id.btn_confirm:
			savePwdInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code.
	 */
	private void isSaveInfo() {

		AlertDialog.Builder bd = new HerilyAlertDialog.Builder(mContext);
		bd.setMessage(mContext.getString(R.string.note_edit_discard_changed));
		bd.setPositiveButton(mContext.getString(R.string.save), listener);
		bd.setNegativeButton(mContext.getString(R.string.give_up), listener);
		bd.show();

	}

	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Discarding
			// finishes without calling setResult, so the caller gets whatever result was last set,
			// RESULT_CANCELED by default.
			case -1:
				savePwdInfo();
				break;
			case -2:
				finish();
				break;
			}
		}
	};

	private void savePwdInfo() {
		// An empty title is checked first, then a password with Chinese characters. Only the first
		// failing check shows its error, and neither starts the save thread.
		if (TextUtils.isEmpty(mTitle_record.getText().toString())) {
			mTitle_record.requestFocus();
			mTitle_record.setError(getString(R.string.title_null));
		}else if(StringUtil.isContainChinese(mPwd_record.getText().toString())){
			mPwd_record.requestFocus();
			mPwd_record.setError(getString(R.string.pwd_no_zh));
		} else {

			new Thread() {

				public void run() {
					pwdInfo.setTitle(mTitle_record.getText().toString());
					// 这里将备注和账号合成一个字段放在contentText里面
					pwdInfo.setContentText(mAccount_record.getText().toString()
							+ mEt_remark.getText().toString());

					// Rebuilds imgFilelist and then the JSON, so the saved content matches the
					// current fields and images.
					toFileBeanList();
					updatePwdInfo(imgBeanList);

					if (!isModify) {
						// Times are in seconds: 1,234,567 ms becomes 1234 after the integer
						// division.
						pwdInfo.setClientCreateTime(System.currentTimeMillis() / 1000);
					}
					pwdInfo.setClientUpdateTime(System.currentTimeMillis() / 1000);
					// State is reset to 1 on every save, whatever it was before.
					pwdInfo.setState(1);

					PwdDBUtil.getInstance().insertOrUpdateData(pwdInfo);

					// Message 1 makes mHandler toast, set RESULT_OK and finish on the main thread.
					mHandler.sendEmptyMessage(1);
				};
			}.start();
		}
	}

	private void clickImgEvent(int clickPosition) {

		// Slots fill left to right. With n images, slots 1 to n browse and slot n+1 opens the
		// picker, while clicks further right do nothing. For example, with one image, slot 1
		// browses, slot 2 picks and slot 3 is ignored; with three, every slot browses.
		switch (imgBeanList.size()) {
		case 0:
			showImagePickDialog();
			break;

		case 1:
			if (clickPosition == 1) {
				browseImage(clickPosition);
			} else if (clickPosition == 2) {
				showImagePickDialog();
			}

			break;
		case 2:
			if (clickPosition <= 2) {
				browseImage(clickPosition);
			} else if (clickPosition == 3) {
				showImagePickDialog();
			}
			break;

		case 3:

			browseImage(clickPosition);
			break;

		default:
			break;
		}
	}

	/**
	 * 浏览大图
	 * 
	 * @param position
	 *            点击图片
	 */
	private void browseImage(int position) {

		// Refreshes imgFilelist so the sticky event carries the current images. The index passed
		// is zero-based, so slot 2 becomes 1.
		toFileBeanList();

		// 将当前存储的图片传到浏览大图的activity
		EventBus.getDefault().postSticky(
				new AlbumBrowseEvent(imgFilelist, position - 1, false));

		Intent netIntent = new Intent(PwdManagerEditorActivity.this,
				ViewPagerActivity.class);
		netIntent.putExtra("isOper", true);
		// Request code 100 is the one onActivityResult handles for the edited image list.
		this.startActivityForResult(netIntent, 100);
	}

	private void toFileBeanList() {

		// Rebuilt from scratch on each call; empty paths are dropped, so imgFilelist can be
		// shorter than imgBeanList.
		imgFilelist.clear();

		for (int i = 0; i < imgBeanList.size(); i++) {

			imgBean2FileBean(imgBeanList.get(i));

		}
	}

	private void imgBean2FileBean(ImgBean imgBean) {
		if (!TextUtils.isEmpty(imgBean.path)) {

			FileBean file = new FileBean();
			String imgName = imgBean.path;
			// Local paths get cloud type 2005 and keep their path. Paths already under /.notes/
			// keep their path with type 2006, and bare names get /.notes/ prefixed, so "abc123"
			// becomes source path "/.notes/abc123". The file name is always the raw path.
			if (imgName.startsWith("/storage/")) {
				file.setCloudType(2005);
				file.setSourcePath(imgName);
			} else if (imgName.startsWith("/.notes/")) {
				file.setCloudType(2006);
				file.setSourcePath(imgName);
			} else {
				file.setCloudType(2006);
				file.setSourcePath("/.notes/" + imgName);
			}
			file.setFileName(imgBean.path);

			imgFilelist.add(file);
		}

	}

	private void showImagePickDialog() {

		String[] choices = { getString(R.string.camera_img),
				getString(R.string.local_img) };

		new HerilyAlertDialog.Builder(this).setItems(choices,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						// Choice 0 opens the camera and keeps its URI; onActivityResult handles
						// 5001 through imgUri and 5002 through the returned intent data.
						case 0:
							imgUri = ImageUtils
									.openCameraImage(PwdManagerEditorActivity.this);
							break;
						case 1:
							ImageUtils
									.openLocalImage(PwdManagerEditorActivity.this);
							break;
						}
					}
				}).show();
	}

	/**
	 * 在后台线程压缩图片并保存到本地，完成后通知mHandler
	 */
	private void compressImgThread(final String imgUri) {

		// With no URI, -2 is sent at once, which cancels the loading dialog and redraws the
		// current images.
		if (TextUtils.isEmpty(imgUri)) {
			mHandler.sendEmptyMessage(-2);
		} else {
			new Thread() {
				@Override
				public void run() {
					String imgName = compressAndSaveImg(imgUri);

					// 获取保存的图片的名字
					Message msg = new Message();
					msg.obj = imgName;

					// A null name means decoding produced no bitmap. On success the entry is
					// marked changed, and message 2 carries the saved name to the main thread.
					if (TextUtils.isEmpty(imgName)) {
						msg.what = -2;// 保存失败
					} else {
						msg.what = 2;// 保存图片
						infoChanged = true;
					}
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Runs on the main thread for message 2. imgBeanList does not yet hold the new image, so its
	 * size picks the slot: 0, 1 or 2 fill the first, second or third slot, and the first two cases
	 * also reveal the next slot with the fixed drawable. At 3 or more nothing is drawn, though the
	 * image is still appended.
	 */
	private void addImageRemark(String imgName) {


		String imgPath = SysApp.LOCAL_ROOT_FLODER + "/.notes/"
				+ imgName;

		int img_num = 0;

		if (imgBeanList == null) {
			img_num = 0;
		} else {
			img_num = imgBeanList.size();
		}

		switch (img_num) {
		case 0:
			ImageLoader.getInstance().displayImage("file://" + imgPath,
					mFirst_img, SysApp.options_img, null);
			mSecond_img.setVisibility(View.VISIBLE);
			mThird_img.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(
					"drawable://2130837859",
					mSecond_img, SysApp.options_img, null);
			break;
		case 1:
			ImageLoader.getInstance().displayImage("file://" + imgPath,
					mSecond_img, SysApp.options_img, null);
			mThird_img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					"drawable://2130837859",
					mThird_img, null, null); 
			break;
		case 2:
			ImageLoader.getInstance().displayImage("file://" + imgPath,
					mThird_img, SysApp.options_img, null);
			break;

		default:
			break;
		}
		
		ImgBean imgBean = new ImgBean();
		imgBean.isLocal = true;
		imgBean.path = imgPath;
		imgBeanList.add(imgBean);
		// Appends directly to imgFilelist, keeping it in step without a full rebuild.
		// updatePwdInfo then needs both lists to include the new image.
		imgBean2FileBean(imgBean);
	

		updatePwdInfo(imgBeanList);
		// The count label uses imgBeanList's size after the append.
		mAdd_img_remark.setText(String
				.format(getString(R.string.img_remark), imgBeanList.size()));
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message first cancels the loading dialog. 1 means the save finished, 2 means
			// an image was saved with its name in obj, and -2 means compression failed or had no
			// URI.
			DialogUtil.cancelDialog();
			switch (msg.what) {
			case 1:
				ToastUtil.TextToast(mContext, R.string.operSuccess, 1000);
				setResult(RESULT_OK);
				finish();
				break;
			case 2:
				addImageRemark(String.valueOf(msg.obj));
				break;
			case -2:
				displayImg();
				break;
			}
		};
	};

	/**
	 * Draws only from imgFilelist. With no images, only slot 1 is visible, showing the fixed
	 * drawable, and the count reads 0.
	 */
	private void displayImg() {
		if (imgFilelist == null || imgFilelist.size() == 0) {
			mFirst_img.setVisibility(View.VISIBLE);
			mSecond_img.setVisibility(View.INVISIBLE);
			mThird_img.setVisibility(View.INVISIBLE);
			mAdd_img_remark.setText(String.format(
					getString(R.string.img_remark), 0));
			ImageLoader.getInstance().displayImage(
					"drawable://2130837859",
					mFirst_img, null, null);
			return;
		}

		// Each image's download URL is resolved through a callback before loading into its slot.
		// The slot after the last image is made visible with the fixed drawable, so with three
		// images all three slots show images.
		if (imgFilelist.size() > 0) {
			StringUtil.getDownloadUrl(imgFilelist.get(0),
					new StringUtil.IListenerDownLoadUrl() {

						@Override
						public void onListenerDownLoadUrl(String downloadUrl) {
							ImgLoaderManager.loadPwdInfoImg(downloadUrl,
									mFirst_img);
						}
					});
			mSecond_img.setVisibility(View.VISIBLE);
			mFirst_img.setVisibility(View.VISIBLE);
			mThird_img.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(
					"drawable://2130837859",
					mSecond_img, null, null); 
		}

		if (imgFilelist.size() > 1) {
			StringUtil.getDownloadUrl(imgFilelist.get(1),
					new StringUtil.IListenerDownLoadUrl() {

						@Override
						public void onListenerDownLoadUrl(String downloadUrl) {
							ImgLoaderManager.loadPwdInfoImg(downloadUrl,
									mSecond_img);
						}
					});
			mThird_img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					"drawable://2130837859",
					mThird_img, null, null);
		}

		if (imgFilelist.size() > 2) {
			StringUtil.getDownloadUrl(imgFilelist.get(2),
					new StringUtil.IListenerDownLoadUrl() {

						@Override
						public void onListenerDownLoadUrl(String downloadUrl) {
							ImgLoaderManager.loadPwdInfoImg(downloadUrl,
									mThird_img);
						}
					});

		}
		mAdd_img_remark.setText(String
				.format(getString(R.string.img_remark), imgFilelist
						.size()));

	}

	/**
	 * 压缩图片并保存
	 * 
	 * @param path
	 *            图片路径
	 * @return 返回保存后的图片名
	 */
	private String compressAndSaveImg(String path) throws NullPointerException {

		// Decodes the image at the URI's resolved path via ImageUtils.convertToBitmap with 480 and
		// 480 as arguments. It saves the bitmap under LOCAL_ROOT_FLODER/.notes/ with a random
		// 8-character name and returns that name, or null when no bitmap was produced.
		Bitmap photo = ImageUtils.convertToBitmap(
				ImageUtils.getPath(mContext, Uri.parse(path)), 480, 480);
		String imgName;
		if (photo != null) {
			imgName = StringUtil.getRandomString(8);
			// An empty root folder is set to a fixed default before saving; addImageRemark reads
			// the same static field, so its path matches.
			if (TextUtils.isEmpty(SysApp.LOCAL_ROOT_FLODER)) {
				SysApp.LOCAL_ROOT_FLODER = "/storage/emulated/0/Cloud";
			}
			ImageUtils.savePhoto2SDCard(photo, SysApp.LOCAL_ROOT_FLODER
					+ "/.notes/" + imgName);
		} else {
			imgName = null;
			log.e("bitmap  null");
		}

		return imgName;
	}

	/**
	 * Rebuilds the whole content JSON and content list from the current fields and images, then
	 * replaces both on pwdInfo.
	 */
	private void updatePwdInfo(ArrayList<ImgBean> imgList) {

		JSONObject content = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		List<NoteContentType> mNoteContentTypeList = new ArrayList<NoteContentType>();

		try {
			content.put("account", mAccount_record.getText().toString());
			// The password is trimmed and DES-encrypted; if encryption throws
			// UnsupportedEncodingException, the password key is left out.
			try {
				String pwd = DESUtil.encrypt(mPwd_record.getText().toString()
						.trim());
				content.put("password", pwd);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			content.put("remark", mEt_remark.getText().toString());

			// A slot is written only when both lists reach it. Non-local paths are cut to the part
			// after the last '/', so "/.notes/abc123" becomes "abc123", while /storage/ paths are
			// kept whole.
			if (imgFilelist.size() > 0 && imgList.size() > 0) {
				String path = imgList.get(0).path;
				if (!path.startsWith("/storage/")) {
					int index = path.lastIndexOf("/");
					path = path.substring(index + 1);
				}

				content.put("img_1", path);

				// 加入noteContentTypeList
				NoteContentType mNoteContentType = new NoteContentType();

				// Content is the Unicode form of the source path, with content type 2 and the file
				// id from imgMap.
				mNoteContentType.setContent(UnicodeUtil
						.toUnicode(imgFilelist.get(0).getSourcePath()));
				mNoteContentType.setContentType(2);
				mNoteContentType.setFileId(getFileId(path));
				mNoteContentTypeList.add(mNoteContentType);
			}

			if (imgFilelist.size() > 1 && imgList.size() > 1) {
				String path = imgList.get(1).path;
				if (!path.startsWith("/storage/")) {
					int index = path.lastIndexOf("/");
					path = path.substring(index + 1);
				}
				content.put("img_2", path);

				// 加入noteContentTypeList
				NoteContentType mNoteContentType = new NoteContentType();
				mNoteContentType.setContent(UnicodeUtil
						.toUnicode(imgFilelist.get(1).getSourcePath()));
				mNoteContentType.setContentType(2);
				mNoteContentType.setFileId(getFileId(path));
				mNoteContentTypeList.add(mNoteContentType);
			}

			if (imgList.size() > 2 && imgFilelist.size() >2) {
				String path = imgList.get(2).path;

				if (!path.startsWith("/storage/")) {
					int index = path.lastIndexOf("/");
					path = path.substring(index + 1);
				}

				content.put("img_3", path);
				// 加入noteContentTypeList
				NoteContentType mNoteContentType = new NoteContentType();
				mNoteContentType.setContent(UnicodeUtil
						.toUnicode(imgFilelist.get(2).getSourcePath()));
				mNoteContentType.setContentType(2);
				mNoteContentType.setFileId(getFileId(path));
				mNoteContentTypeList.add(mNoteContentType);
			}

			// The same entries are embedded as the contents array; total_size is copied from the
			// bean, and this code never sets it.
			for (NoteContentType typeBean : mNoteContentTypeList) {
				JSONObject obj = new JSONObject();
				obj.put("file_id", typeBean.getFileId());
				obj.put("content", typeBean.getContent());
				obj.put("content_type", typeBean.getContentType());
				obj.put("total_size", typeBean.getTotalSize());
				jsonArray.put(obj);
			}
			content.put("contents", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		pwdInfo.setContentList(mNoteContentTypeList);
		pwdInfo.setContentArrayStr(content.toString());

	}
	/*
	 * 根据图片名称获得图片在服务器上的ID
	 */
	private int getFileId(String imgName) {
		// Returns 0 when the name has no recorded id, as for every image added in this session,
		// whose keys never enter imgMap.
		int fileId = 0;
		if (imgMap != null && !imgMap.isEmpty()) {
			if (imgMap.containsKey(imgName)) {
				fileId = imgMap.get(imgName);
			}
		}
		return fileId;
	}

}
