/*
 * Runs a periodic connection check. startConnectCheck starts a thread that schedules a Timer task,
 * first run after one interval and then every interval seconds. Each run refreshes the token and
 * reconnects the MQTT client, or asks the handler (message 0) to create one. Every third run it
 * re-registers SIP. The singleton keeps the handler from the first getInstance call.
 */
package com.gartevo.fcc.core;

import android.os.Handler;

import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectManager {

	private static ConnectManager connectManager;
	private Handler handler;
	private Timer timer;
	private Thread ConnectCheckThread;
	
	private int interval=60;//连接检测周期，单位秒
	
	ConnectManager(Handler handler){
		this.handler=handler;
	}
	
	public static ConnectManager getInstance(Handler handler){
		if(connectManager==null){
			connectManager=new ConnectManager(handler);
		}
		return connectManager;
	}
	
	public void startConnectCheck(){
		// Both fields stay set after the first call, so later calls start nothing; interval is
		// read once when the thread schedules the task, so setInterval afterward leaves the
		// running timer as it was.
		if(timer==null&&ConnectCheckThread==null){
			ConnectCheckThread=new Thread(new Runnable() {
	             private int time=0;
	             
	             @Override
	             public void run() {
	            	 timer=new Timer();
	            	 TimerTask timerTask = new TimerTask() {
	 					
	 					@Override
	 					public void run() {
	 						checkAndReconnect();
	 						    	
	 					}

	 					
	 				};	
	 				timer.schedule(timerTask,interval*1000,interval*1000);
	             }
	        	   
	        	 private void checkAndReconnect(){
	        		 LogUtils.w("checkAndReconnect", "start");
	        		 if(LoginControler.checkIsElggLogin()){
	        			 LoginControler.getInstance().checkIsReGetToken(MyApp.userInfo);//已登录情况下重新获取token
							if(MyApp.root_org!=null){
								if(MyApp.mClient!=null){
									MyApp.mClient.connect();
								}else{							
									if(handler!=null){
										handler.sendEmptyMessage(0);
									}
								}
							}
							time++;
							// time counts only runs made while logged in; at the default 60
							// seconds the SIP check falls on every 180 seconds of such runs.
							if(time>=3){//每3个周期检查一次是否需要重新注册sip
								time=0;
								if(MyApp.isRegetSipInfo){
									LoginControler.getInstance().registSip();	
								}
							}
						}
	        	 }
	           
	        	 } );
			ConnectCheckThread.start();
		}
	}

	public int getInterval() {
		return interval;
	}


	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	
}
