/*
 * Lets the user set a temporary password with an expiry time and, on the same screen, edit six
 * integer location settings stored through ConfigEx. On start, init fills the settings fields from
 * stored values or defaults, and param fills the temporary-password fields from the launching
 * intent. Tapping the reset button first validates and stores the settings, then, if the password
 * field is filled, sends a type 3 request through UserTask. The task reports back by message to
 * the handler on the UI thread, and the mAuthTask field stops a second request from starting while
 * one is pending.
 */
package com.brivimex.location;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.UserTask;
import com.brivimex.location.libs.UtilsEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReSetPwdActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ReSetPwdActivityLog";
    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Holds the date part as year-month-day while the pickers are open; the time dialog appends
     * the time before the text goes into ls_pwd_time.
     */
    private String select_time_date;
    private Button doreset;
    private Context mContext;
    private ConfigEx mConfig;
    private EditText user_pwd,user_pwd2,ls_pwd,ls_pwd_time,cfg_AccuracyBetterThan,cfg_LocationTimeOut,cfg_PostDataTime,cfg_ServiceLocationTime_Night,cfg_ServiceLocationTime,cfg_ReceptionLocationTime;
    private ProgressBar register_progress;
    /**
     * Non-null while a reset request is in flight; the handler sets it back to null on failure so
     * the button works again.
     */
    private UserTask mAuthTask = null;
    /**
     * One pattern serves two purposes: param uses it to show the expiry it receives, and
     * setDateTime uses it to read the field back and seed the pickers.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_reset);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left);
        setSupportActionBar(toolbar);
        init();
        param();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * The expiry arrives as epoch milliseconds under ls_pwd_time and is read only when ls_pwd is
     * present; if ls_pwd_time is absent, Bundle.getLong returns 0.
     */
    private void param(){
        Bundle bundle =getIntent().getExtras();
        if(bundle.containsKey("ls_pwd")){
            ls_pwd.setText(bundle.getString("ls_pwd"));
            ls_pwd_time.setText(sdf.format(bundle.getLong("ls_pwd_time")));
            Log.d(TAG, ls_pwd_time.getText().toString());
        }
    }
    private void init(){
        mContext =this;
        mConfig =new ConfigEx(mContext);
        user_pwd2 =(EditText)this.findViewById(R.id.user_pwd2);
        user_pwd =(EditText)this.findViewById(R.id.user_pwd);
        ls_pwd =(EditText)this.findViewById(R.id.ls_pwd);
        ls_pwd_time =(EditText)this.findViewById(R.id.ls_pwd_time);
        cfg_AccuracyBetterThan =(EditText)findViewById(R.id.cfg_AccuracyBetterThan);
        cfg_LocationTimeOut =(EditText)findViewById(R.id.cfg_LocationTimeOut);
        cfg_PostDataTime =(EditText)findViewById(R.id.cfg_PostDataTime);
        cfg_ServiceLocationTime_Night =(EditText)findViewById(R.id.cfg_ServiceLocationTime_Night);
        cfg_ServiceLocationTime =(EditText)findViewById(R.id.cfg_ServiceLocationTime);
        cfg_ReceptionLocationTime =(EditText)findViewById(R.id.cfg_ReceptionLocationTime);
        // A stored 0 counts as unset, so the field shows a default instead: 40, 180, 600, 1800, 30
        // and 10 for the six fields in the order below. Any other stored value is shown as it is.
        cfg_AccuracyBetterThan.setText(mConfig.getKeyInt("cfg_AccuracyBetterThan")==0?"40":String.valueOf(mConfig.getKeyInt("cfg_AccuracyBetterThan")));
        cfg_LocationTimeOut.setText(mConfig.getKeyInt("cfg_LocationTimeOut")==0?"180":String.valueOf(mConfig.getKeyInt("cfg_LocationTimeOut")));
        cfg_PostDataTime.setText(mConfig.getKeyInt("cfg_PostDataTime")==0?"600":String.valueOf(mConfig.getKeyInt("cfg_PostDataTime")));
        cfg_ServiceLocationTime_Night.setText(mConfig.getKeyInt("cfg_ServiceLocationTime_Night")==0?"1800":String.valueOf(mConfig.getKeyInt("cfg_ServiceLocationTime_Night")));
        cfg_ServiceLocationTime.setText(mConfig.getKeyInt("cfg_ServiceLocationTime")==0?"30":String.valueOf(mConfig.getKeyInt("cfg_ServiceLocationTime")));
        cfg_ReceptionLocationTime.setText(mConfig.getKeyInt("cfg_ReceptionLocationTime")==0?"10":String.valueOf(mConfig.getKeyInt("cfg_ReceptionLocationTime")));
        doreset =(Button)findViewById(R.id.doreset);
        register_progress =(ProgressBar)this.findViewById(R.id.register_progress);
        // Both listeners open the pickers. A first tap on the unfocused field only gives it focus
        // and fires no click, so the focus listener covers that tap and the click listener covers
        // later taps.
        ls_pwd_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "hasFocus:" + hasFocus);
                if (hasFocus) {
                    setDateTime();
                }
            }
        });
        ls_pwd_time.setOnClickListener(this);
        doreset.setOnClickListener(this);
    }
    /**
     * Only the first failing check marks its field, in this order: temporary password, expiry,
     * then user_pwd. The user_pwd2 field is sent but not checked.
     */
    private void doreset(){
        if (mAuthTask != null) {
            UtilsEx.Toast(mContext,getString(R.string.posting));
        }else{
            String user_pwd2_str = user_pwd2.getText().toString();
            String user_pwd_str = user_pwd.getText().toString();
            String ls_pwd_str = ls_pwd.getText().toString();
            String ls_pwd_time_str = ls_pwd_time.getText().toString();
            if (!UtilsEx.CheckFieldValid(ls_pwd_str, 1)) {
                ls_pwd.setError(getString(R.string.error_ls_pwd));
            } else if (!UtilsEx.CheckFieldValid(ls_pwd_time_str, 1)) {
                ls_pwd_time.setError(getString(R.string.error_ls_pwd_time));
            }else if (!UtilsEx.CheckFieldValid(user_pwd_str, 1)) {
                user_pwd.setError(getString(R.string.error_user_pwd_old));
            } else {
                // The user_pwd2 key carries the user_pwd field and the user_pwd key carries the
                // user_pwd2 field. pwd and email come from the stored ConfigEx keys user_pwd and
                // user_name, not from this screen.
                Bundle bundle =new Bundle();
                bundle.putString("user_pwd2", user_pwd_str);
                bundle.putString("user_pwd", user_pwd2_str);
                bundle.putString("ls_pwd", ls_pwd_str);
                bundle.putString("ls_pwd_time", ls_pwd_time_str);
                bundle.putString("pwd", mConfig.getKeyStr("user_pwd"));
                bundle.putString("email",mConfig.getKeyStr("user_name"));
                bundle.putInt("type", 3);
                // The trailing dots mark the request as busy; the handler's failure branches put
                // the title text back.
                doreset.setText(doreset.getText()+"...");
                mAuthTask = new UserTask(bundle, mContext, register_progress, handler);
                mAuthTask.execute((Void) null);
            }
        }
    }
    /**
     * Chains two dialogs: the time dialog opens only after OK in the date dialog. Cancelling
     * either one leaves ls_pwd_time unchanged. The views are inflated again on each call, so every
     * opening starts fresh.
     */
    private void setDateTime(){
        LayoutInflater inflater = getLayoutInflater();
        final View dateView = inflater.inflate(R.layout.select_date, null);
        final View timeView = inflater.inflate(R.layout.select_time, null);
        calendar = Calendar.getInstance();
        try {
            // If the field is empty or does not match sdf, the parse fails and the calendar stays
            // at the current time, so the pickers open on now.
            calendar.setTime(sdf.parse(ls_pwd_time.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // start from the date shown in the picker, in case the user keeps it
        select_time_date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        datePicker = (DatePicker) dateView.findViewById(R.id.datepicker);
        timePicker = (TimePicker) timeView.findViewById(R.id.timepicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. Numbers are not zero-padded, so
                        // March 7 gives "…-3-7".
                        select_time_date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                    }
                });
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        new AlertDialog.Builder(mContext).setTitle(R.string.select_date)
                .setView(dateView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(mContext).setTitle(R.string.select_time)
                                .setView(timeView)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The seconds are always 00. For example, hour 8 and
                                        // minute 5 append " 8:5:00" to the date part.
                                        select_time_date = select_time_date + " " + timePicker.getCurrentHour()
                                                + ":" + timePicker.getCurrentMinute()+":00";
                                        ls_pwd_time.setText(select_time_date);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }
    /**
     * Receives UserTask results on the UI thread, keyed by msg.what. The failure branches clear
     * mAuthTask so the user can submit again.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            Bundle data = msg.getData();
            switch (msg.what) {
                // Generic failure: shows a fixed error text instead of a server message.
                case -1:
                    UtilsEx.Toast(mContext,getString(R.string.error1));
                    mAuthTask=null;
                    doreset.setText(getString(R.string.title_activity_reset));
                    break;
                // Success: shows the server's message and closes the screen, so mAuthTask needs no
                // reset here.
                case 1:
                    UtilsEx.Toast(mContext,data.getString("msg"));
                    finish();
                    break;
                // Code 100 opens CenterActivity and closes this screen.
                case 100:
                    Intent intent = new Intent(mContext, CenterActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    UtilsEx.Toast(mContext,data.getString("msg"));
                    mAuthTask=null;
                    doreset.setText(getString(R.string.title_activity_reset));
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ls_pwd_time:
                setDateTime();
                break;
            // dosaveCfg runs in both branches, so valid settings are stored even when no password
            // request follows. doreset still runs when a setting was rejected, because dosaveCfg
            // returns nothing.
            case R.id.doreset:
                if(!UtilsEx.CheckFieldValid(user_pwd.getText().toString(),1)){
                    dosaveCfg();
                    UtilsEx.Toast(mContext, getString(R.string.cfg_tip3));
                }else{
                    dosaveCfg();
                    doreset();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Each check runs only if the earlier ones pass, and nothing is stored unless all six pass.
     * The minimums are LocationTimeOut 60, PostDataTime 300 and above 0 for the rest. For example,
     * PostDataTime "250" marks that field and stores no setting, even if the other fields are
     * valid.
     */
    private void dosaveCfg(){
        int cfg_AccuracyBetterThan_int = parseCfg(cfg_AccuracyBetterThan);
        int cfg_LocationTimeOut_int = parseCfg(cfg_LocationTimeOut);
        int cfg_PostDataTime_int = parseCfg(cfg_PostDataTime);
        int cfg_ServiceLocationTime_Night_int = parseCfg(cfg_ServiceLocationTime_Night);
        int cfg_ServiceLocationTime_int = parseCfg(cfg_ServiceLocationTime);
        int cfg_ReceptionLocationTime_int = parseCfg(cfg_ReceptionLocationTime);
        if(cfg_AccuracyBetterThan_int<=0){
            cfg_AccuracyBetterThan.setError(getString(R.string.cfg_tip_a));
        }else if(cfg_LocationTimeOut_int<60){
            cfg_LocationTimeOut.setError(getString(R.string.cfg_tip_b));
        }else if(cfg_PostDataTime_int<300){
            cfg_PostDataTime.setError(getString(R.string.cfg_tip_c));
        }else if(cfg_ServiceLocationTime_Night_int<=0){
            cfg_ServiceLocationTime_Night.setError(getString(R.string.cfg_tip_d));
        }else if(cfg_ServiceLocationTime_int<=0){
            cfg_ServiceLocationTime.setError(getString(R.string.cfg_tip_e));
        }else if(cfg_ReceptionLocationTime_int<=0){
            cfg_ReceptionLocationTime.setError(getString(R.string.cfg_tip_f));
        }else{
            mConfig.putKey("cfg_AccuracyBetterThan",cfg_AccuracyBetterThan_int);
            mConfig.putKey("cfg_LocationTimeOut",cfg_LocationTimeOut_int);
            mConfig.putKey("cfg_PostDataTime",cfg_PostDataTime_int);
            mConfig.putKey("cfg_ServiceLocationTime_Night",cfg_ServiceLocationTime_Night_int);
            mConfig.putKey("cfg_ServiceLocationTime",cfg_ServiceLocationTime_int);
            mConfig.putKey("cfg_ReceptionLocationTime",cfg_ReceptionLocationTime_int);
        }

    }
    // An empty or unreadable field counts as 0, which the checks above reject with their tip.
    private static int parseCfg(EditText field){
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
