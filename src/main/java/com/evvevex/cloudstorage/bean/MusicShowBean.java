package com.evvevex.cloudstorage.bean;

import com.evvevex.cloudstorage.interfaces.IUploadShowBean;

/**
 * The list item's bean of music.
 * 
 */
public class MusicShowBean implements Comparable<MusicShowBean>, IUploadShowBean
{
	private String filename = "";

	// the first char for sort.
	private char firstChar = '#';
	/**
	 * Beans whose first char was never set sort under '#'.
	 */
	private boolean isChecked = false;
	private String musicPath = "";
	private boolean isTopBean = false;
	private String people;
	private String strBitmapPath;

	public MusicShowBean()
	{
		super();
	}

	/**
	 * Orders by first char only, so beans with the same first char compare as equal even when
	 * their names differ. Subtracting two chars cannot overflow an int: 'a' - '#' = 97 - 35 = 62.
	 */
	@Override
	public int compareTo(MusicShowBean another)
	{
		char c = another.getFirstChar();
		return this.firstChar - c;
	}

	/**
	 * @return the filename
	 */
	public String getFilename()
	{
		return this.filename;
	}

	/**
	 * @return the firstChar
	 */
	public char getFirstChar()
	{
		return this.firstChar;
	}

	/**
	 * @return the musicPath
	 */
	public String getMusicPath()
	{
		return this.musicPath;
	}

	public String getPeople()
	{
		return this.people;
	}

	public String getStrBitmapPath()
	{
		return this.strBitmapPath;
	}

	public boolean isChecked()
	{
		return this.isChecked;
	}

	public boolean isTopBean()
	{
		return this.isTopBean;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}

	/**
	 * @param filename
	 *            the filename to set
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @param firstChar
	 *            the firstChar to set
	 */
	public void setFirstChar(char firstChar)
	{
		this.firstChar = firstChar;
	}

	/**
	 * @param musicPath
	 *            the musicPath to set
	 */
	public void setMusicPath(String musicPath)
	{
		this.musicPath = musicPath;
	}

	public void setPeople(String prople)
	{
		this.people = prople;
	}

	public void setStrBitmapPath(String strBitmapPath)
	{
		this.strBitmapPath = strBitmapPath;
	}

	/**
	 * Whether the bean is a top bean is not taken into account by compareTo.
	 */
	public void setTopBean(boolean isTopBean)
	{
		this.isTopBean = isTopBean;
	}
}
