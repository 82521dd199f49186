/*
 * List item for a file or folder that can be checked, identified by its path. Equality and hash
 * code both come from filepath alone, so two items with the same path count as one in sets and
 * maps even when their names or flags differ.
 */
package com.evvevex.cloudstorage.bean;

import android.widget.ImageView;

import com.evvevex.cloudstorage.interfaces.IUploadShowBean;

public class ItemFileBean implements IUploadShowBean
{
	private String filename = "";

	private String filepath = "";

	private boolean isSelecteded = false;
	/**
	 * A new item counts as a folder until setFolder(false) is called.
	 */
	private boolean isFolder = true;
	/**
	 * Checked-mark view kept alongside the item; it plays no part in equals or hashCode.
	 */
	private ImageView ivChecked;

	/**
	 * @return the filename
	 */
	public String getFilename()
	{
		return filename;
	}

	/**
	 * @return the filepath
	 */
	public String getFilepath()
	{
		return filepath;
	}

	public ImageView getIvChecked()
	{
		return ivChecked;
	}

	public boolean isSelecteded()
	{
		return isSelecteded;
	}

	public boolean isFolder()
	{
		return isFolder;
	}

	public void setChecked(boolean isSelecteded)
	{
		this.isSelecteded = isSelecteded;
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
	 * @param filepath
	 *            the filepath to set
	 */
	public void setFilepath(String filepath)
	{
		this.filepath = filepath;
	}

	public void setFolder(boolean isFolder)
	{
		this.isFolder = isFolder;
	}

	public void setIvChecked(ImageView ivChecked)
	{
		this.ivChecked = ivChecked;
	}
	@Override
	public int hashCode() {
		// Needs filepath to be non-null; the field starts as an empty string, and a null set
		// through setFilepath would throw here.
		return this.filepath.hashCode();
	}
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if(other != null)
		{
			if(other == this)
			{
				result = true;
			}
			else if(other.getClass() == this.getClass())
			{
				ItemFileBean otherFileBean = (ItemFileBean) other;
				result = this.getFilepath().equals(otherFileBean.getFilepath());
			}
		}
		return result;
	}
	
}
