/*
 * Runs one account request (register, login, password reset or password change) on an AsyncTask
 * worker, chosen by the bundle's "type", while a ProgressDialog is shown. The bundle is serialized
 * by UtilsEx.parserBundle and posted. asynPost stores the server's status and msg in show_code and
 * show_err, and doInBackground then sends them to the Handler as what and a "msg" string. A
 * successful login also saves the returned user to ConfigEx and first sends what 100.
 */
package com.brivimex.location.libs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.brivimex.location.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class UserTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "UserTaskLog";
    private ProgressDialog pd;
    private ProgressBar mProgressView;
    private Context mContext;
    private Handler mHandler;
    /**
     * show_code stays 0 and show_err keeps its default text unless asynPost gets a response or
     * hits an I/O error.
     */
    private int type = 1, show_code = 0;
    private String show_err = "参数错误";
    private Bundle bundle;

    public UserTask(Bundle b, Context ctx, ProgressBar progress, Handler _h) {
        mContext = ctx;
        mProgressView = progress;
        bundle = b;
        // 1 registers, 2 logs in, 3 resets, 4 changes the password; any other value posts nothing,
        // but the final message is still sent with the default code and text.
        type = b.getInt("type");
        mHandler = _h;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(mContext);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(true);
        pd.setOnCancelListener(null);
        pd.setTitle(mContext.getString(R.string.wait));
        pd.setMessage(mContext.getString(R.string.posting));
        pd.setMax(100);
        pd.setProgress(0);
        pd.show();
    }

    protected void onProgressUpdate(int... values) {
        Log.d(TAG, "" + values);
        pd.setProgress(values[0]);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String data = UtilsEx.parserBundle(bundle);
        // An empty serialization returns false without posting or messaging the Handler.
        if (data.equals("")) {
            return false;
        } else {
            if (type == 1) {
                doregister(data);
            } else if (type == 2) {
                dologin(data);
            } else if (type == 3) {
                doreset(data);
            } else if (type == 4) {
                doRePwd(data);
            }
            // Sent for every type and after any what 100 from dologin, so on a successful login
            // the Handler gets 100 before the status message.
            Message msg = mHandler.obtainMessage();
            msg.what = show_code;
            Bundle msgBundle = new Bundle();
            msgBundle.putString("msg", show_err);
            msg.setData(msgBundle);
            mHandler.sendMessage(msg);
            if (show_code == 1) {
                return true;
            } else {
                return false;
            }
        }
    }


    private void dologin(String data) {
        Bundle b = asynPost("http://app.example/?m=app&ctl=ajax&act=do_login", data);
        // show_code here is the status asynPost just stored from the login response.
        if (show_code == 1) {
            Log.d(TAG, b.toString());
            Bundle user = UtilsEx.ModifyJson(b.getString("user"));
            ConfigEx config = new ConfigEx(mContext);
            config.putKey("uid", user.getString("id"));
            config.putKey("user_name", user.getString("user_name"));
            config.putKey("user_pwd", user.getString("user_pwd"));
            config.putKey("login_time", (new Date()).getTime());
            // The session value is the MD5 of the server's user_name followed by its user_pwd.
            config.putKey("session", UtilsEx.md5(user.getString("user_name") + user.getString("user_pwd")));
            mHandler.sendEmptyMessage(100);
        }
    }

    private void doregister(String data) {
        asynPost("http://app.example/?m=app&ctl=ajax&act=do_register", data);
        if (show_code == 1) {
            // After a successful registration the same form data is posted to login, and the
            // login's status and message then replace the registration's in show_code and
            // show_err.
            dologin(data);
        }
    }

    private void doreset(String data) {
        asynPost("http://app.example/mapi/?r_type=1&ctl=uc_reset&act=save", data);
    }


    private void doRePwd(String data) {
        asynPost("http://app.example/?m=app&ctl=ajax&act=savepwd", data);
        if (show_code == 1) {

        }
    }



    private Bundle asynPost(String url_str, String post_str) {
        URL url;
        Bundle b = null;
        URLConnection conn;
        String line, data = "";
        try {
            url = new URL(url_str);
            // the posted parameters carry the password, so they are not logged
            Log.d(TAG, "url:" + url_str);
            conn = url.openConnection();
            conn.setConnectTimeout(5000);
            // A "sessionid" entry in the task's bundle is sent as the cookie header on every post.
            if (bundle.containsKey("sessionid")) {
                conn.setRequestProperty("cookie", bundle.getString("sessionid"));
            }
            conn.addRequestProperty("Accept", "*/*");
            conn.addRequestProperty("Connection", "keep-alive");
            conn.addRequestProperty("User-Agent", "android OS " + mContext.getPackageName());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            PrintWriter pw = new PrintWriter(conn.getOutputStream());
            pw.print(post_str);
            pw.flush();
            pw.close();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) {
                    data += line;
                }
            }
            Log.i(TAG, data);
            b = UtilsEx.ModifyJson(data);
            if (b != null) {
                // A response without "status" makes parseInt throw NumberFormatException out of
                // doInBackground.
                show_code = Integer.parseInt(b.getString("status"));
                show_err = b.getString("msg");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Network failure forces code 0 and the error1 string, which then become the Handler
            // message.
            show_code = 0;
            show_err = mContext.getString(R.string.error1);
        }
        return b;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Both outcomes close the dialog, and the caller receives the error text through the
        // Handler message.
        if (success) {
            pd.dismiss();
        } else {
            pd.setTitle(mContext.getString(R.string.error));
            pd.setMessage(show_err);
            pd.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        // Cancelling the dialog triggers this path, so the dialog is closed when the task is
        // cancelled.
        pd.dismiss();
        cancel(true);
    }
}
