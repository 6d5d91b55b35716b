/*
 * Reloads the organization contacts in the background when started while logged in. It first
 * broadcasts a start action, then runs LDAPControler.syncLoadOrganization on the shared pool.
 * Success is reported through BroadcastSender and failure through ACTION_OUTSYN_CONTACTS.
 */
package com.gartevo.fcc.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;

/**
 * 后台从服务器刷新通讯录：成功广播ACTION_UPDATE_CONTACTS，失败广播ACTION_OUTSYN_CONTACTS。
 */
public class LocationContactUndateService extends Service {

	/**
	 * Volatile because the worker thread clears it while onStartCommand reads it on the main
	 * thread.
	 */
	private volatile boolean isUpdating = false;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A request that arrives during a sync is dropped, not queued.
		if (!isUpdating && LoginControler.checkIsElggLogin()) {
			isUpdating = true;
			sendBroadcast(new Intent(MyApp.ACTION_START_UPDATE_CONTACTS));
			MyApp.GLOABLE_ASYNC_TASK_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						LDAPControler.getInstance().syncLoadOrganization();
						BroadcastSender.sendActionContactsUpdate(true);
					} catch (Exception e) {
						e.printStackTrace();
						sendBroadcast(new Intent(MyApp.ACTION_OUTSYN_CONTACTS));
					} finally {
						isUpdating = false;
						// stopSelf(startId) stops the service only if no newer start request has
						// arrived since this one.
						stopSelf(startId);
					}
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
