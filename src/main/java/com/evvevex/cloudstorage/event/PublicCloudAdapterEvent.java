/*
 * Bundles public-cloud files with a start offset and an event type tag. Neither constructor takes
 * the offset or the tag, so both stay 0 until their setters are called. The ArrayList is stored by
 * reference, so changes the sender makes later show through getFiles.
 */
package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.FileBean;

import java.util.ArrayList;

/**
 * 公开云更新文件数据
 */
public class PublicCloudAdapterEvent {

    private ArrayList<FileBean> fileBeans = null;

    /**
     * 开始位置
     */
    private int offset = 0;

    /**
     * 接收的事件类型
     */
    private int eventTag = 0;

    public PublicCloudAdapterEvent() {
    }

    public PublicCloudAdapterEvent(ArrayList<FileBean> files) {
        fileBeans = files;
    }

    public void setFiles(ArrayList<FileBean> files) {
        this.fileBeans = files;
    }
    public void setOffSet(int offset){
        this.offset = offset;
    }

    public ArrayList<FileBean> getFiles() {
        return fileBeans;
    }

    public int getOffSet() {
        return offset;
    }


    /**
     * 接收的事件类型
     * @param tag
     */
    public void setEventTag(int tag) {
        eventTag = tag;
    }

    public int getEventTag() {
        return eventTag;
    }
}
