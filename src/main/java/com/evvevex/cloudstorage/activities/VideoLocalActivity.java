/*
 * Shows the device's local videos in a grid and lets the user open one, or select several to queue
 * for upload or delete from the media store. onCreate binds the adapter to an empty list and
 * starts a GetShowVideoTask with this activity; updateBeans and onActivityResult can later replace
 * or rebuild the grid's contents. The operate button toggles between play mode, where a tap opens
 * the video, and select mode, where taps check items and the operate bar is shown. Leaving select
 * mode unchecks every item. The upload and delete handlers read the adapter's current list, so
 * they act on the checks made in the grid.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumVideoShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.tasks.GetShowVideoTask;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.AlbumVideoGridAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoLocalActivity extends IUploadActivity implements AdapterView.OnItemClickListener {
	private ImageView btnBack;
	private ImageView btnOperate;
	private GridView gvShow;
	private LinearLayout llBarOperate;
	private LinearLayout llMaskLayout;
	private Animation inAnim;
	private Animation outAnim;
	/**
	 * The operate button flips this flag and mode together, so true always pairs with
	 * VIDEO_MODE_SELECT.
	 */
	private boolean isBarVisible = false;
	private final int VIDEO_MODE_PLAY = 1;
	private final int VIDEO_MODE_SELECT = 2;
	private int mode = VIDEO_MODE_PLAY;
	/**
	 * Handed to the adapter in onCreate; each click handler first reassigns it from
	 * videoAdapter.getVideoBeans(), so it acts on whatever list the adapter holds after
	 * updateBeans.
	 */
	private ArrayList<AlbumVideoShowBean> videoBeans;
	private GetShowVideoTask getVideoTask;
	private AlbumVideoGridAdapter videoAdapter;
	private ImageView ivUpload;
	private ImageView ivDelete;
	/**
	 * One toast shared by every handler: it is created on first use, and afterwards only its text
	 * is changed before show().
	 */
	private Toast mToast;
	
	/**
	 * The operate button uses these animations, so onCreate calls this before it wires that
	 * button.
	 */
	private void initAnim(){
		inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.album_local_menubar_in);
		outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.album_local_menubar_out);
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only an OK result for request 1001 rebuilds the list; any other result keeps the
		// current items.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			// Clearing first means the rebuilt list has one entry per video row rather than new
			// entries appended to the old ones.
			videoBeans.clear();
			// The query has no projection, selection or sort order; the loop below walks the rows
			// backward from the last one.
			Cursor cursor = managedQuery(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
					null, null);

			// Projection for the per-video thumbnail lookup: the thumbnail's file path and the id
			// of the video it belongs to.
			String[] thumbColumns = { MediaStore.Images.Media.DATA,
					MediaStore.Video.Thumbnails.VIDEO_ID };

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// ARGB_4444 stores two bytes per pixel instead of the four used by ARGB_8888, which
			// lowers memory use when every video gets a bitmap.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;

			ContentResolver contentResolver = getContentResolver();
			Cursor thumbCursor;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			// walk the videos from newest to oldest
			if (cursor.moveToLast()) {
				do {
					AlbumVideoShowBean vb = new AlbumVideoShowBean();
					int id = cursor.getInt(cursor
							.getColumnIndex(MediaStore.Video.Media._ID));
					// This runs one thumbnail query per video, filtered on VIDEO_ID; when no row
					// matches, the thumb path is left unset.
					thumbCursor = managedQuery(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
							thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "="
									+ id, null, null);
					if (thumbCursor.moveToFirst()) {
						vb.setThumbPath(thumbCursor.getString(thumbCursor
								.getColumnIndex(MediaStore.Images.Media.DATA)));
					}
					vb.setPath(cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					vb.setTitle(cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
					vb.setDisplayname(cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
					vb.setThumbnailBitmap(MediaStore.Video.Thumbnails.getThumbnail(
							contentResolver, id,
							MediaStore.Video.Thumbnails.MICRO_KIND, options));
					vb.setMimeType(cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
					long duration = cursor.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
					// format the duration as hours, minutes and seconds
					long seconds = duration / 1000;
					// Worked example: 3725000 ms gives 3725 s, then 3725/3600 = 1, (3725/60)%60 =
					// 2 and 3725%60 = 5, printed as "01:02:05".
					vb.setStrVedioTime(String.format(Locale.US, "%02d:%02d:%02d",
							seconds / 3600, (seconds / 60) % 60, seconds % 60));
					videoBeans.add(vb);
				} while (cursor.moveToPrevious());
			}
			// The refresh runs once after the loop, not once per added item.
			videoAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * The mask consumes every touch, so the grid cannot be used until this hides it.
	 */
	public void removeMasker(){
		llMaskLayout.setVisibility(View.GONE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_local_activity);
		initAnim();
		llMaskLayout = (LinearLayout) findViewById(R.id.ll_mask_layout);
		llMaskLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes each touch on the mask, so the views under it get none
				// while it is visible.
				return true;
			}
		});
		gvShow = (GridView) findViewById(R.id.gv_show_photo);
		videoBeans = new ArrayList<AlbumVideoShowBean>();
		videoAdapter = new AlbumVideoGridAdapter(this, videoBeans);
		getVideoTask = new GetShowVideoTask(this);
		// On API 14 and above the task runs on the executor from SysApp.getExecutorNum(); below
		// that it uses execute().
		if(Build.VERSION.SDK_INT < 14){
			getVideoTask.execute();
		}else{
			getVideoTask.executeOnExecutor(SysApp.getExecutorNum());
		}
		gvShow.setAdapter(videoAdapter);
		gvShow.setOnItemClickListener(this);
		btnBack = (ImageView) findViewById(R.id.ma_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		llBarOperate = (LinearLayout) findViewById(R.id.ll_album_opeate_bar);
		btnOperate = (ImageView) findViewById(R.id.btn_album_opeate);
		btnOperate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving select mode unchecks every bean and refreshes the grid, so no stale
				// check marks show when select mode is entered again.
				if (isBarVisible) {
					videoBeans = videoAdapter.getVideoBeans();
					for(AlbumVideoShowBean ib : videoBeans)
					{
						ib.setChecked(false);
					}
					videoAdapter.updateBeans(videoBeans);
					videoAdapter.notifyDataSetChanged();
					llBarOperate.startAnimation(outAnim);
					llBarOperate.setVisibility(View.GONE);
					isBarVisible = false;
					mode = VIDEO_MODE_PLAY;
				} else {
					
					llBarOperate.startAnimation(inAnim);
					llBarOperate.setVisibility(View.VISIBLE);
					isBarVisible = true;
					mode = VIDEO_MODE_SELECT;
				}
			}
		});
		ivUpload = (ImageView)findViewById(R.id.iv_up_image);
		ivDelete = (ImageView)findViewById(R.id.iv_delete_image);
		ivUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoBeans = videoAdapter.getVideoBeans();
				int selectCount = 0;
				for(AlbumVideoShowBean ib : videoBeans)
				{
					// For each checked bean the handler builds a FileBean aimed at
					// SysApp.strVideoUploadPath for the current user and queues it with
					// TaskManager.
					if(ib.isChecked())
					{
						selectCount ++;
						String path = ib.getPath();
						FileBean cf = new FileBean();
						cf.setAbsPath(path);
						path.toLowerCase();
						// Takes the text after the last '/': "/sdcard/DCIM/a.mp4" gives "a.mp4". A
						// path with no '/' has lastIndexOf -1, so the whole path is kept.
						String name = path.substring(path.lastIndexOf('/') + 1,
								path.length());
						cf.setFileName(name);
						cf.setTargetpath(SysApp.strVideoUploadPath);
						cf.setUserName(SysApp.getCurrentUser());
						try {
							cf.setStrHashcode(StringUtil.getFileSHA(path).toLowerCase(Locale.getDefault()));
						} catch (IOException e) {
							Log.e("VideoLocalActivity", "IOException e:" + e);
						}
						// Type 3 is the same value onItemClick gives to video MIME types.
						cf.setFileType(3);
						cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
						TaskManager.addTask(cf, true);
					}
				}
				// The selection count only decides which message appears. It does not stop the
				// broadcast below.
				if(selectCount > 0)
				{
					if(mToast == null)
					{
						mToast = Toast.makeText(getApplicationContext(), getString(R.string.addUpTask), 2000);
					}else
					{
						mToast.setText(getString(R.string.addUpTask));
					}
					mToast.show();
				}
				else
				{
					if(mToast == null)
					{
						mToast = Toast.makeText(getApplicationContext(), getString(R.string.chooseFiletoUp), 2000);
					}else
					{
						mToast.setText(getString(R.string.chooseFiletoUp));
					}
					mToast.show();
				}
				// Sent on every click with status 1015, whether or not anything was queued.
				Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
				intent.putExtra("status", 1015);  
	            sendBroadcast(intent); 
			}
		});
		
		ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoBeans = videoAdapter.getVideoBeans();
				// Checked beans are collected before the dialog opens. The list is final so the
				// positive-button listener can still read it after this method returns.
				final ArrayList<AlbumVideoShowBean> willRemove = new ArrayList<AlbumVideoShowBean>();
				for(AlbumVideoShowBean ib : videoBeans)
				{
					if(ib.isChecked())
					{
						willRemove.add(ib);
					}
				}
				
				if(willRemove.size() == 0)
				{
					if(mToast == null)
					{
						mToast = Toast.makeText(getApplicationContext(), getString(R.string.chooseFiletoDel), 2000);
					}else
					{
						mToast.setText(getString(R.string.chooseFiletoDel));
					}
					mToast.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoLocalActivity.this);
					// The confirmation title is filled in with the number of checked items.
					String text = String.format(getString(R.string.confirmDelFile), willRemove.size());
					builder.setTitle(text);
						builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							int delCount = willRemove.size();
							if(delCount > 0)
							{
								for(AlbumVideoShowBean ib : willRemove)
								{
									String path = ib.getPath();
									ContentResolver cr = getContentResolver();
									// Each media store row is matched on its DATA path. The
									// returned row count is not used, and every collected bean
									// leaves the grid afterwards.
									cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
											MediaStore.Video.Media.DATA + "=?", new String[] { path });
								}
								// The removed beans are the same objects collected from this list;
								// the trimmed list then goes back to the adapter.
								videoBeans.removeAll(willRemove);
								videoAdapter.updateBeans(videoBeans);
								videoAdapter.notifyDataSetChanged();
								if(mToast == null)
								{
									mToast = Toast.makeText(
											getApplicationContext(), getString(R.string.delete_file_success),
											2000);
								}else
								{
									mToast.setText(getString(R.string.delete_file_success));
								}
								mToast.show();
							}
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel only closes the dialog, so the checks stay in place.
							dialog.cancel();
						}
					}).show();
				}	
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Play mode opens the file with whatever intent FileUtil.getSuitIntent builds for it.
		if (mode == VIDEO_MODE_PLAY) {
			AlbumVideoShowBean avsb = (AlbumVideoShowBean) parent.getItemAtPosition(position);
			Intent jumpIntent =FileUtil.getSuitIntent(new File(avsb.getPath()));
			FileBean cloudFile = new FileBean();
			// Uses the first five characters of the MIME type: "video/mp4" gives "video" and type
			// 3, "audio/mpeg" gives "audio" and type 2, and any other prefix leaves the type
			// unset.
			String type =avsb.getMimeType().substring(0, 5) ;
			if(type.equals("audio")){
				cloudFile.setFileType(2);
			}else if(type.equals("video")){
				cloudFile.setFileType(3);
			}
			cloudFile.setAbsPath(avsb.getPath());
			cloudFile.setFileName(avsb.getDisplayname());
			try{
				startActivity(jumpIntent);
			}catch(ActivityNotFoundException ex){  
                  ToastUtil.TextToast(this, getString(R.string.doNotOpenWay), 3000);  
            	}  
		} else {
			// Select mode toggles the bean's check and that cell's check icon directly, without
			// notifyDataSetChanged.
			AlbumVideoGridAdapter.ViewHolder viewHolder = (AlbumVideoGridAdapter.ViewHolder) view.getTag();
			AlbumVideoShowBean bean = (AlbumVideoShowBean) parent.getItemAtPosition(position);
			if (bean.isChecked()) {
				bean.setChecked(false);
				viewHolder.ivChecked.setVisibility(View.GONE);
			} else {
				bean.setChecked(true);
				viewHolder.ivChecked.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void updateSelectNum() {
	}

	@Override
	public void onStop() {
		super.onStop();
		System.gc();
	}
	/**
	 * Replaces the grid's contents with a whole new list and redraws it.
	 */
	public void updateBeans(ArrayList<AlbumVideoShowBean> allBeans)
	{
		videoAdapter.updateBeans(allBeans);
		videoAdapter.notifyDataSetChanged();
	}
}
