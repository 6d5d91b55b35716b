/*
 * Persists the app's settings in SharedPreferences: ring, vibrate and do-not-disturb flags plus an
 * encrypted background value in one per-user file, the do-not-disturb start and end times in two
 * more, per-cid do-not-disturb flags in a fourth, and an update-info string in a file shared by
 * all users. getInstance creates the singleton and, once LoginControler reports a login, init
 * builds the per-user file names from the uid and caches the stored ConfigModel. clear on logout
 * makes the next getInstance repeat that. checkIsUndisturbUseful decides do-not-disturb from the
 * cached model and the times kept in MyApp, which the start and end getters load.
 */
package com.gartevo.fcc.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.ConfigModel;
import com.galrazo.library.utils.Base64Utils;
import com.galrazo.library.utils.DateTimeUtils;
import com.galrazo.library.utils.DesSecurity;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;

public class ConfigControler {
	
	/**
	 * Key and file name for the update-info string are fixed, so saveShareInfo and getShareInfo
	 * see the same value whichever user is logged in.
	 */
	private static final String APP_UPDATE_INFO="app_update_info";
	private static final String SHARE_UPDATE_INFO="share_update_info";
	/**
	 * Prefixes of the per-user file names; init appends an underscore and the uid, so uid 42 gives
	 * share_config_info_42.
	 */
	private static final String SHARE_CONFIG_INFO_HEAD = "share_config_info";
	private static final String SHARE_CONFIG_UNDISTURB_HEAD="share_config_undisturb";
	private static final String SHARE_CONFIG_START_TIME_HEAD="share_config_start_time";
	private static final String SHARE_CONFIG_END_TIME_HEAD="share_config_end_time";
	
	/*以下变量在用户登录后按uid赋值*/
	private static String SHARE_CONFIG_INFO="";
	/**
	 * Set only by init, and clear does not reset them, so they keep the last logged-in user's
	 * names until init runs again.
	 */
	private static String SHARE_CONFIG_UNDISTURB="";
	private static String SHARE_CONFIG_START_TIME="";
	private static String SHARE_CONFIG_END_TIME="";
	
	/**
	 * True once init has found a login; getInstance keeps calling init while it is false, so a
	 * call made before login is retried on the next access.
	 */
	private static boolean isInit=false;
	
	private  static ConfigControler configControl;
	/**
	 * Taken from MyApp when the instance is built; every per-user read and write goes through it.
	 */
	private Context context = MyApp.getInstance(); 
	/**
	 * The start-time, end-time and per-cid methods each open their own file once into their own
	 * field here, and reuse it until clear() drops the instance.
	 */
	private SharedPreferences undisturbSP;//统一调用 用于免打扰存储，避免多用户启动造成一直重新new sharepreferences
	private SharedPreferences startTimeSP;
	private SharedPreferences endTimeSP;
	
	/**
	 * Cached settings read by checkIsUndisturbUseful and the notification checks; null until init
	 * or setConfigModel sets it, and the global save methods keep it in step with the file.
	 */
	private ConfigModel configModel;
	
	private ConfigControler(){
		
	}
	

	/**
	 * The instance is created before init runs, because init stores the loaded model through
	 * configControl.
	 */
	public static ConfigControler getInstance(){
		if(configControl==null){
			configControl = new ConfigControler();
		}
		
		if(!isInit){
			init();
		}
		
		return configControl;
	}
	
	/**
	 * 存储应用的更新信息
	 * @param info
	 */
	public static void saveShareInfo(String info){
		// Uses the application context directly, so it works before getInstance or login; commit
		// writes synchronously and its boolean result is not checked.
		SharedPreferences mySharePre=MyApp.getInstance().getSharedPreferences(SHARE_UPDATE_INFO, MyApp.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePre.edit();
		editor.putString(APP_UPDATE_INFO, info);
		editor.commit();
	}
	
	public static String getShareInfo(){
		String appUpdateInfo=null;
		SharedPreferences mySharePreference=MyApp.getInstance().getSharedPreferences(SHARE_UPDATE_INFO, MyApp.getInstance().MODE_PRIVATE);
		Map<String, ?>map=mySharePreference.getAll();
		// Returns null both when the file is empty and when it holds no update-info key.
		if(!(map==null||map.isEmpty())){
			appUpdateInfo=mySharePreference.getString(APP_UPDATE_INFO, null);
		}
		return appUpdateInfo;
		
	}
	
	public void saveConfigInfo(ConfigModel config){
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreference.edit();
		// Only the background key is written; the ring, vibrate and do-not-disturb flags in the
		// same file are left as they are, since an editor only changes the keys it is given.
		editor.putString("background", encrypt(config.background));
		editor.commit();
	}
	
	public ConfigModel getConfigInfo(){
		ConfigModel config=null;
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		Map<String, ?> map = mySharePreference.getAll();
		// A file with any entry is read key by key with defaults ring on, vibrate on,
		// do-not-disturb off; an empty file yields a fresh ConfigModel with that class's own
		// defaults, so callers never get null.
		if(!(map==null||map.isEmpty())){
			config = new ConfigModel();
			// decrypt turns a missing or empty stored value into an empty string.
			config.background = decrypt(mySharePreference.getString("background", null));
			config.setRing(mySharePreference.getBoolean("isRing", true));
			config.setVibrate(mySharePreference.getBoolean("isVibrate", true));
			config.setUnDisturb(mySharePreference.getBoolean("isUnDisturb", false));
		}
		if(config==null){
			config = new ConfigModel();
		}
		return config;
	}
	
	public void saveGlobalRing(boolean ring){
		// The cached model is updated first so notification checks see the change without
		// rereading the file.
		if(configModel!=null){
			configModel.setRing(ring);
		}
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreference.edit();
		editor.putBoolean("isRing", ring);
		editor.commit();
	}
	
	public boolean getGlobalRing(){
		// The empty-file branch and the missing-key default both give true, so the two cases read
		// the same.
		boolean appRing=true;
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		Map<String, ?> map = mySharePreference.getAll();
		if(!(map==null||map.isEmpty())){
			appRing = mySharePreference.getBoolean("isRing", true);
		}
		return appRing;
	}
	
	public void saveGlobalVibrate(boolean vibrate){
		if(configModel!=null){
			configModel.setVibrate(vibrate);
		}
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreference.edit();
		editor.putBoolean("isVibrate", vibrate);
		editor.commit();
	}
	
	public boolean getGlobalVibrate(){
		boolean appVibrate=true;
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		Map<String, ?> map = mySharePreference.getAll();
		if(!(map==null||map.isEmpty())){
			appVibrate = mySharePreference.getBoolean("isVibrate",true);
		}
		return appVibrate;
	}
	
	public void saveGlobalDistrub(boolean distrub){
		if(configModel!=null){
			configModel.setUnDisturb(distrub);
		}
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreference.edit();
		editor.putBoolean("isUnDisturb", distrub);
		editor.commit();
	}
	
	public boolean getGlobalDistrub(){
		// Defaults to off whether the file is empty or only lacks this key.
		boolean appDistrub=false;
		SharedPreferences mySharePreference = context.getSharedPreferences(SHARE_CONFIG_INFO,context.MODE_PRIVATE);
		Map<String, ?> map = mySharePreference.getAll();
		if(!(map==null||map.isEmpty())){
			appDistrub = mySharePreference.getBoolean("isUnDisturb",false);
		}
		return appDistrub;
	}
	
	public void setUnDisturbStartTime(){
		// The start-time file is opened once per instance and reused; the value saved is whatever
		// MyApp.unDisturbStartTime holds at call time, so that field is set before calling.
		if(startTimeSP==null){
			startTimeSP = context.getSharedPreferences(SHARE_CONFIG_START_TIME,context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = startTimeSP.edit();
		editor.putString("unDisturbStartTime", MyApp.unDisturbStartTime);
		editor.commit();
	}
	
	public void getUnDisturbStartTime(){
		if(startTimeSP==null){
			startTimeSP = context.getSharedPreferences(SHARE_CONFIG_START_TIME,context.MODE_PRIVATE);
		}
		Map<String, ?> map = startTimeSP.getAll();
		// An empty file leaves MyApp.unDisturbStartTime as it was; a file without this key sets it
		// to 08:00:00.
		if(!(map==null||map.isEmpty())){
			MyApp.unDisturbStartTime = startTimeSP.getString("unDisturbStartTime", "08:00:00");
		}
	}
	
	public void setUnDisturbEndTime(){
		// Writes MyApp.unDisturbEndTime as it stands, so the caller sets that field first.
		if(endTimeSP==null){
			endTimeSP = context.getSharedPreferences(SHARE_CONFIG_END_TIME,context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = endTimeSP.edit();
		editor.putString("unDisturbEndTime", MyApp.unDisturbEndTime);
		editor.commit();
	}
	
	public void getUnDisturbEndTime(){
		if(endTimeSP==null){
			endTimeSP = context.getSharedPreferences(SHARE_CONFIG_END_TIME,context.MODE_PRIVATE);
		}
		Map<String, ?> map = endTimeSP.getAll();
		// An empty file leaves MyApp.unDisturbEndTime unchanged; a file lacking the key sets it to
		// 15:00:00.
		if(!(map==null||map.isEmpty())){
			MyApp.unDisturbEndTime = endTimeSP.getString("unDisturbEndTime", "15:00:00");
		}
	}
	
	public void setUnDisturb(String cid,boolean unDistrub){
		// Each cid is its own boolean key in the per-user do-not-disturb file.
		if(undisturbSP==null){
			undisturbSP = context.getSharedPreferences(SHARE_CONFIG_UNDISTURB,context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = undisturbSP.edit();
		editor.putBoolean(cid, unDistrub);
		editor.commit();
	}
	public boolean getUnDisturb(String cid){
 		boolean isUnDistrub=false;
		if(undisturbSP==null){
			undisturbSP = context.getSharedPreferences(SHARE_CONFIG_UNDISTURB,context.MODE_PRIVATE);
		}
		Map<String, ?> map = undisturbSP.getAll();
		// A cid with no stored flag reads as false.
		if(!(map==null||map.isEmpty())){
			isUnDistrub = undisturbSP.getBoolean(cid, false);
		}
		return isUnDistrub;
	}
	
	/**
	 * Returns true when the cid has its own do-not-disturb flag; otherwise falls back to the
	 * global flag and time window through checkIsUndisturbUseful(0).
	 */
	public boolean checkUnDisturbUsefulByCid(String cid){
		boolean isUnDistrub = getUnDisturb(cid);
		return checkIsUndisturbUseful(isUnDistrub?1:0);
	}
	
	/**
	 * Turns the UTF-8 bytes into DesSecurity.des3EncodeECB output and then Base64 text; null or
	 * empty input, or any exception, gives an empty string.
	 */
	private String encrypt(String str){
		String s="";
		if(str != null && !str.equals("")){
			try {
				byte[] temp = DesSecurity.des3EncodeECB(str.getBytes("UTF-8"));
				s= Base64Utils.encode(temp);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	/**
	 * Reverses encrypt: Base64 decode, DesSecurity.ees3DecodeECB, then UTF-8 text; null or empty
	 * input, or any failure, returns an empty string.
	 */
	private String decrypt(String str){
		String result="";
		if(str!=null && !str.equals("")){
			try {
				byte[] tmpt = Base64Utils.decode(str);
				tmpt = DesSecurity.ees3DecodeECB(tmpt);
				result = new String(tmpt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * A value of 1 returns true at once; 0 returns true only when the cached global flag is on and
	 * the current time falls inside the stored window.
	 */
	public static boolean checkIsUndisturbUseful(int undisturb){//1设置了免打扰，0没设置
		boolean res = false;
		if(undisturb==0){//如果没设置免打扰,判断当前时间是否在免打扰时间段内
			if(getInstance().getConfigModel().isUnDisturb()){//设置了全局免打扰
				Calendar cal_now= Calendar.getInstance();
				Calendar cal_start= Calendar.getInstance();
				Calendar cal_end=Calendar.getInstance();
				
				String currentTimestr=DateTimeUtils.now();
				// Keeps the date part of now() including the trailing space, so appending a time
				// such as 08:00:00 forms a full timestamp in the same format for parseDate.
				String currentDatestr=currentTimestr.substring(0,currentTimestr.lastIndexOf(" ")+1);
				String startTimestr=currentDatestr+MyApp.unDisturbStartTime;
				String endTimestr=currentDatestr+MyApp.unDisturbEndTime;
				cal_now.setTime(DateTimeUtils.parseDate(currentTimestr));
				cal_start.setTime(DateTimeUtils.parseDate(startTimestr));
				cal_end.setTime(DateTimeUtils.parseDate(endTimestr));
				
				// Both bounds are strict and both lie on today's date: with 08:00:00 to 15:00:00,
				// 12:00:00 is inside while exactly 15:00:00 is not, and a start later than the end
				// matches no time.
				if(cal_now.after(cal_start)&&cal_now.before(cal_end)){
					res = true;
				}
			}
		}else{
			res = true;
		}
		
		return res;
	}
	
	public ConfigModel getConfigModel() {
		return configModel;
	}

	public void setConfigModel(ConfigModel configModel) {
		this.configModel = configModel;
	}
	/**
	 * 登出时清除配置实例
	 */
	public static void clear(){
		// Only the instance is dropped; the next getInstance builds a new one with its own
		// preference handles.
		if(configControl!=null){
			configControl = null;
		}
		isInit=false;//configControl已被置空，下次获取实例时重新初始化
	}
	
	private static void init(){
		// Without a login nothing is set and isInit stays false, so getInstance tries again next
		// time.
		if(LoginControler.checkIsElggLogin()){
			isInit=true;
			String loginUid=MyApp.userInfo.getUid();
			
			// Each per-user name is head, underscore, uid, keeping one user's settings apart from
			// another's on the same device.
			SHARE_CONFIG_INFO=SHARE_CONFIG_INFO_HEAD+"_"+loginUid;
			SHARE_CONFIG_UNDISTURB=SHARE_CONFIG_UNDISTURB_HEAD+"_"+loginUid;
			SHARE_CONFIG_START_TIME=SHARE_CONFIG_START_TIME_HEAD+"_"+loginUid;
			SHARE_CONFIG_END_TIME=SHARE_CONFIG_END_TIME_HEAD+"_"+loginUid;			
			configControl.setConfigModel(configControl.getConfigInfo());//初始化的时候取到全局配置并进行赋值
			
			
		}
	}
}
