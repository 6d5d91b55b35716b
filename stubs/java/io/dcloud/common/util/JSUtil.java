/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.util.JSUtil: wrapJsVar makes the string
 * that a feature returns to a synchronous page call (a JSON string value, parsed by the page side).
 */
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSUtil {

	public static String wrapJsVar(String value) {
		return JSONObject.quote(value);
	}
}
