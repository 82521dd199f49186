package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

/**
 * 笔记分组 (note book): a group of notes, identified by its uuid on the device and on the server.
 * id is the local row id (-1 or 0 before the row exists). Times are in seconds; a
 * serverUpdateTime of 0 means the group was never synced. state: 0 synced, 1 changed locally,
 * -1 deleted locally and waiting for the server. type is "delete" for a group being removed.
 */
public class CloudNoteGroupBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String uuid;
	private String groupName;
	private int groupVersion;
	private long clientCreateTime;
	private long clientUpdateTime;
	private long serverCreateTime;
	private long serverUpdateTime;
	private boolean isDefault;
	private int state;
	private int userId;
	private int noteCount;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupVersion() {
		return groupVersion;
	}

	public void setGroupVersion(int groupVersion) {
		this.groupVersion = groupVersion;
	}

	public long getClientCreateTime() {
		return clientCreateTime;
	}

	public void setClientCreateTime(long clientCreateTime) {
		this.clientCreateTime = clientCreateTime;
	}

	public long getClientUpdateTime() {
		return clientUpdateTime;
	}

	public void setClientUpdateTime(long clientUpdateTime) {
		this.clientUpdateTime = clientUpdateTime;
	}

	public long getServerCreateTime() {
		return serverCreateTime;
	}

	public void setServerCreateTime(long serverCreateTime) {
		this.serverCreateTime = serverCreateTime;
	}

	public long getServerUpdateTime() {
		return serverUpdateTime;
	}

	public void setServerUpdateTime(long serverUpdateTime) {
		this.serverUpdateTime = serverUpdateTime;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Number of notes in the group that are not marked deleted, as counted by
	 * NoteNativeDBHelper.queryNotesGroupList.
	 */
	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public void setType(String type) {
		this.type = type;
	}
}
