/*
 * Converts between AMap location and coordinate types and the library's ICTLocationInfo, and
 * reports whether the GPS provider is enabled.
 */
package com.gartevo.fcc.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.galrazo.library.model.ICTLocationInfo;
import com.galrazo.library.utils.ICTLocationUtil;

public class LocationUtil extends ICTLocationUtil {

    public static ICTLocationInfo changeToICTLocationInfo(AMapLocation location) {
        // Only a fix with error code 0 is converted; a null or failed location yields null.
        if (location != null && location.getErrorCode() == 0) {
            return new ICTLocationInfo(location.getLongitude(), location.getLatitude(), location.getAccuracy(),
                    location.getProvider(), location.getAddress(), location.getCountry(), location.getProvince(),
                    location.getCity(), location.getDistrict(), location.getRoad());
        }
        return null;
    }

    /**
     * 经纬度转化
     */
    public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
        // LatLng and LatLonPoint carry the same latitude and longitude; only the types differ.
        return new LatLonPoint(latlon.latitude, latlon.longitude);
    }

    public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    /** 判断GPS是否开启 */
    public static final boolean GPS_isOPen(Context context) {
        // context must be non-null, since it is used for the system service lookups.
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

        // The answer reflects the user's GPS provider setting, not whether a position fix is
        // currently available.
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without wifi has no wifi network info.
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiInfo != null && wifiInfo.isAvailable();

        connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi) {
        } else {
        }
        // 检测是否存在gps
        if (gps) {
            // 存在
            return true;
        } else {
            return false;
        }
    }
}
