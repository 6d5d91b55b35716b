/*
 * Tracks whether the application as a whole is in the foreground by registering activity lifecycle
 * callbacks on the Application. The shared static flag isActive changes only on real transitions:
 * on a stop when the process is no longer foreground, and on a resume after such a stop. Each
 * transition calls PresenceHandler.handleUserPresence, after the flag has been updated.
 * showingLAppID holds the "lappID" extra of the currently resumed activity. init must be called
 * once after construction for any tracking to happen.
 */
package com.gartevo.fcc.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.gartevo.fcc.mqtt.PresenceHandler;
import com.galrazo.library.utils.CommonFunction;

public class ActivityLifecycleManager {
    private static final String TAG = ActivityLifecycleManager.class.getCanonicalName();

    /**
     * Starts true and is corrected by init. It is static and volatile because the callbacks write
     * it and other classes read it.
     */
    public static volatile boolean isActive = true;
    /** 正在前台显示的轻应用页面的应用id（extra "lappID"），没有时为null */
    public static volatile String showingLAppID;
    Application myApp = null;
    
    public ActivityLifecycleManager(Application myApp) {
        this.myApp = myApp;
    }
    
    /**
     * Each call registers another set of callbacks, so repeated calls would fire the presence
     * handler more than once per transition.
     */
    public void init(){
        // 添加程序的前后台monitor
        if (!CommonFunction.isAppOnForeground())
            isActive = false;
        
        myApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            
            @Override  
            public void onActivityStopped(Activity activity) {  
                // 只有整个应用不在前台时才切换到后台状态
                if (!CommonFunction.isAppOnForeground() && isActive)  
                {  
                    // The isActive check makes a background transition fire once even when several
                    // activities stop in a row.
                    isActive = false;
                    ActivityLifecycleManager.this.changeToBackground();
                }  
            }  
            
            @Override  
            public void onActivityStarted(Activity activity) {  
            }  
            
            @Override  
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {  
            }  
            
            @Override  
            public void onActivityResumed(Activity activity) {  
                // Updated on every resume, including within the foreground; it becomes null when
                // the intent has no "lappID" extra.
                showingLAppID = activity.getIntent().getStringExtra("lappID");
                // 应用从后台回到前台
                if (!isActive)
                {
                    isActive = true;
                    ActivityLifecycleManager.this.changeToForeground();
                }
               
            }  
            
            @Override  
            public void onActivityPaused(Activity activity) {  
                // Cleared on every pause, so it is null between one activity's pause and the next
                // one's resume.
                showingLAppID = null;
            }  
            
            @Override  
            public void onActivityDestroyed(Activity activity) {  
            }  
            
            @Override  
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {  
            }  
        });
        
    }
    
    /**
     * Both transitions call the same handler; isActive is already updated at that point, so the
     * handler can tell the direction from it.
     */
    private void changeToForeground() {
        Log.w(TAG, "changeToForeground()");
        PresenceHandler.handleUserPresence();
    }
    
    private void changeToBackground() {
        Log.w(TAG, "changeToBackground()");
        PresenceHandler.handleUserPresence();
    }
}
