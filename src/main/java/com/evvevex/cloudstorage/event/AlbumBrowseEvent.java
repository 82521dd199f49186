/*
 * Carries a file list, a position in it and a has-more flag. The no-argument constructor leaves
 * the list null, the position 0 and the flag false. hasMore can only be set through the
 * three-argument constructor, because it has no setter.
 */
package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.FileBean;

import java.util.List;

public class AlbumBrowseEvent {

    private List<FileBean> fileBeans = null;
    public AlbumBrowseEvent(){
    }

    public AlbumBrowseEvent(List<FileBean> files, int position,boolean more){
        fileBeans = files;
        this.position = position;
        hasMore = more;
    }
    private int position = 0;

    private boolean hasMore = false;

    public void setFiles(List<FileBean> files){
        this.fileBeans = files;
    }
    public List<FileBean> getFiles(){
        return fileBeans;
    }
    public void setPosition(int  p){
        position = p;
    }
    public int  getPosition(){
        return position;
    }
    public boolean hasMore()
    {
        return this.hasMore;
    }
}
