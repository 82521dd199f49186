/*
 * Wraps one integer login result; the constructor always replaces the -10 field default.
 */
package com.evvevex.cloudstorage.event;

public class LoginEvent {

    /**登录状态**/
    private int resultCode = -10;

    public LoginEvent(int resultCode){
        this.resultCode = resultCode;
    }

    public int getLoginResult()
    {
        return resultCode;
    }
}
