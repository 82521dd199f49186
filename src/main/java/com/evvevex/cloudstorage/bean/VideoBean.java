/*
 * Carries one video's display name, path, title, MIME type, duration text and thumbnail, plus a
 * checked flag, for use through IUploadShowBean. The thumbnail can be held as an in-memory Bitmap
 * and as a cached file path, and the two are set separately. Either may be null while the other is
 * filled.
 */
package com.evvevex.cloudstorage.bean;

import android.graphics.Bitmap;

import com.evvevex.cloudstorage.interfaces.IUploadShowBean;

public class VideoBean implements IUploadShowBean {

    private String displayname;
    private String path;
    private Bitmap thumbnailBitmap;// 视频缩略图
    private String thumbPath;// 视频缩略图缓存本地路径
    private String title;
    private String mimeType;// 视频类型
    /**
     * The duration is kept as ready-made text, so any number needed from it has to be parsed back.
     */
    private String strVedioTime;// 时长
    /**
     * Starts false, so a new bean reads as unchecked until setChecked is called.
     */
    private boolean isChecked;

    public String getDisplayname() {
        return displayname;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getStrVedioTime() {
        return strVedioTime;
    }
    public Bitmap getThumbnailBitmap() {
        return thumbnailBitmap;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStrVedioTime(String strVedioTime) {
        this.strVedioTime = strVedioTime;
    }

    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.thumbnailBitmap = thumbnailBitmap;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
