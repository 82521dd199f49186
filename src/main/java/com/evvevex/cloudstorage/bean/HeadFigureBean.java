package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

/**
 * 头像信息: the picture path and its type, as the server sends them in "figure"/"figureurl"
 * ({"type":0,"pic":"..."}). Serializable because the beans that carry it travel in intents.
 */
public class HeadFigureBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so screens can compare pictures before one is loaded.
	 */
	private String pic = "";
	private int picType = 0;

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getPicType() {
		return picType;
	}

	public void setPicType(int picType) {
		this.picType = picType;
	}
}
