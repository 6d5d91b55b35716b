/*
 * Turns server JSON replies into Bundles, model objects and booleans for login, SIP settings,
 * groups, public accounts, app version and message sync. Most parsers first pass the reply to
 * getResultObject or getResultArray. These unwrap the "result" member when "status" is "0". When
 * the envelope instead carries "error_code", they may start a token refresh or broadcast a forced
 * logout, and then throw BaseException. Fields are read only when present and non-null, so absent
 * ones keep defaults of null, 0 or an empty string, and each parser catches and prints
 * JSONException and returns whatever it had built, often null. One instance is shared through
 * getInstance, and group list parsing writes a group list version into static state in
 * AppConstant.
 */
package com.galrazo.library.imp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galrazo.library.AppConstant;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.interfaces.IElggResultHandle;
import com.galrazo.library.model.AppVersion;
import com.galrazo.library.model.ChatLocationInfo;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.GroupMember;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.PublicAccount;
import com.galrazo.library.mqtt.MessageDecode;
import com.galrazo.library.utils.Base64Utils;
import com.galrazo.library.utils.LogUtils;
import com.galrazo.library.utils.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElggResultHandle implements IElggResultHandle {
	private static final String TAG = ElggResultHandle.class.getCanonicalName();
	private static ElggResultHandle elggresulthandle;

	/**
	 * Creates the instance on the first call and returns that same object on later calls. The
	 * object has no instance fields, so the parsers keep no state of their own apart from the
	 * static group version that the group list parser writes.
	 */
	public static ElggResultHandle getInstance() {
		if (elggresulthandle == null) {
			elggresulthandle = new ElggResultHandle();
		}
		return elggresulthandle;
	}

	@Override
	public Bundle analysisElggLoginResult(String json) throws BaseException {
		JSONObject result;
		Bundle bundle = null;
		try {

			// A null result here means the reply was null, unparsable, or had a non-zero status,
			// and the method then returns null rather than an empty Bundle. An error_code reply
			// never reaches this point because getResultObject throws for it.
			result = this.getResultObject(json);

			if (result != null) {
				String auth_token = null;
				String expires = null;
				String uid = null;
				String eid = null;
				String guid = null;
				String ldap_version = null;
				String mqtt_ip = null;
				String meeting_ip = null;
				String sip_ip = null;
				String offline_ip = null;
				String update_ip = null;
				String eguid = null;
				// The four version numbers default to 0 when the server omits them, so a caller
				// cannot tell an absent version from a real version 0.
				int lapp_version = 0;
				int group_version = 0;
				long book_version = 0;
				long role_version = 0;
				if (!result.isNull("auth_token")) {
					auth_token = result.getString("auth_token");
				}
				if (!result.isNull("expires")) {
					expires = result.getString("expires");
				}
				if (!result.isNull("uid")) {
					uid = result.getString("uid");
				}
				if (!result.isNull("eid")) {
					eid = result.getString("eid");
				}
				if (!result.isNull("guid")) {
					guid = result.getString("guid");
				}
				if (!result.isNull("ldap_version")) {
					ldap_version = result.getString("ldap_version");
				}
				if (!result.isNull("mqtt_ip")) {
					mqtt_ip = result.getString("mqtt_ip");
				}
				if (!result.isNull("meeting_ip")) {
					meeting_ip = result.getString("meeting_ip");
				}
				if (!result.isNull("sip_ip")) {
					sip_ip = result.getString("sip_ip");
				}
				if (!result.isNull("offline_ip")) {
					offline_ip = result.getString("offline_ip");
				}
				if (!result.isNull("update_ip")) {
					update_ip = result.getString("update_ip");
				}
				if (!result.isNull("eguid")) {
					eguid = result.getString("eguid");
					LogUtils.w("eguid", eguid + "");
				}
				if (!result.isNull("lapp_version")) {
					lapp_version = result.getInt("lapp_version");
					LogUtils.w("lapp_version", lapp_version + "");
				}
				if (!result.isNull("group_version")) {
					group_version = result.getInt("group_version");
				}
				if (!result.isNull("book_version")) {
					// book_version and role_version are read with getInt but stored with putLong,
					// so readers must fetch them with getLong, while lapp_version and
					// group_version are stored as ints.
					book_version = result.getInt("book_version");
				}
				if (!result.isNull("role_version")) {
					role_version = result.getInt("role_version");
				}

				// Bundle keys match the JSON field names one for one, and any missing string field
				// is stored as null under its key.
				bundle = new Bundle();
				bundle.putString("auth_token", auth_token);
				bundle.putString("expires", expires);
				bundle.putString("uid", uid);
				bundle.putString("eid", eid);
				bundle.putString("guid", guid);
				bundle.putString("ldap_version", ldap_version);
				bundle.putString("mqtt_ip", mqtt_ip);
				bundle.putString("meeting_ip", meeting_ip);
				bundle.putString("sip_ip", sip_ip);
				bundle.putString("offline_ip", offline_ip);
				bundle.putString("update_ip", update_ip);
				bundle.putString("eguid", eguid);
				bundle.putInt("lapp_version", lapp_version);
				bundle.putInt("group_version", group_version);
				bundle.putLong("book_version", book_version);
				bundle.putLong("role_version", role_version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}

	@Override
	public Bundle analysisGetSipInfoResult(String json) throws BaseException {
		JSONObject result;
		Bundle bundle = null;
		String sipNum = null;
		String prefix = null;
		String cornet = null;
		String number = null;
		String password = null;
		String serverUrl = null;
		String port = null;
		String skey = null;
		String sport = null;

		LogUtils.w(TAG, "analysisGetSipInfoResult()" + json);
		try {
			// Unlike the login parser, this one builds the Bundle even when result is null, so a
			// non-zero status yields a Bundle whose values are all null rather than a null Bundle;
			// only an early JSONException leaves it null.
			result = this.getResultObject(json);

			if (result != null) {
				if (!result.isNull("sip")) {
					sipNum = result.getString("sip");
				}
			}

			if (result != null) {
				if (!result.isNull("prefix")) {
					prefix = result.getString("prefix");
				}
			}

			if (result != null) {
				if (!result.isNull("cornet")) {
					cornet = result.getString("cornet");
				}
			}
			// Some server names are remapped in the Bundle: account is stored as number, address
			// as serverUrl and sip as sipNum.
			if (result != null) {
				if (!result.isNull("account")) {
					number = result.getString("account");
				}
			}
			if (result != null) {
				if (!result.isNull("password")) {
					password = result.getString("password");
				}
			}
			if (result != null) {
				if (!result.isNull("address")) {
					serverUrl = result.getString("address");
				}
			}
			if (result != null) {
				if (!result.isNull("port")) {
					port = result.getString("port");
				}
			}
			if (result != null) {
				if (!result.isNull("skey")) {
					skey = result.getString("skey");
				}
			}
			if (result != null) {
				if (!result.isNull("sport")) {
					sport = result.getString("sport");
				}
			}
			bundle = new Bundle();
			bundle.putString("sipNum", sipNum);
			bundle.putString("prefix", prefix);
			bundle.putString("cornet", cornet);
			bundle.putString("number", number);
			// 解密sip密码
			if (!TextUtils.isEmpty(password)) {
				// A null or empty password skips decoding and is stored unchanged, so the password
				// key can hold null or an empty string.
				password = decodeSipPassWord(password);
			}

			bundle.putString("password", password);
			bundle.putString("serverUrl", serverUrl);
			bundle.putString("port", port);
			bundle.putString("skey", skey);
			bundle.putString("sport", sport);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	@Override
	public List<Group> analysisGetGroupResult(String json) throws BaseException {
		JSONArray result;
		List<Group> groupArr = null;
		LogUtils.w(TAG, "analysisGetGroupResult()" + json);
		LogUtils.w("群组列表：analysisGetGroupResult", json + "");
		try {
			// A null array (non-zero status, missing result or unparsable reply) and an empty
			// array both make this method return null, not an empty list.
			result = this.getResultArray(json);
			if (result != null) {
				if (result != null && result.length() > 0) {
					groupArr = new ArrayList<Group>();
					for (int i = 0; i < result.length(); i++) {
						JSONObject groupObj = result.getJSONObject(i);
						String guid = null;
						String name = null;
						String iconPath = null;
						String desc = null;
						String ownerName = null;
						int memberCount = 0;
						int groupType = 0;
						int version = 0;
						if (!groupObj.isNull("guid")) {
							guid = groupObj.getString("guid");
						}
						if (!groupObj.isNull("name")) {
							name = groupObj.getString("name");
						}
						if (!groupObj.isNull("avatar_url")) {
							iconPath = groupObj.getString("avatar_url");
						}
						if (!groupObj.isNull("description")) {
							desc = groupObj.getString("description");
						}
						if (!groupObj.isNull("members")) {
							memberCount = groupObj.getInt("members");
						}
						if (!groupObj.isNull("type")) {
							groupType = groupObj.getInt("type");
						}
						if (!groupObj.isNull("owner_name")) {
							ownerName = groupObj.getString("owner_name");
						}

						if (!groupObj.isNull("version")) {
							version = groupObj.getInt("version");
						}
						// Any element with a non-zero group_version overwrites the shared static
						// AppConstant.GroupListVer.nativeGroupListVer, so with several such
						// elements the last one in array order wins; a value of 0 leaves the
						// stored version unchanged.
						if (!groupObj.isNull("group_version")) {
							if (groupObj.getInt("group_version") != 0) {
								AppConstant.GroupListVer.nativeGroupListVer = groupObj
										.getInt("group_version");
							}
						}
						// In this list reply "members" is the member count, and the eid slot is
						// passed as null; only analysisGetGroupInfo fills eid.
						Group group = new Group(guid, name, iconPath, desc,
								groupType, memberCount, ownerName, null, version);
						groupArr.add(group);
					}
					if (groupArr.size() > 0) {
						((ArrayList<Group>) groupArr).trimToSize();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupArr;
	}

	@Override
	public List<Group> analysisGetGroupsVersionResult(String json)
			throws BaseException {

		JSONArray result;
		List<Group> groupVerArr = null;
		try {
			result = this.getResultArray(json);
			if (result != null) {
				if (result != null && result.length() > 0) {
					groupVerArr = new ArrayList<Group>();
					for (int i = 0; i < result.length(); i++) {
						JSONObject groupObj = result.getJSONObject(i);
						if (groupObj != null) {
							// Entries lacking guid or version are skipped rather than defaulted,
							// so the list can be shorter than the array, and it is empty rather
							// than null when every entry is skipped.
							if (!groupObj.isNull("guid")
									&& !groupObj.isNull("version")) {
								groupVerArr.add(new Group(groupObj
										.getString("guid"), groupObj
										.getInt("version")));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupVerArr;
	}

	@Override
	public Bundle analysisCreateGroup(String json) throws BaseException {
		JSONObject result;
		Bundle bundle = null;
		LogUtils.w(TAG, "analysisCreateGroup()" + json);
		try {
			result = this.getResultObject(json);

			if (result != null) {
				int res = 0;
				String guid = null;
				// res becomes 1 only when success is exactly 1; any other value, or a missing
				// field, leaves it at 0.
				if (!result.isNull("success")) {
					if (result.getInt("success") == 1) {
						res = 1;
					}
				}
				if (!result.isNull("guid")) {
					guid = result.getString("guid");
				}

				bundle = new Bundle();
				bundle.putInt("success", res);
				bundle.putString("guid", guid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}

	@Override
	public Group analysisGetGroupInfo(String json, String groupId)
			throws BaseException {

		JSONObject result, member;
		ArrayList<GroupMember> members = null;
		Group group = null;

		LogUtils.w(TAG, "analysisGetGroupInfo()" + json);
		LogUtils.w("群组列表：analysisGetGroupInfo", json + "");
		try {
			// groupId comes from the caller, not from the reply, and is set on the Group and on
			// every GroupMember built below.
			result = this.getResultObject(json);
			if (result != null) {
				String eid = null;
				String name = null;
				String description = null;
				String owner_name = null;
				String avatar_url = null;
				int member_count = 0;
				int type = 0;
				int version = 0;
				if (!result.isNull("eid")) {
					eid = result.getString("eid");
				}
				if (!result.isNull("name")) {
					name = result.getString("name");
				}
				if (!result.isNull("description")) {
					description = result.getString("description");
				}
				if (!result.isNull("owner_name")) {
					owner_name = result.getString("owner_name");
				}
				if (!result.isNull("avatar_url")) {
					avatar_url = result.getString("avatar_url");
				}
				// Here the count comes from members_count while "members" holds the member array,
				// the reverse of the group list reply, where "members" is the count.
				if (!result.isNull("members_count")) {
					member_count = result.getInt("members_count");
				}
				if (!result.isNull("type")) {
					type = result.getInt("type");
				}
				if (!result.isNull("version")) {
					version = result.getInt("version");
				}
				// When "members" is absent the Group gets a null member list, not an empty one.
				if (!result.isNull("members")) {
					JSONArray membersArr = result.getJSONArray("members");
					members = new ArrayList<GroupMember>();
					for (int i = 0; i < membersArr.length(); i++) {
						member = membersArr.getJSONObject(i);
						if (member != null) {
							String userName = null;
							String uid = null;
							String sip = null;
							String mobile = null;
							String member_name = null;
							int memberType = 0;
							if (!member.isNull("name")) {
								userName = member.getString("name");
							}
							if (!member.isNull("uid")) {
								uid = member.getString("uid");
							}
							if (!member.isNull("sip")) {
								sip = member.getString("sip");
							}
							if (!member.isNull("mobile")) {
								mobile = member.getString("mobile");
							}
							if (!member.isNull("member_name")) {
								member_name = member.getString("member_name");
							}
							// A member is marked type 1 when its name equals the group's
							// owner_name; all others stay 0. For example, with owner_name "A", the
							// member named "A" becomes type 1, and two members both named "A"
							// would both be marked.
							if (owner_name != null) {
								if (owner_name.equals(userName)) {
									memberType = 1;
								}
							}

							GroupMember groupMember = new GroupMember(groupId,
									uid, memberType, userName, sip, mobile,
									member_name);
							members.add(groupMember);
						}
					}
					if (members != null) {
						members.trimToSize();
					}
				}
				group = new Group(groupId, name, avatar_url, description, type,
						member_count, owner_name, eid, version);
				group.setMembers(members);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	@Override
	public List<PublicAccount> analysisGetPAList(String json)
			throws BaseException {
		JSONArray result;
		List<PublicAccount> publicAccountArr = null;
		try {
			// Each array element becomes a PublicAccount built from uid, name, avatar_url and
			// description; a missing or empty array returns null.
			result = this.getResultArray(json);
			if (result != null) {
				if (result != null && result.length() > 0) {
					publicAccountArr = new ArrayList<PublicAccount>();
					for (int i = 0; i < result.length(); i++) {
						JSONObject publicAccountObj = result.getJSONObject(i);
						String uid = null;
						String name = null;
						String iconPath = null;
						String desc = null;
						if (!publicAccountObj.isNull("uid")) {
							uid = publicAccountObj.getString("uid");
						}
						if (!publicAccountObj.isNull("name")) {
							name = publicAccountObj.getString("name");
						}
						if (!publicAccountObj.isNull("avatar_url")) {
							iconPath = publicAccountObj.getString("avatar_url");
						}
						if (!publicAccountObj.isNull("description")) {
							desc = publicAccountObj.getString("description");
						}
						PublicAccount publicAccount = new PublicAccount(uid,
								name, iconPath, desc);
						publicAccountArr.add(publicAccount);
					}
					if (publicAccountArr.size() > 0) {
						((ArrayList<PublicAccount>) publicAccountArr)
								.trimToSize();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publicAccountArr;
	}

	@Override
	public List<PublicAccount> analysisSearchPAList(String json)
			throws BaseException {
		JSONArray result;
		List<PublicAccount> publicAccountArr = null;
		try {
			// Parses search replies exactly as analysisGetPAList parses the followed list, so a
			// change to the reply format applies to both methods.
			result = this.getResultArray(json);
			if (result != null) {
				if (result != null && result.length() > 0) {
					publicAccountArr = new ArrayList<PublicAccount>();
					for (int i = 0; i < result.length(); i++) {
						JSONObject publicAccountObj = result.getJSONObject(i);
						String uid = null;
						String name = null;
						String iconPath = null;
						String desc = null;
						if (!publicAccountObj.isNull("uid")) {
							uid = publicAccountObj.getString("uid");
						}
						if (!publicAccountObj.isNull("name")) {
							name = publicAccountObj.getString("name");
						}
						if (!publicAccountObj.isNull("avatar_url")) {
							iconPath = publicAccountObj.getString("avatar_url");
						}
						if (!publicAccountObj.isNull("description")) {
							desc = publicAccountObj.getString("description");
						}
						PublicAccount publicAccount = new PublicAccount(uid,
								name, iconPath, desc);
						publicAccountArr.add(publicAccount);
					}
					if (publicAccountArr.size() > 0) {
						((ArrayList<PublicAccount>) publicAccountArr)
								.trimToSize();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publicAccountArr;
	}

	@Override
	public boolean analysisCheckIsAttentionPA(String json) throws BaseException {
		JSONObject result;
		boolean isAttention = false;
		try {
			result = this.getResultObject(json);

			// A null result (non-zero status or unparsable reply) or a missing flag throws a plain
			// BaseException instead of returning false, so an unknown answer is reported as an
			// error rather than as not following.
			if (result == null || result.isNull("flag")) {
				throw new BaseException();
			}
			// Only flag 1 means following; 0 or any other integer gives false.
			if (result.getInt("flag") == 1) {
				isAttention = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isAttention;
	}

	@Override
	public boolean analysisAttentionPA(String json) throws BaseException {

		JSONObject result;
		boolean res = false;
		try {
			result = this.getResultObject(json);

			// As with the flag check, a missing result or missing success throws rather than
			// returning false, and only success equal to 1 yields true.
			if (result == null || result.isNull("success")) {
				throw new BaseException();
			}
			if (result.getInt("success") == 1) {
				res = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	@Override
	public boolean analysisCancelAttentionPA(String json) throws BaseException {

		JSONObject result;
		LogUtils.w("analysisCancelAttentionPA", json);
		boolean res = false;
		try {
			result = this.getResultObject(json);

			if (result == null || result.isNull("success")) {
				throw new BaseException();
			}
			// Here success is read with getBoolean, which accepts a JSON boolean or the strings
			// "true" and "false"; a numeric 1 makes it throw JSONException, which is caught below
			// and leaves res false.
			res = result.getBoolean("success");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	@Override
	public AppVersion analysisGetAppVersion(String json) {

		JSONObject result;
		LogUtils.w("analysisGetAppVersion", json);
		AppVersion appVersion = null;
		try {
			// This reply is parsed directly, without the status/result envelope or error_code
			// handling, so the version fields must sit at the top level; missing strings default
			// to empty and numbers to 0.
			result = new JSONObject(json);

			if (result != null) {
				int version = 0;
				String description = "";
				String apkUrl = "";
				int enforcedVersion = 0;
				if (!result.isNull("version")) {
					version = result.getInt("version");
				}
				if (!result.isNull("description")) {
					description = result.getString("description");
				}
				if (!result.isNull("apk_url")) {
					apkUrl = result.getString("apk_url");
				}
				if (!result.isNull("enforced_version")) {
					enforcedVersion = result.getInt("enforced_version");
				}
				appVersion = new AppVersion(version, apkUrl, description,
						enforcedVersion);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return appVersion;
	}

	/**
	 * 分析通用的返回json是否成功 如果result中有success 并等于1 就返回true 否则返回false
	 * 
	 * @param json
	 * @return 是否成功
	 * @throws BaseException
	 */
	public boolean analysisNormalResult(String json) throws BaseException {
		JSONObject result;
		boolean res = false;
		try {
			result = this.getResultObject(json);
			// Errors signalled by error_code propagate as BaseException from getResultObject; a
			// non-zero status, a missing success, or any value other than 1 returns false.
			if (result != null) {
				if (!result.isNull("success")) {
					if (result.getInt("success") == 1) {
						res = true;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 解析json对象
	 * 
	 * @param json
	 * @return
	 * @throws BaseException
	 */
	@Override
	public JSONObject getResultObject(String json) throws BaseException {
		LogUtils.w("getResultObject", json + "");

		JSONObject jsonObj = null, result = null;
		if (json != null) {
			try {

				// For {"status":"0","result":{"a":1}} the inner object is returned. {"status":"2"}
				// returns null without throwing. {"error_code":10103,"error":"x"} sends the logout
				// broadcast and throws BaseException(10103,"x"). Because status is read with
				// getString, a numeric 0 also matches "0".
				jsonObj = new JSONObject(json);
				if (jsonObj != null) {

					// error_code is checked only when status is absent or null, so a reply
					// carrying both fields is decided by status alone.
					if (!jsonObj.isNull("status")) {
						if (jsonObj.getString("status").equals("0")) {
							if (!jsonObj.isNull("result")) {
								result = jsonObj.getJSONObject("result");
							}
						}
					} else if (!jsonObj.isNull("error_code")) {
						if (jsonObj.getInt("error_code") == 10106) {
							// 自动登录
							new Thread() {
								public void run() {
									if (LibApplication.loginControler != null) {
										LibApplication.loginControler
												.getNewToken();
									}
								}
							}.start();
						}
						// 10103错误为用户未登录！此时需要登出重新进行登录
						else if (jsonObj.getInt("error_code") == 10103) {
							// The ACTION_USERLOGOUTMUSTSUCCESS broadcast goes out through the
							// application context before the exception is thrown, so receivers get
							// it whether or not the caller handles the exception.
							Intent intent = new Intent(
									LibApplication.ACTION_USERLOGOUTMUSTSUCCESS);
							LibApplication.getContext().sendBroadcast(intent);
						}

						// Both branches throw, so after an error_code reply this method never
						// returns normally; the message text is passed only when an error field is
						// present.
						if (!jsonObj.isNull("error")) {
							throw new BaseException(
									jsonObj.getInt("error_code"),
									jsonObj.getString("error"));
						} else {
							throw new BaseException(
									jsonObj.getInt("error_code"));
						}
					}
				}
			} catch (JSONException e) {
				// A malformed string is printed and swallowed, giving null, which the parsers
				// above treat the same way as a non-zero status.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 解析json数组
	 * 
	 * @param json
	 * @return
	 * @throws BaseException
	 */
	@Override
	public JSONArray getResultArray(String json) throws BaseException {
		JSONObject jsonObj = null;
		JSONArray result = null;
		// Envelope handling matches getResultObject except that result must be an array, and a
		// 10106 code starts a token refresh only when LibApplication.userInfo exists and has both
		// a non-null name and password.
		if (json != null) {
			try {
				jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					if (!jsonObj.isNull("status")) {
						if (jsonObj.getString("status").equals("0")) {
							if (!jsonObj.isNull("result")) {
								// If result is an object rather than an array, getJSONArray throws
								// JSONException, which is caught below, so null is returned.
								result = jsonObj.getJSONArray("result");
							}
						}
					} else if (!jsonObj.isNull("error_code")) {
						if (jsonObj.getInt("error_code") == 10106) {
							if (LibApplication.userInfo != null) {
								if (LibApplication.userInfo.getName() != null
										&& LibApplication.userInfo
												.getPassWord() != null) {
									// 自动登录
									new Thread() {
										public void run() {
											if (LibApplication.loginControler != null) {
												LibApplication.loginControler
														.getNewToken();
											}

										}
									}.start();
								}
							}
						} else if (jsonObj.getInt("error_code") == 10103) {
							Intent intent = new Intent(
									LibApplication.ACTION_USERLOGOUTMUSTSUCCESS);
							LibApplication.getContext().sendBroadcast(intent);
						}

						if (!jsonObj.isNull("error")) {
							throw new BaseException(
									jsonObj.getInt("error_code"),
									jsonObj.getString("error"));
						} else {
							throw new BaseException(
									jsonObj.getInt("error_code"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 解密密码
	private static String decodeSipPassWord(String password) {
		// Base64-decodes the stored text and then decrypts the resulting bytes with RC4 under the
		// fixed key string given here, so the server value must be Base64-encoded RC4 ciphertext.
		return RC4Utils.decry_RC4(Base64Utils.decode(password),
				"YOUR_SIP_RC4_KEY");
	}

	@Override
	public boolean analysisInviteJoinGroup(String json) throws BaseException {
		// This and the other group-action and send-message parsers that follow all delegate to
		// analysisNormalResult, so each returns true only for success equal to 1 and throws on
		// error_code replies.
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisLeaveGroup(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisRemoveGroup(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisForceLeaveGroup(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisTransferOwnerGroup(String json)
			throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisUploadGroupAvator(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisModifyGroupInfo(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisJoinGroup(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisRefuseJoinGroup(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public boolean analysisSendMessage(String json) throws BaseException {
		return this.analysisNormalResult(json);
	}

	@Override
	public void analysisGetOfficeLineMsgList(String json)
			throws BaseException {
		LogUtils.e("analysisGetOfficeLineMsgList：" + json);
		// Null or empty input returns at once. Otherwise the session array is walked down to each
		// message content item without the status envelope, and a JSONException at any depth stops
		// the walk and is printed.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject js = new JSONObject(json);
				if (js != null) {
					if (!js.isNull("session")) {
						JSONArray ja = js.getJSONArray("session");
						if (ja != null && ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								if (jo != null) {
									// 会话id
									if (!jo.isNull("seid")) 
										 jo.getString("seid");
									// 未读消息条数
									if (!jo.isNull("unread")) 
										jo.getInt("unread");
									// 会话列表
									if (!jo.isNull("msg")) {
										JSONArray jaa = jo.getJSONArray("msg");
										if(jaa != null && jaa.length() > 0){
											for(int j = 0; j < jaa.length(); j++){
												JSONObject joo = jaa.getJSONObject(j);
												//客户端接收时间戳
												if (!joo.isNull("tsc")) 
													joo.getLong("tsc");
												//协议服务器时间戳
												if (!joo.isNull("tss")) 
													joo.getLong("tss");
												//发送端账号ID
												if (!joo.isNull("suid")) 
													joo.getString("suid");
												//接收端账号ID
												if (!joo.isNull("reuid")) 
													joo.getString("reuid");
												//消息类型
												if (!joo.isNull("ty")) 
													joo.getInt("ty");
												//内容主体
												if (!joo.isNull("con")) {
													JSONArray con = joo.getJSONArray("con");
													if(con != null &&con.length() > 0){
														for(int z = 0; z < con.length(); z++){
															JSONObject nn = con.getJSONObject(z);
															//内容类型
															if(!nn.isNull("ty")){
																nn.getInt("ty");
															}
															//内容数据
															if(!nn.isNull("co")){
																nn.getString("co");
															}
															//文件名
															if(!nn.isNull("fn")){
																nn.getString("fn");
															}
															//文件大小
															if(!nn.isNull("si")){
																nn.getString("si");
															}
															//经、纬度
															if(!nn.isNull("longitude") && !nn.isNull("latitude")){
																nn.getDouble("latitude");
																nn.getDouble("longitude");
															}
															//标注名称
															if(!nn.isNull("geosymbol")){
																nn.getString("geosymbol");	
															}
															//地理详细信息
															if(!nn.isNull("geolocations")){
																nn.getString("geolocations");	
															}
															//缩略图url
															if(!nn.isNull("th")){
																nn.getString("th");
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}



	@Override
	public Bundle analysisGetSyncMessage(String json) throws BaseException {
		LogUtils.e("analysisGetSyncMessage："+json);
		// Null or empty input returns null instead of a Bundle. Any other input yields a Bundle
		// carrying isSuccess, isAll, lastmid_tss and lastmid_tsc, plus imList when parsing
		// finishes.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Bundle bundle = new Bundle();
		ArrayList<IM> imArr = new ArrayList<IM>();
		// 判断是全量同步还是增量同步标志
		boolean isAll = true;
		// 判断服务器返回数据正确与否标志
		boolean isSuccess = false;
		// 增量同步标志时间搓
		long lastmid_tss = 0;
		long lastmid_tsc = 0;
		try {
			JSONObject js = new JSONObject(json);
			if (js != null) {
				// 头部Status
				if (!js.isNull("status")) {
					JSONObject status = js.getJSONObject("status");
					if (status != null) {
						if (!status.isNull("res")) {
							// A res of 0 keeps full sync. A res of 1 switches to incremental sync
							// and reads lastmid. Any other res leaves isAll true and both
							// timestamps at 0.
							if (status.getInt("res") == 0) {
								isAll = true;
							} else if (status.getInt("res") == 1) {
								isAll = false;
								if (!status.isNull("lastmid")) {
									JSONArray arr = status.getJSONArray("lastmid");
									// 增量同步
									if (arr != null && arr.length() > 0) {
										// Each lastmid entry overwrites the pair, so with several
										// entries the last non-null tss and tsc are kept, and they
										// may come from different entries.
										for (int x = 0; x < arr.length(); x++) {
											JSONObject m = arr.getJSONObject(x);
											if (m != null) {
												// 时间戳
												if (!m.isNull("tss")) 
													lastmid_tss = m.getLong("tss");
												// 通信时间戳
												if (!m.isNull("tsc")) 
													lastmid_tsc = m.getLong("tsc");
											}
										}
									}
								}
							}
						}
					}
				}
				if (!js.isNull("session")) {
					JSONArray ja = js.getJSONArray("session");
					if (ja != null && ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							if (jo != null) {
								// 会话id
								if (!jo.isNull("seid")) 
									 jo.getString("seid");
								// 会话列表
								if (!jo.isNull("msg")) {
									// isSuccess turns true as soon as any session has a msg field,
									// even an empty array, and stays false when no session carries
									// one.
									isSuccess = true;
									JSONArray jaa = jo.getJSONArray("msg");
									if (jaa != null && jaa.length() > 0) {
										for (int j = 0; j < jaa.length(); j++) {
											JSONObject joo = jaa.getJSONObject(j);
											if (joo != null) {
												IM theIM = new IM();
												long tsc = 0;// 客户端接收时间戳
												long tss = 0;// 协议服务器时间戳
												String suid = null; // 发送端账号ID
												String reuid = null; // 接收端账号ID
												int ty = 0; // 消息类型
												// 客户端接收时间戳
												if (!joo.isNull("tsc")) 
													tsc = joo.getLong("tsc");
												// 协议服务器时间戳
												if (!joo.isNull("tss")) 
													tss = joo.getLong("tss");
												// 发送端账号ID
												if (!joo.isNull("suid")) 
													suid = joo.getString("suid");
												// 接收端账号ID
												if (!joo.isNull("reuid")) 
													reuid = joo.getString("reuid");
												// 消息类型
												if (!joo.isNull("ty")) 
													ty = joo.getInt("ty");

												theIM.setTsc(tsc);
												theIM.setTss(tss);
												theIM.setSender(suid);
												theIM.setReceiver(reuid);
												// A ty of 1, 2 or 3 maps to personal, group or
												// public; 0, a missing field, or any other value
												// falls back to personal.
												if (ty == 1) {
													theIM.setMessagetype(IM.TYPE_PERSONAL);
												} else if (ty == 2) {
													theIM.setMessagetype(IM.TYPE_GROUP);
												} else if (ty == 3) {
													theIM.setMessagetype(IM.TYPE_PUBLIC);
												} else {
													theIM.setMessagetype(IM.TYPE_PERSONAL);
												}
												// 内容主体
												if (!joo.isNull("con")) {
													JSONArray con = joo.getJSONArray("con");
													if (con != null && con.length() > 0) {
														List<IMContent> imContentArr = new ArrayList<IMContent>();
														for (int z = 0; z < con
																.length(); z++) {
															JSONObject nn = con
																	.getJSONObject(z);
															if (nn != null) {
																IMContent imContent = new IMContent();
																// 内容类型
																int ty_con = 0;
																String co = null;
																String fn = null;
																String si = null;// 文件大小
																String or = null;// 原图路径
																double longitude = -1;// 经度
																double latitude = -1;// 纬度
																String geosymbol = null;// 标注名称
																String geolocations = null;//地理详细范围
																String th = null;// 缩略图路径
																String from = null;//消息来自哪个终端
																// The raw ty is translated by
																// MessageDecode.getContentTypeByTy, and the switch
																// below works on the translated value, not the raw
																// one.
																if (!nn.isNull("ty")) 
																	ty_con = MessageDecode.getContentTypeByTy(nn.getInt("ty"));
																// 文字内容，
																if (!nn.isNull("co")) 
																	co = nn.getString("co");
																// 文件名
																if (!nn.isNull("fn")) 
																	fn = nn.getString("fn");
																// 文件大小
																if (!nn.isNull("si")) 
																	si = nn.getString("si");
																// 经、纬度
																if (!nn.isNull("longitude")  && !nn.isNull("latitude")) {
																	// The coordinates are read only when both are
																	// present; otherwise both keep the value -1.
																	latitude = nn.getDouble("latitude");
																	longitude = nn.getDouble("longitude");
																}
																// 标注名称
																if (!nn.isNull("geosymbol")) 
																	geosymbol = nn.getString("geosymbol");
																// 地理详细信息
																if (!nn.isNull("geolocations")) 
																	geolocations = nn.getString("geolocations");
																// 缩略图url
																if (!nn.isNull("th")) 
																	th = nn.getString("th");
																// 原图url
																if (!nn.isNull("or")) 
																	or = nn.getString("or");
																//消息来源于哪个客户端
																if(!nn.isNull("from"))
																	from = nn.getString("from");
																// Translated types with no case in the switch, such
																// as 6 or 8, keep only their content type and get no
																// text, link or size.
																imContent
																		.setContentType(ty_con);
																// 根据内容类型填充结构体资源
																switch (ty_con) {
																// 文本
																case 0:
																	imContent.setText(co);
																	break;
																// 图片
																case 1:
																	imContent.setLink(co);
																	imContent.setThumUrl(th);
																	imContent.setOriUrl(or);
																	break;
																// 语音
																case 2:
																	imContent.setLink(co);
																	// si must be a decimal integer string.
																	// Integer.parseInt throws NumberFormatException for
																	// anything else, and the JSONException handler does
																	// not catch that.
																	if (!TextUtils.isEmpty(si)) {
																		imContent.setLength(Integer
																				.parseInt(si));
																	} else {
																		imContent.setLength(0);
																	}
																	break;
																// 文件
																case 3:
																case 4:
																case 5:
																	imContent.setLink(co);
																	imContent.setContentName(fn);
																	if (!TextUtils.isEmpty(si)) {
																		imContent.setContentSize(Integer
																				.parseInt(si));
																	} else {
																		imContent.setLength(0);
																	}
																	break;
																// 表情
																case 7:
																	imContent.setText(co);
																	break;
																// 位置
																case 9:
																	// Location content stores the whole content object
																	// as JSON text, and also a ChatLocationInfo built
																	// from the coordinates, geolocations, th and
																	// geosymbol in that argument order.
																	imContent.setText(nn.toString());
																	imContent.setLocInfo(new ChatLocationInfo(
																			longitude, latitude,
																					geolocations,
																					th, geosymbol));
																	break;
																// 集群通信的文本内容
																case 10:
																	imContent.setText(co);
																	// Type 10 also records the from value, which is null
																	// when the item has no from field.
																	imContent.setFileReceiveFromTerminal(from);	
																	
																	break;
																} // end switch(ty)
																// 添加到内容列表
																imContentArr
																		.add(imContent);
															} // end if
														} // end for
														// 添加到IM中
														theIM.setContent(imContentArr);
														// 标记为未播放
														theIM.setIsplay(false);
														// 标记为已读
														theIM.setIsread(true);
													} // end if
												} // end if
												if (imArr == null) {
													imArr = new ArrayList<IM>();
												}
												// An IM is added even when con is missing or empty;
												// such an IM has no content list set and keeps the
												// IM defaults for its play and read state.
												imArr.add(theIM);
											} // end if
										} // end for
									} // end if
								} // end if
							} // end if
						} // end for
					} // end if
				} // end if
			} // end if

		} catch (JSONException e) {
			// On a JSONException the flags and timestamps read so far are returned without an
			// imList key, so messages parsed before the failure are not included.
			bundle.putBoolean("isSuccess", isSuccess);
			bundle.putBoolean("isAll", isAll);
			// 增量同步前一次同步标志时间搓
			bundle.putLong("lastmid_tss", lastmid_tss);
			bundle.putLong("lastmid_tsc", lastmid_tsc);
			return bundle;
		}

		if (imArr != null) {
			// putParcelableArrayList requires IM to be Parcelable, so readers fetch the list with
			// getParcelableArrayList under the key imList.
			bundle.putParcelableArrayList("imList", imArr);
		}
		bundle.putBoolean("isSuccess", isSuccess);
		bundle.putBoolean("isAll", isAll);
		// 增量同步前一次同步标志时间搓
		bundle.putLong("lastmid_tss", lastmid_tss);
		bundle.putLong("lastmid_tsc", lastmid_tsc);

		return bundle;
	}
}
