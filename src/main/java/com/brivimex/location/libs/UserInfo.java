/*
 * Logs in as soon as it is constructed by posting the URL-encoded user name and password. From the
 * "user" object of a status-1 response it fills the public fields and sends what 1 to the caller's
 * Handler. Any other status calls UtilsEx.loginOut and sends what -1 with the whole response
 * attached. Fields stay null until that callback runs, so the numeric getters throw
 * NumberFormatException when called earlier or after a failed login.
 */
package com.brivimex.location.libs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class UserInfo {
    public String id,
            email,
            user_name, user_pwd, ls_pwd_time,
            is_effect,
            create_time,// 注册时间
            ls_pwd,
            is_delete, client_ip;

    private HttpUtils mHttp;
    private Handler mHandler;
    private Context mContext;
    public Bundle user;
    /**
     * Eight hours in milliseconds, added to the server's second-based timestamps by getLs_pwd_time
     * and getCreate_time.
     */
    private int timeZoneOffset = 8 * 60 * 60 * 1000;

    /*
     *参数说明：
     * @param _user_name 登录的user_name
     * @param _user_pwd 登录的user_pwd
     * @param _h 请求数据后发给回调的消息
     * */
    public UserInfo(String _user_name, String _user_pwd, Handler _h, Context ctx) {
        user_name = _user_name;
        user_pwd = _user_pwd;
        mHandler = _h;
        mContext = ctx;
        // The request starts inside the constructor, so the Handler must be ready to receive
        // messages before the object is built.
        dogetUserInfo();
    }

    public void dogetUserInfo() {
        mHttp = new HttpUtils();
        mHttp.PostByAsyn("http://app.example/?m=app&ctl=ajax&act=do_login", "user_name=" + Uri.encode(user_name) + "&user_pwd=" + Uri.encode(user_pwd), new HttpUtils.Callback() {
            @Override
            public void onRequest(String res) {
                Bundle b = UtilsEx.ModifyJson(res);
                Message msg = mHandler.obtainMessage();
                if (Integer.valueOf(b.getString("status")) == 1) {
                    user = UtilsEx.ModifyJson(b.getString("user"));
                    id = user.getString("id");
                    user_name = user.getString("user_name");
                    // On success these server values replace the name and password passed to the
                    // constructor.
                    user_pwd = user.getString("user_pwd");
                    ls_pwd_time = user.getString("ls_pwd_time");
                    email = user.getString("email");
                    is_effect = user.getString("is_effect");
                    create_time = user.getString("create_time"); // 账号创建的时间
                    ls_pwd = user.getString("ls_pwd");
                    is_delete = user.getString("is_delete");
                    client_ip = user.getString("client_ip");

                    msg.what = 1;
                } else {
                    msg.what = -1;
                    msg.setData(b);
                    // The whole response is attached only on failure; a success message carries no
                    // data and the caller reads the fields instead.
                    UtilsEx.loginOut(mContext);
                }
                mHandler.sendMessage(msg);
            }
        });
    }


    public int getId() {
        return Integer.valueOf(id);
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_pwd() {
        return user_pwd;
    }

    public long getLs_pwd_time() {
        // Appending "000" turns seconds into milliseconds as text, so "1500" becomes 1,500,000,
        // and the eight-hour offset 28,800,000 is then added.
        return Long.valueOf(ls_pwd_time + "000") + timeZoneOffset;
    }

    public String getEmail() {
        return email;
    }

    public int getIs_effect() {
        return Integer.valueOf(is_effect);
    }

    public int getIs_delete() {
        return Integer.valueOf(is_delete);
    }

    public long getCreate_time() {
        return Long.valueOf(create_time + "000") + timeZoneOffset;
    }

    public String getLs_pwd() {
        return ls_pwd;
    }

    public String getClient_ip() {
        return client_ip;
    }

}
