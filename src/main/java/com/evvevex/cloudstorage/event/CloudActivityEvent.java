/*
 * Carries a file list and an integer tag that defaults to 0. The list is held by reference, so
 * later changes to it show through getFiles.
 */
package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.FileBean;

import java.util.List;

public class CloudActivityEvent {

    private List<FileBean> fileBeans = null;

    private int eventTag =0;
    public CloudActivityEvent(){
    }

    public CloudActivityEvent(List<FileBean> files){
        fileBeans = files;
    }
    public void setFiles(List<FileBean> files){
        this.fileBeans = files;
    }
    public List<FileBean> getFiles(){
        return fileBeans;
    }

    public void setEventTag(int tag){
        eventTag = tag;
    }
    public int  getEventTag(){
        return eventTag;
    }
}
