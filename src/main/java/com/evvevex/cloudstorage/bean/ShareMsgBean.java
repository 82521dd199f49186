/*
 * Carries one comment or like on a shared resource. It holds the sender (id, nickname, remark,
 * picture), the user it answers, the text and the time, and getFormatTime derives the display time
 * from creatTime. The comment, both nicknames and the sender picture start non-null, so readers
 * can use them before any setter runs. The two remarks start as null.
 */
package com.evvevex.cloudstorage.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 分享资源的留言或赞: msgType 0 is a comment, 1 a like (JSON2BeanManager.getMsgs). creatTime is in
 * seconds. A comment that answers nobody has toUserId 0.
 */
public class ShareMsgBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int msgType;
	private int commentId;
	private String comment = "";
	private long creatTime;
	private int fromUserId;
	private String fromNickname = "";
	private String fromRemark;
	/**
	 * Starts as an empty HeadFigureBean, so getFromFiguer returns an object with an empty pic
	 * until setFromFiguer replaces it.
	 */
	private HeadFigureBean fromFiguer = new HeadFigureBean();
	private int toUserId;
	private String toNickname = "";
	private String toRemark;

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}

	/**
	 * The time as "yyyy-MM-dd HH:mm" in the default time zone; creatTime is in seconds.
	 */
	public String getFormatTime() {
		// Built on each call, so no formatter state is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// creatTime 86400 becomes 86400000 ms and is shown as 1970-01-02 00:00 in a UTC zone. The
		// product is computed as a long because creatTime is a long, so it does not overflow int.
		return sdf.format(new Date(creatTime * 1000));
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromNickname() {
		return fromNickname;
	}

	public void setFromNickname(String fromNickname) {
		this.fromNickname = fromNickname;
	}

	public void setFromRemark(String fromRemark) {
		this.fromRemark = fromRemark;
	}

	public HeadFigureBean getFromFiguer() {
		return fromFiguer;
	}

	public void setFromFiguer(HeadFigureBean fromFiguer) {
		this.fromFiguer = fromFiguer;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public String getToNickname() {
		return toNickname;
	}

	public void setToNickname(String toNickname) {
		this.toNickname = toNickname;
	}

	public void setTpRemark(String toRemark) {
		this.toRemark = toRemark;
	}
}
