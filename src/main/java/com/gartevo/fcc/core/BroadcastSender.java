/*
 * Broadcasts the contacts-update action with an isUpdateOrg boolean extra, and does nothing while
 * the application context is unavailable.
 */
package com.gartevo.fcc.core;

import android.content.Intent;

public class BroadcastSender {
    public static void sendActionContactsUpdate(boolean isUpdateOrg) {
        if (MyApp.getContext() != null) {
            Intent intent = new Intent(MyApp.ACTION_UPDATE_CONTACTS);
            intent.putExtra("isUpdateOrg", isUpdateOrg);
            MyApp.getContext().sendBroadcast(intent);
        }
    }
    
}
