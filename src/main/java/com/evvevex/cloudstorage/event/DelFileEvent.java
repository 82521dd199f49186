package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.FileBean;

/**
 * Holds a single file; null when built with no argument.
 */
public class DelFileEvent {

    private FileBean file = null;
    public DelFileEvent(){
    }

    public DelFileEvent(FileBean file){
        this.file = file;
    }

    public void setFile(FileBean file){
        this.file = file;
    }
    public FileBean getFile(){
        return file;
    }

}
