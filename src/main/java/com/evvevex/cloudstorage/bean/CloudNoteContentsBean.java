package com.evvevex.cloudstorage.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 笔记 (a note, or a password record of the password manager group). uuid identifies it on the
 * device and on the server, id is the local row id (0 before the row exists). Times are in
 * seconds; a serverUpdateTime of 0 means the note was never synced, snycVersion is the server's
 * note version. state: 0 synced, 1 changed locally, -1 deleted locally and waiting for the
 * server.
 * <p>
 * contentArrayStr is the stored content document (a JSON object whose "contents" array holds the
 * pieces, see NoteJsonUtil); contentList is that array parsed into pieces, contentText the
 * summary of its text pieces, contentFileJsonStr/contentFileType the one file piece shown in
 * lists. fileIds is the JSON array text of the uploaded files' ids, e.g. "[1,2]".
 */
public class CloudNoteContentsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String uuid;
	private String groupUUID;
	/** The target group of a move, only set while the move runs. */
	private String toGroupUUID;
	private String groupName;
	private String title;
	private String contentText;
	private String contentArrayStr = "";
	private String contentFileJsonStr;
	private NoteContentType contentFileType;
	private List<NoteContentType> contentList;
	private String fileIds;
	private long clientCreateTime;
	private long clientUpdateTime;
	private long serverCreateTime;
	private long serverUpdateTime;
	private int snycVersion;
	private int state;
	private int userId;
	private String updateByName;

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

	public String getGroupUUID() {
		return groupUUID;
	}

	public void setGroupUUID(String groupUUID) {
		this.groupUUID = groupUUID;
	}

	public String getToGroupUUID() {
		return toGroupUUID;
	}

	public void setToGroupUUID(String toGroupUUID) {
		this.toGroupUUID = toGroupUUID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getContentArrayStr() {
		return contentArrayStr;
	}

	public void setContentArrayStr(String contentArrayStr) {
		this.contentArrayStr = contentArrayStr;
	}

	public String getContentFileJsonStr() {
		return contentFileJsonStr;
	}

	public void setContentFileJsonStr(String contentFileJsonStr) {
		this.contentFileJsonStr = contentFileJsonStr;
	}

	public NoteContentType getContentFileType() {
		return contentFileType;
	}

	public void setContentFileType(NoteContentType contentFileType) {
		this.contentFileType = contentFileType;
	}

	public List<NoteContentType> getContentList() {
		return contentList;
	}

	public void setContentList(List<NoteContentType> contentList) {
		this.contentList = contentList;
	}

	public String getFileIds() {
		return fileIds;
	}

	public void setFileIds(String fileIds) {
		this.fileIds = fileIds;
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

	public int getSnycVersion() {
		return snycVersion;
	}

	public void setSnycVersion(int snycVersion) {
		this.snycVersion = snycVersion;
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

	public String getUpdateByName() {
		return updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
}
