/*
 * Keeps a connection status code in a static field shared by all code that uses this class.
 */
package com.evvevex.cloudstorage.bean;

public class ConnectStatusBean {
	// 网速慢
	private int netPoor;
	//连接服务器超时
	private int connectTimeOut;
	// 登录
	private int login;
	// 登录中
	private int logining;
	// 验证失败
	private int pwdErr;
	// 设备不存在
	private int cloudOffLine;
	// 用户不存在
	private int unameOffLine;

	private int cloudConnectErr;

	
	/**
	 * Static, so every caller sees the same value; it is 0 until setCurrentStatus is called.
	 */
	private static int currentStatus=0;

	public static int getCurrentStatus() {
		return currentStatus;
	}

	public static void setCurrentStatus(int status) {
		currentStatus=status;
	}

}
