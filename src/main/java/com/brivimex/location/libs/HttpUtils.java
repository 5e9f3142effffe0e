package com.brivimex.location.libs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * 异步 POST 请求
 */
public class HttpUtils {
    private static final String TAG = "HttpUtilsLog";

    public interface Callback {
        void onRequest(String res);
    }

    /**
     * 在新线程中 POST，把返回内容交给 callback（请求失败时不回调）
     */
    public void PostByAsyn(final String url_str, final String post_str, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                String line, data = "";
                try {
                    URLConnection conn = new URL(url_str).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setDoOutput(true);
                    PrintWriter pw = new PrintWriter(conn.getOutputStream());
                    pw.print(post_str);
                    pw.flush();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        data += line;
                    }
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "post failed", e);
                    return;
                }
                callback.onRequest(data);
            }
        }.start();
    }
}
