/*
 * Carries one share-push record in a public field, set by the constructor and open to reassignment
 * afterwards.
 */
package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.ShareFilesBean;

/**
 * 分享推送消息数据
 */
public class ShareMsgEvent {

    public ShareFilesBean shareFile;

    public ShareMsgEvent(ShareFilesBean shareFile) {
        this.shareFile = shareFile;
    }


}
