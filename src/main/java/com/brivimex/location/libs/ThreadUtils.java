/*
 * Makes one HTTP request on its own thread, chosen by type, and reports the result to the Handler
 * given to the constructor. For every type except TYPE_GET_VERIFY, run reads user_name and
 * user_pwd from ConfigEx, builds the endpoint from url_str, and posts through asynPost, which
 * appends the credential string held in auth. TYPE_GET_VERIFY instead fetches url_str directly,
 * takes a session id from the set-cookie header and sends what 10. Most failures reach the Handler
 * as an empty message with what -1. requests[1] is the request body, and for TYPE_POST_DATA
 * requests[0] is a record id.
 */
package com.brivimex.location.libs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brivimex.location.HandlerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ThreadUtils extends Thread {
	Handler handler;
	String[] requests;
	String url_str;
	/**
	 * Set in run before any asynPost call and appended to every posted body; it stays empty for
	 * TYPE_GET_VERIFY.
	 */
	String auth = "";
	ConfigEx mConfig;
	private static final String TAG = "ThreadUtilsLog";

	int type = -1;

	public static final int TYPE_GET_VERIFY = 1;
	public static final int TYPE_POST_DATA = 2;
	public static final int TYPE_GET_LOCATION_DATA_UCENTER = 3;
	public static final int TYPE_GET_LOCATION_DATA_OTHER = 4;
	public static final int TYPE_DEL_LOCATION_DATA = 5;

	/**
	 * _url is a complete URL for TYPE_GET_VERIFY, but for the other types it is a ctl value
	 * appended to the base endpoint.
	 */
	public ThreadUtils(String[] _requests, ConfigEx config, Handler _callback,
			int _type, String _url) {
		requests = _requests;
		handler = _callback;
		type = _type;
		url_str = _url;
		mConfig = config;
	}

	@Override
	public void run() {
		URL url;
		String cookieval,sessionid;
		BufferedReader br;
		try {
			String email = "", pwd = "", url_path = "", body = "", line;
			if(type != TYPE_GET_VERIFY) {
				email = mConfig.getKeyStr("user_name");
				pwd = mConfig.getKeyStr("user_pwd");
				url_path = "http://app.example/mapi/?r_type=1&ctl=" + url_str;
				// the credentials go encoded in the posted body, not in the URL
				auth = "&email=" + Uri.encode(email) + "&pwd=" + Uri.encode(pwd);
			}
			Bundle b,_b;
			// One Message is obtained up front; each branch either fills and sends it or sends a
			// separate empty message instead.
			Message msg = handler.obtainMessage();
			switch (type) {
			case TYPE_GET_VERIFY:
				url = new URL(url_str);
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				cookieval = urlc.getHeaderField("set-cookie");
				sessionid = "";
				if (cookieval != null) {
					Log.d(TAG, cookieval);
					// Keeps only the part of the cookie before the first ';', so "a=b; path=/"
					// becomes "a=b".
					sessionid = cookieval.indexOf(";") < 0 ? cookieval : cookieval.substring(0, cookieval.indexOf(";"));
				}
				br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				body = "";
				while ((line = br.readLine()) != null) {
					body += line;
				}
				br.close();
				Log.d(TAG, body);
				if (body == null || "".equals(body)) {
					handler.sendEmptyMessage(-1);
					break;
				} else {
					b = UtilsEx.ModifyJson(body);
					// The session id travels in the data bundle under "sessionid", the same key
					// UserTask reads to set its cookie header.
					b.putString("sessionid", sessionid);
					msg.what = 10;
					msg.setData(b);
					handler.sendMessage(msg);
				}
				break;
			case TYPE_POST_DATA:
				String id = requests[0],
						reqs = requests[1];
				// The post happens only when id is not "-1", data is present and both stored
				// credentials are non-empty; otherwise the branch goes straight to the completion
				// message.
				if ((!id.equals("-1")) && reqs != null && email != null && pwd != null && (!email.equals("")) && (!pwd.equals(""))) {
					b = asynPost(url_path, "ldata=" + reqs);
					if (b != null && b.containsKey("status")) {
						if (Integer.valueOf(b.getString("status")) == 1) {
							// postid is written only when the server returns status 1.
							mConfig.putKey("postid", id);
							UtilsEx.putTextLog("上传数据>>[2][服务器返回][成功][1]{\n" + b.toString() + "}");
						} else {
							UtilsEx.putTextLog("上传数据>>[2][服务器返回][失败][0]{\n" + b.toString() + "}");
						}
					}
				}
				// The completion message is sent whether the upload succeeded, failed or was
				// skipped.
				msg.what = HandlerUtils.TYPE_MSG_LOCATION_POST_COMPLETE;
				handler.sendMessage(msg);
				break;
			case TYPE_GET_LOCATION_DATA_UCENTER:
				b = asynPost(url_path, requests[1]);
				if (b == null) {
					handler.sendEmptyMessage(-1);
					break;
				}
				// The server's status becomes msg.what, so the Handler tells results apart by that
				// number. A bundle without "status" makes parseInt throw NumberFormatException,
				// which neither catch clause handles.
				msg.what = Integer.parseInt(b.getString("status"));
				msg.setData(b);
				handler.sendMessage(msg);
				break;
			case TYPE_GET_LOCATION_DATA_OTHER:
				b = asynPost(url_path, requests[1]);
				if (b == null) {
					handler.sendEmptyMessage(-1);
					break;
				}
				Log.d(TAG, b.toString());
				msg.what = Integer.parseInt(b.getString("status"));
				msg.setData(b);
				handler.sendMessage(msg);
				break;
			case TYPE_DEL_LOCATION_DATA:
				b = asynPost(url_path, requests[1]);
				if (b == null) {
					handler.sendEmptyMessage(-1);
					break;
				}
				// Status 1 maps to HandlerUtils.TYPE_DEL_LOCATION_DATA; any other status is passed
				// through as what.
				if(Integer.valueOf(b.getString("status")) == 1){
					msg.what = HandlerUtils.TYPE_DEL_LOCATION_DATA;
				}else{
					msg.what = Integer.valueOf(b.getString("status"));
				}
				msg.setData(b);
				try {
					// Delivery waits two seconds on this worker thread, and if the thread is
					// interrupted the message is never sent.
					Thread.sleep(2000);
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Returns null when the URL is malformed or the connection fails, which is what run's null
	 * checks look for. The 5-second limit applies only to connecting, and setDoOutput(true) turns
	 * the request into a POST.
	 */
	private Bundle asynPost(String url_str, String post_str) {
		URL url;
		Bundle b = null;
		URLConnection conn;
		String line, data = "";
		try {
			url = new URL(url_str);
			// only the path and the request's own parameters are logged, not the credentials
			Log.d(TAG, "url:" + url.getPath() + "  param:" + post_str);
			conn = url.openConnection();
			conn.setConnectTimeout(5000);
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Connection", "keep-alive");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			// The body is the request's parameters followed by auth, for example "ldata=…" then
			// "&email=…&pwd=…".
			pw.print(post_str + auth);
			pw.flush();
			pw.close();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				// Lines are joined without separators, so any newlines in the response are dropped
				// before parsing.
				while ((line = br.readLine()) != null) {
					data += line;
				}
			}
			Log.i(TAG, data);
			b = UtilsEx.ModifyJson(data);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

}
