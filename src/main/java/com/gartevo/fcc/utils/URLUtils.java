/*
 * Small static helpers for URL strings: escaping backslashes and spaces, testing for an http or
 * https prefix, and filling empty query parameters with user values. The filling step runs only
 * when checkUrlISfcc accepts the URL.
 */
package com.gartevo.fcc.utils;

import android.text.TextUtils;
import android.util.Log;

import com.galrazo.library.utils.ICTURLUtils;

public class URLUtils extends ICTURLUtils {
    public static String regularUrl(String url) {
        // Each backslash becomes %2F and each space %20, e.g. "a\b c" → "a%2Fb%20c".
        return url.replace("\\", "%2F").replace(" ", "%20");
    }

    public static boolean checkUrl(String url) {
        if (null != url
                && (url.startsWith("http://") || url.startsWith("https://") || url
                        .startsWith("Http://") || url.startsWith("Https://"))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkUrlISfcc(String url, boolean needCheck) {
        // With needCheck false every URL passes. With needCheck true the URL must contain
        // "provider=sipsys" and must not be null.
        if (needCheck) {
            if (url.contains("provider=sipsys")) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static String changeURL(String url, String uid, String eguid,
            String auth_token, boolean needCheck) {
        url.trim();
        Log.e("url", url);
        String finalurl = url;
        // Each replaceFirst fills only the first "&name=" occurrence; e.g. "…&uid=&eguid=…" with
        // uid "42" becomes "…&uid=42&eguid=…". A parameter right after "?" has no "&" and is left
        // empty. Values go through regex replacement, so "$" or "\" in them is interpreted.
        if (checkUrlISfcc(url, needCheck)) {
            finalurl = url.trim();
            finalurl = finalurl.replaceFirst("&uid=", "&uid=" + uid);
            finalurl = finalurl.replaceFirst("&eguid=", "&eguid=" + eguid);
            finalurl = finalurl.replaceFirst("&auth_token=", "&auth_token="
                    + auth_token);
            // The given url is logged, not the filled one, which holds the auth token.
            Log.e("changeURL", url + "");
        }
        Log.e("finalurl", url);
        return finalurl.trim();
    }

    /**
     * 重组轮播跳转外链,如果参数值为空返回值包含 &xxx=&xxx= 这样的路径
     */
    public static String changeURL(String url, String uid, String eguid,
            String auth_token, String gid, String nid, String cid, boolean needCheck) {
        // A null or empty URL returns "" before any check or logging.
        if(TextUtils.isEmpty(url)){
            return "";
        }
        url.trim();
        Log.e("url", url);
        String finalurl = url;
        if (checkUrlISfcc(url, needCheck)) {
            finalurl = url.trim();
            finalurl = finalurl.replaceFirst("&uid=", "&uid=" + uid);
            finalurl = finalurl.replaceFirst("&eguid=", "&eguid=" + eguid);
            finalurl = finalurl.replaceFirst("&auth_token=", "&auth_token="
                    + auth_token);
            // gid, nid and cid are filled the same way as the first three parameters, first
            // occurrence only.
            finalurl = finalurl.replaceFirst("&gid=", "&gid=" + gid);
            finalurl = finalurl.replaceFirst("&nid=", "&nid=" + nid);
            finalurl = finalurl.replaceFirst("&cid=", "&cid=" + cid);
            // The given url is logged, not the filled one, which holds the auth token.
            Log.e("changeURL", url + "");
        }
        Log.e("finalurl", url);
        return finalurl.trim();
    }
}
