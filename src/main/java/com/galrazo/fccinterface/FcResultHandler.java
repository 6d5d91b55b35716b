/*
 * Turns fccinterface JSON replies into results. result() opens the envelope and throws FcException
 * for server errors and for unparsable text, so every public method either gets the inner object
 * or fails. analysisEditNameResult then requires success == 1. analysisPersonInfo walks the nested
 * arrays (classes, then children with their parents) and builds a PersonInfo from them.
 */
package com.galrazo.fccinterface;

import com.galrazo.fccinterface.model.PersonInfo;
import com.galrazo.fccinterface.model.RelevantChildren;
import com.galrazo.fccinterface.model.RelevantClass;
import com.galrazo.fccinterface.model.RelevantParent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fccinterface服务器结果的解析：{"status":"0","result":...}，错误{"error_code":N,"error":"..."}
 * 以FcException(N, error)抛出。
 */
public class FcResultHandler {

	private static JSONObject result(String json) throws FcException {
		try {
			JSONObject obj = new JSONObject(json);
			// optString turns a numeric 0 into "0", so a numeric status passes as well; a result
			// that is an array or missing falls through to the error path.
			if ("0".equals(obj.optString("status")) && obj.optJSONObject("result") != null) {
				return obj.getJSONObject("result");
			}
			// When error_code is missing the code is -1, and when error is missing the raw JSON
			// becomes the body. For example, {"status":"1","error_code":5,"error":"x"} throws
			// FcException(5, "x") with the message "5 x".
			throw new FcException(obj.optInt("error_code", -1), obj.optString("error", json));
		} catch (JSONException e) {
			// Only text that does not parse as a JSON object reaches here; the whole reply becomes
			// the body.
			throw new FcException(-1, json);
		}
	}

	/** 修改昵称的结果，失败时抛出FcException */
	public static void analysisEditNameResult(String json) throws FcException {
		// A missing success key reads as 0 and fails, and the raw reply is kept as the body.
		if (result(json).optInt("success") != 1) {
			throw new FcException(-1, json);
		}
	}

	public static PersonInfo analysisPersonInfo(String json) throws FcException {
		JSONObject r = result(json);
		List<RelevantClass> classes = new ArrayList<RelevantClass>();
		JSONArray ca = r.optJSONArray("classinfo");
		// A missing classinfo array leaves the list empty instead of failing; each element is read
		// as an object.
		for (int i = 0; ca != null && i < ca.length(); i++) {
			JSONObject c = ca.optJSONObject(i);
			classes.add(new RelevantClass(c.optString("classid"), c.optString("classname")));
		}
		List<RelevantChildren> children = new ArrayList<RelevantChildren>();
		JSONArray ka = r.optJSONArray("childreninfo");
		for (int i = 0; ka != null && i < ka.length(); i++) {
			JSONObject k = ka.optJSONObject(i);
			List<RelevantParent> parents = new ArrayList<RelevantParent>();
			JSONArray pa = k.optJSONArray("parentinfo");
			for (int j = 0; pa != null && j < pa.length(); j++) {
				JSONObject p = pa.optJSONObject(j);
				parents.add(new RelevantParent(p.optString("uid"), p.optString("name"), p.optString("relation"), p
						.optString("mobile")));
			}
			// ismain and dedecount read as 0 when absent, and absent string keys read as "".
			children.add(new RelevantChildren(k.optString("childid"), k.optString("childname"), k
					.optString("birthday"), k.optString("relation"), k.optInt("ismain"), k.optString("uavator"), k
					.optInt("dedecount"), parents));
		}
		// Top-level keys that are absent become "" for strings and 0 for ints, so a sparse reply
		// still gives a complete PersonInfo.
		return new PersonInfo(r.optString("uid"), r.optString("eid"), r.optString("name"), r.optInt("dutype"), r
				.optString("birthday"), r.optInt("decount"), r.optString("address"), r.optString("cometime"), r
				.optString("classname"), r.optString("uavator"), classes, children);
	}
}
