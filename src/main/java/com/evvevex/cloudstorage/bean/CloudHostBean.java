/*
 * Holds one cloud host's addresses, port and proxy, and derives a pin from the proxy address.
 */
package com.evvevex.cloudstorage.bean;

public class CloudHostBean {
	private String ip;
	private String lan_ip;
	private String wan_ip;
	private String client_ip;
	private int port;
	private String proxy;
	private String pin;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setLanIp(String lan_ip) {
		this.lan_ip = lan_ip;
	}

	public void setWanIp(String wan_ip) {
		this.wan_ip = wan_ip;
	}

	public void setClientIp(String client_ip) {
		this.client_ip = client_ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProxy(String proxy) {
		int scheme_end = proxy.indexOf("://");
		int index_start = scheme_end < 0 ? 0 : scheme_end + "://".length();
		int index_end = proxy.indexOf(".", index_start);
		if (index_end < 0) {
			index_end = proxy.length();
		}
		this.pin = proxy.substring(index_start, index_end);
		this.proxy = proxy;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getClientIp(){
		return client_ip;
	}

	public String getLanIp() {
		return lan_ip;
	}

	public String getWanIp() {
		return wan_ip;
	}

	public int getPort() {
		return port;
	}

	public String getProxy() {
		return proxy;
	}
	public String getPin(){
		return pin;
	}
}
