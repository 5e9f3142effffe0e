package com.brivimex.location;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.DBbridge;
import com.brivimex.location.libs.UtilsEx;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Its constants are the message codes (what) used for location messages.
 */
public class HandlerUtils extends Handler {
    private static final String TAG = "HandlerUtils";
    public static final int TYPE_MSG_LOCATION_MSG = 0x01;   //用于指示消息类型--更新GPS信息到前台界面
    public static final int TYPE_MSG_LOCATION_CONFIG = 0x02;   //用于指示消息类型--更新GPS信息到预设配置 以供 SharedPerference 使用判断
    public static final int TYPE_MSG_LOCATION_POST = 0x03;   //用于指示消息类型--上传GPS信息到服务器
    public static final int TYPE_MSG_LOCATION_REG = 0x04;   //用于指示消息类型--LOCATION 服务注册
    public static final int TYPE_MSG_LOCATION_POST_COMPLETE = 0x05;   //用于指示消息类型--LOCATION 上传服务完成消息
    public static final int TYPE_MSG_PROVIDER_ENABLED = 0x06;   //用于指示消息类型--启用GPS设备
    public static final int TYPE_MSG_PROVIDER_DISABLED = 0x07;   //用于指示消息类型--禁用GPS设备
    public static final int TYPE_MSG_LOCATION_REG_OF_SERVICE = 0x08;   //用于指示消息类型--LOCATION 服务注册--指示转交给定位服务
    public static final int TYPE_MSG_LOCATION_GET = 0x09;   //用于指示消息类型--LOCATION 获取当前位置信息
    public static final int TYPE_MAPS_INIT_PARAM = 0x0a;   //地图控件初始化必要参数
    public static final int TYPE_DEL_LOCATION_DATA = 0x0b;  //删除定位记录

    Context mContext;
    ConfigEx mConfig;

    DBbridge dBbridge;
    DecimalFormat df;

    public HandlerUtils(Context ctx, ConfigEx ce) {
        mContext = ctx;
        mConfig = ce;
    }


    /**
     * 将GPS数据保存到Config
     *
     * @param b
     */
    public void saveGPSDataToConfig(Bundle b) {
        // A missing key reads as 0 from the Bundle, so a bundle without a fix stores coordinates
        // 0,0. Values are stored as strings.
        mConfig.putKey("lat", b.getDouble("Latitude") + "");
        mConfig.putKey("lnt", b.getDouble("Longitude") + "");

        float speed = b.getFloat("Speed");
        //换算m/s 为 千米每小时 单位 km/h
        speed = speed * 60 * 60 / 1000;
        df = new DecimalFormat("##0.00");
        mConfig.putKey("speed", df.format(speed));

        // Altitude is narrowed to float before it is stored.
        mConfig.putKey("alt", (float) b.getDouble("Altitude"));
        mConfig.putKey("acc", b.getFloat("Accuracy"));
        mConfig.putKey("pro", b.getString("Provider"));
    }


    /**
     * 将GPS数据保存到DB
     *
     * @param b
     */
    public void saveGPSDataToDB(Bundle b) {
        // 判断参数正确性
        if (b != null) {
            //检查用户是否启用了自动存储配置
            if (!(mConfig.getKeyInt("autoLocation") == 0)) {

                // Reached only with a non-null bundle and an autoLocation value other than 0, so
                // any non-zero setting enables storage.
                ContentValues cv = new ContentValues();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                cv.put("lat", b.getDouble("Latitude"));
                cv.put("lnt", b.getDouble("Longitude"));

                float speed = b.getFloat("Speed");
                //换算m/s 为 千米每小时 单位 km/h
                speed = speed * 60 * 60 / 1000;
                df = new DecimalFormat("##0.00");
                cv.put("speed", df.format(speed));

                cv.put("alt", b.getDouble("Altitude"));

                cv.put("acc", b.getFloat("Accuracy"));

                // record_time is readable local time and add_time is epoch milliseconds. They come
                // from two separate Date objects and can differ by a millisecond.
                cv.put("record_time", sdf.format(new Date()));
                cv.put("add_time", new Date().getTime());

                // A connection is opened and closed for every single insert.
                dBbridge = new DBbridge(mContext);
                dBbridge.insert("location", cv);
                dBbridge.close();


                UtilsEx.putTextLog("GPS数据保存>>[1]" + cv.toString());
            }
        }
    }

}
