package com.brivimex.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {
    /**
     * GPS 是否开启
     */
    public static boolean checkGPS(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
