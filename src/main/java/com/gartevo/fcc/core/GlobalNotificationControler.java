/*
 * Posts and cancels the app's status-bar notifications under fixed ids, so posting again under an
 * id replaces the earlier one. Ring and vibrate notifications carry no text and serve only for
 * their sound or vibration defaults. They are shown when ConfigControler's cached model allows it
 * outside the do-not-disturb window. The group, IM and light-app notifications open a screen when
 * tapped and cancel themselves. The singleton reads its context from MyApp once, when first built.
 */
package com.gartevo.fcc.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenGroupNotify;
import com.gartevo.fcc.app.ScreenIMChat;
import com.gartevo.fcc.app.ScreenMain;
import com.gartevo.fcc.app.ScreenWebBrowser;
import com.gartevo.fcc.utils.URLUtils;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.LatestContactObject;
import com.galrazo.library.model.PublicAccount;

public class GlobalNotificationControler {
	public static final int VIBRATE_ID = 100;
	public static final int RING_ID = 101;
	public static final int IM_NOTIFY_ID = 102;
	public static final int SYSTEM_NOTIFY_ID = 103;
	public static final int GROUP_NOTIFY_ID = 104;
	
	public static final int LAPP_NOTIGY_ID = 105;
	
	private Context context = MyApp.getContext();
	private static GlobalNotificationControler notifyControler ;
	private NotificationManager mNotifMan ;

	
	private GlobalNotificationControler(){
		// Obtained once and reused by every show and cancel method.
		mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	public static GlobalNotificationControler getInstance(){
		if(notifyControler==null){
			notifyControler = new GlobalNotificationControler();
		}
		return notifyControler ;
	} 
	/**显示振动**/
	public void showVibrateNotification(){
		if (checkIsShowVibrateNotification() ){
			Notification n = new Notification();
			n.defaults |= Notification.DEFAULT_VIBRATE;
			mNotifMan.notify(VIBRATE_ID, n);
		}
	}
	
	/**显示响铃**/
	public void showRingNotification(){
		if (checkIsShowRingNotification()) {
			Notification n = new Notification();
			n.defaults |=  Notification.DEFAULT_SOUND;
			n.audioStreamType=AudioManager.STREAM_SYSTEM;
			mNotifMan.notify(RING_ID, n);
		}
	}
	/**显示群组通知**/
	public void showGroupNotification(String text){
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Sound is added only when the ring check passes; the group notification itself is always
		// posted.
		if (checkIsShowRingNotification()) {
			n.defaults |= Notification.DEFAULT_SOUND;
		}
			n.audioStreamType = AudioManager.STREAM_SYSTEM;
		n.icon = R.drawable.app_logo;
		n.when = System.currentTimeMillis();
		Intent intent = new Intent(context, ScreenGroupNotify.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means a later notification for the same screen
		// replaces the extras of the earlier pending intent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), text, pi);
		mNotifMan.notify(GROUP_NOTIFY_ID, n);
	}
	/**显示IM广播通知,无参数用于主界面**/
	public void showIMNotification(String text){
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.sound =null;
		n.audioStreamType = AudioManager.STREAM_SYSTEM;
		n.icon = R.drawable.app_logo;
		n.when = System.currentTimeMillis();
		// MyApp.currentTab is set to 0 when the notification is posted, not when it is tapped.
		MyApp.currentTab=0;
		Intent intent = new Intent(context, ScreenMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), text, pi);
		// Shares IM_NOTIFY_ID with showIMNotification2, so whichever is called last is the one
		// shown.
		mNotifMan.notify(IM_NOTIFY_ID, n);
	}	
	
	
	/**显示IM通知，点击进入对应聊天界面**/
	public void showIMNotification2(String text,int imType,Object object){
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.sound =null;
		n.audioStreamType = AudioManager.STREAM_SYSTEM;
		n.icon = R.drawable.app_logo;
		n.when = System.currentTimeMillis();
		Intent intent = new Intent(context, ScreenIMChat.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// object must match imType (0 Contacts, 1 Group, 2 PublicAccount) or the cast throws
		// ClassCastException; any other imType adds only the imType extra.
		if(imType==0){//object即为联系人
			intent.putExtra("currentFriend", (Contacts)object);
		}else if(imType==1){
			intent.putExtra("group", (Group)object);
		}else if(imType==2){
			intent.putExtra("publicAccount", (PublicAccount)object);
		}
	    intent.putExtra("imType", imType);
	    // Because IM notifications share one id and one pending intent, only the latest chat can
	    // be opened from the status bar.
	    PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), text, pi);
		mNotifMan.notify(IM_NOTIFY_ID, n);
	}	
	
	
	/**显示L应用通知**/
	public void showLAppNotification(LatestContactObject object, String text){
		if(object!=null){
			Notification n = new Notification();
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.sound =null;
			n.audioStreamType = AudioManager.STREAM_SYSTEM;
			n.icon = R.drawable.app_logo;
			n.when = System.currentTimeMillis();
			Intent intent = new Intent(context, ScreenWebBrowser.class);
			// With more than one message the link goes to the light app's own URL, otherwise to
			// the message target; both pass through URLUtils.changeURL with the current user's
			// uid, eguid, auth token and MyApp.currentChildId, so MyApp.userInfo must be set.
			if(object.getChatCount()>1){//多条消息时进入应用页面，否则进入目标页面
				intent.putExtra("url", URLUtils.changeURL(object.getLappUrl(),MyApp.userInfo.getUid(),MyApp.userInfo.getEguid(),MyApp.userInfo.getAuthToken(),"","",MyApp.currentChildId,false));
			}else{
				
				intent.putExtra("url", URLUtils.changeURL(object.getTargetURL(),MyApp.userInfo.getUid(),MyApp.userInfo.getEguid(),MyApp.userInfo.getAuthToken(),"","",MyApp.currentChildId,false));
			}
			intent.putExtra("title","");
			// The cid is turned into a string by concatenation.
			intent.putExtra("lappID", ""+object.getCid());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), text, pi);
			mNotifMan.notify(LAPP_NOTIGY_ID, n);
		}
	} 
	/**取消群组通知**/
	public void cancelGroupNotification(){
		if(mNotifMan!=null)
		     mNotifMan.cancel(GROUP_NOTIFY_ID);
	}
	/**取消IM通知**/
	public void cancelIMNotification(){
		if(mNotifMan!=null)
		   mNotifMan.cancel(IM_NOTIFY_ID);
	}
	/**取消L应用通知**/
	public void cancelLAppNotification(){
		if(mNotifMan!=null)
		   mNotifMan.cancel(LAPP_NOTIGY_ID);
	}	
	/**取消所有**/
	public void cancelAllNotification(){
		// Covers the three tappable ids; VIBRATE_ID and RING_ID are left alone.
		cancelIMNotification();
		cancelGroupNotification();
		cancelLAppNotification();
	}
	/**提醒开关(同时受免打扰影响)**/
	private boolean checkIsShowRingNotification() {
		boolean isShow = false ;
		// Any exception while reading the settings leaves the result false.
		try {
			// Ring on with do-not-disturb off shows; ring on with do-not-disturb on shows only
			// when checkIsUndisturbUseful(0) finds the current time outside the window; ring off
			// never shows.
			if(ConfigControler.getInstance().getConfigModel().isRing()&&!ConfigControler.getInstance().getConfigModel().isUnDisturb()){
				isShow = true ;	
			}else if(ConfigControler.getInstance().getConfigModel().isRing()&&ConfigControler.getInstance().getConfigModel().isUnDisturb()){
				if(!ConfigControler.checkIsUndisturbUseful(0))//如果打开了免打扰，但是免打扰设置对应的当前时间无效
					isShow = true ;
			}
			
			// When MyApp.isPhoneCallIdle is true the result is forced to false after the checks
			// above.
			if(MyApp.isPhoneCallIdle){
				isShow = false ;
			}
		} catch (Exception e) {
			//读取配置出错时不提醒
		}

		return isShow ;
	}
	
	private boolean checkIsShowVibrateNotification() {
		boolean isShow = false ;
		// Same rules as the ring check but on the vibrate flag, and without a try, so an exception
		// here reaches the caller of showVibrateNotification.
		if(ConfigControler.getInstance().getConfigModel().isVibrate()&&!ConfigControler.getInstance().getConfigModel().isUnDisturb()){
			isShow = true ;	
		}else if(ConfigControler.getInstance().getConfigModel().isVibrate()&&ConfigControler.getInstance().getConfigModel().isUnDisturb()){
			if(!ConfigControler.checkIsUndisturbUseful(0))//如果打开了免打扰，但是免打扰设置对应的当前时间无效
				isShow = true ;
		}
		if(MyApp.isPhoneCallIdle){
			isShow = false ;
		}
		return isShow ;
	}
}
