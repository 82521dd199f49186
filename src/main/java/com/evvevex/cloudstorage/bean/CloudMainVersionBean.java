package com.evvevex.cloudstorage.bean;

/**
 * 记事本主版本: the version of a user's whole note book, on the server (NoteJsonUtil) or stored
 * locally (NoteNativeDBHelper). Times are in seconds. state is 1 while local changes wait for a
 * sync, 0 once synced.
 */
public class CloudMainVersionBean {

	private int mainVersion;
	private long createTime;
	private long updateTime;
	private int state;

	public int getMainVersion() {
		return mainVersion;
	}

	public void setMainVersion(int mainVersion) {
		this.mainVersion = mainVersion;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
