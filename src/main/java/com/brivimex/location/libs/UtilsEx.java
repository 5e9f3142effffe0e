/*
 * Static helpers for the location-tracking app: small UI wrappers, string and JSON conversion,
 * input checks, device queries, and turning track points into map markers. Marker data comes
 * either from the location table through DBbridge (getMyLocation, then parseCursorToList) or from
 * a JSON array (parseJsonToList). Both paths give each point a LatLng, one shared point icon, an
 * extraInfo Bundle holding add_time, and a title built by getHumanizeStr. validationData and
 * validationData2 judge a new fix against a window of sample Bundles and the
 * cfg_AccuracyBetterThan setting from ConfigEx, and return null to reject it. The class holds no
 * mutable fields, so call order only matters inside each method.
 */
package com.brivimex.location.libs;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.brivimex.location.LocationService;
import com.brivimex.location.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具方法集合
 */
public class UtilsEx {
    /**
     * Metres, so operationTwoPoints returns its distance in metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;//地球半径
    private static final String TAG = "UtilsEx";
    /**
     * 显示提示信息
     *
     * @param ctx
     * @param title
     * @param msg
     * @param c
     */
    public static void Alert(Context ctx, String title, String msg, DialogInterface.OnClickListener c) {
        // The dialog shows at once. Its only button uses the R.string.ok label and passes clicks
        // to c.
        new AlertDialog.Builder(ctx).setTitle(title)
                .setMessage(msg).setPositiveButton(R.string.ok, c)
                .show();
    }
    /**
     * 转换相关JSon数据为Bundle
     *
     * @param str
     * @return
     */
    public static Bundle ModifyJson(String str) {
        Bundle t = null;
        // Null or empty input returns null, not an empty Bundle, so callers must check for null.
        if (str == null || str.equals("")) {
            return t;
        }
        t = new Bundle();
        JSONObject json = null;

        try {
            json = new JSONObject(str);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // optString turns numbers, booleans and nested objects into their string form, so
                // every entry is stored as a String.
                String val = json.optString(key);
                Log.i(TAG, key + ":" + val);
                t.putString(key, val);
            }

        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so malformed JSON yields an empty
            // but non-null Bundle.
            e.printStackTrace();
        }
        return t;
    }
    /**
     * 将Bundle拼接为参数字符串
     *
     * @param b
     * @return
     */
    public static String parserBundle(Bundle b) {
        // b must not be null. An empty Bundle gives the empty string.
        Set<String> key = b.keySet();
        String param = "";
        for (String str : key) {
            // Every pair, including the first, starts with "&", for example {a=1} → "&a=1". Values
            // are URL-encoded, and the order follows keySet.
            param += "&" + str + "=" + Uri.encode(String.valueOf(b.get(str)));
        }
        return param;
    }
    /**
     * Toast
     * @param ctx
     * @param msg string
     */
    public static void Toast(Context ctx, String msg) {
        Toast.makeText(ctx,
                msg,
                Toast.LENGTH_LONG).show();
    }
    /**
     * MD5加密
     *
     * @param string
     * @return
     */
    public static String md5(final String string) {
        byte[] hash;
        try {
            // The input is hashed as UTF-8 bytes. The 16-byte digest becomes 32 lowercase hex
            // characters.
            hash = MessageDigest.getInstance("MD5").digest(
                    string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // toHexString drops leading zeros. Byte 0x0A gives "a", so a "0" is added first to
            // make "0a", which keeps every byte at two characters.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
    /**
     * 复制粘贴板
     *
     * @param ctx
     * @param str
     */
    public static void cpStr(Context ctx, String str) {
        ClipboardManager cm = (ClipboardManager) ctx
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever is on the clipboard with str as plain text.
        cm.setText(str);
    }
    /**
     * 获取路径（逐级创建不存在的目录）
     *
     * @return
     */
    public static String getPath() {
        // Splitting on "/" yields an empty first segment, which is skipped. The prefix then grows
        // one level per pass: "/mnt/", then "/mnt/sdcard/", and so on up to the full path with its
        // trailing slash.
        String file_path = "/mnt/sdcard/trackdata/media/";
        String[] paths = file_path.split("/");
        if (paths == null || paths.length <= 0) return null;
        String tmp = "/";
        for (int i = 0; i < paths.length; i++) {
            Log.i(TAG, "path:" + paths[i]);
            if (!paths[i].equals("")) {
                tmp = tmp + paths[i] + "/";
            }
            Log.i(TAG, "tmp:" + tmp);
            File file = new File(tmp);
            if (!file.exists()) {
                // mkdir creates a single level only. The outer-to-inner walk makes sure each
                // parent is tried before its child.
                file.mkdir();
            }
        }
        Log.i(TAG, "tmp:" + tmp);
        return tmp;
    }
    /**
     * 检测TAG
     *
     * @param s
     * @return
     */
    public static boolean isValidTagAndAlias(String s) {
        // Allows CJK unified ideographs, digits, ASCII letters, underscore and hyphen. The {0,}
        // quantifier lets the empty string match, which returns true.
        Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
        Matcher m = p.matcher(s);
        return m.matches();
    }
    /**
     * 获取当前程序版本号
     *
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String version = "Unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return version;
    }
    /**
     * 获取延迟时间
     *
     * @param sec
     * @return
     */
    public static long getDelayTime(float sec) {
        Date date = new Date();
        // Converts to milliseconds and truncates toward zero. For example, 1.5 gives 1500 and
        // 0.0004 gives 0. The result is an absolute epoch time, not a duration.
        int _t = (int) (1000 * sec);
        return date.getTime() + _t;
    }
    /**
     * 获取指南针方向名称
     *
     * @param ctx
     * @param ot
     */
    public static String setCompassOrientationName(Context ctx, float ot) {
        // The ranges are open intervals whose integer ends overlap, so the first matching branch
        // wins. For example, 9.5 fits both the first and second ranges and resolves to com_N, 10
        // resolves to com_N1, and 349.5 resolves to com_N. Exactly 0, negative values and values
        // of 360 or more match nothing and return "".
        String tmp = "";
        if ((ot > 0f && ot < 10f) || (ot > 349f && ot < 360f)) {
            tmp = ctx.getString(R.string.com_N);
        } else if (ot > 9f && ot < 20f) {
            tmp = ctx.getString(R.string.com_N1);
        } else if (ot > 19f && ot < 60f) {
            tmp = ctx.getString(R.string.com_N3);
        } else if (ot > 59f && ot < 80f) {
            tmp = ctx.getString(R.string.com_E1);
        } else if (ot > 79f && ot < 100f) {
            tmp = ctx.getString(R.string.com_E);
        } else if (ot > 99f && ot < 120f) {
            tmp = ctx.getString(R.string.com_E2);
        } else if (ot > 119f && ot < 160f) {
            tmp = ctx.getString(R.string.com_E3);
        } else if (ot > 159f && ot < 170f) {
            tmp = ctx.getString(R.string.com_S1);
        } else if (ot > 169f && ot < 190f) {
            tmp = ctx.getString(R.string.com_S);
        } else if (ot > 189f && ot < 200f) {
            tmp = ctx.getString(R.string.com_S2);
        } else if (ot > 199f && ot < 240f) {
            tmp = ctx.getString(R.string.com_S3);
        } else if (ot > 239f && ot < 260f) {
            tmp = ctx.getString(R.string.com_W1);
        } else if (ot > 259f && ot < 280f) {
            tmp = ctx.getString(R.string.com_W);
        } else if (ot > 279f && ot < 300f) {
            tmp = ctx.getString(R.string.com_W2);
        } else if (ot > 299f && ot < 340f) {
            tmp = ctx.getString(R.string.com_W3);
        } else if (ot > 339f && ot < 350f) {
            tmp = ctx.getString(R.string.com_N2);
        }
        return tmp;
    }
    /**
     * 字段验证
     *
     * @param str 当前输入字符串
     * @param tp  验证类型|1为非空|2为数字|3为e-mail|4为ip地址
     * @return
     */
    public static boolean CheckFieldValid(String str, int tp) {
        // A tp outside 1 to 4 matches no case and returns false.
        boolean res = false;
        switch (tp) {
            case 1:
                // A string of only whitespace counts as empty.
                if (str.trim().equals("")) {
                    res = false;
                } else {
                    res = true;
                }
                break;
            case 2:
                // The * quantifier accepts the empty string, so "" passes as a number.
                String regex = "^[0-9]*$";
                res = match(regex, str);
                break;
            case 3:
                // Only requires an "@" after at least one character. "a@" passes, "@a" fails.
                if (str.indexOf("@") > 0) {
                    res = true;
                } else {
                    res = false;
                }
                Log.d(TAG, str);
                break;
            case 4:
                String num = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
                String regex1 = "^" + num + "\\." + num + "\\." + num + "\\."
                        + num + "$";
                res = match(regex1, str);
                break;
        }
        return res;
    }

    private static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        // matches() must consume the whole string, so the ^ and $ anchors in the callers' patterns
        // add nothing.
        return matcher.matches();
    }
    /**
     * 清除保存的用户登录数据(退出时)
     * @param ctx
     * @return
     */
    public static boolean loginOut(Context ctx) {
        // Clears the session by writing empty strings over four keys rather than removing them,
        // and always reports true.
        ConfigEx configEx = new ConfigEx(ctx);
        configEx.putKey("uid", "");
        configEx.putKey("user_name", "");
        configEx.putKey("user_pwd", "");
        configEx.putKey("session", "");
        return true;
    }
    /**
     * 检测当前网络是否为WiFi
     * @param ctx
     * @return
     */
    public static boolean isWifi(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or when the active network is not WiFi.
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
    /**
     * 文本日志输出（当前不做任何处理）
     * @param msg
     * @return 始终为true
     */
    public static boolean putTextLog(final String msg) {
        // Does nothing with msg. The validation methods and backDb still build their full log
        // strings before calling it.
        return true;
    }
    /**
     * 将数据库查询到的记录转换为JSON后转换成Base64
     * @param c
     * @return string[] 最后一条记录ID|Base64编码的json
     */
    public static String[] parseCursorToBase64(final Cursor c) {
        JSONArray res = new JSONArray();
        // id stays "-1" and resStr stays null when the cursor has no rows.
        String id = "-1", resStr = null;
        String[] cls = DBbridge.CLS;
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                // Column 0 is read as the row id, so after the loop id holds the id of the last
                // row visited. Rows are read from the cursor's current position onward.
                id = c.getString(0);
                JSONObject row = new JSONObject();
                try {
                    // Columns are mapped by index to DBbridge.CLS, so the cursor must have been
                    // queried with exactly those columns in that order. Null cells become "".
                    for (int i = 0; i < cls.length; i++) {
                        if (c.getString(i) != null) {
                            row.put(cls[i], c.getString(i));
                        } else {
                            row.put(cls[i], "");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                res.put(row);
            }
            Log.d(TAG, res.toString());
            // getBytes() uses the platform default charset. Base64.DEFAULT inserts line breaks
            // into the encoded text.
            resStr = Base64.encodeToString(res.toString().getBytes(), Base64.DEFAULT);
        }
        return new String[]{id, resStr};
    }
    /**
     * 将Json数据信息加工为列表数据
     * @param ctx
     * @param arr
     * @param jsons
     * @return
     */
    public static ArrayList<Map<String, String>> parseJsonToArrList(Context ctx, ArrayList<Map<String, String>> arr, String jsons) {
        // Appends to the caller's arr and returns the same list. If a later element fails to
        // parse, the maps already added stay in the list.
        try {
            JSONArray jsonArray = new JSONArray(jsons);
            JSONObject jsonObject;
            // 日期时间格式化处理
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            for (int i = 0; i < jsonArray.length(); i++) {
                Log.d(TAG + ":jsonArr", jsonArray.getString(i));
                // Each array element is fetched as a string and parsed again, so elements must be
                // JSON objects.
                jsonObject = new JSONObject(jsonArray.getString(i));
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", jsonObject.optString("id"));
                map.put("uid", jsonObject.optString("uid"));
                map.put("lat", ctx.getString(R.string.loca_lat) + " " + jsonObject.optString("lat"));
                map.put("lnt", ctx.getString(R.string.loca_lnt) + " " + jsonObject.optString("lnt"));
                map.put("speed", ctx.getString(R.string.loca_speed) + " " + jsonObject.optString("speed") + " Km/h");
                map.put("angle", ctx.getString(R.string.angle) + " " + jsonObject.optString("angle"));
                map.put("alt", ctx.getString(R.string.loca_altitude) + " " + jsonObject.optString("alt") + " m");
                map.put("acc", ctx.getString(R.string.loca_accuracy) + " " + jsonObject.optString("acc") + " m");
                // record_time is in seconds, and appending "000" makes milliseconds: "1500000000"
                // becomes 1500000000000. A missing record_time becomes "000", which is 0 and
                // formats as the epoch.
                map.put("record_time", ctx.getString(R.string.loca_nowtime) + " " + sdf.format(Long.valueOf(jsonObject.optString("record_time") + "000")));
                arr.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }
    /**
     * 获取本地库中某一天的历史定位数据
     * @param ctx
     * @param time "yyyy-MM-dd"
     * return OverlayOptions List
     */
    public static List<OverlayOptions> getMyLocation(Context ctx, String time, long timeType) {
        DBbridge dBbridge = new DBbridge(ctx);
        DateUtility dateUtility = new DateUtility();
        // Day bounds from the "yyyy-MM-dd" string in time. The query uses strict > and <, so a row
        // stamped exactly at midnight or at 23:59:59.000 is left out.
        long time1 = dateUtility
                .strToDate(time + " 00:00:00", null).getTime();
        long time2 = dateUtility
                .strToDate(time + " 23:59:59", null).getTime();

        // Sorting by id ascending keeps the markers in insertion order. The cursor and database
        // are closed once the list is built.
        Cursor c = dBbridge.query("location", DBbridge.CLS, "add_time > ? and add_time < ?", new String[]{String.valueOf(time1), String.valueOf(time2)}, null, "id asc", null);
        List<OverlayOptions> lists = parseCursorToList(ctx, c);
        c.close();
        dBbridge.close();
        return lists;
    }
    /**
     * 将数据库查询到的结果集加工
     * @param c
     * @return List
     */
    public static List<OverlayOptions> parseCursorToList(Context ctx, Cursor c) {
        // A null cursor returns null, not an empty list.
        if (c == null) return null;
        List<OverlayOptions> lists = new ArrayList<OverlayOptions>();
        // One icon descriptor is shared by every marker in the list.
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.point);
        while (c.moveToNext()) {
            // Positional reads assume DBbridge.CLS order: lat, lnt, speed, alt, acc, record_time,
            // add_time, with column 0 skipped. Each value must be a numeric string because the
            // parsing below is not wrapped in a try.
            String lat = c.getString(1), lnt = c.getString(2),
                    speed = c.getString(3), alt = c.getString(4),
                    acc = c.getString(5), record_time = c.getString(6),
                    add_time = c.getString(7);
            Bundle b = new Bundle();
            // Stored in extraInfo so whoever handles a marker can recover its timestamp.
            // record_time goes into the title as stored, without formatting.
            b.putLong("add_time", Long.parseLong(add_time));
            LatLng latLng = new LatLng(
                    Double.parseDouble(lat), Double.parseDouble(lnt));
            OverlayOptions options = new MarkerOptions().position(latLng)
                    .icon(bitmap).extraInfo(b)
                    .title(getHumanizeStr(ctx, Float.parseFloat(speed), Float.parseFloat(alt), Float.parseFloat(acc), record_time));
            lists.add(options);
        }
        return lists;
    }
    /**
     * 将Json数据信息加工为地图覆盖物
     * @param ctx
     * @param jsons
     * @return
     */
    public static List<OverlayOptions> parseJsonToList(Context ctx, String jsons) {
        // Only JSONException is caught, and it turns the whole result into null, dropping any
        // markers already built. A missing or non-numeric lat, lnt, speed, alt or acc raises
        // NumberFormatException to the caller instead.
        List<OverlayOptions> lists = new ArrayList<OverlayOptions>();
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.point);
        try {

            JSONArray jsonArray = new JSONArray(jsons);
            JSONObject jsonObject;
            // 日期时间格式化处理
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            // 解析并添加覆盖物
            String lat, lnt, record_time;
            float speed, alt, acc;
            long add_time;
            MarkerOptions options;
            LatLng latLng;
            Bundle b;
            for (int i = 0; i < jsonArray.length(); i++) {
                Log.d(TAG + ":jsonArr", jsonArray.getString(i));
                jsonObject = new JSONObject(jsonArray.getString(i));

                lat = jsonObject.optString("lat");
                lnt = jsonObject.optString("lnt");
                speed = Float.parseFloat(jsonObject.optString("speed"));
                alt = Float.parseFloat(jsonObject.optString("alt"));
                acc = Float.parseFloat(jsonObject.optString("acc"));
                record_time = sdf.format(Long.valueOf(jsonObject.optString("record_time") + "000"));
                // add_time is the same instant as record_time in milliseconds. For example,
                // "1600000000" gives 1600000000000.
                add_time = Long.valueOf(jsonObject.optString("record_time") + "000");

                b = new Bundle();
                b.putLong("add_time", add_time);
                Log.d(TAG, "lat:" + lat + " lnt:" + lnt + " speed:" + speed + " alt:" + alt + " acc:" + acc);
                latLng = new LatLng(
                        Double.parseDouble(lat), Double.parseDouble(lnt));
                options = new MarkerOptions().position(latLng)
                        .icon(bitmap).extraInfo(b)
                        .title(getHumanizeStr(ctx, speed, alt, acc, record_time));
                lists.add(options);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            lists = null;
        }
        return lists;
    }
    /**
     * 地图覆盖物显示文字描述
     * @param ctx
     * @param speed
     * @param altitude
     * @param accuracy
     * @param recordTime
     * @return
     */
    public static String getHumanizeStr(Context ctx, float speed, float altitude, float accuracy, String recordTime) {
        String strs1 = "", strs2 = "";
        // An accuracy above 11 and up to 14, or any value at or below 0, matches no branch and
        // adds no accuracy text.
        if (accuracy > 0 && accuracy < 11) {
            strs1 = String.format(ctx.getString(R.string.HumanizeVar3_1), accuracy);
        } else if (accuracy > 14 && accuracy < 30) {
            strs1 = String.format(ctx.getString(R.string.HumanizeVar3_2), accuracy);
        } else if (accuracy > 29) {
            strs1 = String.format(ctx.getString(R.string.HumanizeVar3_3), accuracy);
        }
        // Branches are tested in order, so a speed of 8.5 takes the first one and never reaches
        // the second. For example, speed 10 with accuracy 20 uses HumanizeVar1_2 and
        // HumanizeVar3_2.
        if (speed > 0 && speed < 9) {
            strs2 = String.format(ctx.getString(R.string.HumanizeVar1_1), speed);
        } else if (speed > 8 && speed < 15) {
            strs2 = String.format(ctx.getString(R.string.HumanizeVar1_2), speed);
        } else if (speed > 14) {
            strs2 = String.format(ctx.getString(R.string.HumanizeVar1_3), speed);
        }
        // Layout: altitude in brackets, a newline, the speed text, the accuracy text, then the
        // time in brackets.
        return "[" + ctx.getString(R.string.loca_altitude) + " " + altitude + "m]\n"
                + strs2 + strs1 + "[" + ctx.getString(R.string.loca_nowtime) + " " + recordTime + "]";
    }

    /**
     * 数据验证
     *
     * @param dou1        纬度
     * @param dou2        经度
     * @param add_time    添加日期
     * @param b           数据集合
     * @param arrayList   采样数据
     * @param mConfig
     * @return
     */
    public static Bundle validationData(double dou1, double dou2, long add_time, Bundle b, ArrayList<Bundle> arrayList, ConfigEx mConfig) {
        // b must be non-null. Its Speed and Accuracy are overwritten in place even when the method
        // then returns null.
        float Speed_count2 = 0, Accuracy_count = 0;
        int Speed_count1 = 0, latlnt_count_down = 0, latlnt_count_up = 0, Accuracy_threshold_up = 0;
        // A setting of 0 or below falls back to 40.
        if (mConfig.getKeyInt("cfg_AccuracyBetterThan") > 0) {
            Accuracy_threshold_up = mConfig.getKeyInt("cfg_AccuracyBetterThan");
        } else {
            Accuracy_threshold_up = 40;
        }
        //纬度、经度偏移量
        double tmp1, tmp2;
        String str = "";
        for (Bundle arr : arrayList) {
            Speed_count2 = Speed_count2 + arr.getFloat("Speed");
            Accuracy_count = Accuracy_count + arr.getFloat("Accuracy");

            // A still sample adds 1, a moving sample with accuracy at or below 11 subtracts 1, and
            // a moving sample worse than the threshold adds 1. For example, four still samples and
            // one precise moving sample net to 3.
            if (arr.getFloat("Speed") <= 0) {
                Speed_count1 = Speed_count1 + 1;
            }
            if (arr.getFloat("Speed") > 0 && arr.getFloat("Accuracy") <= 11) {
                Speed_count1 = Speed_count1 - 1;
            }
            if (arr.getFloat("Speed") > 0 && arr.getFloat("Accuracy") > Accuracy_threshold_up) {
                Speed_count1 = Speed_count1 + 1;
            }
            tmp1 = Math.abs(arr.getDouble("Latitude") - dou1);
            tmp2 = Math.abs(arr.getDouble("Longitude") - dou2);
            // Either coordinate within 0.0002 of the reference counts as a small offset. Only
            // samples better than the accuracy threshold count here and in the next check.
            if ((tmp1 < 0.0002 || tmp2 < 0.0002) && arr.getFloat("Accuracy") < Accuracy_threshold_up) {
                latlnt_count_down += 1;
            }

            if ((tmp1 > 0.0009 || tmp2 > 0.0009) && arr.getFloat("Accuracy") < Accuracy_threshold_up) {
                latlnt_count_up += 1;
            }
            str = str + arr.toString() + "\n";
        }
        // A net count above 3 forces the speed to 0. Otherwise the mean sample speed is used.
        if (Speed_count1 > 3) {
            b.putFloat("Speed", 0);
        } else {
            b.putFloat("Speed", Speed_count2 / arrayList.size());
        }
        // With an empty list both means are 0/0 = NaN. A NaN speed fails every branch below and
        // falls to the final else, so b is rejected.
        b.putFloat("Accuracy", Accuracy_count / arrayList.size());
        putTextLog("GPS数据验证>>[1] Speed_count1:" + Speed_count1 + "\tlatlnt_count_down:" + latlnt_count_down + "\t latlnt_count_up:" + latlnt_count_up + "\t\n" + str);

        tmp1 = Math.abs(b.getDouble("Latitude") - dou1);
        tmp2 = Math.abs(b.getDouble("Longitude") - dou2);
        // Example: ten still samples give count 10, so Speed is 0. The fix is then kept only if at
        // least 8 samples moved more than 0.0009 away.
        if (b.getFloat("Speed") == 0 && latlnt_count_up < 8) {//速度为0且大偏移样本不足，丢弃
            b = null;
        } else if (b.getFloat("Speed") == 0 && latlnt_count_up >= 8) {//速度为0且大偏移样本足够，保留
            //
        } else if (b.getFloat("Speed") > 0 && latlnt_count_down < 4) {//速度不为0且小偏移样本较少，保留
            //
        } else if (b.getFloat("Speed") > 0 && latlnt_count_down >= 4) {//速度不为0且小偏移样本较多，丢弃
            b = null;
        } else {//其他情况丢弃
            b = null;
        }
        return b;
    }

    /**
     * 验证
     *
     * @param dou1
     * @param dou2
     * @param add_time
     * @param arrayList
     * @param mConfig
     * @return
     */
    public static Bundle validationData2(double dou1, double dou2, long add_time, ArrayList<Bundle> arrayList, ConfigEx mConfig) {
        // Returns one of the sample Bundles, not a new one, and its Speed and Accuracy are
        // overwritten in place. The chosen sample inside arrayList changes too.
        float SpeedSum = 0, AccuracySum = 0;
        double latlntThresholdDown = 0.0002;
        double latlntThresholdUp = 0.0009;

        int AccuracyThresholdBase = 0, AccuracyThresholdDown = 30;
        if (mConfig.getKeyInt("cfg_AccuracyBetterThan") > 0) {
            AccuracyThresholdBase = mConfig.getKeyInt("cfg_AccuracyBetterThan");
        } else {
            AccuracyThresholdBase = 40;
        }

        int SpeedCount = 0, latlntCountDown = 0, latlntCountUp = 0;
        //当前已验证条件下的最佳数据
        Bundle b = null;
        double tmp1, tmp2;//纬度、经度偏移量
        double realSpeed1, realSpeed2;//估算速度
        String str = "";
        // A reference point of exactly (0, 0) skips validation and takes the last sample. The list
        // must not be empty here, or get(-1) throws.
        if (dou1 == 0 && dou2 == 0) {//是否不需要验证数据
            b = arrayList.get(arrayList.size() - 1);
        } else {
            for (Bundle arr : arrayList) {
                // 非GPS定位放宽精度阈值
                int AccuracyThresholdUp;
                // Every sample needs a non-null Provider. Anything other than "GPS" widens the
                // threshold by half, truncated: 40 becomes 60, and 25 becomes 37.
                if (!arr.getString("Provider").equals("GPS")) {
                    AccuracyThresholdUp = (int) (AccuracyThresholdBase * 1.5);
                } else {
                    AccuracyThresholdUp = AccuracyThresholdBase;
                }
                float a = arr.getFloat("Accuracy");
                float s = arr.getFloat("Speed");
                SpeedSum += s;
                AccuracySum += a;

                // Counts samples that are still or worse than 30 in accuracy. Three or more force
                // the final speed to 0.
                if (s <= 0 || (s > 0 && a > AccuracyThresholdDown)) {
                    SpeedCount = SpeedCount + 1;
                }
                tmp1 = Math.abs(arr.getDouble("Latitude") - dou1);
                tmp2 = Math.abs(arr.getDouble("Longitude") - dou2);
                if ((tmp1 > latlntThresholdUp || tmp2 > latlntThresholdUp) && a < AccuracyThresholdUp) {
                    // 偏移量超过上限
                    latlntCountUp += 1;
                    //根据每秒距离估算是否处于高速状态
                    realSpeed1 = tmp1 / 0.0001f * 11 / 27.78;
                    // Each offset is scaled by 1/0.0001, multiplied by 11 for latitude or 9 for
                    // longitude, divided by 27.78, and the larger result is kept. For example, a
                    // latitude offset of 0.0005 gives 5 × 11 / 27.78 ≈ 1.98.
                    realSpeed2 = tmp2 / 0.0001f * 9 / 27.78;
                    if (realSpeed1 < realSpeed2) {
                        realSpeed1 = realSpeed2;
                    }
                    // The elapsed seconds use integer division, so 2.9 s counts as 2. Continuing
                    // the example, 1.98 < 3 accepts a sample taken 3 s after add_time. Failing
                    // this test clears the current candidate, even one picked from earlier
                    // samples.
                    if (realSpeed1 < ((arr.getLong("addTime") - add_time) / 1000)) {//达到可计算范围为有效数据
                        if (b == null) {
                            b = arr;
                        } else if (a <= b.getFloat("Accuracy")) b = arr;
                    } else {
                        b = null;
                    }

                } else if ((tmp1 > latlntThresholdDown || tmp2 > latlntThresholdDown) && a < AccuracyThresholdUp) {
                    // 偏移量介于下限与上限之间
                    latlntCountDown += 1;
                    if (b == null) {
                        b = arr;
                    } else if (a <= b.getFloat("Accuracy")) {//当前值精度大于原来则替换记录
                        b = arr;
                    }

                }
                // Samples within 0.0002 on both axes, or not better than the threshold, are
                // neither counted nor chosen.
                str = str + arr.toString() + "\n";
            }
            putTextLog("GPS数据验证>>[1] SpeedCount:" + SpeedCount + "\tlatlntCountDown:" + latlntCountDown + "\t latlntCountUp:" + latlntCountUp + "\t" + "lat:" + dou1 + "\tlnt:" + dou2 + "\tadd_time:" + add_time + "\n" + str);

            if (b != null) {
                if (SpeedCount >= 3) {
                    b.putFloat("Speed", 0);
                } else {
                    b.putFloat("Speed", SpeedSum / arrayList.size());
                }
                b.putFloat("Accuracy", AccuracySum / arrayList.size());

                // 速度不为0且小偏移样本足够，或大偏移样本足够时保留
                if ((b.getFloat("Speed") > 0 && latlntCountDown >= 5) || latlntCountUp >= 8) {
                    return b;
                }
            }
            b = null;
        }
        return b;
    }

    /**
     * 复制文件
     *
     * @param filePath 源文件
     * @param target   目标
     * @return
     */
    public static boolean cpFile(String filePath, String target) {
        // The copy keeps the source's name after its last "/" and is written inside the target
        // directory, which is created with any missing parents.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        File file = new File(filePath), tmpFile = new File(target);
        if (file.exists()) {
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            try {
                byte[] b = new byte[1024];
                int length;
                // try-with-resources closes both streams even when a read or write fails. The copy
                // moves 1024 bytes at a time.
                try (InputStream in = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(target + "/" + fileName)) {
                    while ((length = in.read(b)) != -1) {
                        fos.write(b, 0, length);
                    }
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 计算弧度
     * @param d
     * @return
     */
    private static double rad(double d) {
        // Degrees to radians, for example 180 becomes π.
        return d * Math.PI / 180d;
    }

    /**
     * 计算两点间的距离
     * @param lat1 纬度1
     * @param lng1 经度1
     * @param lat2 纬度2
     * @param lng2 经度2
     * @return
     */
    public static double operationTwoPoints(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine central angle on a sphere. Inputs are in degrees and converted first.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2)
                        * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places: 123.456789 becomes round(1234567.89) / 10000 = 123.4568.
        s = Math.round(s * 10000) / 10000d;
        return s;
    }
    /**
     * 将location表数据转为JSON后输出到文本日志
     * @param ctx
     */
    public static void backDb(Context ctx) {
        DBbridge db = new DBbridge(ctx);
        Cursor c = db.query("location", DBbridge.CLS, null, null, null, "id asc", null);
        JSONArray jsonArr = new JSONArray();
        while (c.moveToNext()) {
            JSONObject jsonObj = new JSONObject();
            try {
                for (int i = 0; i < DBbridge.CLS.length; i++) {
                    // Unlike parseCursorToBase64, null cells are not replaced with "".
                    // JSONObject.put with a null value removes the key, so those columns are
                    // missing from the row.
                    jsonObj.put(DBbridge.CLS[i], c.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArr.put(jsonObj);
        }
        // The whole table is serialised in memory before being handed to putTextLog.
        putTextLog(jsonArr.toString());
        c.close();
        db.close();
    }
    /**
     * 启动定位服务
     * @param ctx
     */
    public static void startLocationService(Context ctx) {
        Intent server = new Intent();
        server.setAction("com.brivimex.location.LocationService");
        server.setPackage(ctx.getPackageName());
        // setClass makes the intent explicit, naming LocationService directly in this package.
        server.setClass(ctx, LocationService.class);
        ctx.startService(server);
    }
    /**
     * 停止定位服务
     * @param ctx
     */
    public static void stopLocationService(Context ctx) {
        Intent server = new Intent();
        server.setAction("com.brivimex.location.LocationService");
        server.setPackage(ctx.getPackageName());
        server.setClass(ctx, LocationService.class);
        // stopService finds the service through the same explicit component that
        // startLocationService uses, so the two intents must stay in step.
        ctx.stopService(server);
    }
}
