/*
 * A plain holder for a nickname, signature, remark, head figure and group number, with no checks.
 * Unset strings and the figure stay null, and groupId reads 0 until set.
 */
package com.evvevex.cloudstorage.bean;

/**
 * 分享目录的共享好友的基本信息
 *
 */
public class ShareFriendInfoBean {
    private String nickname;
    private String signature;
    private String remark;
    private HeadFigureBean figuer;
    private int groupId;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The head figure is written through setFiguer but read through getFigure, so search for both
     * names when tracing it.
     */
    public void setFiguer(HeadFigureBean figure) {
        this.figuer = figure;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSignature() {
        return signature;
    }

    public String getRemark() {
        return remark;
    }

    public HeadFigureBean getFigure() {
        return figuer;
    }
    public int getGroupId() {
        return groupId;
    }
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
