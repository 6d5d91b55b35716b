/*
 * Keeps one process-wide MQTT session for the logged-in user: it builds the client on a background
 * thread, connects with the stored credentials and optional TLS, and then starts a keepalive
 * alarm, broadcasts the connection event and pushes presence. Chat, presence and SIP call messages
 * are encoded by MessageEncode and published at QoS 1 on worker threads. Each send then waits on
 * its delivery token until it completes or the connection drops. Incoming messages are decoded and
 * passed to MessageManager. The mqttClient field is the shared state: destroy nulls it, senders
 * copy it to a local, and a lost connection destroys the client and starts MQTTReconnect.
 */
package com.gartevo.fcc.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttConnectOptions;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttPersistenceException;
import com.ibm.micro.client.mqttv3.MqttSecurityException;
import com.ibm.micro.client.mqttv3.MqttTopic;
import com.gartevo.fcc.R;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.SipCallMessage;
import com.galrazo.library.mqtt.MessageDecode;
import com.galrazo.library.mqtt.MessageEncode;
import com.galrazo.library.utils.DateTimeUtils;
import com.galrazo.library.utils.LogUtils;
import com.galrazo.library.utils.MD5Util;
import com.galrazo.library.utils.net.CheckNetWork;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Registered as the callback of each MqttClient it creates, so connection loss, delivery and
 * arrivals for that client all come back to this single instance.
 */
public class MQTTClientManager implements MqttCallback {

	private static final String TAG = MQTTClientManager.class
			.getCanonicalName();
	private static final String CLIENT_TAG = "MT_";
	/**
	 * Keepalive sent to the broker in seconds, so 270 is four and a half minutes; the local alarm
	 * in setAlarmTime fires every 90 seconds, well inside that window.
	 */
	private static final int keepAliveInterval = 270;

	private Context context;
	private String username;
	private String password;
	private String clientId;
	private String clientIdNoSuffix;

	/**
	 * Milliseconds each waitForCompletion call may block; the send loops can repeat this 60-second
	 * wait while the client stays connected.
	 */
	private static int sendTimeOut = 60000;

	private boolean isUseSSL = false;
	
	private PresenceHandler presenceHandler;
	private MessageManager messageManager;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile MQTTClientManager mClientManager;
	/**
	 * The arguments are used only when the first instance is built; later calls return the
	 * existing manager unchanged, so new credentials must go through resetMQTTClient.
	 */
	public static MQTTClientManager getInstance(String userName, String passWord, Context context){
		if(mClientManager == null){
			synchronized (MQTTClientManager.class) {
				if(mClientManager == null){
					mClientManager = new MQTTClientManager(userName, passWord, context);
				}
			}
		}
		return mClientManager;
	}
	
	//线程池
	private static ExecutorService ASYNC_TASK_EXCUTOR = Executors.newFixedThreadPool(5);
	/**
	 * Holds the PendingIntent from the last setAlarmTime so that cancelAlarm can cancel the same
	 * alarm.
	 */
	private PendingIntent keepAliveSender;

	private MQTTClientManager(String userName, String passWord, Context context){
		
		this.username = userName;
		this.password = passWord;
		this.clientId = getClientId(userName);
		this.clientIdNoSuffix = getClientIdNoSuffix(userName);
		this.context = context;
		// At construction messageManager is still null, so this does nothing; init then creates
		// the first MessageManager.
		resetMessageMamager();
		init();
	}

	/**
	 * 修改MQTTClient的username password等属性，不重新new一个MQTTClient
	 * @param userName
	 * @param passWord
	 * @param context
	 */
	public synchronized void resetMQTTClient(String userName, String passWord, Context context){
		this.username = userName;
		this.password = passWord;
		this.clientId = getClientId(userName);
		this.clientIdNoSuffix = getClientIdNoSuffix(userName);
		if (context != null) {
			this.context = context;
		}

		// The old client is disconnected and dropped (destroy). The next connect builds a new
		// MqttClient under the new clientId.
		if(mqttClient != null){
			// destroy nulls mqttClient, which makes the next connect create a client under the new
			// id instead of reusing the old one.
			destroy();
		}
		init();
	}	

	/**
	 * Only the stored password changes; connect rebuilds MqttConnectOptions on every attempt, so
	 * the new value is used from the next connect on.
	 */
	public synchronized void resetPD(String passWord){
		password = passWord;
	}
	
	/**
	 * 初始化
	 */
	private synchronized void init(){
		// A fresh MessageManager bound to the current context; resetMQTTClient relies on this to
		// pick up a changed context.
		messageManager = new MessageManager(this.context);
		// The SSL flag is read only here, so a later change to MyApp.isUseSSL takes effect after
		// the next init.
		isUseSSL = MyApp.isUseSSL;
	}

	private MqttClient mqttClient;
	private MqttConnectOptions conOptions;
	
	public boolean checkIsConnect(){
		return mqttClient != null && mqttClient.isConnected();
	}
	
	/**
	 * On failure the reconnect helper is reset and its cycle started; a successful connect needs
	 * no further action here.
	 */
	public void connect(){
		connect(new ConnectCallBack() {
			
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onFailed() {
				MQTTReconnect reconnect = MQTTReconnect.getInstance(MyApp.mClient);
				reconnect.reSet();
				reconnect.startReConnect();
			}
		}); 
	}
	
	public interface ConnectCallBack{
		public void onSuccess();
		public void onFailed();
	}
	
	/**
	 * Callers get exactly one callback: immediately when there is no network or the client is
	 * already connected, otherwise from the worker thread after the attempt.
	 */
	private void connect(final ConnectCallBack callback){
		//新线程中连接
		if(!CheckNetWork.isNetWorkAvailable(context) || checkIsConnect()){
			if(callback != null){
				// Already connected is a success, not a failure that starts the reconnect cycle.
				if(checkIsConnect()){
					callback.onSuccess();
				}else{
					callback.onFailed();
				}
			}
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					// Locking on the manager serialises the attempt with resetMQTTClient, init and
					// the synchronized senders, so credentials and clientId cannot change halfway
					// through a connect.
					synchronized (MQTTClientManager.this) {
						MqttClient mqttClient2 = mqttClient;					
						// Checked again inside the lock because another thread may have connected
						// after the early check in the caller.
						if(checkIsConnect()){
							return;
						}
						// An existing client is reused; only after destroy or on the first connect
						// is a new one built with the current clientId and this manager as its
						// callback.
						if (mqttClient2 == null) {
							mqttClient2 = new MqttClient(MyApp.mqttUrl, clientId, null);
							mqttClient2.setCallback(MQTTClientManager.this);
							mqttClient = mqttClient2;
						} 
						// Options are rebuilt on each attempt so the latest username, password and
						// SSL setting are sent.
						conOptions = new MqttConnectOptions();
						// 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
						conOptions.setCleanSession(false);
						conOptions.setUserName(username);
						conOptions.setPassword(password.toCharArray());
						// 设置会话心跳时间 ，单位为秒
						conOptions.setKeepAliveInterval(keepAliveInterval);
						
						if (isUseSSL) {
							// The factory comes from getSocketFactory, which returns null if
							// loading the trust store fails.
							conOptions.setSocketFactory(getSocketFactory());
						}
						mqttClient2.connect(conOptions);
						// Clears the reconnect helper's state only once connect has returned
						// without throwing.
						MQTTReconnect.getInstance(MyApp.mClient).reSet();
					}
					// These steps run after the lock is released: keepalive alarm, connection
					// broadcast, then presence, with setPresence only for a logged-in user.
					setAlarmTime(context);
					if(context != null){
						context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));
					}
					
					PresenceHandler.handleUserPresence();
					
					if(LoginControler.checkIsElggLogin() && messageManager!=null){
						PresenceHandler.setPresence(MyApp.userInfo.getUid(), messageManager);
					}
					
					LogUtils.w(TAG, "connect Success");
					LogUtils.iRecord(TAG, "connect Success");
					if(callback != null){
						callback.onSuccess();
					}
					
				}catch (MqttException e) {
					e.printStackTrace();
					LogUtils.iRecord(TAG, "reasonCode:"+e.getReasonCode()+" "+e.getCause());
					// Reason code 4 also requests a new login token, so the next attempt can use
					// fresh credentials; the callback still reports failure.
					if (e.getReasonCode() == 4) {
						//reasonCode为4时重新获取一次token
						LoginControler.getInstance().getNewToken();	
					}
					if(callback != null){
						callback.onFailed();
					}
				}  
			}
		}) .start();

	}

	/**
	 * Same as connect, but the caller supplies its own callback instead of the default one that
	 * starts the reconnect cycle.
	 */
	public void reConnect(final ConnectCallBack callback){
		connect(callback);
		
	}
	
	//创建客户端id
	private String getClientId(String username){
		// The id is the prefix, the user name and the first five characters of the MD5Util digest
		// of ANDROID_ID; for user "alice" it is "MT_alice_" followed by those five characters. A
		// null user name gives "".
		String new_id = "";
    	if(username != null){   
    		String deviceId = Settings.Secure.getString(MyApp.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
    		String newDeviceId = MD5Util.getDigest(deviceId).substring(0, 5);
    		new_id = CLIENT_TAG+username+"_"+newDeviceId;
    	}
    	return new_id;
	}
	
	//创建不带设备后缀的客户端id
	private String getClientIdNoSuffix(String username){
		// Yields "MT_alice" for user "alice", or "" for null; this id is encoded into the presence
		// payloads rather than the per-device id.
		String new_id = "";
    	if(username != null){
    		Settings.Secure.getString(MyApp.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
    		new_id = CLIENT_TAG+username;
    	}
    	return new_id;
	}
	
	/**
	 * load receives true only when the delivery token reports complete.
	 */
	public interface SendCallback{
		public void load(boolean isSuccess);
	}
	
	/**
	 * Returns without calling the callback when not logged in, when im is null, when there is no
	 * client, or when the encoded payload is empty.
	 */
	public void sendMessage(final int imType, final IM im, final SendCallback callback){
		if(!LoginControler.checkIsElggLogin() || im == null){
			return;
		}
		final MqttClient mqttClient2 = mqttClient;
		if(mqttClient2 == null){
			return;
		}
		String eid = MyApp.userInfo.getEid();
		final String loginUid = MyApp.userInfo.getUid();
		final String TOPIC_HEAD = "/e/"+eid;
		
		// imType 1 marks a group message; otherwise a receiver equal to the logged-in uid makes it
		// a self message, and anything else is personal.
		if(imType == 1){
			im.setMessagetype(IM.TYPE_GROUP);
		}else if (loginUid.equals(im.getReceiver())) {
			//发送给自己的消息
			im.setMessagetype(IM.TYPE_SELF); 
		} else{
			im.setMessagetype(IM.TYPE_PERSONAL);
		}
		MessageEncode mencode = new MessageEncode(im);
		byte [] publish = mencode.encodeIM();
		final MqttMessage message = new MqttMessage(publish);
		message.setQos(1);
		if(publish.length > 0){ 
			new AsyncTask<Object, Object, Boolean>(){
				@Override
				protected Boolean doInBackground(Object... params) {
					boolean res = false;
					// The field is read again on the worker thread because destroy may have nulled
					// it after the task was scheduled.
					final MqttClient mqttClient2 = mqttClient;
					if(mqttClient2 != null){

						if(im != null){
							try {
								MqttTopic topic = null;
								// Topic by type: for eid "7" and receiver "42", imType 0 gives
								// "/e/7/im/u/42", or "/e/7/pcim/42" when sent to oneself, and
								// imType 1 gives "/e/7/im/g/42".
								if(imType == 0 || imType == 2){ 
								    //IM的发送
									if (im.getMessagetype()==IM.TYPE_SELF) {
										//发给自己的消息使用pcim主题
										topic = mqttClient2.getTopic(TOPIC_HEAD + "/pcim/"+ im.getReceiver());
									}else {
										topic = mqttClient2.getTopic(TOPIC_HEAD + "/im/u/"+ im.getReceiver());
									}
								} else{
									topic = mqttClient2.getTopic(TOPIC_HEAD + "/im/g/"+ im.getReceiver()); 	
								} 
								MqttDeliveryToken token = null;
								if(topic != null && message != null){ 
									token = topic.publish(message);
								}
								if(token != null){ 
									
									// Each pass waits up to sendTimeOut; the loop ends with true
									// once the token completes, and with false on disconnect or an
									// exception from the wait.
									while(true){
										if(token.isComplete()){
											res = true;
											break;
										} else if(mqttClient2 != null && mqttClient2.isConnected()){
											LogUtils.w("sendMessage", "loop");
											try {
												token.waitForCompletion(sendTimeOut);  
											} catch (MqttSecurityException e) {
												e.printStackTrace();
												break; 
											} catch (MqttException e) {
												e.printStackTrace();
												break; 
											}
										} else{
											break;
										}
									}
									
								}
							} catch (MqttPersistenceException e) {
								e.printStackTrace();
							} catch (MqttException e) {
								e.printStackTrace();
							}
						}
					}
					return res;
				}
				// Runs on the main thread after doInBackground, so the callback can touch UI; it
				// gets false for any publish error.
				protected void onPostExecute(Boolean res) {
					if(callback != null){
						callback.load(res);
					}
				};
			}.executeOnExecutor(ASYNC_TASK_EXCUTOR);
		}  else{
			LogUtils.w(TAG, "publish is empty!");
		}
	}
	
	//发送文件传送回执消息
	public void sendFileReceiverReplyMessage(int imType,
			String sender, String receiver, String filename){
		// Only person-to-person messages (imType 0) with both parties set get a receipt; others
		// are ignored.
		if(imType != 0 || TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)){
			return;
		}
		long tsc = DateTimeUtils.getCurrentTimeU();
		final IM im = new IM();
		im.setSender(sender);
		im.setReceiver(receiver);
		im.setTsc(tsc);
		int messageDetailType = IM.getMessageDetialType(imType);
		String seid = IM.createSessionId(messageDetailType, sender, receiver);
		im.setSeid(seid);
		String text = MyApp.getStringResources(R.string.the_other_receives_file_success) + " \"" + filename + "\"";
		List<IMContent> imContentList = new ArrayList<IMContent>();
		// One content item of type 10 carrying the localized "file received" text and the quoted
		// file name, tagged as received on Android.
		IMContent content = new IMContent(10, text);
		content.setFileReceiveFromTerminal("Android");
		imContentList.add(content);
		im.setContent(imContentList);
		
		// Sent with no callback, so the outcome of the receipt is only visible in logs.
		sendMessage(imType, im, null);
	}
	
	//发送订阅表alluptodate 或者 incupdate
	public synchronized void sendPresGetMessage(final int presGetType){
		// The synchronized method only builds the message and starts the thread; the publish and
		// the wait run outside the lock.
		if(!LoginControler.checkIsElggLogin()){
			return;
		}
		final MqttClient mqttClient2 = mqttClient;
		if(mqttClient2 == null){
			return;
		}
		String eid = MyApp.userInfo.getEid(); 
		final String TOPIC_HEAD = "/e/"+eid;
		MessageEncode mencode = new MessageEncode();
		// The request carries presGetType and the id without the device suffix; type 1 is logged
		// as AllUpdate and every other value as incUpdate.
		byte [] publish = mencode.encodePresGet(presGetType, clientIdNoSuffix);
		final MqttMessage message = new MqttMessage(publish);
		message.setQos(1);
		if(publish.length > 0){ 
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean res = false;
					final MqttClient mqttClient2 = mqttClient;
					if(mqttClient2 != null){
						try {
							MqttTopic topic = null;
							// The topic is a fixed root topic, not under the "/e/<eid>" prefix
							// built above.
							topic = mqttClient2.getTopic("/pres_get");
							MqttDeliveryToken token = null;
							if(topic != null && message != null){ 
								token = topic.publish(message);
							}
							if(token != null){ 
								
								while(true){
									if(token.isComplete()){
										res = true;
										break;
									} else if(mqttClient2 != null && mqttClient2.isConnected()){
										LogUtils.w("sendMessage", "loop");
										try {
											token.waitForCompletion(sendTimeOut);  
										} catch (MqttSecurityException e) {
											e.printStackTrace();
											break; 
										} catch (MqttException e) {
											e.printStackTrace();
											break; 
										}
									} else{
										break;
									}
								}
								
							}
						} catch (MqttPersistenceException e) {
							e.printStackTrace();
						} catch (MqttException e) {
							e.printStackTrace();
						}
						if(presGetType == 1){
							LogUtils.w("sendPresGetMessage", "AllUpdate" + res);
							LogUtils.iRecord("sendPresGetMessage", "AllUpdate "+res);
						} else{
							LogUtils.w("sendPresGetMessage", "incUpdate" + res);
							LogUtils.iRecord("sendPresGetMessage", "incUpdate"+res);
						}
					}
				}
			}).start();
		}  else{
			LogUtils.w(TAG, "publish is empty!");
		}
	}

	//发送设置用户的presence
	public synchronized void sendSetPresStatusMessage(final int presStatus){
		// Same publish-and-wait pattern as sendPresGetMessage, with the presence status encoded
		// for the suffix-less id and sent to "/pres_state"; the outcome is only logged.
		if(!LoginControler.checkIsElggLogin()){
			return;
		}
		final MqttClient mqttClient2 = mqttClient;
		if(mqttClient2 == null){
			return;
		}
		String eid = MyApp.userInfo.getEid(); 
		final String TOPIC_HEAD = "/e/"+eid;
		MessageEncode mencode = new MessageEncode();
		byte [] publish = mencode.encodePresState(presStatus, clientIdNoSuffix);
		final MqttMessage message = new MqttMessage(publish);
		message.setQos(1);
		if(publish.length > 0){ 
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean res = false;
					final MqttClient mqttClient2 = mqttClient;
					if(mqttClient2 != null){
						try {
							MqttTopic topic = null;
							topic = mqttClient2.getTopic("/pres_state");
							MqttDeliveryToken token = null; 
							if(topic != null && message != null){ 
								token = topic.publish(message);
							}
							if(token != null){ 
								
								while(true){
									if(token.isComplete()){
										res = true;
										break;
									} else if(mqttClient2 != null && mqttClient2.isConnected()){
										LogUtils.w("sendMessage", "loop");
										try {
											token.waitForCompletion(sendTimeOut);  
										} catch (MqttSecurityException e) {
											e.printStackTrace();
											break; 
										} catch (MqttException e) {
											e.printStackTrace();
											break; 
										}
									} else{
										break;
									}
								}
								
							}
						} catch (MqttPersistenceException e) {
							e.printStackTrace();
						} catch (MqttException e) {
							e.printStackTrace();
						}
						LogUtils.w("sendSetPresStatusMessage", res + " " + "presStatus "+ presStatus);
						LogUtils.iRecord("sendSetPresStatusMessage",res + " "+"presStatus"+ presStatus);
					}
				}
			}).start();
		}  else{
			LogUtils.w(TAG, "publish is empty!");
		}
	}
	
	//发送SIP呼叫消息
	public synchronized void sendSipCallMessage(SipCallMessage sipCallMessage, String receiverId){
		
		if(!LoginControler.checkIsElggLogin()){
			return;
		}
		final MqttClient mqttClient2 = mqttClient;
		if(mqttClient2 == null){
			return;
		}
		String eid = MyApp.userInfo.getEid(); 
		final String TOPIC_HEAD = "/e/"+eid;
		// Notices go to one user; for eid "7" and receiver "42" the topic is "/e/7/u/notice/42".
		final String topicStr = TOPIC_HEAD+"/u/notice/"+receiverId;
		MessageEncode mencode = new MessageEncode();
		byte[] publish = mencode.encodeSipCallMessage(sipCallMessage); 
		final MqttMessage message = new MqttMessage(publish);
		message.setQos(1);
		if (publish.length > 0) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean res = false;
					final MqttClient mqttClient2 = mqttClient;
					if (mqttClient2 != null) {
						try {
							MqttTopic topic = null;
							topic = mqttClient2.getTopic(topicStr);
							MqttDeliveryToken token = null;
							if (topic != null && message != null) {
								token = topic.publish(message);
							}
							if (token != null) {
								while (true) {
									if (token.isComplete()) {
										res = true;
										break;
									} else if (mqttClient2 != null && mqttClient2.isConnected()) {
										LogUtils.w("sendMessage", "loop");
										try {
											token.waitForCompletion(sendTimeOut);
										} catch (MqttSecurityException e) {
											e.printStackTrace();
											break;
										} catch (MqttException e) {
											e.printStackTrace();
											break;
										}
									} else {
										break;
									}
								}

							}
						} catch (MqttPersistenceException e) {
							e.printStackTrace();
						} catch (MqttException e) {
							e.printStackTrace();
						}
						LogUtils.w("sendSipCallMessage", "" + res);
						LogUtils.iRecord("sendSipCallMessage", ""+res);
					}
				}
			}).start();
		} else {
			LogUtils.w(TAG, "publish is empty!");
		}
		
		
	}

	
	//重写方法
	@Override
	public void connectionLost(Throwable throwable) {
		// Logs the cause and the current network state, schedules a delayed status broadcast,
		// drops the client, and starts reconnecting only for a logged-in user.
		if(throwable != null){
			String msg = LogUtils.getMessage(throwable);
			LogUtils.w("MqttLost", msg);
			LogUtils.iRecord("MqttLost", msg);
		} else{
			LogUtils.w("MqttLost", "disconnect");
			LogUtils.iRecord("MqttLost", "disconnect");
		}

		Bundle bundle = CheckNetWork.getNetWorkType(MyApp.getContext());
		boolean isConnected = bundle.getBoolean("isConnected");  
		int netType = bundle.getInt("netType", -1);
		if(netType == CheckNetWork.NET_WIFI){
			LogUtils.iRecord("MqttLost","netCheck"+"   "+"isConnect "+isConnected+"     "+"isWifi true");
		}else{
			LogUtils.iRecord("MqttLost", "netCheck"+"   "+"isConnect "+isConnected+"     "+"isWifi false");
		}
		//延时5秒后发送连接状态广播
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The status broadcast is sent five seconds later, on its own thread so this
					// callback is not blocked.
					Thread.sleep(5*1000);
				} catch (InterruptedException e) {
					e.printStackTrace(); 
				}
				if (context != null) {
					Intent intent = new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT);
					context.sendBroadcast(intent);
				}
			}
		}).start();

		// Destroying the shared manager nulls its client, so the reconnect cycle builds a new
		// MqttClient rather than reusing this one.
		MyApp.mClient.destroy();
		if(LoginControler.checkIsElggLogin()){
			//断线重连机制
			MQTTReconnect.getInstance(MyApp.mClient).startReConnect();
		}
	}

	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
		LogUtils.w(TAG, "发布成功！" + token);
	}

	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message)
			throws Exception {
		// Every arrival is logged with its topic, and its size and text when a payload exists,
		// before decoding.
		LogUtils.w(TAG + "topic", "" + topic);
		LogUtils.iRecord(TAG + "topic", "" + topic);
		if (message != null
				&& message.getPayload() != null) {
			LogUtils.iRecord(TAG + "topic", topic + "   "
					+ message.getPayload().length + " byte"); 
			LogUtils.w("MQTT " + TAG + "topic", topic + "   "
					+ message.getPayload().length + " byte");
			LogUtils.w("MQTT " + TAG + "topic", topic + "   "
					+ new String(message.getPayload()));
		} else {
			LogUtils.iRecord(TAG + "topic", "" + topic);
			LogUtils.w("MQTT " + TAG + "topic", "" + topic);
		}

		MessageDecode mdecode = new MessageDecode(topic, message.getPayload());
		
		// resetMessageMamager may have cleared the manager; a new one is created on demand so
		// arrivals are still handled.
		if(messageManager == null){
			messageManager = new MessageManager(context);
		}
		messageManager.handleMessage(mdecode);
	}

	/**
	 * Builds a TLS socket factory that trusts the certificates in the BKS store from the raw ca
	 * resource; no client key managers are given, and any failure returns null.
	 */
	private SocketFactory getSocketFactory() {
		SocketFactory factory = null;
		try {
			KeyStore ts = KeyStore.getInstance("BKS");

			ts.load(context.getResources()
					.openRawResource(R.raw.ca),
					CLIENT_TRUST_PASSWORD.toCharArray());

			String tmfAlgorithm = "X509";
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(ts);

			TrustManager[] tm = tmf.getTrustManagers();

			SSLContext sContext = SSLContext.getInstance("SSL");

			sContext.init(null, tm, null);

			factory = sContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return factory;
	}
	
	private static final String CLIENT_TRUST_PASSWORD = "123456";

	/**
	 * 订阅会议的主题
	 * @param mid
	 */
	public void subMeetingTopic(String mid){
		// Meeting status topic "/conf/<mid>/status" at QoS 1; nothing happens without a client,
		// and errors are only printed.
		String topic = "/conf/"+mid+"/status";
		LogUtils.w("sub topic", topic+"");
		try {
			int qos = 1;
			if(mqttClient != null){
				mqttClient.subscribe(topic, qos);
			}
		} catch (MqttSecurityException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		} 
	
	}
	
	/**
	 * 取消会议的订阅
	 * @param mid
	 */
	public boolean unSubMeetingTopic(String mid){
		final String topic = "/conf/"+mid+"/status";
		LogUtils.w("unSub topic", topic+"");
		// Reports true when there is no client as well; false only when unsubscribe throws.
		boolean isSuccess = true;
		try {
			if(mqttClient != null){
				mqttClient.unsubscribe(topic);
			}
		} catch (MqttException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 断开MQTT
	 */
	public void destroy(){
		// The field is cleared first so senders and checkIsConnect see no client straight away;
		// the old client is handled only through the local copy.
		final MqttClient mqttClient2 = MQTTClientManager.this.mqttClient;
		MQTTClientManager.this.mqttClient = null;
		
		cancelPresenceHandler();
		
		// A connected client is disconnected on a background thread with its callback removed
		// first, so the old client sends nothing more to this manager. Either branch ends with the
		// connection broadcast. The keepalive alarm is cancelled only through cancelAlarm.
		if(mqttClient2 != null && mqttClient2.isConnected()){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(mqttClient2 != null){ 
						try {
							mqttClient2.setCallback(null);
							mqttClient2.disconnect();
							LogUtils.w(TAG, "disconnect success");
						} catch (MqttException e) {
							e.printStackTrace();
						}
					} 
					
					if(context != null){
						context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));
					}
				}
			}).start();
		} else if(context != null){
			context.sendBroadcast(new Intent(MyApp.ACTION_MQTT_CONNECT_EVENT));
		}
		
	}

	private void setAlarmTime(Context context){
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(MyApp.ACTION_KEEPALIVE);
		 // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so each successful connect
		 // leaves one keepalive alarm that repeats every 90 seconds and wakes the device.
		 keepAliveSender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,90 * 1000,90 *1000, keepAliveSender);
		} else {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,90 * 1000,90 *1000, keepAliveSender);
		}
	}
	
	/**
	 * Cancels only the alarm set by the last setAlarmTime; nothing happens if no connect ever
	 * succeeded.
	 */
	public void cancelAlarm(){
		if(keepAliveSender != null){
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(keepAliveSender);
		}
	}
	
	 
	/**
	 * 用于闹铃对MQTT连接的延时唤醒
	 */
	public static synchronized void ping(){
		// Static so it can be called without a reference; it acts on the shared MyApp.mClient and
		// returns when there is no manager, no client or no login.
		if(MyApp.mClient == null){
			return;
		}
		final MqttClient mqttClient = MyApp.mClient.mqttClient;
		if(!LoginControler.checkIsElggLogin() || mqttClient == null){
			return;
		}
		final String eid = MyApp.userInfo.getEid();
		final String loginUid = MyApp.userInfo.getUid(); 
		final String TOPIC_HEAD = "/e/"+eid;
		// A one-byte payload; the bytes are not read here, and the length check that follows is
		// always true.
		byte [] publish = new byte[1];
		final MqttMessage message = new MqttMessage(publish);
		message.setQos(1);
		if(publish.length > 0){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					MqttTopic topic = null; 
					// Published to "/e/<eid>/atim/<uid>" at QoS 1 without waiting for the delivery
					// token; errors are only printed.
					topic = mqttClient.getTopic(TOPIC_HEAD + "/atim/"+ loginUid);  
					try {
						topic.publish(message);
					} catch (MqttPersistenceException e) {
						e.printStackTrace();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}  
	}

	/**
	 * Cancels any presence handler and always leaves the field null; destroy calls this on every
	 * teardown.
	 */
	private void cancelPresenceHandler(){
		if(presenceHandler != null){
			presenceHandler.cancel();
		}
		presenceHandler = null;
	}
	
	/**
	 * Destroys and drops the current MessageManager; init or the next messageArrived creates a new
	 * one.
	 */
	public void resetMessageMamager(){
		if(messageManager != null){
			messageManager.destroy();
			messageManager = null;
		}
	}
}
