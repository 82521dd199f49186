/*
 * Serializable record of one share: who shared it (id, name, avatar, device), a description, the
 * shared FileBean list, the share time, a total size, and flags, comment and like counters. getIds
 * rebuilds its id list from the file list on every call, and two getters format the share time for
 * display.
 */
package com.evvevex.cloudstorage.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareFilesBean implements Serializable
{
	private static final long serialVersionUID = -6792263760761818273L;
	
	/**
	 * Holds the share id: setShareId and getShareId read and write this field.
	 */
	private int file_id;
	private int from_id;
	/**
	 * Spelled from_usre; setFromUser and getFromUser are the only way in and out.
	 */
	private String from_usre = "";
	private HeadFigureBean from_figure = new HeadFigureBean();
	private int from_device;
	private String description;
	private List<FileBean> files;
	private long share_time;
	private long file_size = 0;//统计分享文件大小
	/**
	 * Refilled by getIds on each call rather than kept in step with the file list.
	 */
	private List<Integer> ids = new ArrayList<Integer>();//文件id列表
	
	private int flags = 0;//点赞、留言标志
	private int comment_count = 0;//留言数
	private int like_count = 0;//赞数
	private boolean liked=false;

	public void setShareId(int id){this.file_id = id;}
	public void setFromId(int id){this.from_id = id;}
	public void setFromUser(String user){this.from_usre = user;}
	public void setFromDevice(int from_device){this.from_device = from_device;}
	public void setDescription(String des){this.description = des;}
	public void setShareTime(long time){this.share_time = time;}
	public void setShareFiles(List<FileBean> files){this.files = files;}
	public void setFileSize(long size){
		this.file_size = size;
	}
	public long getFileSize(){
		return file_size;
	}
	public List<FileBean> getShareFiles(){return files;}
	
	/**
	 * Needs a non-null file list from setShareFiles. It clears and refills the same list object,
	 * so a list returned earlier changes too; files with ids 3 and 7 give [3, 7].
	 */
	public List<Integer> getIds()
	{
		if(ids!=null)
		{
			ids.clear();
			for(FileBean file:this.getShareFiles())
			{
				ids.add(file.getFileId());
			}
		}
		return ids;
	}
	public int getShareId(){return file_id;}
	public int getFromId(){return from_id;}
	public String getFromUser(){return from_usre;}
	public int getFromDevice(){return from_device;}
	public String getDescription(){return description;}
	public long getShareTime()
	{
		return share_time;
	}
	public String getShareDataTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// share_time is in seconds and is multiplied by 1000 for Date's milliseconds, then printed
		// in the device's default time zone.
		return sdf.format(new Date(share_time*1000));
	}
	public String getShareDataTimeShort()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		// Month and day only, so shares from different years print alike.
		return sdf.format(new Date(share_time*1000));
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{id:");
		sb.append(file_id);
		sb.append(",from_id:");
		sb.append(from_id);
		sb.append(",from_user:");
		sb.append(from_usre);
		sb.append("from_figure:{type:");
		sb.append(from_figure.getPicType());
		sb.append(",pic:");
		sb.append(from_figure.getPic());
		sb.append("},from_device:");
		sb.append(from_device);
		sb.append(",description:");
		sb.append(description);
		sb.append(",files:");
		// Appends the list's own string form, which calls FileBean.toString and so lists only file
		// names.
		sb.append(files);
		sb.append(",share_time:");
		sb.append(share_time);
		sb.append("}");
		return sb.toString();
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	public int getCommentCount()
	{
		return comment_count;
	}
	public void setCommentCount(int comment_count)
	{
		this.comment_count = comment_count;
	}
	public int getLikeCount()
	{
		return like_count;
	}
	public void setLikeCount(int like_count)
	{
		this.like_count = like_count;
	}
	
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public HeadFigureBean getFromFigure()
	{
		return from_figure;
	}
	public void setFromFigure(HeadFigureBean from_figure)
	{
		this.from_figure = from_figure;
	}
	
}
