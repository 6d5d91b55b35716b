/*
 * Chooses which call screen to show from the launching intent and the live Linphone call state,
 * and exposes the call, remote party, number, type and call log to the call fragments through the
 * PhoneUtils.Callbacks getters. createFragment fills those fields as a side effect, so the getters
 * return meaningful values only after it has run; onNewIntent runs it again for a fresh intent.
 * onCreate sets window flags before the base activity runs so the screen can appear over the lock
 * screen. Before choosing a fragment, createFragment may start the floating window service, using
 * MyApp flags shared with the rest of the app.
 */
package com.gartevo.fcc.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.FloatService;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.gartevo.fcc.utils.view.SingleFragmentActivity;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.CallLog;
import com.galrazo.library.model.Contacts;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;

/**
 * 电话管理初始化类，用于初始化呼出呼入页面
 */
public class ScreenCall extends SingleFragmentActivity implements PhoneUtils.Callbacks {

	public static boolean isOnBackPress = true;
	
	@Override
	protected Fragment createFragment() {	
		
		//通话状态为idle、悬浮框未显示且无会议时，启动悬浮框服务
       if (LinphoneService.instance().isPhoneCallIdle() && !MyApp.isPhoneCallIdle && MyApp.globalmeet == null) {       	
        	// MyApp.isPhoneCallIdle is set before the service starts, so a later createFragment,
        	// for example from onNewIntent, does not start the service a second time.
        	Intent intentFloatService = new Intent(this, FloatService.class);
        	MyApp.isPhoneCallIdle = true;
        	startService(intentFloatService);
        }
		
		Intent intent = getIntent();
		// An intent without this extra counts as not outgoing, so the screen falls through to
		// inspecting the current Linphone call.
		boolean isOutgoingInit = intent.getBooleanExtra("isOutgoingInit",false);
		Fragment fragment = null;	
		if(isOutgoingInit){
			//发起呼叫
			mRemoteParty = (Contacts) intent.getSerializableExtra("contacts");
			
			if(mRemoteParty!=null) {
				// Only set when a contact was passed; otherwise mRemotePartyNum keeps its previous
				// value, which is null on a first launch.
				mRemotePartyNum = mRemoteParty.getCentrexShortNum();
			}
			
			fragment = FragmentOutgoingCallInit.newInstance(this);		
		}else if(LinphoneManager.getLcIfManagerNotDestroyedOrNull()!=null && LinphoneManager.getLc().getCallsNb()>0){
			call = LinphoneManager.getLc().getCurrentCall();	
			// mRemoteParty here is still the empty Contacts created at construction unless an
			// earlier outgoing intent replaced it.
			mRemotePartyType=PhoneUtils.getRemotePartyByCall(mRemoteParty, call);
			Log.i(TAG, "type "+mRemotePartyType);
			String fromDisplayName = null;
			if(call != null && call.getRemoteAddress()!=null){
				fromDisplayName = call.getRemoteAddress().getDisplayName();			
			}
			// A null or empty display name falls back to the number taken from the call, so the
			// screen always shows some identifier.
			if(!TextUtils.isEmpty(fromDisplayName)){
				mRemotePartyNum = fromDisplayName;				
			}else{
				mRemotePartyNum = PhoneUtils.getRemoteNumberByCall(call);
			}
			
			if(call != null && call.getState() != null ){
				Log.d(TAG, "call.getState() : "+call.getState().toString());
			}
			
			//呼叫发起阶段，创建通话记录
			if(call!=null && call.getState() == LinphoneCall.State.OutgoingInit && LibApplication.userInfo != null){
				// A call log is created only when a user is logged in; without one, latestCallLog
				// stays null or keeps a log from an earlier intent.
				String alertInfo = PhoneUtils.getAlertInfoHeader(call);
				latestCallLog = new CallLog(LibApplication.userInfo.getUid(), alertInfo);		
				latestCallLog.setRemoteType(mRemotePartyType);
				Log.i(TAG, mRemotePartyType+"");
			}
			
			//来电阶段，创建通话记录并显示来电页面
			if(call!=null && call.getState() == LinphoneCall.State.IncomingReceived){
				if(LibApplication.userInfo != null){
					String alertInfo = PhoneUtils.getAlertInfoHeader(call);
					latestCallLog = new CallLog(LibApplication.userInfo.getUid(), alertInfo);	
					latestCallLog.setRemoteType(mRemotePartyType);
					Log.i(TAG, mRemotePartyType+"");
				}				
				// Only the IncomingReceived state gets the incoming screen; OutgoingInit,
				// connected and every other state, including a null call, go to the in-call audio
				// screen.
				FragmentIncomingCall fragmentIncomingCall =  FragmentIncomingCall.newInstance();
				fragmentIncomingCall.setActivity(this);
				fragment = fragmentIncomingCall;
			}else{
				FragmentInCallAudio fragmentInCallAudio = FragmentInCallAudio.newInstance(this);
				fragmentInCallAudio.setActivity(this);
				fragment = fragmentInCallAudio;
			}
		}
		// Null when the intent is not outgoing and there is no active call; onNewIntent checks for
		// this before adding.
		return fragment;
	}
	
	private LinphoneCall call; 
	private Contacts mRemoteParty=new Contacts();
	private CallLog latestCallLog;
	private String mRemotePartyNum;
	private int mRemotePartyType;
	private static final String TAG = ScreenCall.class.getCanonicalName().toString();
	
	@Override
	public LinphoneCall getCall() {
		return call;
	}
	
	@Override
	public Contacts getRemoteParty() {
		return mRemoteParty;
	}
	
	@Override
	public String getRemotePartyNum() {
		return mRemotePartyNum;
	}
	
	@Override
	public int getRemotePartyType() {
		return mRemotePartyType;
	}
	
	@Override
	public CallLog getLatestCallLog() {
		return latestCallLog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
		// These flags are applied before super.onCreate, so a call can wake the device and show
		// above the keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before createFragment, which reads its extras through getIntent().
		setIntent(intent);
		final FragmentManager fm = getSupportFragmentManager();
		// The current fragment is captured before the new one is added, so the removal below
		// targets the old screen and not the new one.
		final Fragment outGoingFragment = fm.findFragmentById(R.id.fragmentContainer);
		Fragment fragment = createFragment();
		if(fragment!=null) {
			// The new fragment is added on top rather than replacing the old one; the old fragment
			// is removed in a later step.
			fm.beginTransaction().add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
		}
		// The removal is posted to the main looper, so the old fragment goes away on a later pass,
		// after the add above has been committed.
		new Handler().post(new Runnable() {			
			@Override
			public void run() {
				
				if(fm!=null){
					FragmentTransaction transaction = fm.beginTransaction();
					if(outGoingFragment!=null){
						transaction.remove(outGoingFragment);
						transaction.commitAllowingStateLoss();
					}					
				}
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		Log.i(TAG, "call activity destroy"); 	
		// Clears the app-wide external-call flag whenever the call screen goes away, whatever the
		// reason.
		MyApp.isCallExternal=false;
		super.onDestroy();
	}

}
