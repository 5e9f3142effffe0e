package com.brivimex.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivimex.location.libs.UserTask;
import com.brivimex.location.libs.UtilsEx;

public class LoginActivity extends AppCompatActivity {
    private Context mContext;
    private Button dologin;
    private AutoCompleteTextView user_name;
    private EditText user_pwd;
    private ProgressBar login_progress;
    private UserTask mAuthTask = null;
    private TextView doregister, repwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        user_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    dologin();
                    return true;
                }
                return false;
            }
        });
        dologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dologin();
            }
        });
        doregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, RegisterActivity.class));
                finish();
            }
        });
        repwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, RepwdActivity.class));
                finish();
            }
        });
    }

    private void init() {
        mContext = this;
        user_name = (AutoCompleteTextView) this.findViewById(R.id.user_name);
        user_pwd = (EditText) this.findViewById(R.id.user_pwd);
        dologin = (Button) this.findViewById(R.id.dologin);
        doregister = (TextView) this.findViewById(R.id.doregister);
        repwd = (TextView) this.findViewById(R.id.repwd);
        login_progress = (ProgressBar) this.findViewById(R.id.login_progress);
    }

    private void dologin() {
        if (mAuthTask != null) {
            UtilsEx.Toast(mContext, getString(R.string.posting));
        } else {
            String user_name_str = user_name.getText().toString();
            String user_pwd_str = user_pwd.getText().toString();
            if (!UtilsEx.CheckFieldValid(user_name_str, 1)) {
                user_name.setError(getString(R.string.error_user_name));
            } else if (!UtilsEx.CheckFieldValid(user_pwd_str, 1)) {
                user_pwd.setError(getString(R.string.error_user_pwd));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("user_name", user_name_str);
                bundle.putString("user_pwd", user_pwd_str);
                bundle.putInt("type", 2);
                dologin.setText(dologin.getText() + "...");
                mAuthTask = new UserTask(bundle, mContext, login_progress, handler);
                mAuthTask.execute((Void) null);
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1:
                    UtilsEx.Toast(mContext, data.getString("msg"));
                    break;
                case 100:
                    Intent intent = new Intent(mContext, CenterActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    UtilsEx.Toast(mContext, data.getString("msg"));
                    mAuthTask = null;
                    dologin.setText(getString(R.string.title_activity_login));
                    break;
            }
        }
    };
}
