/*
 * Holds static defaults for the server address and port, crash reporting, disk cache size,
 * selection limits and location reporting. Final fields with constant values are inlined into the
 * classes that use them, so changing those requires recompiling the callers. The non-final fields
 * can be changed at runtime.
 */
package com.gartevo.fcc.core;

public class Config {
	
	 /**
     * 设置默认的列数
     */
	public static final int defaultColumnsNum = 3;
	
	
	/**
     * 初始化默认服务器
     */
	public static final String defaultip = "school-server.example";
	/**
	 * The port is kept as a string, not a number.
	 */
	public static String defaultport = "443";
	public static String updateServiceSuffix = "/an";
	public static boolean isUseHttps = true;
	public static boolean isUseSSL = true;
	/**
	 * These non-final flags are plain static fields without volatile, so a change made on one
	 * thread has no guaranteed visibility on another.
	 */
	public static boolean isExistedPhoneFloatWindow = false;
	
	/**
     * 设置是否加密sip电话
     */
	public static boolean isSipEncrypt = false;
	
	
	/**
	 * 设置一些Bugly相关参数
	 */
	public static final String buglyappId = "YOUR_BUGLY_APP_ID";
	/**
	 * Mutable, unlike the app id above.
	 */
	public static boolean buglyisDebug = false;
	
	/**
	 * 磁盘缓存大小
	 */
	public static final int discCacheSize = 20971520;//20M
	
	
	/**
	 * This and the following URLs carry their query parameters with empty values.
	 */
	public static final String registurl = "https://school-server.example/ICT2Echild/modules/basicmgr/appleRegister.php?&uid=&cid=";
	
	public static final String classinfourl = "https://school-server.example/childqing/web/index.php?r=admin/classlist/index&uid=&auth_token=&eguid=";
	
	public static final String classdetailurl = "https://school-server.example/childqing/web/index.php?r=admin/classdetail/index&uid=&auth_token=&eguid=";
	
	public static final String childinfourl = "https://school-server.example/childqing/web/index.php?r=admin/childdetail/index&cid=&auth_token=&uid=&eguid=";
    /**
     * 设置按钮是否隐藏
     */
    public static boolean isSettingsButtonGone = true;
    
    /**
     * 设置参会人的最大人数-整个list
     */
    public static int MAX_MEET_PICK_NUM = 16;
    
    /**
     * 设置参会人的最大人数-整个发言人
     */
    public static int MAX_MEET_SPEAKER = 5;
    
    /**
     * 设置前台和后台最大的选择人数
     */
    public static int MAX_GROUP_PICK_NUM = 100;
    
    /*
     * 设置是否一次定位
     */
    public static final boolean OnceLocation = true;
    
    /*
     * 设置定时上报的时间间隔
     */
    public static final long locationInterval = 5*1000L;
    
    /*
     * 设置逆地址解析时的半径
     */
    public static final int REGROCODE_QUERY_RANGE = 3000;

}
