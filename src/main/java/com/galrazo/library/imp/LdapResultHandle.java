/*
 * Maps LDAP-side replies (organizations, contacts, attributes, light apps, tabs, conferences) onto
 * model objects. Opening the envelope is left to ElggResultHandle's getResultObject and
 * getResultArray, which can throw BaseException; only the inner result is read here. List methods
 * return an empty list when the array is absent. Object methods return null, false or a zeroed
 * Bundle when the result object is null.
 */
package com.galrazo.library.imp;

import android.os.Bundle;

import com.galrazo.library.BaseException;
import com.galrazo.library.interfaces.IldapResultHandle;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.ContactsAttr;
import com.galrazo.library.model.LAppModel;
import com.galrazo.library.model.LightAppTabModel;
import com.galrazo.library.model.Organization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IldapResultHandle的实现；外层status/error_code由ElggResultHandle解析。
 */
public class LdapResultHandle implements IldapResultHandle {
	private static LdapResultHandle instance;

	public static synchronized LdapResultHandle getInstance() {
		if (instance == null) {
			instance = new LdapResultHandle();
		}
		return instance;
	}

	/**
	 * Both helpers go to the ElggResultHandle singleton; every caller here checks the returned
	 * value for null.
	 */
	private static JSONObject object(String json) throws BaseException {
		return ElggResultHandle.getInstance().getResultObject(json);
	}

	private static JSONArray array(String json) throws BaseException {
		return ElggResultHandle.getInstance().getResultArray(json);
	}

	@Override
	public boolean analysisUpdateUserInfo(String json) throws BaseException {
		// Uses the same success == 1 test as analysisNormal.
		return analysisNormal(json);
	}

	@Override
	public boolean analysisSetWXFlag(String json) throws BaseException {
		return analysisNormal(json);
	}

	@Override
	public boolean analysisNormal(String json) throws BaseException {
		JSONObject result = object(json);
		// Only exactly 1 counts: a missing key reads as 0, and a null result also gives false.
		return result != null && result.optInt("success") == 1;
	}

	@Override
	public List<Organization> analysisGetOrganization(String json) throws BaseException {
		List<Organization> list = new ArrayList<Organization>();
		JSONArray result = array(json);
		// A null array gives an empty list, never null.
		for (int i = 0; result != null && i < result.length(); i++) {
			JSONObject o = result.optJSONObject(i);
			// A missing parent_id becomes "0", so that entry is treated as a root department.
			list.add(new Organization(o.optString("id"), o.optString("name"), o.optString("description"),
					o.optString("parent_id", "0"), o.optString("sort"), o.optString("version")));
		}
		return list;
	}

	@Override
	public List<Contacts> analysisGetContacts(String json) throws BaseException {
		List<Contacts> list = new ArrayList<Contacts>();
		JSONArray result = array(json);
		for (int i = 0; result != null && i < result.length(); i++) {
			// Shares the field mapping in toContacts with analysisGetPersonContact.
			list.add(toContacts(result.optJSONObject(i)));
		}
		return list;
	}

	@Override
	public Contacts analysisGetPersonContact(String json) throws BaseException {
		JSONObject result = object(json);
		// A null result gives null rather than an exception.
		return result == null ? null : toContacts(result);
	}

	/**
	 * Several JSON keys map to differently named fields: cornet to the short number, position to
	 * business, signature to sign, dutype to employee type. Absent strings become "" and an absent
	 * wxflag becomes 0.
	 */
	private static Contacts toContacts(JSONObject o) {
		Contacts c = new Contacts(o.optString("uid"), o.optString("org_id"), o.optString("name"));
		c.setMobileNum(o.optString("mobile"));
		c.setShortNum(o.optString("cornet"));
		c.setCentrexShortNum(o.optString("centrex"));
		c.setSipNum(o.optString("sip"));
		c.setEmail(o.optString("email"));
		c.setBusiness(o.optString("position"));
		c.setSign(o.optString("signature"));
		c.setIconUrl(o.optString("avatar_url"));
		c.setPinyin(o.optString("pinyin"));
		c.setInitial(o.optString("initial"));
		c.setEmployeeType(o.optString("dutype"));
		c.setSortLevel(o.optString("sort"));
		c.setWxflag(o.optInt("wxflag"));
		c.setVersion(o.optString("version"));
		return c;
	}

	@Override
	public List<ContactsAttr> analysisGetContactsAttr(String json) throws BaseException {
		List<ContactsAttr> list = new ArrayList<ContactsAttr>();
		JSONArray result = array(json);
		for (int i = 0; result != null && i < result.length(); i++) {
			JSONObject o = result.optJSONObject(i);
			// The int attributes read as 0 when absent; for example, a missing display gives 0.
			list.add(new ContactsAttr(o.optString("name"), o.optString("key"), o.optInt("display"), o
					.optInt("expand"), o.optInt("sortlevel"), o.optInt("expand_attr_id")));
		}
		return list;
	}

	@Override
	public List<LAppModel> analysisGetLightAppList(String json) throws BaseException {
		JSONObject result = object(json);
		// A null result gives null, while a result without apps gives an empty list, so callers
		// can tell the two apart.
		if (result == null) {
			return null;
		}
		List<LAppModel> list = new ArrayList<LAppModel>();
		JSONArray apps = result.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject o = apps.optJSONObject(i);
			LAppModel m = new LAppModel(o.optString("id"), o.optString("name"), o.optString("desc"), o
					.optInt("res_type"), o.optString("icon_url"), o.optInt("call_type"), o.optString("url"), o
					.optString("api_key"), o.optInt("version"), o.optInt("apk_version"));
			list.add(m);
		}
		return list;
	}

	@Override
	public HashMap<String, LightAppTabModel> analysisGetLightAppTabs(String json) throws BaseException {
		JSONObject result = object(json);
		if (result == null) {
			return null;
		}
		HashMap<String, LightAppTabModel> map = new HashMap<String, LightAppTabModel>();
		JSONArray tabs = result.optJSONArray("tabs");
		for (int i = 0; tabs != null && i < tabs.length(); i++) {
			JSONObject o = tabs.optJSONObject(i);
			// The map key is the decimal text of id: id 2 is stored under "2", and a missing id
			// becomes "0". A later tab with the same id replaces the earlier one.
			int id = o.optInt("id");
			// columns defaults to 3 when absent.
			map.put(String.valueOf(id), new LightAppTabModel(id, o.optString("name"), o.optString("icon_url"), o
					.optString("icon_url_selected"), o.optString("icon_url_high"), o
					.optString("icon_url_selected_high"), o.optInt("columns", 3)));
		}
		return map;
	}

	@Override
	public Bundle analysisCreateConference(String json) throws BaseException {
		JSONObject result = object(json);
		Bundle bundle = new Bundle();
		// The Bundle is always returned; success is 0 when there is no result, and mid and
		// confName are added only when a result exists.
		bundle.putInt("success", result == null ? 0 : result.optInt("success"));
		if (result != null) {
			bundle.putString("mid", result.optString("mid"));
			bundle.putString("confName", result.optString("conf_name"));
		}
		return bundle;
	}
}
