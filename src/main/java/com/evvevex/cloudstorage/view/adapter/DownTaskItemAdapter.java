/*
 * Shows the tasks TaskManager returns for code 2 and maps each task's status code to a status
 * icon, a text and the progress bar's visibility. Each getView inflates a fresh row and stores its
 * holder on the bean, so code holding the bean can update the row's views directly. A row tap
 * moves the task between status codes, saves the bean through SysApp's DbUtil, and broadcasts on
 * DOWN_UP_RECEIVER. The delete icon removes the task from TaskManager and broadcasts to both the
 * service receiver and the DOWN_UP_ACT_RECEIVER receiver. Refreshes go through upAdapterDate, and
 * clearDate only empties the adapter's copy.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.managers.TaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownTaskItemAdapter extends BaseAdapter {

    private static final String T = "DownTaskItemAdapter";
    private Context mContext;
    /**
     * Indexed by file type, and index 4 is also the fallback for images that have no thumbnail.
     */
    private int images[] = { R.drawable.folder, R.drawable.img_doc,
            R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo,
            R.drawable.folder_albums, R.drawable.img_doc };

    /**
     * A single intent shared by getView and the row click handler. Each putExtra overwrites
     * "status", so a broadcast carries whatever value was set last.
     */
    private Intent serviceIntent = new Intent(
            "com.evvevex.homedisk.DOWN_UP_RECEIVER");
    
    private LayoutInflater inflater;

    private ImageLoader imageLoader = null;
    
    private List<FileBean> files = new ArrayList<FileBean>();
    
    public DownTaskItemAdapter(Context context,ImageLoader imageLoader) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.imageLoader = imageLoader;
    }

    /**
     * Copies TaskManager's tasks into the adapter's own list under a lock on that list, then
     * redraws.
     */
    public void upAdapterDate() {
        synchronized (files) {
        	files.clear();
        	files.addAll(TaskManager.getTask(2));
            notifyDataSetChanged();
        }
    }

    /**
     * Empties only the adapter's copy and leaves TaskManager's tasks untouched.
     */
    public void clearDate(){
        files.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    // The bean is read first, and List.get throws for a position out of range.
	    final FileBean jdt = files.get(position);
        SurfaceHolder surfaceHolder = new SurfaceHolder();
        // convertView is ignored and a new row is inflated every time, so the holder saved on the
        // bean always belongs to the view now on screen.
        convertView = inflater.inflate(R.layout.down_task_listview_item, null);
        surfaceHolder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
        surfaceHolder.ivFile = (ImageView) convertView.findViewById(R.id.iv_fileimage);
        surfaceHolder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pb_down);
        surfaceHolder.ivStatus = (ImageView) convertView.findViewById(R.id.statusImage);
        surfaceHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
        surfaceHolder.tvFilename = (TextView) convertView.findViewById(R.id.tv_filename);
        convertView.setTag(surfaceHolder);
        
        //根据文件的图片给出对应的图片icon
		int fileType = jdt.getFileType();
		if (fileType == 4) {
			surfaceHolder.ivFile.setScaleType(ImageView.ScaleType.FIT_XY);
			//获取该文件的缩略图
			String hashcode = jdt.getStrHashcode();
			String thumbPath = SysApp.LOCAL_THUMB_DIR+File.separator+hashcode+".zpng";
			File thumbFile = new File(thumbPath);
			if (thumbFile.exists()) {
				imageLoader.DisplayImage(thumbPath,surfaceHolder.ivFile, false, false);
			} else {
				surfaceHolder.ivFile.setImageResource(images[4]);
			}
		} else {
			surfaceHolder.ivFile.setImageResource(images[fileType]);
		}

        surfaceHolder.tvFilename.setText(jdt.getFileName());
        int code = jdt.getFileStatus();
        // Example: code 1010 hides the progress bar and shows the fail icon with the
        // downFailBySpace text. Codes not listed here leave the row as inflated.
        switch(code){
        case 1004:
            surfaceHolder.pbDownload.setVisibility(View.GONE);
            surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
            surfaceHolder.tvStatus.setText(
                    mContext.getString(R.string.downFail));
            break;
        case 1009:
            // The progress value is stored even though the bar is hidden for this status.
            surfaceHolder.pbDownload.setProgress(jdt.getIntProgress());
            surfaceHolder.pbDownload.setVisibility(View.GONE);
            surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
            surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_pause);
            break;
        case 1010:
            surfaceHolder.pbDownload.setVisibility(View.GONE);
            surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
            surfaceHolder.tvStatus.setText
                (mContext.getString(R.string.downFailBySpace));
            break;
        case 1011:
            surfaceHolder.pbDownload.setVisibility(View.GONE);
            surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
            surfaceHolder.tvStatus.setText(mContext.getString(R.string.downFailDelFile));
            break;
        case 1012:
            surfaceHolder.pbDownload.setVisibility(View.GONE);
            surfaceHolder.tvStatus.setText(
                    mContext.getString(R.string.readyDown));
            surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_wait);
            break;
        case 1002:
            // Binding a row with status 1002 broadcasts status 9001, and this happens every time
            // the row is drawn.
            serviceIntent.putExtra("status", 9001);
            mContext.sendBroadcast(serviceIntent);
            break;
        }

        // Saved on the bean so the click handler, and any code holding the bean, can update this
        // row's views.
        jdt.setDownSurfaceHolder(surfaceHolder);
        convertView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    int code = jdt.getFileStatus();
			    
			    // Example flows: 1012 becomes 1009. Any of 1009, 1004, 1010 or 1011 becomes 1012,
			    // shows the waitDown text and broadcasts 1001. 1002 becomes 1009 and broadcasts
			    // 1002. Every change is saved through updateOperation before any broadcast.
			    switch (code) {
                case 1012:
                    jdt.setFileStatus(1009);
                    SysApp.getDbUtil().updateOperation(jdt);
                    break;
                case 1009:
                case 1004:
                case 1010:
                case 1011:
                    jdt.setFileStatus(1012);
                    // Updates the text through the holder saved on the bean, which is this row's
                    // current view.
                    jdt.getDownSurfaceHolder().tvStatus.setText(mContext.getString(R.string.waitDown));
                    SysApp.getDbUtil().updateOperation(jdt);
                    
                    serviceIntent.putExtra("status", 1001);
                    mContext.sendBroadcast(serviceIntent);
                    break;
                case 1002:
                    jdt.setFileStatus(1009);
                    SysApp.getDbUtil().updateOperation(jdt);
                	serviceIntent.putExtra("status", 1002);
                	mContext.sendBroadcast(serviceIntent);
                	break;
                default:
                    break;
                }
			    
			    //立即刷新视图
			    notifyDataSetChanged();
			}
		});
        
        surfaceHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				// The task is removed before its status is read. The two intents here are local
				// and hide the shared field.
				TaskManager.removeTask(jdt,true);
				int beanCode = jdt.getFileStatus();
				Intent serviceIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
				Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
				// A task with status 1002 first gets a 1002 broadcast to the service, before the
				// 1001 broadcasts to both receivers.
				if(beanCode == 1002){
					serviceIntent.putExtra("status", 1002);
					mContext.sendBroadcast(serviceIntent);
				}
				uiIntent.putExtra("status", 1001);
				mContext.sendBroadcast(uiIntent);
				serviceIntent.putExtra("status", 1001);
				mContext.sendBroadcast(serviceIntent);
				notifyDataSetChanged();
			}
		});
        return convertView;
    }

    /**
     * Public fields let code that holds the bean's holder update the row's views.
     */
    public static class SurfaceHolder {
        public ImageView ivDelete;
        public ImageView ivStatus;
        public ImageView ivFile;
        public TextView tvStatus;
        public TextView tvFilename;
        public ProgressBar pbDownload;
    }

}
