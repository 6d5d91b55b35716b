package com.galrazo.library.model;

import java.io.Serializable;

/**
 * SIP 账号信息（ElggResultHandle.analysisGetSipInfoResult 的 Bundle 内容）。
 */
public class SipInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sipNum;
	private String prefix;
	private String cornet;
	private String number;
	private String password;
	private String serverUrl;
	private String port;
	private String skey;
	private String sport;

	public SipInfo(String sipNum, String prefix, String cornet, String number, String password,
			String serverUrl, String port, String skey, String sport) {
		this.sipNum = sipNum;
		this.prefix = prefix;
		this.cornet = cornet;
		this.number = number;
		this.password = password;
		this.serverUrl = serverUrl;
		this.port = port;
		this.skey = skey;
		this.sport = sport;
	}

	public String getPrefix() { return prefix; }
	public String getNumber() { return number; }
	public String getPassword() { return password; }
	public String getServerUrl() { return serverUrl; }
	public String getPort() { return port; }
}
