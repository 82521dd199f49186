/*
 * Mutable record for one file entry: its source and target paths, name, size, times, several ids,
 * thumbnail location, backup and upload status, selection, transfer progress and optional attached
 * media data. Instances are Java-serializable. The two adapter view holders are transient, so they
 * come back null after deserialization, while every other field keeps its value. The deprecated
 * config-path pair still feeds deleteUpConfig and deleteDownConfig, which remove those files from
 * disk. The media flag is stored apart from the media object and is raised by setMediaBean.
 */
package com.evvevex.cloudstorage.bean;

import com.evvevex.cloudstorage.view.adapter.DownTaskItemAdapter;
import com.evvevex.cloudstorage.view.adapter.UploadTaskItemAdapter;

import java.io.File;
import java.io.Serializable;

/**
 * 条例：
 * 需要序列化的对象成员必须都进行序列化；
 * 需要序列化的对象中的成员对象也必须进行序列化；
 * 不想或不需序列化的成员用transient标识；
 * 序列化后成员的值为默认值；
 */
public class FileBean implements Serializable
{



	/**
	 * Fixed at 1 so streams written with this value still read back; changing it makes earlier
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Backs both getSourcePath and getAbsPath, and both setSourcePath and setAbsPath write it, so
	 * the two name pairs always agree.
	 */
	private String sourcePath="";
	private String filename = "";
	private long fileSize = 0;
	private long freeSize = 0;
	private long updateTime = 0;
	private long createTime = 0;
	private int isBackUp = 0;// 0不备份 1备份
	private boolean isThumbTaskRun = false; // 是否运行缩略图
	private int cloudType;
	private int fileType;
	private int fileId = 0;
	/**
	 * Stays null, not empty, until setStrHashcode is called.
	 */
	private String strHashcode = null;
	private String targetPath = "";
	private String thumbLocalPath = null;
	private String thumbnailsUrl = null;
	private int filestatus = 0; // 0:未上传，1:已上传
	private boolean isSelect = false;
	/**
	 * The numeric and text progress values are independent; setting one never updates the other.
	 */
	private int intProgress;
	private String progress;
	private String key = "";

	/**
	 * Separate from fileId and localId; setId, setFileId and setLocalId each write only their own
	 * field.
	 */
	private int id = 0;
	private String userName;
	private int shareId = 0;
	private int localId = 0;
	private boolean isFromMyCloud = false;
	
	/**
	 * Stays -1 until setVolumeType is called.
	 */
	private int volumeType = -1;
	
	@Deprecated
	private String upConfigPath;
	@Deprecated
	private String downConfigPath;
	
	/**
	 * Transient, so these holders are not written when the bean is serialized and are null in any
	 * deserialized copy.
	 */
	private transient UploadTaskItemAdapter.SurfaceHolder upSurfaceHolder;
	private transient DownTaskItemAdapter.SurfaceHolder downSurfaceHolder;
	
	/**
	 * Tracks whether media data was attached, kept apart from mediaBean itself.
	 */
	private boolean hasMediaBean = false;
	public FileBean()
	{
		super();
	}

	public void setUpdateTime(long updateTime) 
	{
		this.updateTime = updateTime;
	}
	
	public long getUpdateTime() 
	{
		return this.updateTime;
	}
	
	
	public boolean isFromMyCloud()
	{
		return isFromMyCloud;
	}

	public void setFromMyCloud(boolean isFromMyCloud)
	{
		this.isFromMyCloud = isFromMyCloud;
	}

	public int getShareId()
	{
		return shareId;
	}

	public String getKey()
	{
		return key;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public int getFileId() 
	{
		return fileId;
	}
	
	public String getFileName()
	{
		return this.filename;
	}
	
	public String getSourcePath() 
	{
		return sourcePath;
	}

	public int getCloudType() 
	{
		return this.cloudType;
	}
	
	public boolean isSelected()
	{
		return this.isSelect;
	}
	
	public int getFileType() 
	{
		return this.fileType;
	}
	
	public int getFileStatus() 
	{
		return this.filestatus;
	}
	
	public String getThumbLocalPath() 
	{
		return this.thumbLocalPath;
	}
	
	public String getThumbnailsUrl() 
	{
		return this.thumbnailsUrl;
	}
	
	public String getTargetPath()
	{
		return this.targetPath;
	}
	
	public String getStrHashcode()
	{
		return this.strHashcode;
	}
	
	public boolean getIsThumbTaskRun()
	{
		return this.isThumbTaskRun;
	}
	
	public long getFileSize()
	{
		return this.fileSize;
	}
	public int getIntProgress()
	{
		return this.intProgress;
	}
	public String getTransmissionProgress()
	{
		return this.progress;
	}
	public String getUpConfigPath()
	{
		return this.upConfigPath;
	}
	public String getDownConfigPath()
	{
		return this.downConfigPath;
	}
	public boolean isThumbTaskRun() 
	{
		return isThumbTaskRun;
	}

	public DownTaskItemAdapter.SurfaceHolder getDownSurfaceHolder()
	{
		return downSurfaceHolder;
	}

	public UploadTaskItemAdapter.SurfaceHolder getUpSurfaceHolder()
	{
		return upSurfaceHolder;
	}

	public int getBackUpType()
	{
		return isBackUp;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}

	public void setShareId(int shareid)
	{
		this.shareId = shareid;
	}

	/**
	 * Writes fileId, not the id field, despite the parameter name.
	 */
	public void setFileId(int id) 
	{
	  this.fileId = id;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public void setFileName(String filename)
	{
		this.filename = filename;
	}
	
	public void setSelected(boolean isSelect)
	{
		this.isSelect = isSelect;
	}
	
	public void setCloudType(int ctype) 
	{
		this.cloudType = ctype;  
	}
	
	public void setFileType(int filetype) 
	{
		this.fileType = filetype;
	}
	
	public void setFileStatus(int filestatus) 
	{
		this.filestatus = filestatus;
	}
	
	public void setThumbLocalPath(String thumbPath) 
	{	
		this.thumbLocalPath = thumbPath;
	}
	
	public void setThumbnailsUrl(String thumbUrl) 
	{
		this.thumbnailsUrl = thumbUrl;
	}
	
	public void setTransmissionProgress(String progress)
	{
		this.progress = progress;
	}
	
	/**
	 * Same field that getTargetPath reads; note the lower-case p in this setter's name.
	 */
	public void setTargetpath(String path) 
	{
		this.targetPath = path;
	}
	
	public void setStrHashcode(String hashcode) 
	{
		this.strHashcode = hashcode;
	}
	
	/**
	 * Writes the same field as setThumbTaskRun; isThumbTaskRun and getIsThumbTaskRun both read it.
	 */
	public void setIsThumbTaskRun(boolean isRun) 
	{
		this.isThumbTaskRun = isRun;
	}
	
	public void setFileSize(long filesize)
	{
		this.fileSize = filesize;
	}
	
	public void setSourcePath(String path) 
	{
		this.sourcePath = path;
	}

	/**
	 * The absolute path of the file where it lives (in the cloud, or on the device for an upload);
	 * the same value as the source path.
	 */
	public String getAbsPath()
	{
		return sourcePath;
	}

	public void setAbsPath(String path)
	{
		this.sourcePath = path;
	}
	public void setThumbTaskRun(boolean isRun)
	{
		this.isThumbTaskRun = isRun;
	}
	public void setIntProgress(int progress)
	{
		this.intProgress = progress;
	}
	public void setDownSurfaceHolder(DownTaskItemAdapter.SurfaceHolder surfaceHolder)
	{
		this.downSurfaceHolder = surfaceHolder;
	}
	public void setUpSurfaceHolder(UploadTaskItemAdapter.SurfaceHolder surfaceHoder)
	{
		this.upSurfaceHolder = surfaceHoder;
	}
	public void setUpConfigPath(String configPath)
	{
		this.upConfigPath = configPath;
	}
	public void setDownConfigPath(String configPath)
	{
		this.downConfigPath = configPath;
	}
	public void setBackUpType(int isBackUp)
	{
		this.isBackUp = isBackUp;
	}
	/**
	 * Removes the file at upConfigPath from disk when a path is set; with a null path nothing is
	 * touched.
	 */
	public boolean deleteUpConfig()
	{
		if(upConfigPath != null)
		{
			new File(upConfigPath).delete();


		}
		return false;
	}
	/**
	 * Same as deleteUpConfig but for downConfigPath.
	 */
	public boolean deleteDownConfig()
	{
		if(downConfigPath != null)
		{
			new File(downConfigPath).delete();
		}
		return false;
	}
	public int getVolumeType()
	{
		return volumeType;
	}

	public void setVolumeType(int volumeType)
	{
		this.volumeType = volumeType;
	}

	public long getFreeSize()
	{
		return freeSize;
	}

	public void setFreeSize(long freeSize)
	{
		this.freeSize = freeSize;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	
	public int getLocalId()
	{
		return localId;
	}

	public void setLocalId(int localId)
	{
		this.localId = localId;
	}
	
	private MediaBean mediaBean = null;
	
	/**
	 * {@link #hasMediaBean}
	 */
	public MediaBean getMediaBean() {
		return mediaBean;
	}

	/**
	 * {@link #hasMediaBean}<br/>调用后hasMediaBean将被设置为true
	 */
	public void setMediaBean(MediaBean mediaBean) {
		this.mediaBean = mediaBean;
		// The flag is raised even when the argument is null, so hasMediaBean can be true while
		// getMediaBean returns null.
		hasMediaBean = true;
	}

	/**
	 * 判断这个bean是否有mediabean
	 */
	public boolean hasMediaBean() {
		return hasMediaBean;
	}

	/**
	 * Deprecated<br/>as {@link #hasMediaBean}
	 */
	@Deprecated
	public void setMediaBeanFlag(boolean hasMediaBean) {
		// Sets the flag directly without touching mediaBean, so the two can be made to disagree.
		this.hasMediaBean = hasMediaBean;
	}
	
	private int dataSection = 0;
	
	public int getDataSection()
	{
		return dataSection;
	}
	
	/**
	 * The parameter name differs, but the value goes into dataSection, which starts at 0.
	 */
	public void setDataSection(int dataType)
	{
		this.dataSection = dataType;
	}
	
	/**
	 * Yields only the file name, so string conversion of a FileBean or of a list of them shows
	 * names and no paths or ids.
	 */
	@Override
	public String toString() 
	{
		return this.filename;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
}
