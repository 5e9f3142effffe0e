/*
 * Registers a new account in two steps: the user requests an email verification code, then submits
 * the form. getVerify starts a ThreadUtils request and limits repeats through worktime; its reply
 * reaches the handler as code 10 and sets the sessionid that doregister later sends. doregister
 * validates the fields and starts a type 1 UserTask, whose result also comes back through the
 * handler. The login link switches to LoginActivity.
 */
package com.brivimex.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivimex.location.libs.ThreadUtils;
import com.brivimex.location.libs.UserTask;
import com.brivimex.location.libs.UtilsEx;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterActivity extends AppCompatActivity{
    private static final String TAG = "RegisterLog";
    private Context mContext;
    private Button get_verify,doregister;
    private AutoCompleteTextView email;
    private EditText verify,user_name,user_pwd;
    private ProgressBar register_progress;
    private UserTask mAuthTask = null;
    private TextView dologin;
    /**
     * Stays empty until a verification reply arrives; doregister sends whatever value it holds.
     */
    private  String sessionid="";
    /**
     * Epoch milliseconds before which a new code request is refused; 0 allows a request at once.
     */
    private  long worktime=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
        verify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's action or Enter key on the code field submits the form like the
                // button does.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    doregister();
                    return true;
                }
                return false;
            }
        });
        doregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doregister();
            }
        });
        get_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerify();
            }
        });
        dologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
                finish();
            }
        });
    }
    private void init(){
        mContext =this;
        user_name =(EditText)this.findViewById(R.id.user_name);
        user_pwd =(EditText)this.findViewById(R.id.user_pwd);
        verify =(EditText)this.findViewById(R.id.verify);
        email =(AutoCompleteTextView)this.findViewById(R.id.email);
        dologin=(TextView)this.findViewById(R.id.dologin);
        get_verify =(Button)this.findViewById(R.id.get_verify);
        doregister =(Button)this.findViewById(R.id.doregister);
        register_progress =(ProgressBar)this.findViewById(R.id.register_progress);
    }
    /**
     * Only the first failing check marks its field. The one password is sent as both user_pwd and
     * user_pwd2, since the form has no confirmation field.
     */
    private void doregister(){
        if (mAuthTask != null) {
            UtilsEx.Toast(mContext,getString(R.string.doregistering));
        }else{
            String user_name_str = user_name.getText().toString();
            String user_pwd_str = user_pwd.getText().toString();
            String verify_str = verify.getText().toString();
            String email_str = email.getText().toString();
            if (!UtilsEx.CheckFieldValid(user_name_str, 1)) {
                user_name.setError(getString(R.string.error_user_name));
            } else if (!UtilsEx.CheckFieldValid(user_pwd_str, 1)) {
                user_pwd.setError(getString(R.string.error_user_pwd));
            } else if (verify_str.trim().length()<5 ||!UtilsEx.CheckFieldValid(verify_str, 2)) {
                verify.setError(getString(R.string.error_verity));
            } else if (!UtilsEx.CheckFieldValid(email_str, 3)) {
                Log.d(TAG,""+UtilsEx.CheckFieldValid(email_str, 3));
                email.setError(getString(R.string.error_email2));
            } else {
                Bundle bundle =new Bundle();
                bundle.putString("user_name", user_name_str);
                bundle.putString("user_pwd", user_pwd_str);
                bundle.putString("user_pwd2", user_pwd_str);
                bundle.putString("email", email_str);
                bundle.putString("verify",verify_str);
                bundle.putString("sessionid",sessionid);
                bundle.putInt("type", 1);
                doregister.setText(doregister.getText()+"...");
                mAuthTask = new UserTask(bundle, mContext, register_progress, handler);
                mAuthTask.execute((Void) null);
            }
        }
    }
    private void getVerify(){
        if(worktime > System.currentTimeMillis()){
            UtilsEx.Toast(mContext,getString(R.string.doverity));
        }else{
            Log.d(TAG, "worktime:" + worktime);
            String email_str = email.getText().toString().trim();
            if (email_str == null || email_str.trim().equals("")) {
                email.setError(getString(R.string.error_email1));
            } else if (!UtilsEx.CheckFieldValid(email_str, 3)) {
                email.setError(getString(R.string.error_email2));
            } else {
                Log.d(TAG, email_str);
                // The next allowed request time is set before the request starts, so quick repeat
                // taps are refused. A request at time t blocks new ones until t + 300000 ms.
                worktime = System.currentTimeMillis() + 5 * 60 * 1000;
                // The address is URL-encoded so characters such as '&' or '+' cannot change the
                // query string.
                new ThreadUtils(null, null, handler, ThreadUtils.TYPE_GET_VERIFY, "http://verify.example/?m=app&ctl=ajax&act=get_email_verify&email=" +encodeParam(email_str)).start();
            }
        }
    }
    /**
     * For example, '@' becomes %40 and a space becomes '+'. Every Java platform must support
     * UTF-8, so the checked exception is wrapped as unchecked.
     */
    private static String encodeParam(String value){
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            Bundle data = msg.getData();
            switch (msg.what) {
                // Codes -1 and 1 only show a toast; mAuthTask and the button text stay as they
                // are.
                case -1:
                    UtilsEx.Toast(mContext,getString(R.string.error1));
                    break;
                case 1:
                    UtilsEx.Toast(mContext,data.getString("msg"));
                    break;
                // Reply to a code request: sessionid is kept for doregister whatever the status.
                case 10:
                    sessionid =data.getString("sessionid");
                    UtilsEx.Toast(mContext, data.getString("msg"));
                    // A status other than "1" clears the limit so the user can request a code
                    // again at once.
                    if (!data.getString("status").equals("1")) {
                        worktime = 0;
                    }
                    break;
                case 100:
                    Intent intent = new Intent(mContext, CenterActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                // Any other code shows the server message, clears mAuthTask and removes the busy
                // dots from the button.
                default:
                    UtilsEx.Toast(mContext,data.getString("msg"));
                    mAuthTask=null;
                    doregister.setText(getString(R.string.title_activity_register));
                    break;
            }
        }
    };
}
