package com.brivimex.location;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.DBbridge;
import com.brivimex.location.libs.ThreadUtils;
import com.brivimex.location.libs.UtilsEx;
import com.brivimex.location.libs.newBinder;
import com.brivimex.location.libs.znzConfig;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 后台定位服务：按设置注册定位监听，筛选定位数据存入本地库，并定时上传
 */
public class LocationService extends Service {
    /** 定位设置的检查周期 */
    private static final long REG_CHECK_TIME = 10 * 1000;
    private ConfigEx mConfig;
    private LocationManager lm;
    private HandlerUtils mHandler;
    private Bundle lastBundle;      /*最新定位数据*/
    private ArrayList<Bundle> samples = new ArrayList<Bundle>();   /*本轮采样数据*/
    private long roundTime;         /*本轮开始时间*/
    private double lastLat, lastLnt;    /*最后存储的点，创建时取自 location 表最新一行*/
    private long lastTime;
    private String regKey;          /*已注册的 provider 与间隔，null 为未注册*/
    private boolean destroyed;      /*已销毁后到达的上传完成消息不再安排上传*/

    private LocationListener ll = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            parseLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mConfig = new ConfigEx(this);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        mHandler = new HandlerUtils(this, mConfig) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TYPE_MSG_LOCATION_REG:
                        regLocation(false);
                        break;
                    case TYPE_MSG_LOCATION_POST:
                        postData();
                        break;
                    case TYPE_MSG_LOCATION_POST_COMPLETE:
                        if (!destroyed) schedulePost();
                        break;
                }
            }
        };
        DBbridge db = new DBbridge(this);
        Cursor c = db.query("location", DBbridge.CLS, null, null, null, "id desc", "1");
        if (c.moveToFirst()) {
            lastLat = c.getDouble(1);
            lastLnt = c.getDouble(2);
            lastTime = c.getLong(7);
        }
        c.close();
        db.close();
        schedulePost();
    }

    private void schedulePost() {
        mHandler.sendEmptyMessageDelayed(HandlerUtils.TYPE_MSG_LOCATION_POST, getCfg("cfg_PostDataTime", 600) * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        regLocation(true);
        return START_STICKY;
    }

    /**
     * 读取配置，未设置时取默认值
     */
    private int getCfg(String key, int def) {
        int val = mConfig.getKeyInt(key);
        return val > 0 ? val : def;
    }

    /**
     * 按当前设置注册定位监听，设置有变化或 force 时重新注册
     */
    private void regLocation(boolean force) {
        boolean front = mConfig.getKeyInt("main") == 1 || mConfig.getKeyInt("main2") == 1;
        String provider = mConfig.getKeyInt("locationType") == 1 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minTime;
        if (front) {
            minTime = getCfg("cfg_ReceptionLocationTime", 10);
        } else if (hour >= 6 && hour < 22) {
            minTime = getCfg("cfg_ServiceLocationTime", 30);
        } else {
            minTime = getCfg("cfg_ServiceLocationTime_Night", 1800);
        }
        String key = (mConfig.getKeyInt("onlyActivity") == 1 && !front) ? null : provider + ":" + minTime;
        if (force || !TextUtils.equals(key, regKey)) {
            lm.removeUpdates(ll);
            if (key != null) {
                lm.requestLocationUpdates(provider, minTime * 1000L, 0, ll);
            }
            regKey = key;
        }
        mHandler.removeMessages(HandlerUtils.TYPE_MSG_LOCATION_REG);
        mHandler.sendEmptyMessageDelayed(HandlerUtils.TYPE_MSG_LOCATION_REG, REG_CHECK_TIME);
    }

    /**
     * 保存最新位置，并把本轮采样交给 validationData2 筛选
     */
    private void parseLocation(Location location) {
        Bundle b = new Bundle();
        b.putDouble("Latitude", location.getLatitude());
        b.putDouble("Longitude", location.getLongitude());
        b.putFloat("Speed", location.getSpeed());
        b.putDouble("Altitude", location.getAltitude());
        b.putFloat("Accuracy", location.getAccuracy());
        b.putString("Provider", LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? "GPS" : location.getProvider());
        long now = System.currentTimeMillis();
        b.putLong("addTime", now);
        mHandler.saveGPSDataToConfig(b);
        lastBundle = b;

        if (samples.isEmpty()) roundTime = now;
        samples.add(b);
        Bundle best = UtilsEx.validationData2(lastLat, lastLnt, lastTime, samples, mConfig);
        if (best != null) {
            mHandler.saveGPSDataToDB(best);
            lastLat = best.getDouble("Latitude");
            lastLnt = best.getDouble("Longitude");
            lastTime = best.getLong("addTime");
            samples = new ArrayList<Bundle>();
        } else if (now - roundTime > getCfg("cfg_LocationTimeOut", 180) * 1000L) {
            samples = new ArrayList<Bundle>();
        }
    }

    /**
     * 上传 postid 之后的记录；上传完成（TYPE_MSG_LOCATION_POST_COMPLETE）或未上传时安排下一次上传
     */
    private void postData() {
        if (mConfig.getKeyInt("autoPost") == 1 && (mConfig.getKeyInt("onlyWifi") == 0 || UtilsEx.isWifi(this))) {
            String postid = mConfig.getKeyStr("postid");
            DBbridge db = new DBbridge(this);
            Cursor c = db.query("location", DBbridge.CLS, "id > ?", new String[]{postid.equals("") ? "0" : postid}, null, "id asc", null);
            String[] data = UtilsEx.parseCursorToBase64(c);
            c.close();
            db.close();
            new ThreadUtils(data, mConfig, mHandler, ThreadUtils.TYPE_POST_DATA, znzConfig.location_save).start();
        } else {
            schedulePost();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new newBinder(lastBundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        lm.removeUpdates(ll);
        mHandler.removeCallbacksAndMessages(null);
    }
}
