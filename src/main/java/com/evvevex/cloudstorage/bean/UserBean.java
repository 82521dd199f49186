/*
 * A mutable holder for a user name, a password string, an int saved flag and a long save time,
 * with plain accessors and no checks. Unset strings are null and both numbers default to 0.
 */
package com.evvevex.cloudstorage.bean;

public class UserBean {
    private String userName;
    private String pwd;
    private int issaved;
    private long savetime;

    public String getUserName() {
        return this.userName;
    }

    public String getPwd() {
        return this.pwd;
    }

    public int getIsSaved() {
        return this.issaved;
    }

    public long getSaveTime() {
        return this.savetime;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIsSaved(int issave) {
        this.issaved = issave;
    }

    public void setSaveTime(long savetime) {
        this.savetime = savetime;
    }
}
