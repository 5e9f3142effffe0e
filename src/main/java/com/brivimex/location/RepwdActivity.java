/*
 * Lets the user reset a forgotten password in two steps. First, getVerify asks the server to email
 * a verification code, and the reply reaches handler through ThreadUtils. Then goToPost sends the
 * new password, the code, the email and the saved sessionid through a UserTask, and handler routes
 * the result. The sessionid is stored by a what-10 reply, so the code request must succeed before
 * the reset can match it on the server. worktime limits code requests to one per five minutes, and
 * mAuthTask blocks a second submit while one is running.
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

public class RepwdActivity extends AppCompatActivity {

    private static final String TAG ="RepwdActivity";
    /**
     * Non-null while a reset request is running; only the default handler branch sets it back to
     * null.
     */
    private UserTask mAuthTask = null;

    private EditText user_pwd;
    private EditText verify;
    private AutoCompleteTextView email;
    private TextView dologin;
    private Button get_verify;
    private Button dopost;
    private ProgressBar progress;

    private Context mContext;
    /**
     * Stays empty until a what-10 message stores the session id; it is sent with every reset
     * request.
     */
    private String sessionid="";
    /**
     * Time in epoch milliseconds before which another code request is refused; 0 means a request
     * is allowed now.
     */
    private long worktime = 0;

    private Handler handler = new Handler(){
        Intent intent;
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what){
                case 1:
                    UtilsEx.Toast(mContext,  b.getString("msg"));
                    intent = new Intent(mContext,LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                // A failed code request clears worktime so the user can retry at once instead of
                // waiting out the five minutes.
                case 10:
                    sessionid = b.getString("sessionid");
                    UtilsEx.Toast(mContext, b.getString("msg"));
                    if(!b.getString("status").equals("1")){
                        worktime = 0;
                    }
                    break;
                case 100:
                    intent = new Intent(mContext,CenterActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case -1:
                    UtilsEx.Toast(mContext,  getString(R.string.error1));
                    break;
                // Any other result ends the running request, so mAuthTask is cleared to allow a
                // new submit and the button loses its "..." suffix.
                default:
                    UtilsEx.Toast(mContext,  b.getString("msg"));
                    mAuthTask = null;
                    dopost.setText(getString(R.string.title_activity_reset));
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repwd);

        init();
        verify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the layout's custom IME action id or IME_NULL (the hardware Enter key),
                // so pressing Enter in the code field submits the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    goToPost();
                    return true;
                }
                return false;
            }
        });
        dopost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPost();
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
                Intent in = new Intent(mContext,LoginActivity.class);
                mContext.startActivity(in);
                finish();
            }
        });
    }

    private void init(){
        mContext = this;
        user_pwd = (EditText) findViewById(R.id.user_pwd);
        verify = (EditText) findViewById(R.id.verify);
        email = (AutoCompleteTextView) findViewById(R.id.email);
        dologin = (TextView) findViewById(R.id.dologin);
        get_verify = (Button) findViewById(R.id.get_verify);
        dopost = (Button) findViewById(R.id.dopost);

        progress = (ProgressBar) findViewById(R.id.progress);

    }

    private void goToPost(){


        if(mAuthTask!=null){
            UtilsEx.Toast(mContext,getString(R.string.doregistering));
        }else{

            String user_pwd_str = user_pwd.getText().toString();
            String verify_str = verify.getText().toString();
            String email_str = email.getText().toString();

            // Fields are checked in order and only the first invalid one gets an error. The code
            // must have at least 5 non-blank characters and also pass rule 2.
            if(!UtilsEx.CheckFieldValid(user_pwd_str,1)){
                user_pwd.setError(getString(R.string.error_user_pwd));
            }else if(verify_str.trim().length()<5 ||!UtilsEx.CheckFieldValid(verify_str,2)){
                verify.setError(getString(R.string.error_verity));
            }else if(!UtilsEx.CheckFieldValid(email_str,3)){
                Log.d(TAG,""+UtilsEx.CheckFieldValid(email_str,3));
                email.setError(getString(R.string.error_email2));
            }else{
                Bundle b = new Bundle();
                b.putString("user_pwd",user_pwd_str);
                // The form has only one password field, so the same value is sent as both the
                // password and its confirmation.
                b.putString("user_pwd2",user_pwd_str);
                b.putString("email",email_str);
                b.putString("verify",verify_str);
                b.putString("sessionid",sessionid);
                // Type 4 selects the reset-password operation inside UserTask.
                b.putInt("type",4);
                // The appended "..." marks the request as busy; the default handler branch puts
                // the original label back.
                dopost.setText(dopost.getText()+"...");
                mAuthTask =  new UserTask(b,mContext,progress,handler);
                mAuthTask.execute((Void) null);
            }

        }


    }

    private void getVerify(){

        // Example: a request at time t sets worktime to t+300000, so a tap four minutes later gets
        // the wait message.
        if(worktime>System.currentTimeMillis()){

            UtilsEx.Toast(mContext,getString(R.string.doverity));
        }else{
            Log.d(TAG,"worktime:"+worktime);
            String email_str = email.getText().toString().trim();
            // An empty email gets error_email1 and a malformed one gets error_email2; only a valid
            // address starts the request.
            if(email_str==null || email_str.trim().equals("")){
                email.setError(getString(R.string.error_email1));
            }else if(!UtilsEx.CheckFieldValid(email_str,3)){
                email.setError(getString(R.string.error_email2));
            }else{
                Log.d(TAG,email_str);
                // The five-minute window is set before the request starts, so a quick double tap
                // is refused even before any reply arrives.
                worktime = System.currentTimeMillis()+5*60*1000;
                new ThreadUtils(null,null,handler,ThreadUtils.TYPE_GET_VERIFY,"http://location.example/?m=app&ctl=ajax&act=get_email_verify&email="+email_str).start();
            }

        }
    }


}
