/*
 * Application subclass that stores itself and its application Context in static fields during
 * onCreate, so getInstance and getContext return null until that has run. It also keeps session
 * state in static fields: the current user, the login controller and the prefix. The contact
 * attribute list, by contrast, belongs to the instance.
 */
package com.galrazo.library;

import android.app.Application;
import android.content.Context;

import com.galrazo.library.interfaces.ILoginControler;
import com.galrazo.library.model.ContactsAttr;
import com.galrazo.library.model.UserInfo;

import java.util.List;

/**
 * 库的 Application：当前用户、登录控制与全局 Context。程序的 Application 继承它，
 * 这些静态成员在两个名字下是同一个值。
 */
public class LibApplication extends Application {
	public static final String ACTION_USERLOGOUTMUSTSUCCESS = "com.galrazo.library.ACTION_USERLOGOUTMUSTSUCCESS";

	/**
	 * volatile so that a user written on one thread is seen by request threads;
	 * ElggControler.token() reads it from worker threads.
	 */
	public static volatile UserInfo userInfo;
	public static ILoginControler loginControler;
	/** 分机号前缀 */
	public static String centrexPrefix;

	private static LibApplication instance;
	private static Context context;

	/** 通讯录属性显示配置（登录后设置） */
	private List<ContactsAttr> attrList;

	@Override
	public void onCreate() {
		// The platform requires super.onCreate(); the statics are set right after it, before any
		// other component can ask for them.
		super.onCreate();
		instance = this;
		context = getApplicationContext();
	}

	public static LibApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public List<ContactsAttr> getAttrList() {
		return attrList;
	}

	public void setAttrList(List<ContactsAttr> attrList) {
		this.attrList = attrList;
	}
}
