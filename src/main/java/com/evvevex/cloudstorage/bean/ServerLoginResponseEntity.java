/*
 * Holds the values a server login reply supplies: a cookie, a nickname and the server IP and port,
 * all as strings.
 */
package com.evvevex.cloudstorage.bean;

public class ServerLoginResponseEntity 
{  
	private String strCookie;
	
	private  String strIP;
	
	private  String strNickname;
	
	private  String strPort;
	
	
	public String getStrCookie()
	{
		return strCookie;
	}
	public String getStrIP()
	{
		return strIP;
	}
	
	public String getStrNickname()
	{
		return strNickname;
	}
	
	public String getStrPort()
	{
		return strPort;
	}
	
	public void setStrCookie(String strCookie)
	{
		this.strCookie = strCookie;
	}	
	public void setStrIP(String strIP)
	{
		this.strIP = strIP;
	}
	
	public void setStrNickname(String strNickname)
	{
		this.strNickname = strNickname;
	}
	
	public void setStrPort(String strPort)
	{
		this.strPort = strPort;
	}
}
