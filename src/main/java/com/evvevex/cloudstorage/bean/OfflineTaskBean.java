/*
 * Record of one offline download task: id, name, type, source path, speed, status text, creation
 * time, total and downloaded byte counts and a list of per-file entries. Two derived getters turn
 * the stored values into a display date and a whole-number percentage.
 */
package com.evvevex.cloudstorage.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OfflineTaskBean
{
	private int task_id;
	
	private String file_path;
	
	private String speed;
	
	private long create_time;
	
	private long total_size;
	
	private long download_size;
	
	private String status;
	
	private List<OfflineFileBean> files;
	
	private String taskName;
	//任务类型 0 为http　1 为bt
	private int type;
	public void setTaskId(int id)
	{
		task_id = id;
	}
	public void setStatus(String s)
	{
		status = s;
	}
	public void setFilePath(String path)
	{
		file_path = path;
	}
	public void setSpeed(String speed)
	{
		this.speed = speed;
	}
	public void setCreatTime(long time)
	{
		create_time = time;
	}
	public void setTotal(long size)
	{
		total_size = size;
	}
	public void setDownloadSize(long size)
	{
		download_size = size;
	}
	public void setFiles(List<OfflineFileBean> files)
	{
		this.files = files;
	}
	public void setTaskName(String name)
	{
		taskName = name;
	}
	public void setTaskType(int type)
	{
		this.type = type;
	}
	/**
	 * Returns the task type stored by setTaskType (0 for http, 1 for bt), not a per-file type.
	 */
	public int getFileType()
	{
		return type;
	}
	public int getTaskId()
	{
		return task_id;
	}

	public String getFilepath()
	{
		return file_path;
	}

	public String getSpeed()
	{
		return speed;
	}

	public String getFormatCreateTime()
	{

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// create_time is in seconds and is multiplied by 1000 for Date, which takes milliseconds;
		// the pattern uses the device's default time zone, so 60 prints as 1970-01-01 00:01 under
		// UTC.
		return sdf.format(new Date(create_time*1000));
	}

	public long getTotalSize()
	{
		return total_size;
	}

	public long getDownloadSize()
	{
		return download_size;
	}

	public String getStatus()
	{
		return status;
	}

	public List<OfflineFileBean> getFiles()
	{
		return files;
	}


	public int getProgress()
	{
		// Whole percent, truncated: 250 of 1000 bytes gives 25, 999 of 1000 gives 99. A zero total
		// yields 0 instead of dividing by zero.
		return total_size == 0 ? 0 : (int) (download_size * 100 / total_size);
	}
	
	public String getTaskName()
	{
		return taskName;
	}
  /**
   * Inner, non-static and package-private, so each entry holds a reference to its enclosing task.
   */
  class OfflineFileBean
  {
	  public String file_name;
	  
	  public long total_size;
	  
	  public long download_size;
	  
  }
}
