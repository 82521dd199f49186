/*
 * Backs a list of media folders in which each row can be ticked for automatic backup. At
 * construction the adapter copies its ticked paths from SysApp.autoBackUpFolderPath.
 * setChickPosititon flips one folder's state, keeps three stores in step (this local list, the
 * shared SysApp list and the current user's stored key-value entries), then redraws. getView shows
 * a row as ticked when its folder path is among the ticked paths, and shows the video icon
 * according to the path's prefix.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FolderBean;
import com.evvevex.cloudstorage.comm.SysApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择備份文件夾 适配器
 */
public class SelectAutoBackFolderAdapter extends BaseAdapter{
	
	private List<FolderBean> folderBeans = new ArrayList<FolderBean>();
	
	private LayoutInflater mInflater;
	
	/**
	 * 勾選的item
	 */
	private  List<Integer> clickList;
	
	/**
	 * Paths of ticked folders. It starts as a copy of SysApp.autoBackUpFolderPath, so folders
	 * already chosen appear ticked when the list first shows.
	 */
	private List<String> clickFolersName = new ArrayList<String>();
	
	private int clickPosition = 0;
	
	private Context ctx;
	
	public SelectAutoBackFolderAdapter(Context ctx,List<FolderBean> folderBeans) {
		this.folderBeans = folderBeans;
		this.ctx = ctx;
		this.mInflater = LayoutInflater.from(ctx);
		for(String s:SysApp.autoBackUpFolderPath){
			clickFolersName.add(s);
		}
	}
	
	/**
	 * 切换指定item对应文件夹的勾选状态
	 * @param position
	 */
	public void setChickPosititon(int position){
		// Selection is matched by path rather than by position, the same test getView uses to draw
		// the tick.
		String path = folderBeans.get(position).path;
		boolean isExist = false;//判断当前文件夹是否已被勾选
		for(String selectedPath : clickFolersName){
			if( selectedPath.equals(path)){
				isExist = true;
			}
		}
		// The key in the per-user region is the text after the last slash, e.g.
		// /sdcard/DCIM/Camera gives Camera. A path with no slash gives lastIndexOf -1, so the key
		// is the whole path.
		if(isExist){
			clickFolersName.remove(path);
			SysApp.autoBackUpFolderPath.remove(path);
			SysApp.getSp().remove(SysApp.getCurrentUser(), path.substring(path.lastIndexOf("/")+1));
		}else{
			clickFolersName.add(path);
			String name = path.substring(path.lastIndexOf("/")+1);
			SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), name, path);
			SysApp.autoBackUpFolderPath.add(path);
		}
		

		// Redraw so getView repaints the tick for the toggled row.
		notifyDataSetChanged();
	}
	
	// 获取文件夹的个数  
    @Override  
    public int getCount() {  
    	int count =0;
        // A null folder list reports zero rows instead of failing.
        if (folderBeans == null){
			count =  0;
        }else{
        	clickList = new ArrayList<Integer>(folderBeans.size());
			count =  folderBeans.size();
        }
        return count;
    }  
  
    @Override  
    public Object getItem(int position) {  
        return folderBeans.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // Every row reports id 0.
        return 0;  
    }  
  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
       ViewHolder holder = null;
       if(convertView == null){
    	   convertView = mInflater.inflate(R.layout.select_auto_backup_folder_item, null);
    	   holder = new ViewHolder();
    	   holder.imageView = (ImageView) convertView.findViewById(R.id.first_photo);
    	   holder.tvFileNum = (TextView) convertView.findViewById(R.id.file_num);
    	   holder.mCheckBox = (ImageView) convertView.findViewById(R.id.cb_select_folder);
    	   holder.icVideo = (ImageView) convertView.findViewById(R.id.ic_video);
    	   convertView.setTag(holder);
       }else{
    	   holder = (ViewHolder) convertView.getTag();
       }
      
        holder.imageView.setImageBitmap(folderBeans.get(position).bitmap);
        // The label is the folder name, a slash, then the item count, e.g. Camera/12.
        holder.tvFileNum.setText(folderBeans.get(position).foldername+"/"+folderBeans.get(position).count);
        
        //遍歷比較item內的路徑是否在已經選擇的路徑集合
        boolean isSelect = false;
        for(String selectedPath : clickFolersName){
        	if(selectedPath.equals(folderBeans.get(position).path)){
        		isSelect = true;
        	}
        }
        
        String path = folderBeans.get(position).path;
		// The text before the first colon is treated as the media type, and only video shows the
		// icon. The path must contain a colon: otherwise indexOf returns -1 and substring throws.
		if("video".equals(path.substring(0, path.indexOf(":")))){
			holder.icVideo.setVisibility(View.VISIBLE);
		}else{
			holder.icVideo.setVisibility(View.GONE);
		}

        // Both branches set the background because a recycled row still carries the previous row's
        // drawable.
        if(isSelect){
        	holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_select);
        }else{
        	holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_unselect);
        }
        
       	return convertView;
    }
  
    private class ViewHolder {  
        ImageView imageView;
        TextView tvFileNum;
        ImageView mCheckBox;
        ImageView icVideo;
    }  

}
