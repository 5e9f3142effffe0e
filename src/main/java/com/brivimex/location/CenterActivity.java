package com.brivimex.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brivimex.location.bus.ItemOnClickListener;
import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.UserInfo;
import com.brivimex.location.libs.UtilsEx;

import java.text.SimpleDateFormat;

public class CenterActivity extends appActivity {
    private static final String TAG = "CenterLog";

    private Context mContext;

    private View list_data;
    private View ls_location;
    private View resetpwd;
    private View loginOut;

    private View onlyWifi;  //是否仅wifi上传
    private View autoPost;  //是否自动上传
    private View autoLocation;  //是否后台自动定位
    private View Location_type; //定位提供者
    private View onlyActivity;  //仅只有用户使用时才定位

    private ProgressBar progress;

    private TextView user_name;
    private TextView ls_pwd;

    private ConfigEx mConfig;           //配置类

    private UserInfo mUserInfo = null;

    /**
     * Messages come from the UserInfo built in checkLogin. A what of 1 means the user info was
     * refreshed and -1 means a failure that sends the user to login; every value, including
     * unknown ones, hides the progress bar.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                default:
                    break;
                case 1:     //用户信息已更新
                    UtilsEx.Toast(mContext, mContext.getString(R.string.update_msg));

                    // mUserInfo is set only when checkLogin passed, and only that UserInfo holds
                    // this handler, so it is non-null here.
                    user_name.setText(String.format(getString(R.string.welcome), mUserInfo.getUser_name()));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    ls_pwd.setText(String.format(getString(R.string.ls_pwd_msg), mUserInfo.getLs_pwd(), sdf.format(mUserInfo.getLs_pwd_time())));
                    break;
                case -1:
                    UtilsEx.Alert(mContext, mContext.getString(R.string.msg), b.getString("msg"), null);

                    // Login is opened on top; this activity is not finished and stays in the back
                    // stack.
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    break;
            }

            progress.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left);
        setSupportActionBar(toolbar);


        mContext = this;
        mConfig = new ConfigEx(mContext);

        // checkLogin needs mConfig, so it must come after ConfigEx is created. When it fails,
        // finish() in onCreate skips onResume, so onResume never touches the views init() would
        // have set.
        if (!checkLogin()) {
            Intent login = new Intent(this, LoginActivity.class);
            startActivity(login);
            finish();
        } else {
            init();
            // preParam casts the views found in init(), so it must run after init().
            preParam();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 载入预设参数
     */
    private void preParam() {
        // Only a stored value of exactly 1 turns a switch on; switches are never turned off here,
        // so other values keep the layout's state. These items must be Switch widgets or the casts
        // throw.
        if (mConfig.getKeyInt("autoLocation") == 1) {
            ((Switch) autoLocation).setChecked(true);
        }

        if (mConfig.getKeyInt("onlyWifi") == 1) {
            ((Switch) onlyWifi).setChecked(true);
        }

        if (mConfig.getKeyInt("autoPost") == 1) {
            ((Switch) autoPost).setChecked(true);
        }

        if (mConfig.getKeyInt("locationType") == 1) {
            ((Switch) Location_type).setChecked(true);
        }

        if (mConfig.getKeyInt("onlyActivity") == 1) {
            ((Switch) onlyActivity).setChecked(true);
        }
    }


    private boolean checkLogin() {
        String session = mConfig.getKeyStr("session");
        String user_name = mConfig.getKeyStr("user_name");
        String user_pwd = mConfig.getKeyStr("user_pwd");
        boolean state = false;
        // All three stored values must be non-null and non-empty; any one missing counts as logged
        // out.
        if (session != null && !session.equals("") && user_name != null && !user_name.equals("") && user_pwd != null && !user_pwd.equals("")) {
            // UserInfo reports back through mHandler, which updates the name and temporary
            // password views.
            mUserInfo = new UserInfo(user_name, user_pwd, mHandler, this);
            state = true;
        }

        return state;
    }

    private void init() {
        list_data = findViewById(R.id.item_list_data);
        ls_location = findViewById(R.id.item_ls_location);
        resetpwd = findViewById(R.id.item_resetpwd);
        onlyWifi = findViewById(R.id.item_onlyWifi);
        autoPost = findViewById(R.id.item_autoPost);
        autoLocation = findViewById(R.id.item_autoLocation);
        Location_type = findViewById(R.id.item_Location_type);
        onlyActivity = findViewById(R.id.item_onlyActivity);
        loginOut = findViewById(R.id.item_login_out);

        progress = (ProgressBar) findViewById(R.id.progress);
        // Stays visible until mHandler receives the first message from UserInfo.
        progress.setVisibility(View.VISIBLE);

        user_name = (TextView) findViewById(R.id.user_name);
        ls_pwd = (TextView) findViewById(R.id.ls_pwd);

        list_data.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        ls_location.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        resetpwd.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        onlyWifi.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        autoPost.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        autoLocation.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        Location_type.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        onlyActivity.setOnClickListener(new ItemOnClickListener(mContext, mUserInfo));
        // Logout is the only item whose listener gets no user info.
        loginOut.setOnClickListener(new ItemOnClickListener(mContext, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts these three items back to a white background each time the activity returns to the
        // foreground.
        resetpwd.setBackgroundResource(R.color.colorfff);
        list_data.setBackgroundResource(R.color.colorfff);
        ls_location.setBackgroundResource(R.color.colorfff);
    }
}
