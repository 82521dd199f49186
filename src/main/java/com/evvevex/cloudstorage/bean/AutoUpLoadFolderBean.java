/*
 * A public-field record for one folder entry in the album backup display; its file count starts at
 * 0.
 */
package com.evvevex.cloudstorage.bean;

import android.graphics.Bitmap;

/**
 * 相册备份显示
 */
public class AutoUpLoadFolderBean {
    public String foldername;
    public String path;
    public int count = 0;
    public String type;
    public Bitmap bitmap;
    public String folderId;
    public long fileId;
    public String finaName;
}
