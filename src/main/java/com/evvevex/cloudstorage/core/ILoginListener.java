package com.evvevex.cloudstorage.core;

/**
 * Told the result of a login started through LoginRequest: -1 when signed in, otherwise the error
 * code (see AppCheckUtil.toastErrMsgByConnectResultCode).
 */
public interface ILoginListener {

	void onLoginLisrener(int loginResult);
}
