/*
 * Serializable record of one friend: id, user name, nickname, remark, family and blocked flags,
 * avatar, selection state and the group it belongs to. A member can point to its group while the
 * group's list points back to the member; Java serialization writes each object once, so this loop
 * does not recurse.
 */
package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

public class MyFriendMemberBean implements Serializable
{
	private static final long serialVersionUID = 1492666753641150564L;
	private int memberId;
	 private boolean familial;
	 private String username;
	 private String nickname;
	 private String remark;
	 private boolean blocked;
	 
	 private HeadFigureBean figure;

	 private boolean isSelect;
	 
	 private MyFriendGroupBean group;

	 
	 /**
	  * Strings start empty and a fresh HeadFigureBean is created, so setFigureType and
	  * setFigurePic work without setFigure; group stays null until setGroup.
	  */
	 public MyFriendMemberBean()
	 {
		super();
		this.familial = false;
		this.username = "";
		this.nickname = "";
		this.remark = "";
		this.blocked = false;
		this.figure = new HeadFigureBean();
		this.isSelect = false;
	 }
	 public void setMemberId(int id)
	 {
		this.memberId = id;
	 }
	 public void setFamilial(boolean familial)
	 {
		this.familial = familial;		 
	 }
	 public void setUserName(String name)
	 {
	 	this.username = name;
	 }
	 public void setNickname(String nickname)
	 {
		this.nickname = nickname;
	 }
	 public void setRemark(String remark)
	 {
		this.remark = remark;
	 }
	 public void setBlocked(boolean blocked)
	 {
		 this.blocked = blocked;
	 }
	 /**
	  * Needs setGroup first, since group starts null. It writes into the shared group object, so
	  * every member pointing at that group sees the new name.
	  */
	 public void setGroupName(String groupname)
	 {
		this.group.groupName = groupname;
	 }
	 /**
	  * Edits the current figure in place; after setFigure these edits land on the object passed
	  * in, which the caller may still hold.
	  */
	 public void setFigureType(int type)
	 {
		this.figure.setPicType(type);
	 }
	 public void setFigurePic(String pic)
	 {
		 this.figure.setPic(pic);
	 }
	 public void setFigure(HeadFigureBean figure)
	 {
		 this.figure = figure;
	 }
	 
	 public String getNickname()
	 {
		return nickname;
	 }
	 public String getUserName()
	 {
		return username;
	 }
	 public String getRemark()
	 {
		return remark;
	 }
	 public int getMemberId()
	 {
		return memberId;
	 }
	 public boolean getFamilial()
	 {
		return familial;
	 }
	 public  boolean getBlocked()
	 {
		 return blocked;
	 }
	 public HeadFigureBean getFigure()
	 {
		 return figure;
	 }
	 
	 public void setGroup(MyFriendGroupBean group)
	 {
		 this.group = group;
	 }
	 
	 public MyFriendGroupBean getGroup()
	 {
		 return this.group;
	 }
	 
	 public void setIsSelected(boolean b)
	 {
		 this.isSelect = b;
	 }
	 
	 public boolean isSelected()
	 {
		 return this.isSelect;
	 }
}
