/*
 * Serializable record of one music play list: its id, name, owning user id, song count and whether
 * it still exists.
 */
package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

public class MusicPlayListBean implements Serializable
{
	/**
	 * Changing this value makes previously serialized play lists fail to read back.
	 */
	private static final long serialVersionUID = 2L;
	private int playListId;
	private String playListName;
	private boolean isExist;
	private int musicCount;
	private int userId;

	/**
	 * A new list counts as existing; the other fields keep Java defaults (0 and null) until set.
	 */
	public MusicPlayListBean()
	{
		super();
		this.isExist = true;
	}

	public int getPlayListId()
	{
		return playListId;
	}

	public void setPlayListId(int playListId)
	{
		this.playListId = playListId;
	}

	public String getPlayListName()
	{
		return playListName;
	}

	public void setPlayListName(String playListName)
	{
		this.playListName = playListName;
	}

	public boolean isExist()
	{
		return isExist;
	}

	public void setExist(boolean isExist)
	{
		this.isExist = isExist;
	}

	public int getMusicCount()
	{
		return musicCount;
	}

	public void setMusicCount(int musicCount)
	{
		this.musicCount = musicCount;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

}
