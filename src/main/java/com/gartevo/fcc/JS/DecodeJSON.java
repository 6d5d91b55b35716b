/*
 * Parses a web page's call request into a WebCallJSModel holding the name, the isReturn flag, the
 * raw request text, the params object, and a Bundle copy of params with typed values. Keys in the
 * fixed int, long and double lists keep those types, and every other non-null value is stored as a
 * string. Any parse failure is logged and yields null.
 */
package com.gartevo.fcc.JS;

import android.os.Bundle;
import android.util.Log;

import com.gartevo.fcc.model.WebCallJSModel;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 解析网页调用的JSON：{"name":"...","isReturn":true,"params":{...}}
 */
public class DecodeJSON {

	private static final List<String> INT_PARAMS = Arrays.asList("editType", "limitWidth", "limitHeight",
			"maxCount", "index", "muteMode", "speakerMode");
	private static final List<String> LONG_PARAMS = Arrays.asList("limitSize", "limitLength");
	private static final List<String> DOUBLE_PARAMS = Arrays.asList("compressionQuality");

	/**
	 * @return 调用模型，JSON无法解析或没有name时返回null
	 */
	public static WebCallJSModel requestSchema(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// The null fallback makes a request without a name return null instead of an empty
			// name.
			String name = obj.optString("name", null);
			if (name == null) {
				return null;
			}
			WebCallJSModel model = new WebCallJSModel();
			model.setName(name);
			model.setReturn(obj.optBoolean("isReturn", false));
			model.setRequestMsg(json);
			JSONObject params = obj.optJSONObject("params");
			model.setParams(params);
			if (params != null) {
				Bundle bundle = new Bundle();
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Typed keys use opt getters, which coerce numeric strings and give 0 when
					// conversion fails, e.g. maxCount "5" becomes int 5 and "x" becomes 0.
					if (INT_PARAMS.contains(key)) {
						bundle.putInt(key, params.optInt(key));
					} else if (LONG_PARAMS.contains(key)) {
						bundle.putLong(key, params.optLong(key));
					} else if (DOUBLE_PARAMS.contains(key)) {
						bundle.putDouble(key, params.optDouble(key, 0));
					} else if (!params.isNull(key)) {
						bundle.putString(key, params.optString(key));
					}
				}
				model.setCommonParams(bundle);
			}
			return model;
		} catch (Exception e) {
			Log.e("DecodeJSON", "requestSchema: " + e);
			return null;
		}
	}
}
