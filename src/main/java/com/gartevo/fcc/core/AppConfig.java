/*
 * Process-wide static store for the light app list, the light app tab map and the console's reload
 * switch. The list is loaded from the local database on a worker thread, with a fallback network
 * fetch when the database is empty. Every list stored through setLightList passes through a merge
 * step that adds a sign-in entry. Group lists are fetched, saved and versioned here as well. Light
 * app messages are turned into recent-contact rows by looking the app up in memory, then in the
 * database, then on the network.
 */
package com.gartevo.fcc.core;

import android.content.Intent;
import android.content.res.Resources;

import com.gartevo.fcc.R;
import com.gartevo.fcc.lapp.lapp_control;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.URLUtils;
import com.galrazo.library.AppConstant;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.LAppModel;
import com.galrazo.library.model.LatestContactObject;
import com.galrazo.library.model.LightAppMessage;
import com.galrazo.library.model.LightAppTabModel;
import com.galrazo.library.utils.net.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfig {
	
	/**
	 * The two tab ids are looked up in lightAppTabMap by their decimal string, such as "19001".
	 */
	public static final int TAB_ONLOAD_ID = 19001;
	public static final int TAB_APPLICATION_ID = 19002;
	
	private static AppConfig appConfig = null;
	private static volatile String reGetString = null;//控制台控制重新获取轻应用列表的字符串
	private static volatile boolean canReGetLappList = true;
	private static volatile List<LAppModel> lightList = null;
	private static volatile HashMap<String, LightAppTabModel> lightAppTabMap = null;
	
	private AppConfig(){
		
	}
	
	/**
	 * A lazily created singleton with no synchronization; all of its state is static, so the
	 * instance is only a handle.
	 */
	public static AppConfig getInstance(){
		if (appConfig == null){
			appConfig = new AppConfig();
		}
		return appConfig;
	}
	
	/**
	 * A non-null list is returned unchanged when any entry has id "9999"; otherwise a sign-in
	 * entry with id "-1" is appended to that same list. A null input yields a new list holding
	 * only that entry. The check looks only for "9999", so passing a list that already has the
	 * "-1" entry adds a second one.
	 */
	private static List<LAppModel> getFoundItem(List<LAppModel> lightList){
		Resources resources = null; 
		String name = "";
		if (MyApp.getContext() != null){
			resources = MyApp.getContext().getResources();
			 name = resources.getString(R.string.meet);
		}	
		if (lightList != null){
			// The lock is the list object itself, so only code that also locks this list is kept
			// out during the scan and append.
			synchronized (lightList) {
				for (int i = 0; i < lightList.size(); i++) {
					if (lightList.get(i).getLAppID().equals("9999")){
						return lightList;
					}
				}
				lightList.add(new LAppModel("-1", "签到", "签到扫一扫",
						0, "2130838240", 1, "fcc://fcc.lightapp/openwith", "", 0, 0));
				return lightList;
			}
		}
		
		lightList = new ArrayList<LAppModel>();
		lightList.add(new LAppModel("-1", "签到", "签到扫一扫",
				0, "2130838240", 1, "fcc://fcc.app/openwith", "", 0, 0));
		return lightList;
		
	}
	
	
	/**
	 * Stores the merged result in the static field; for example, a null or empty list from the
	 * database becomes a one-entry list holding only the sign-in item.
	 */
	public synchronized void setLightList(List<LAppModel> lightList){
		this.lightList = getFoundItem(lightList);;
	}

	public static List<LAppModel> getLightList() {
		return lightList;
	}
	
	/**
	 * Returns null when no map is set or the id is absent. For example, 19002 is looked up under
	 * the key "19002".
	 */
	public static LightAppTabModel getLightAppTabFromMap(int tabID){
		LightAppTabModel tab = null;
		HashMap<String, LightAppTabModel>map = appConfig.lightAppTabMap;
		if(map != null){			
			synchronized (map) {
				if(map.containsKey(tabID + "")){
					tab = map.get(tabID + "");
				}
			}
		}
		return tab;
	}
	
	/**
	 * Runs the network fetch on a new thread and ignores its return value; a BaseException is only
	 * printed.
	 */
	public static void asyncGetLAppList(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					new lapp_control().syncGetLightAppList(MyApp.userInfo.getUid(), MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken());
				} catch (BaseException e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	
	public static void asyncGetLightAppListFromDB(){
		new Thread(new Runnable(){
			public void run() {
				List<LAppModel> list ;
				if (MyApp.userInfo != null) {
					list = DatabaseControler.getInstance().getAllLightApp(MyApp.userInfo.getUid());
					// Whether the database held any app is taken before the merge, which adds the
					// sign-in entry to the list.
					boolean empty = list == null || list.size() == 0;
					// The tab map is set first, which also starts the icon threads for the two
					// fixed tabs, and the list is stored afterwards.
					AppConfig.setLightAppTabMap(DatabaseControler.getInstance().GetlightAppTabMap(MyApp.userInfo.getUid()));
					AppConfig.getInstance().setLightList(list);
					if (empty) {
						asyncGetLAppList();
					}else{
						if (LibApplication.getContext() != null)
							LibApplication.getContext().sendBroadcast(new Intent(MyApp.ACTION_UPDATE_LAPP));
					}
				}
			}
		}).start();
	}
	
	/**  
     * 异步获取群组数据  
     */  
    public static void asyncGetAllGroup() {   
        // The uid is captured when the request starts, so the result is saved under that user even
        // if userInfo changes before the callback.
        if (LoginControler.checkIsElggLogin()) {   
            final String loginUid = MyApp.userInfo.getUid();   
            MyApp.getIelggControler().asyncGetGroup(0, MyApp.userInfo.getAuthToken(), new RequestListener() {   
           
                @Override   
                public void onError(BaseException e) {   
                    e.printStackTrace();   
                }   
                   
                @Override   
                public void onComplete(String result) {   
                    ArrayList<Group> groupArr;   
                    try {   
                        // A BaseException from parsing skips the save, the version update and the
                        // broadcast alike.
                        groupArr = (ArrayList<Group>) MyApp.getIelggResultHandle().analysisGetGroupResult(result);   
                        DatabaseControler.getInstance().saveGroupList(groupArr, loginUid);   
                        AppConfig.saveGroupListVer(AppConstant.GroupListVer.nativeGroupListVer);   
                        // 通知通讯录页刷新群组
                        LibApplication.getContext().sendBroadcast(new Intent(MyApp.ACTION_UPDATE_GROUP_LIST));
                    } catch (BaseException e) {   
                        e.printStackTrace();   
                    }   
                }   
            });   
        }   
    }   
    
    /**  
     * 保存闪信最新群组版本  
     * @param newVer  
     */  
    public static void saveGroupListVer(int newVer) {   
        // Updates the in-memory user info and the static copy, persists the user info, then
        // records the update time in milliseconds.
        MyApp.userInfo.setGroupListVersion(newVer);   
        MyApp.nativeGroupListVer = newVer;   
        LoginControler.getInstance().saveUserInfo(MyApp.userInfo);   
        MyApp.lastUpdateGroupListTime = System.currentTimeMillis();   
    } 
	
	

	/**
	 * Searches the in-memory list first. On a miss, it reads the single app from the database,
	 * reloads the whole list from the database into memory, and as a last step fetches from the
	 * network. It returns null when the app is found nowhere or the fetch throws. The contact id
	 * is the app id plus 1000, so app "12" gives 1012; a non-numeric app id makes parseInt throw.
	 */
	public static LatestContactObject lightAppMessageToLatertContactObject(LightAppMessage lam, int unreadNum){
		LatestContactObject lc = null;
		LAppModel lamo = findLightAppByID(lam.getLight_app_id()+"");
		
		if (lamo == null){
			lamo = DatabaseControler.getInstance().getLightAppByID(lam.getLight_app_id()+"", MyApp.userInfo.getUid());
			List<LAppModel> list = DatabaseControler.getInstance().getAllLightApp(MyApp.userInfo.getUid());
			AppConfig.getInstance().setLightList(list);
			
			if (lamo == null){
				try {
					List<LAppModel> lightList = new lapp_control().syncGetLightAppList(MyApp.userInfo.getGuid(), MyApp.userInfo.getEguid(), 
							MyApp.userInfo.getAuthToken());
					// Only a null result is checked here; the lookup then searches the in-memory
					// list again, not the returned one.
					if (lightList == null)
					{
						return null;
					}
					lamo = findLightAppByID(lam.getLight_app_id()+"");
					if (lamo == null){
						return null;
					}
				} catch (BaseException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		if (lamo != null){
			lc = new LatestContactObject(lam.getLight_app_id() + "", lamo.getLAppName()
					, Integer.parseInt(lamo.getLAppID()) + 1000
					, lam.getTs(), lam.getTitle(), unreadNum
					,lamo.getLAppIconUrl(),URLUtils.GenerateLAppUrl(lam.getUrl()),lamo.getLAppURL(),lamo.getLAppIconUrl());
		}
		return lc;
		
	}
	
	/**
	 * A linear scan that returns the first entry whose id equals the argument exactly, or null
	 * when no list is set.
	 */
	private static LAppModel findLightAppByID(String id){
		LAppModel re = null;
		List<LAppModel> lightList = AppConfig.getLightList();
		if (lightList != null){
			for(int i=0;i<lightList.size();i++){
				if (lightList.get(i).getLAppID().equals(id))
				{
					re = lightList.get(i);
					break;
				}
			}
		}
		return re;
	}
	
	public static void clearLightList(){
		if (lightList != null){
			lightList = null;
		}
	}

	public static String getReGetString() {
		return reGetString;
	}

	/**
	 * Every call first resets the switch to true. Only strings longer than 2 characters decide it,
	 * by their first character: "1ab" gives true and "0ab" gives false, while "10", "" or null
	 * leave it true.
	 */
	public static void setReGetString(String reGetString) {
		AppConfig.reGetString = reGetString;
		canReGetLappList = true;
	if (AppConfig.reGetString != null && !AppConfig.reGetString.equals("") && AppConfig.reGetString.length()>2) {
			String res = AppConfig.reGetString.substring(0, 1);
			if (res != null) {
				if (res.equals("1")) {
					canReGetLappList = true;
				} else {
					canReGetLappList = false;
				}
			}
		}
	}

	public static boolean isCanReGetLappList() {
		return canReGetLappList;
	}

	public static HashMap<String, LightAppTabModel> getLightAppTabMap() {
		return lightAppTabMap;
	}

	/**
	 * Only the two fixed tabs start icon threads, and only if present; a null map starts none.
	 */
	public static void setLightAppTabMap(HashMap<String, LightAppTabModel> lightAppTabMap) {
		AppConfig.lightAppTabMap = lightAppTabMap;
		LightAppTabModel tabModel = AppConfig.getLightAppTabFromMap(AppConfig.TAB_ONLOAD_ID);
		if(tabModel != null){
			tabModel.startIconGetThread();
		}
		tabModel = AppConfig.getLightAppTabFromMap(AppConfig.TAB_APPLICATION_ID);
		if(tabModel != null){
			tabModel.startIconGetThread();
		}
	}
}
