package com.brivimex.location.libs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序配置 SharedPreferences 读写
 */
public class ConfigEx {
    private SharedPreferences sp;

    public ConfigEx(Context ctx) {
        sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void putKey(String key, String val) {
        sp.edit().putString(key, val).commit();
    }

    public void putKey(String key, int val) {
        sp.edit().putInt(key, val).commit();
    }

    public void putKey(String key, float val) {
        sp.edit().putFloat(key, val).commit();
    }

    public void putKey(String key, long val) {
        sp.edit().putLong(key, val).commit();
    }

    /**
     * 未设置的键返回 ""
     */
    public String getKeyStr(String key) {
        return sp.getString(key, "");
    }

    public int getKeyInt(String key) {
        return sp.getInt(key, 0);
    }

    public float getKeyFloat(String key) {
        return sp.getFloat(key, 0);
    }
}
