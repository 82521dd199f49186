/*
 * Carries one flag for whether a share notification was received; the constructor always
 * overwrites the true default.
 */
package com.evvevex.cloudstorage.event;

/**
 * 分享通知标记
 */
public class ShareNotifyEvent {


    /**
     * 收到分享通知
     */
    private boolean isReceive = true;

    public ShareNotifyEvent(boolean isReceive){
        this.isReceive=isReceive;
    }


    public boolean  getShareNotifyEvent()
    {
        return isReceive;
    }
}
