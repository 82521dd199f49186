package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.FileBean;

/**
 * Holds a single file despite the plural field name; null when built with no argument.
 */
public class DelFileEvent {

    private FileBean fileBeans = null;
    public DelFileEvent(){
    }

    public DelFileEvent(FileBean file){
        fileBeans = file;
    }

    public void setFile(FileBean files){
        this.fileBeans = files;
    }
    public FileBean getFile(){
        return fileBeans;
    }

}
