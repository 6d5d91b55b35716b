/*
 * Builds the JSON replies sent back to the web page for each native call. Every public method
 * passes its values to callback(). callback() takes the name from the original request text, sets
 * result to success or failure, fills data from alternating key and value arguments, and escapes
 * the text for a single-quoted JavaScript string. fileInfo and contactInfo shape the nested
 * objects for files and contacts.
 */
package com.gartevo.fcc.JS;

import com.gartevo.fcc.model.ContactSearchItem;
import com.gartevo.fcc.model.SearchResultModel;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.ICTLocationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * 生成回调网页的JSON：{"name":请求名,"result":"success"|"failure","data":{...}}。
 * 结果放在 javascript:API.JsCallback('...') 中，故 ' \ % 均已转义（JSON.parse后还原）。
 */
public class GenerateCallBackString {

	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";

	private static String requestName(String msg) {
		// A null or non-JSON request gives an empty name, so a reply is still produced.
		if (msg == null) {
			return "";
		}
		try {
			return new JSONObject(msg).optString("name");
		} catch (JSONException e) {
			return "";
		}
	}

	/** 生成回调字符串，values依次为键、值 */
	private static String callback(String msg, boolean success, Object... values) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// Arguments are read two at a time, so a trailing key without a value is ignored. A
			// null value is stored as JSON null so the key stays present. Each key must be a
			// String, or the cast throws.
			for (int i = 0; i + 1 < values.length; i += 2) {
				data.put((String) values[i], values[i + 1] == null ? JSONObject.NULL : values[i + 1]);
			}
			json.put("name", requestName(msg));
			json.put("result", success ? SUCCESS : FAILURE);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Backslashes are doubled first so the escapes added next keep a single backslash. Then '
		// becomes \x27 and % becomes \x25, e.g. "it's" becomes "it\x27s".
		return json.toString().replace("\\", "\\\\").replace("'", "\\x27").replace("%", "\\x25");
	}

	private static JSONObject fileInfo(File file) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("fileName", file.getName());
		o.put("filePath", file.getAbsolutePath());
		// Length in bytes, 0 if the file does not exist.
		o.put("fileSize", file.length());
		return o;
	}

	private static JSONObject contactInfo(Contacts c) throws JSONException {
		JSONObject o = new JSONObject();
		// A null getter result leaves that key out, since JSONObject.put with a null value removes
		// the key.
		o.put("uid", c.getUid());
		o.put("name", c.getName());
		o.put("mobile", c.getMobileNum());
		o.put("shortNum", c.getCentrexShortNum());
		return o;
	}

	public static String commonCallBack(String msg) {
		return callback(msg, true);
	}

	public static String CommonFalseCallBack(String msg) {
		return callback(msg, false);
	}

	public static String commomAudioRecCallBack(String msg, String webAppTransferID, String taskID, String status,
			String duration, String fileID, String fileName, String filePath, String fileSize) {
		return callback(msg, true, "webAppTransferID", webAppTransferID, "taskID", taskID, "status", status,
				"duration", duration, "fileID", fileID, "fileName", fileName, "filePath", filePath, "fileSize", fileSize);
	}

	public static String cancelAudioRecCallBack(String msg, String webAppTransferID, String taskID, String status) {
		return callback(msg, true, "webAppTransferID", webAppTransferID, "taskID", taskID, "status", status);
	}

	public static String fileUploadCallBack(String msg, String fileID, String fileName, double fileSize, String taskID,
			String webAppTransferID, String url, String status, double progress, String thumb) {
		// Success means any status other than exactly Failure. The comparison is case-sensitive.
		return callback(msg, !"Failure".equals(status), "fileID", fileID, "fileName", fileName, "fileSize", fileSize,
				"taskID", taskID, "webAppTransferID", webAppTransferID, "url", url, "status", status,
				"progress", progress, "thumb", thumb);
	}

	public static String fileDownloadCallBack(String msg, String fileID, String fileName, long fileSize, String taskID,
			String status, int progress) {
		return callback(msg, true, "fileID", fileID, "fileName", fileName, "fileSize", fileSize, "taskID", taskID,
				"status", status, "progress", progress);
	}

	public static String CommonShootVideoCallBack(String msg, File file) {
		try {
			// Success needs an existing file. A null file gives failure with data.file set to JSON
			// null, and a file that does not exist gives failure with its info still attached.
			return callback(msg, file != null && file.exists(), "file", file == null ? null : fileInfo(file));
		} catch (JSONException e) {
			return CommonFalseCallBack(msg);
		}
	}

	public static String CommonChoosePhotoCallBack(String msg, File file) {
		// Same reply shape as the video callback, including the existence check.
		return CommonShootVideoCallBack(msg, file);
	}

	public static String CommonSelectContactsCallBack(String msg, ArrayList<Contacts> list) {
		JSONArray array = new JSONArray();
		try {
			for (Contacts c : list) {
				// Null entries are skipped. A JSON error in any entry turns the whole reply into a
				// bare failure.
				if (c != null) {
					array.put(contactInfo(c));
				}
			}
		} catch (JSONException e) {
			return CommonFalseCallBack(msg);
		}
		return callback(msg, true, "contacts", array);
	}

	public static String CommonAudioPlayCallBack(String msg, String fileName, String fileID, String taskID,
			double fileSize, double progress, String status) {
		// Only the status LoadFailure marks this reply as failed.
		return callback(msg, !"LoadFailure".equals(status), "fileName", fileName, "fileID", fileID, "taskID", taskID,
				"fileSize", fileSize, "progress", progress, "status", status);
	}

	public static String CommonGetAppVersionCallBack(String msg, String versionName, String versionCode) {
		return callback(msg, true, "versionName", versionName, "versionCode", versionCode);
	}

	public static String CommonGetNetStatus(String msg, String netType, String reachability, String wwanType) {
		return callback(msg, true, "netType", netType, "reachability", reachability, "wwanType", wwanType);
	}

	public static String CommonGetDeviceInfo(String msg, String deviceName, String deviceModel, String osVersion,
			String deviceID, String width, String height) {
		return callback(msg, true, "deviceName", deviceName, "deviceModel", deviceModel, "osVersion", osVersion,
				"deviceID", deviceID, "width", width, "height", height);
	}

	public static String CommonGetLocalLanguage(String msg, String language) {
		return callback(msg, true, "language", language);
	}

	public static String CommonGetLocationInfo(String msg, ICTLocationInfo info) {
		// Without location info the reply is a bare failure with empty data.
		if (info == null) {
			return CommonFalseCallBack(msg);
		}
		return callback(msg, true, "longitude", info.getLongitude(), "latitude", info.getLatitude(),
				"accuracy", info.getAccuracy(), "provider", info.getProvider(), "address", info.getAddress(),
				"country", info.getCountry(), "province", info.getProvince(), "city", info.getCity(),
				"district", info.getDistrict(), "road", info.getRoad());
	}

	public static String CommonSearchContactsCallBack(String msg, ArrayList<SearchResultModel> list,
			String matchType, int maxCount) {
		JSONArray array = new JSONArray();
		try {
			for (SearchResultModel m : list) {
				// Only contact items are kept, at most maxCount of them in list order, and other
				// result types do not count. A maxCount of 0 or less gives an empty array.
				if (m instanceof ContactSearchItem && array.length() < maxCount) {
					array.put(contactInfo(((ContactSearchItem) m).getContact()));
				}
			}
		} catch (JSONException e) {
			return CommonFalseCallBack(msg);
		}
		return callback(msg, true, "matchType", matchType, "maxCount", maxCount, "contacts", array);
	}

	public static String lightAppCacheSucceccCallBack(String msg, String api, String res) {
		return callback(msg, true, "api", api, "res", res);
	}

	public static String lightAppCachefailureCallBack(String msg, String api, String reason) {
		// Same shape as the success variant, with result set to failure and a reason in place of
		// res.
		return callback(msg, false, "api", api, "reason", reason);
	}

	public static String lightAppFetchCallBack(String msg, String data) {
		return callback(msg, true, "data", data);
	}
}
