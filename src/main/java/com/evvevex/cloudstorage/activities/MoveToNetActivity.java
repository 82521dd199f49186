/*
 * Lets the user browse their private cloud and, unless pass_status is 5, the public cloud's
 * volumes and folders, then returns the chosen folder to the caller as the activity result.
 * Navigation state lives in currentPath, a string such as "cloud/", "cloud/0/<path>" for the
 * private cloud or "cloud/1/<path>" for the public one. The folder request methods set currentPath
 * before sending, and setDirView parses it into dirMap to draw the breadcrumb. List clicks, back
 * navigation and breadcrumb taps usually call a request method and then setDirView, which reads
 * currentPath rather than its path argument. Responses fill the shared adapter, and a new folder
 * can be created in the current folder through CreateFolderActivity.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.utils.CommonUtil;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.ColumnHorizontalScrollView;
import com.evvevex.cloudstorage.view.MyTextView;
import com.evvevex.cloudstorage.view.adapter.MovetoNetViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件到那个云端的选择界面
 */
public class MoveToNetActivity extends BaseActivity{
	private ListView lvFileList;
	private MovetoNetViewAdapter adapter;
	private Button btnChooseOk;
	private ImageView btnBack, ivPassToNew;
	private CommonLog log = LogFactory.createLog("MoveToNetActivity");
	/**
	 * True until the first public-volume request after a root load has been sent.
	 */
	private boolean isFirstPage = true;
	/**
	 * Incremented on each public-volumes request; a response whose captured number no longer
	 * matches is dropped, so only the latest request updates the list or path.
	 */
	private int volumesSeq = 0;
	/**
	 * Top-level rows: the my-cloud item when a user is signed in, plus the public-cloud item once
	 * the first volumes response reports a count above zero.
	 */
	private ArrayList<FileBean> firstFiles = new ArrayList<FileBean>();
	private Context mContext;
	private LinearLayout rootLayout;
	/**
	 * False when pass_status is 5; then no public-volumes request is sent, so the public cloud
	 * never appears.
	 */
	private boolean isPublic = true;
	/**
	 * Breadcrumb segments by level: key 0 holds "cloud" from getRootCloud and setDirView fills
	 * keys from 1 up; entries deeper than the current level may remain but are not read.
	 */
	private Map<Integer, String> dirMap = new HashMap<Integer, String>();
	/**
	 * After the 6-character "cloud/" prefix, "0" marks the private cloud and "1" the public one,
	 * e.g. "cloud/1/vol/a".
	 */
	private String currentPath = "cloud";
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	private LinearLayout dir_content;
	/**
	 * Cloud chosen by onBack for setDirView, 0 private and 1 public; going back to the public
	 * volume list keeps its previous value.
	 */
	private int flag;
	/**
	 * Value of the "position" extra, sent back unchanged as "pos" along with the chosen path.
	 */
	private int ItemId;
	
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// 2001 is the request code used to launch CreateFolderActivity; the returned name is
		// created under the current folder.
		if(result == RESULT_OK && request == 2001) {
			String name = data.getStringExtra("name");
			
			createFolder(name);
		}
	}
	

	/**
	 * 解析获取上一级路径
	 * @return
	 */
	private String backPath() {
		// Trailing slashes are stripped and the path is cut just after its last remaining slash,
		// so "cloud/0/a/b/" becomes "cloud/0/a/" and "cloud/0/a/" becomes "cloud/". At "cloud/"
		// the stripped form "cloud" has length 5, and null tells the caller there is no level
		// above.
		while(currentPath.endsWith("/"))
			currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
		int index = currentPath.lastIndexOf("/") + 1;
		if(currentPath.length() <= 6)
			return null;
		else if(index < 1) {
			// A path longer than six characters that contains no slash falls back to the root.
			currentPath = "cloud/";
		} else {
			currentPath = currentPath.substring(0, index);
		}
		
		return currentPath;
	}
	
	//flag == 0 个人云端，flag == 1 公共云端
	private boolean onBack() {
		// Returns true only at the root, after finishing the activity; any other level is reloaded
		// and false is returned.
		String path = backPath();
		if(path == null) {
			finish();
			return true;
		} else {
			// Length 6 means "cloud/", so the top-level list is rebuilt.
			if(path.length() == 6)
				getRootCloud();
			else {
				String cloudName = currentPath.substring(6);
				if(cloudName.startsWith("0")) { // 个人云端的文件
					flag = 0;
					// Drops "cloud/0" and the trailing slash: "cloud/0/a/" requests "/a", and
					// "cloud/0/" requests "", the private root.
					getPrivateCLoudFolderRequest(currentPath.substring(7, currentPath.lastIndexOf("/"))); 
				} else if(cloudName.length() > 2) { // 公共云端的文件
					flag = 1;
					getPublicCloudFolderRequest(currentPath.substring(7), 0);
				} else { // 公共云端的jcloud
					if(isPublic)
						getPublicVolumesRequest();
				}
			}
			// Runs after the request methods because they rewrite currentPath synchronously and
			// setDirView reads it.
			setDirView(currentPath, flag);

			return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default handling runs only for a back press at the root; otherwise it moves up one
		// level.
		if(onBack()) super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_to_activity);

		TextView tvTitle = (TextView) findViewById(R.id.tv_passto_title);
		dir_content = (LinearLayout) findViewById(R.id.dir_content);
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
		mContext = this;
		/**
		 * 1 上传 2 移动 3 导出 4 下载到手机文件
		 */
		int status = getIntent().getIntExtra("pass_status", 1);
		if(status == 1)
			tvTitle.setText(getString(R.string.upPath));
		else if(status == 2)
			tvTitle.setText(getString(R.string.movePath));
		else if(status == 3)
			tvTitle.setText(getString(R.string.exportPath));
		else if(status == 4)
			tvTitle.setText(getString(R.string.downPath));
		else if(status == 5) {
			// Status 5 uses the download title but hides the public cloud.
			isPublic = false;
			tvTitle.setText(getString(R.string.downPath));
		}
		
		if(getIntent().getExtras() != null) {
			ItemId = getIntent().getExtras().getInt("position");
		}
		
		lvFileList = (ListView) findViewById(R.id.passto_listview);
		adapter = new MovetoNetViewAdapter(this);
		lvFileList.setAdapter(adapter);
		btnChooseOk = (Button) findViewById(R.id.choose_ok);
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		btnChooseOk.setClickable(false);
		
		//可选择文件的情况下，可点击确定按钮返回其路径
		btnChooseOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Nothing is returned at the root. Private paths keep their leading slash
				// ("cloud/0/a/b" gives "/a/b"), while public paths drop all of "cloud/1/"
				// ("cloud/1/vol/a" gives "vol/a").
				if(currentPath.length() > 6) {
					if(currentPath.substring(6).startsWith("0")) {
						it.putExtra("cloudtype", 0);
						it.putExtra("choose_path", currentPath.substring(7));
						log.e("choose_path:" + currentPath.substring(7));
					} else {
						it.putExtra("cloudtype", 1);
						it.putExtra("choose_path", currentPath.substring(8));
						log.e("choose_path:" + currentPath.substring(8));
					}
					
					it.putExtra("pos", ItemId);
					setResult(RESULT_OK, it);
					finish();
					
				}
			}
		});
		
		lvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileBean cloudFile = (FileBean) parent.getItemAtPosition(position);
				
				// Folder rows are routed by cloud type, while the top-level my-cloud and
				// public-cloud rows open each cloud's root.
				switch (cloudFile.getFileType()) {
				case CommConst.FILE_TYPE_FOLDER:
					if (cloudFile.getCloudType() == CommConst.CLOUD_TYPE_PRIVATE_CLOUD) { // 个人云端
						getPrivateCLoudFolderRequest(cloudFile.getSourcePath());
						setDirView(cloudFile.getSourcePath(), 0);
					} else if(cloudFile.getCloudType() == CommConst.CLOUD_TYPE_PUBLIC_CLOUD) { // 公共云端
						getPublicCloudFolderRequest(cloudFile.getSourcePath(), 0);
						setDirView(cloudFile.getSourcePath(), 1);
					}
					break;
				case CommConst.FILE_TYPE_VOLUME:
					getPublicCloudFolderRequest(cloudFile.getSourcePath(), 0);
					setDirView(cloudFile.getSourcePath(), 1);
					break;
				case CommConst.FILE_TYPE_MY_CLOUD:
					// getPrivateCLoudFolderRequest then overwrites this from the row's source
					// path.
					currentPath = "cloud/0/";
					getPrivateCLoudFolderRequest(cloudFile.getSourcePath()); // 我的云端
					setDirView(currentPath, 0);
					break;
				case CommConst.FILE_TYPE_PUBLIC_CLOUD:
					// The root load already cleared isFirstPage, so this response is handled as a
					// volume listing and sets currentPath to "cloud/1/".
					getPublicVolumesRequest();
					currentPath = "cloud/1/";
					setDirView(currentPath, 1);
					break;
				}
				
			}
				
		});
		
		// 返回上一级
		btnBack = (ImageView) findViewById(R.id.passto_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		
		ivPassToNew = (ImageView) findViewById(R.id.passto_new);
		ivPassToNew.setVisibility(View.INVISIBLE);
		ivPassToNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Folders cannot be created at the root or in the public volume list itself.
				if(currentPath.equals("cloud") || currentPath.equals("cloud/1/")) {
					ToastUtil.TextToast(mContext, getString(R.string.cannot_create_folder), 2000);
					return;
				}
				Intent intent = new Intent(MoveToNetActivity.this, CreateFolderActivity.class);
				intent.putExtra("title", "");
				
				startActivityForResult(intent, 2001);
			}
		});
		
		//初始化显示云端
		getRootCloud();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the same context that every RequestManager call in this activity receives.
		RequestManager.cancelRequest(mContext);
	}
	
	//取得公共云端
	private void getPublicVolumesRequest() {
		// Each call captures its sequence number and whether it is the root-level probe, then
		// clears isFirstPage so that later calls list volumes.
		final int seq = ++volumesSeq;
		final boolean firstPage = isFirstPage;
		isFirstPage = false;
		DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", "0"); // 默认从0开始
		RequestManager.getPublicVolumes(params, mContext, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject wholeObject) {
				// A newer volumes request has been sent since this one, so its result takes
				// precedence.
				if(seq != volumesSeq) return;
				DialogUtil.cancelDialog();
				log.v("wholeObject ------>" + wholeObject);
				if(firstPage){
					// The root probe adds the public-cloud row only if the user is still at the
					// top level.
					if(!currentPath.equals("cloud/")) return;
					int count = 0;
					isFirstPage = false;
					try {
						// If count cannot be read it stays 0, and no public-cloud row is added.
						count = wholeObject.getInt("count");
					} catch (JSONException e) {
						log.e("get count JSONException err:" + e);
					}
					
					if (count>0) { // 如果公共云有数据
						FileBean fb = new FileBean();
						fb.setFileType(CommConst.FILE_TYPE_PUBLIC_CLOUD);
						fb.setFileName(getString(R.string.publiccloud));
						firstFiles.add(fb);
						
						adapter.setData(firstFiles);
					}
				} else {
					// Listing volumes places navigation at the public cloud root.
					currentPath = "cloud/1/";
					ArrayList<FileBean> volumes = JSON2BeanManager.getPublicVolumesFromJson(wholeObject);
					adapter.setVolumeData(volumes);
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError err) {
				DialogUtil.cancelDialog();
				log.e("VolleyError:" + err);
			}
		});
		
	}
	
	//获取公共云端
	private void getPublicCloudFolderRequest(String path, int offset) {
		// A fresh listing at offset 0 first passes this activity's context to cancelRequest.
		if(offset == 0) RequestManager.cancelRequest(mContext);
		DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		params.put("offset", String.valueOf(offset));
		params.put("folder", String.valueOf(true));
		// Shared static copy of the folder being browsed; the private request sets it too.
		SysApp.NOW_MOVE_ABS_FILEPATH = path;
		// Both slash forms give the same shape: "/vol/a" and "vol/a" each become "cloud/1/vol/a".
		if(path.startsWith("/")) {
			currentPath = "cloud/1" + path; // 保存当前路径
		} else {
			currentPath = "cloud/1/" + path;
		}
		RequestManager.getPublicCloudFileList(params, mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject wholeObject) {
						adapter.setData(JSON2BeanManager.getPublicFileFromJson(wholeObject));
						DialogUtil.cancelDialog();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						log.e("VolleyError:" + err);
						DialogUtil.cancelDialog();
					}

				});
	}
	
	//个人云端请求
	private void getPrivateCLoudFolderRequest(String path) {
		DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
		Map<String, String> params = new HashMap<String, String>();
		SysApp.NOW_MOVE_ABS_FILEPATH = path;
		// For example, "/a" and "a" both become "cloud/0/a".
		if(path.startsWith("/")) { // 依传过来的path判断，不是云端的，后面都有一个“/”
			currentPath = "cloud/0" + path; // 保存当前路径
		} else {
			currentPath = "cloud/0/" + path; 
		}
		// A trailing slash is added unless the path is empty, so "/a" is sent as "/a/" and the
		// private root as "".
		params.put("path", path.length() > 0 ? path + "/" : path);
		params.put("offset", String.valueOf(0));
		params.put("folder", "true");
		RequestManager.getPrivateCloudFile(params,
				mContext,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject wholeObject) {
						log.d("wholeObject:" + wholeObject);
						adapter.setData(JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null));

						DialogUtil.cancelDialog();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						log.e("VolleyError:" + err);
						ToastUtil.TextToast(mContext,getString(R.string.error), 2000);
						DialogUtil.cancelDialog();
					}
				});
	}
	
	
	/** 
	 * 建立文件夹
	 */
	private void createFolder(final String name) {
		// Strips "cloud/" and the cloud marker: "cloud/0/a" yields "/a", "cloud/1/vol/" yields
		// "vol/", and anything else yields "/".
		String s = currentPath.substring(6);
		if(s.startsWith("0"))
			s = s.substring(1);
		else if(s.startsWith("1"))
			s = s.substring(2);
		else
			s = "/";
		// Joins with exactly one slash: "/a" plus "new" gives "/a/new", and "vol/" plus "new"
		// gives "vol/new".
		String path = s.endsWith("/") ? s + name  : s + "/" + name;
		DialogUtil.dialogDelayShow(mContext, null, 0);
		RequestManager.createFolderRequst(path, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				log.i("create folder success:" + response);
				DialogUtil.cancelDialog();
				FileBean cloudFile = new FileBean();
				cloudFile.setFileType(CommConst.FILE_TYPE_FOLDER);
				cloudFile.setFileName(name);
				// The row's source path is rebuilt from currentPath in the list's shapes: the
				// private form keeps a leading slash ("/a/new") and the public form has none
				// ("vol/new").
				String cloudName = currentPath;
		
				if(cloudName.substring(6).startsWith("0")) {
					cloudFile.setCloudType(CommConst.CLOUD_TYPE_PRIVATE_CLOUD);
					cloudName = cloudName.substring(7); // 因为这时currentPath 的path是/为起始路径的
					cloudName = cloudName.endsWith("/") ? cloudName + name : cloudName + "/" + name;
				} else {
					cloudFile.setCloudType(CommConst.CLOUD_TYPE_PUBLIC_CLOUD);
					cloudName = cloudName.substring(8);
					if(TextUtils.isEmpty(cloudName)) {
						cloudName = name;
					} else {
						cloudName = cloudName.endsWith("/") ? cloudName + name : cloudName + "/" + name;
					}
				}
				
				cloudFile.setSourcePath(cloudName);

				adapter.addNewFolder(cloudFile);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				log.e("create folder err:" + err);
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
			}
		});
	}
	
	@SuppressLint("ResourceAsColor")
	/**
	 * 云端路径导航，按当前路径 currentPath 生成
	 * @param path 路径
	 * @param msg 哪个云端 0 个人  1 公共
	 */
	private void setDirView(String path, final int msg) {
		// Choosing and creating are disabled at "cloud/", "cloud/0" and the volume list
		// "cloud/1/"; any deeper path enables both.
		if(currentPath.length() < 8) {
			btnChooseOk.setEnabled(false);
			ivPassToNew.setVisibility(View.INVISIBLE);
		} else if(currentPath.equals("cloud/1/")) {
			btnChooseOk.setEnabled(false); //不可选择
			ivPassToNew.setVisibility(View.INVISIBLE);
		} else {
			btnChooseOk.setEnabled(true); //可按下
			ivPassToNew.setVisibility(View.VISIBLE);
		}
		// Splits currentPath into segments after "cloud". For example, "cloud/0/a/" stores "0" at
		// key 1 and "a" at key 2 and ends with index 3, while key 0 keeps the "cloud" set by
		// getRootCloud.
		String dirPath = currentPath;
		if (TextUtils.isEmpty(dirPath))
			dirPath = "/";
		if (!dirPath.endsWith("/")) dirPath = dirPath + "/" ;
		int index = 1;
		while(dirPath.substring(dirPath.indexOf("/") + 1).length() > 0) {
			dirPath = dirPath.substring(dirPath.indexOf("/") + 1);
			String dir = dirPath.substring(0, dirPath.indexOf("/"));
			// Empty segments from doubled slashes are skipped; dirPath has already advanced, so
			// the loop still ends.
			if(TextUtils.isEmpty(dir))
				continue;
			dirMap.put(index++, dir);
		}
		
		if (dir_content != null) {
			dir_content.removeAllViews();
		}
		// Draws one crumb and one arrow per level; the last level gets the right arrow and the
		// "end" tag, and the others a left arrow.
		for(int i =0; i < index; i++) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mColumnHorizontalScrollView.setParam(this,
					CommonUtil.getScreenWidth(this), dir_content, null, null,
					null, dir_content);

			MyTextView columnTextView = new MyTextView(this);
			MyTextView arrowTextView = new MyTextView(this);
			columnTextView.setBackgroundResource(R.drawable.dir_text_bg);
			if(i == index - 1) {
				arrowTextView.setBackgroundResource(R.drawable.dir_arrow_right);
				columnTextView.setTag("end");
				arrowTextView.setTag("end");
			} else {
				arrowTextView.setBackgroundResource(R.drawable.dir_arrow_left);
				columnTextView.setTag("");
				arrowTextView.setTag("");
			}
			
			columnTextView.setGravity(Gravity.CENTER);
			columnTextView.setPadding(10, 5, 5, 5);
			// Ids equal the level, which the click handler uses to rebuild the path from dirMap.
			columnTextView.setId(i);
			arrowTextView.setId(i);
			
			String directorName = dirMap.get(i);
			if (directorName != null) {
				// The level-1 cloud markers and the level-0 root are shown with localized names
				// instead of the raw segment.
				if (directorName.equals("1") && i == 1){
					directorName = getString(R.string.publiccloud);
				} else if (directorName.equals("0") && i == 1){
					directorName = getString(R.string.myCloud);
				} else if (directorName.equals("cloud") && i == 0){
					directorName = getString(R.string.cloud);
				}
				columnTextView.setText(directorName);
			}
			columnTextView.setTextColor(getResources().getColor(R.color.black));

			columnTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the last level does nothing unless it is level 0.
					if (v.getId() > 0 && v.getTag().equals("end"))
						return;
					
					// Repeats getRootCloud's reset, relying on dirMap key 0 already being set.
					if(v.getId() == 0) {
						//返回云端根目录
						currentPath = "cloud/";
						firstFiles.clear();
						if (SysApp.getCurrentUser() != null
								&& !SysApp.getCurrentUser().equals("")) {
							FileBean fb = new FileBean();
							fb.setFileType(CommConst.FILE_TYPE_MY_CLOUD);
							fb.setFileName(getString(R.string.myCloud));
							firstFiles.add(fb);
							adapter.setData(firstFiles);
						}
						
						isFirstPage = true;
						if(isPublic)
							getPublicVolumesRequest();
						setDirView(currentPath, 1);
					} else {
						if (msg ==  1) { // 公共云端
							// Rebuilds "cloud/1/" and lists volumes; the breadcrumb can be drawn
							// first because this request changes currentPath only in its response.
							if( v.getId() == 1) {
								currentPath = "";
								for(int i = 0; i <= v.getId(); i++) {
									currentPath += dirMap.get(i) + "/";
								}
								setDirView(currentPath, 1);
								if(isPublic)
									getPublicVolumesRequest();
								return;
							}else if(v.getId() > 1) {
								currentPath = "";
								for(int i = 0; i <= v.getId(); i++) { // 云端的路径是截取的根目录下的第一个目录，这儿获取所有路径
									currentPath += dirMap.get(i) + "/";
								}
								// For "cloud/1/vol/a/" this requests "vol/a".
								String dir = "/";
								if(currentPath.length() > 7)
									dir = currentPath.substring(8, currentPath.lastIndexOf("/"));
								if(isPublic)
									getPublicCloudFolderRequest(dir, 0);
								setDirView(currentPath, 1);
								return;
							}
						}else if (msg == 0) { // 个人云端
							currentPath = "";
							for(int i = 0; i <= v.getId(); i++) { // 云端的路径是截取的根目录下的第一个目录，这儿获取所有路径
								currentPath += dirMap.get(i) + "/";
							}
							// For "cloud/0/a/b/" this requests "/a/b"; at level 1, "cloud/0/"
							// gives "", the private root.
							String dir = "/";
							if(currentPath.length() > 7)
								dir = currentPath.substring(7, currentPath.lastIndexOf("/"));
							getPrivateCLoudFolderRequest(dir);
							setDirView(currentPath, 0);
							return;
						}
					}
				}
			});

			columnTextView.setSizeChangeListener(new MyTextView.SizeChangeListener() {

				@Override
				public void sizeChanged(int w, int h, int oldw, int oldh) {
					// The crumb's LayoutParams weight follows its measured width.
					params.weight = w;
				}
			});

			arrowTextView.setSizeChangeListener(new MyTextView.SizeChangeListener() {

				@Override
				public void sizeChanged(int w, int h, int oldw, int oldh) {
					params.weight = w;
				}
			});
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 添加目录
			dir_content.addView(columnTextView, i * 2, params);
			// 添加箭头
			dir_content.addView(arrowTextView, i * 2 + 1, params2);
		}
		
	}
		
	/**
	 * Rebuilds the top level: the my-cloud row appears at once when a user is signed in, and the
	 * public-cloud row is added later by the first-page volumes response.
	 */
	private void getRootCloud() {
		currentPath = "cloud/";
		firstFiles.clear();
		if (SysApp.getCurrentUser() != null
				&& !SysApp.getCurrentUser().equals("")) {
			FileBean fb = new FileBean();
			fb.setFileType(CommConst.FILE_TYPE_MY_CLOUD);
			fb.setFileName(getString(R.string.myCloud));
			firstFiles.add(0, fb); // 先放进去显示数据，再取其它数据
			adapter.setData(firstFiles);
		}
		
		// Must be set before the request so that its response is treated as the root probe.
		isFirstPage = true;
		if(isPublic) {
			DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
			getPublicVolumesRequest();
		}
		// setDirView never writes key 0, so the root crumb's name comes from here.
		dirMap.put(0, "cloud");
		setDirView(currentPath, 0);
	}
	

}
