/*
 * Holds the server base URL and the request paths appended to it. setServer builds the base from
 * scheme, host and port, and url(path) joins the base and a path. The base starts empty, so url()
 * called before setServer returns only the path.
 */
package com.galrazo.library.utils.net;

/**
 * 学校服务器的地址与全部请求路径（应用中唯一的一处）。地址由MyApp启动时从服务器设置写入。
 */
public class ServerApi {
	public static final String LOGIN = "/api/login";
	public static final String TOKEN = "/api/token";
	public static final String SIP_INFO = "/api/sipinfo";
	public static final String ORGANIZATION = "/api/org";
	public static final String CONTACTS = "/api/contacts";
	public static final String CONTACT = "/api/contact";
	public static final String CONTACTS_ATTR = "/api/contacts/attr";
	public static final String LIGHT_APPS = "/api/lapps";
	public static final String GROUPS = "/api/groups";
	public static final String GROUP_INFO = "/api/group/info";
	public static final String GROUP_CREATE = "/api/group/create";
	public static final String GROUP_INVITE = "/api/group/invite";
	public static final String SIGNATURE = "/api/signature";
	public static final String PASSWORD = "/api/password";
	public static final String USER_INFO = "/api/userinfo";
	public static final String USER_ICON = "/api/icon";
	public static final String WX_FLAG = "/api/wxflag";
	public static final String SEND_MESSAGE = "/api/sendmessage";
	public static final String SYNC_MESSAGE = "/api/sync";
	public static final String CONF_CREATE = "/api/conf/create";
	public static final String CONF_FINISH = "/api/conf/finish";
	public static final String CONF_LEAVE = "/api/conf/leave";
	public static final String FC_EDIT_NAME = "/fc/editname";
	public static final String FC_PERSON_INFO = "/fc/personinfo";
	public static final String UPLOAD = "/upload";
	/** 绑定微信的网页（MyApp.bindWeixinUrl） */
	public static final String BIND_WEIXIN = "/wx/bind";
	/** 升级服务（MyApp.updateService = update_ip + Config.updateServiceSuffix）下的版本信息 */
	public static final String APP_VERSION = "/version";

	/**
	 * volatile so that a base set on one thread is seen by requests built on other threads.
	 */
	private static volatile String baseUrl = "";

	public static void setServer(String host, String port, boolean https) {
		// 端口总是写明：HttpManager从URL中取端口
		if (port == null || port.length() == 0) {
			port = https ? "443" : "80";
		}
		baseUrl = (https ? "https://" : "http://") + host + ":" + port;
	}

	public static String url(String path) {
		// No separator is added, so callers pass paths with a leading slash, as every constant
		// here has.
		return baseUrl + path;
	}
}
