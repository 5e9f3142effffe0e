package com.brivimex.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivimex.location.libs.UtilsEx;

/**
 * 广播接受器 控制是否在低电量时运行定位服务
 */
public class BatteryReceiver extends BroadcastReceiver {
    //低电量时会回调的ACTION
    private final String ACTION_LOW = "android.intent.action.BATTERY_LOW";
    //充满时会回调的ACTION
    private final String ACTION_OKAY = "android.intent.action.BATTERY_OKAY";

    /**
     * 低电量时停止定位服务,在低电量恢复正常时重新开启定位服务
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two actions do anything. Any other broadcast is ignored and leaves the
        // location service as it was.
        if (ACTION_LOW.equals(intent.getAction())){
            //低电量情况下分支

            //停止定位服务
            UtilsEx.stopLocationService(context);

            Log.d("BatteryReceiver",">>>>>>>>低电量模式");

        } else if (ACTION_OKAY.equals(intent.getAction())){
            //正常情况下分支

            //开启定位服务
            UtilsEx.startLocationService(context);

            Log.d("BatteryReceiver",">>>>>>>>充满了");
        }
    }
}
