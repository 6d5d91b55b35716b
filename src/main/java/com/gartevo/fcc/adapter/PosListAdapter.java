/*
 * Base for contact-list adapters: keeps the context and the owning list view for subclasses, plus
 * a map keyed by uid that subclasses can use to track icon requests.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.gartevo.fcc.utils.view.GeneralContactsListView;

import java.util.HashMap;
import java.util.Map;

/**
 * 联系人列表适配器的基类：记下已经请求过头像的uid，避免重复请求。
 */
public abstract class PosListAdapter extends BaseAdapter {

	protected Context context;
	protected Map<String, Boolean> iconRequstMap = new HashMap<String, Boolean>();
	private GeneralContactsListView contactsListView;

	public PosListAdapter(Context context, GeneralContactsListView contactsListView) {
		this.context = context;
		this.contactsListView = contactsListView;
	}

	/** 头像ImageView的tag：头像取得后按uid找到对应的行 */
	protected String getIconTag(String uid) {
		// The mapping is identity: the tag string is the uid unchanged.
		return uid;
	}

	public GeneralContactsListView getContactsListView() {
		return contactsListView;
	}
}
