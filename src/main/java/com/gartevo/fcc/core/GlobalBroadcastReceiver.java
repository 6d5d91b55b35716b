/*
 * Reacts to two broadcasts. On the keepalive action it pings the MQTT client when one exists and
 * MQTT is logged in. On a connectivity change it waits one second through a Timer task. It then
 * disconnects and reconnects MQTT or, with no network, disconnects and broadcasts the lost state.
 * netChangeTask is non-null while a delayed task is pending, which drops repeated changes during
 * that second.
 */
package com.gartevo.fcc.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.mqtt.MQTTClientManager;
import com.galrazo.library.utils.net.CheckNetWork;

import java.util.Timer;
import java.util.TimerTask;

public class GlobalBroadcastReceiver extends BroadcastReceiver{
	private Timer timer;
	private volatile TimerTask netChangeTask;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action == null){
			return;
		}
		if(action.equals(MyApp.ACTION_KEEPALIVE)){
			if(MyApp.mClient!=null&&LoginControler.checkIsMqttLogin()){
				MQTTClientManager.ping();
			}
		}else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")){
			Log.w("CONNECTIVITY_CHANGE", "start");
			// Only one task is pending at a time; purge removes cancelled tasks from the existing
			// timer's queue before the new one is added.
			if(LoginControler.checkIsElggLogin()&&netChangeTask==null){
				netChangeTask = new NetChangeTask();
				if(timer==null){
					timer = new Timer();
				}else{
					//清除取消了的任务
					timer.purge();
				}  
				timer.schedule(netChangeTask, 1000);//发个延迟任务，主要是用于过滤网络连接不稳定时的连续切换
			}
		}
	}

	private class NetChangeTask extends TimerTask{

		@Override
		public void run() {
			// Clearing the field before handling lets a change that arrives during handleNetChange
			// schedule a fresh task.
			if(netChangeTask!=null){
				netChangeTask.cancel();
				netChangeTask = null;
			}
			handleNetChange();
		}
		
	}
	
	private void handleNetChange(){
		Context context = MyApp.getContext();
		if(context!=null){
			Bundle bundle = CheckNetWork.getNetWorkType(context);
			boolean isConnected = bundle.getBoolean("isConnected");
			int netType =bundle.getInt("netType", -1);
			
			if(isConnected){ //连接有效
				if(context!=null)
			    	context.sendBroadcast(new Intent(MyApp.ACTION_NET_CONNECTED)); //发送网络已连接广播
				
				// Every network type takes the same disconnect-then-connect path; only the log
				// text differs, and a missing netType (-1) lands in default.
				switch (netType){
				    case CheckNetWork.NET_WIFI:  
				    	Log.w("CONNECTIVITY_CHANGE", "wifi");
				    	disconnectMqtt();
				    	connectMqtt();
				        break;  
				    case CheckNetWork.NET_2G:  
				    	Log.w("CONNECTIVITY_CHANGE", "2g");
				    	disconnectMqtt();
				    	connectMqtt();
				    	break;
				    case CheckNetWork.NET_3G:
				    	Log.w("CONNECTIVITY_CHANGE", "3g");
				    	disconnectMqtt();
				    	connectMqtt();
						break;
				    default:
				    	Log.w("CONNECTIVITY_CHANGE", "其他网络");
				    	disconnectMqtt();
				    	connectMqtt();
				    	break;
				}
			}else{
				disconnectMqtt();
				if(context!=null){
					context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));//发送mqtt连接状态变化广播
					context.sendBroadcast(new Intent(MyApp.ACTION_NET_DISCONNECTED)); //发送网络已断开广播
				}
			}
		}
		
	}

	private void connectMqtt() {
		//调用mqtt重新连接
		if(LoginControler.checkIsElggLogin()&&MyApp.root_org!=null){
			LoginControler.getInstance().connectMqtt();		
		}	
	}

	private void disconnectMqtt() {
		//调用mqtt的disconnect
		LoginControler.getInstance().logoutMqttAtInvalidNet();

	}

}
