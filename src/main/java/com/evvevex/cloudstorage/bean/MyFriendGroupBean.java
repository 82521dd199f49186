/*
 * Serializable friend group holding an id, a name, a mode value and the list of member beans.
 */
package com.evvevex.cloudstorage.bean;

import java.io.Serializable;
import java.util.List;

public class MyFriendGroupBean implements Serializable
{
	private static final long serialVersionUID = -413782113879609012L;
	public int groupId;
	public String groupName;
	
	public int chickMode;
	
	public List<MyFriendMemberBean> members;

	public MyFriendGroupBean()
	{
		groupId = 0;
		groupName = "";
		// members is left null here, so a list must be supplied before members are added.
		chickMode = 1003;
	}
	public void setGroupId(int id)
	{
		this.groupId = id;
	}
	public int getGroupId()
	{
		return groupId;
	}
	public void setGroupName(String name)
	{
		this.groupName = name;
	}
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupChickMode(int mode)
	{
		this.chickMode = mode;
	}
	public int getGroupChickMode()
	{
		return chickMode;
	}
	/**
	 * Needs setMemberList to have been called first; otherwise members is still null and add
	 * throws.
	 */
	public void setMember(MyFriendMemberBean member)
	{
		members.add(member);
	}
	
	public List<MyFriendMemberBean> getMemberList()
	{
		return members;
	}
	
	/**
	 * Empties the list held so far before swapping in the new one, so any other holder of the old
	 * list sees it emptied.
	 */
	public void setMemberList(List<MyFriendMemberBean> members) 
	{
		if(this.members != null)
		{
			this.members.clear();
		}
		this.members = members;
	}
	
}
