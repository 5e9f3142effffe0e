/*
 * Shows the user's current position on a map and draws location tracks for the user or for a
 * friend. Starting coordinates come from the launching intent. A handler then rereads position,
 * speed, altitude and accuracy from stored config every six seconds while the screen is in front,
 * and the "main2" flag together with onResume, onPause and onDestroy starts and stops that loop. A
 * dialog picks a day and whose track to show. The user's own track is built locally and drawn at
 * once. A friend's track is fetched on a background thread whose result comes back through the
 * same handler.
 */
package com.brivimex.location;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.DateUtility;
import com.brivimex.location.libs.OverlayManager;
import com.brivimex.location.libs.ThreadUtils;
import com.brivimex.location.libs.UtilsEx;
import com.brivimex.location.libs.znzConfig;

import java.util.Date;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MapLogs";    /*日志显示标记*/
    /** 时间查询类型，获取当前时间 */
    private static final int TIME_QUERY_TYPE_NOW = 0;
    /** 时间查询类型，今天 */
    private static final int TIME_QUERY_TYPE_TODAY = 1;
    /** 时间查询类型，昨天 */
    private static final int TIME_QUERY_TYPE_YESTERDAY = 2;
    /** 时间查询类型，前天 */
    private static final int TIME_QUERY_TYPE_BEFORE_YESTERDAY = 3;
    /** 时间查询类型，自定义 */
    private static final int TIME_QUERY_TYPE_DIY = 4;

    /** 查看方式，自己 */
    private static final int LOOK_TYPE_ME = 1;
    /** 查看方式，好友 */
    private static final int LOOK_TYPE_FRIEND = 2;

    /** 查看好友时的用户名 */
    private static final String LOOK_USER_NAME = "lookUserName";
    /** 查看好友时的查询密码 */
    private static final String LOOK_LS_PWD = "lookLsPwd";

    /**
     * Created in init and driven by the activity lifecycle callbacks below, which pass resume,
     * pause and destroy on to it.
     */
    TextureMapView mMapView = null;     /*地图*/
    BitmapDescriptor bitmapDescriptor;  /*修改标注所使用的Bitmap*/
    BaiduMap mBaiduMap;                 /*地图对象*/
    MyLocationData myLocationData;      /*百度地图自带的*/
    /**
     * Last position handed to the map, rebuilt from lat and lnt on each setMapsLatLng call.
     */
    LatLng latLng;
    private HandlerUtils mHandler;      /*线程交互*/
    private ConfigEx mConfig;           /*配置SharedPreferences, */
    private ImageButton but_mylocation, but_mylocus; /*定位按钮，查看轨迹按钮*/
    /**
     * Bundle of the message the handler is processing; track JSON and error text are read from it.
     */
    private Bundle messageData = null;  /*线程消息数据*/
    private Context mContext;           /*程序上下文*/
    /**
     * 覆盖物管理
     */
    private OverlayManager overlay;
    /**
     * Stays null until the first refresh runs, so the location tap and the location button show
     * nothing before then.
     */
    private String msg_str;             /*定位信息提示文本*/


    /*纬度，经度*/
    private double lat, lnt;
    private float alt, acc, speed;      /*海拔，精确度，速度*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK has to be initialized before setContentView inflates a layout that holds the
        // map view.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_maps4);

        // The intent extras must carry "lat" and "lnt". These are shown until a refresh finds a
        // stored position.
        Bundle bundle = this.getIntent().getExtras();           /*获取传递数据*/
        lat = bundle.getDouble("lat");                /*获取纬度*/
        lnt = bundle.getDouble("lnt");                /*获取经度*/
        mContext = this;
        // findid runs before init because init clicks but_mylocation and builds the handler around
        // mConfig, and both are set up there.
        findid();
        init();
    }

    private void findid() {
        mConfig = new ConfigEx(this);
        but_mylocation = (ImageButton) findViewById(R.id.but_mylocation);
        but_mylocus = (ImageButton) findViewById(R.id.but_mylocus);
        but_mylocation.setOnClickListener(this);
        but_mylocus.setOnClickListener(this);
    }

    private void init() {

        mMapView = (TextureMapView) findViewById(R.id.bmapView);
        mMapView.showScaleControl(true);/*显示比例尺*/
        mMapView.removeViewAt(1); // 移除地图视图中索引为1的子视图
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);   /*开启定位图层*/
        bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.point);  /*构建Marker图标*/

        /*监听定位点击事件*/
        mBaiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
            @Override
            public boolean onMyLocationClick() {
                toast(msg_str); //弹出信息
                return false;
            }
        });

        // Message codes come from HandlerUtils. Code 1 is a friend's track and -1 a missing server
        // answer. Any other code except the refresh one is shown as text.
        mHandler = new HandlerUtils(mContext, mConfig) {
            @Override
            public void handleMessage(Message msg) {
                messageData = msg.getData();

                switch (msg.what) {
                    case TYPE_MAPS_INIT_PARAM:/*初始化地图定位图标，显示信息*/
                        // A non-empty "pro" entry is the sign that a position has been stored.
                        // Without it the code keeps the old coordinates and shows a "locating"
                        // text. The stored "lat", "lnt" and "speed" are strings and must parse as
                        // numbers.
                        if (mConfig.getKeyStr("pro") != null
                                && !mConfig.getKeyStr("pro").equals("")) {
                            lat = Double.parseDouble(mConfig.getKeyStr("lat"));
                            lnt = Double.parseDouble(mConfig.getKeyStr("lnt"));
                            speed = Float.parseFloat(mConfig.getKeyStr("speed"));
                            alt = mConfig.getKeyFloat("alt");
                            acc = mConfig.getKeyFloat("acc");
                            msg_str = getString(R.string.loca_lat) + " " + lat;
                            msg_str += " \n" + getString(R.string.loca_lnt) + " " + lnt;
                            msg_str += " \n" + mContext.getString(R.string.loca_speed)
                                    + " " + speed + "km/h";
                            msg_str += " \n" + mContext.getString(R.string.loca_altitude)
                                    + " " + alt + "m";
                            msg_str += " \n" + mContext.getString(R.string.loca_accuracy)
                                    + " " + acc + "m";
                        } else {
                            msg_str = getString(R.string.gps_locationing);
                        }

                        // Passing false moves only the location dot. The camera stays where it is,
                        // so a user who has panned away is not pulled back every six seconds.
                        setMapsLatLng(false);
                        // Clears any other pending refresh before the end of handleMessage queues
                        // the next one, so this case never leaves two refreshes waiting.
                        mHandler.removeMessages(TYPE_MAPS_INIT_PARAM);
                        Log.d(TAG, "TYPE_MAPS_INIT_PARAM");
                        break;
                    case 1:    /*标记轨迹*/
                        // The JSON under "location_data" is turned into overlay options and drawn,
                        // replacing any track already shown.
                        drawLocus2(UtilsEx.parseJsonToList(
                                mContext, messageData.getString("location_data")));
                        // Drops any further track results still queued, so only this one is drawn.
                        mHandler.removeMessages(1);
                        break;
                    case -1:   /*服务器无响应*/
                        toast(getString(R.string.error1));
                        break;
                    default:
                        toast(messageData.getString("msg"));
                        break;
                }/*switch语句结束*/
                // While the screen is in front ("main2" is 1), every message handled here, of any
                // type, queues a TYPE_MAPS_INIT_PARAM refresh in 6 s, which keeps the position
                // polling loop running. onPause and onDestroy stop it by removing pending
                // TYPE_MAPS_INIT_PARAM messages, a track answer arriving after them queues none,
                // and onResume restarts it at once.
                if (mConfig.getKeyInt("main2") == 1) mHandler.sendEmptyMessageDelayed(TYPE_MAPS_INIT_PARAM, 6000);
            }
        };
        // Acts as a first press of the location button: it centers the map at zoom 17 on the
        // intent's coordinates. There is no overlay and no message text yet, so nothing is removed
        // or shown.
        but_mylocation.callOnClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();/*地图销毁*/
        // Clearing the flag first means that a message handled after this point no longer queues
        // the next refresh.
        mConfig.putKey("main2", 0);
        mHandler.removeMessages(HandlerUtils.TYPE_MAPS_INIT_PARAM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConfig.putKey("main2", 1);
        mMapView.onResume();/*地图重新显示*/
        // onResume also runs right after onCreate, so the first refresh from stored config comes
        // as soon as the screen appears, with no six-second wait.
        mHandler.sendEmptyMessage(HandlerUtils.TYPE_MAPS_INIT_PARAM);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();    /*地图暂停*/
        mConfig.putKey("main2", 0);
        mHandler.removeMessages(HandlerUtils.TYPE_MAPS_INIT_PARAM);
    }

    /**
     * MakeText + show 缩小代码量
     *
     * @param msg 将要显示的消息
     */
    private void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 设置地图位置以及信息
     *
     * @param isStatus 是否移动地图位置
     */
    private void setMapsLatLng(boolean isStatus) {

        //显示位置信息
        latLng = new LatLng(lat, lnt);
        mMapView.getMapLevel();/*获取地图当前的级别*/

        MapStatus ms = new MapStatus.Builder().target(latLng).zoom(17)
                .build();
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(ms);
        myLocationData = new MyLocationData.Builder().longitude(lnt).latitude(lat).
                accuracy(acc).speed(speed).build();
        mBaiduMap.setMyLocationData(myLocationData); /*设置定位数据*/
        if (isStatus) {
            mBaiduMap.setMapStatus(msu);
        }
    }

    @Override
    public void onClick(View v) {
        // The two buttons share this one listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.but_mylocation:
                // Clears any drawn track before recentering, so the view goes back to showing only
                // the user.
                if (overlay != null) overlay.removeFromMap();
                setMapsLatLng(true);
                // Blank or still-null text gives no toast.
                if (msg_str != null && !msg_str.trim().equals(""))
                    toast(msg_str);
                break;
            case R.id.but_mylocus:
                popupMsg();
                break;
        }
    }

    /**
     * 覆盖物到地图
     *
     * @param lists 线条实体集合
     */
    private void drawLocus2(final List<OverlayOptions> lists) {
        if (lists == null || lists.size() == 0) {
            toast(getString(R.string.nothing2));
        } else {
            if (overlay != null) overlay.removeFromMap();/*如果有其他轨迹覆盖物，则先清除*/
            /**
             * 轨迹覆盖物
             */
            overlay = new OverlayManager(mBaiduMap) {
                @Override
                public List<OverlayOptions> getOverlayOptions() {
                    return lists;
                }

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Only markers with a non-empty title pop up their title text.
                    if (!marker.getTitle().equals(""))
                        toast(marker.getTitle());
                    return false;
                }

                @Override
                public boolean onPolylineClick(Polyline polyline) {
                    return false;
                }
            };
            overlay.addToMap();/*在地图上添加覆盖物*/
            // Runs after addToMap so the camera fits the overlays that were just added.
            overlay.zoomToSpan();/*缩放地图以显示全部覆盖物*/
        }
    }

    /**
     * 弹窗询问 EditText
     */
    public void popupMsg() {

        View alertView = getLayoutInflater().inflate(R.layout.alertview, null);
        final Spinner spinner_time = (Spinner) alertView.findViewById(R.id.spinner);
        final EditText start_time = (EditText) alertView.findViewById(R.id.start_time);
        final EditText user_name = (EditText) alertView.findViewById(R.id.user_name);
        final EditText ls_pwd = (EditText) alertView.findViewById(R.id.ls_pwd);
        final RadioButton radioMe = (RadioButton) alertView.findViewById(R.id.radioMe);
        final RadioButton radioOther = (RadioButton) alertView.findViewById(R.id.radioOther);
        user_name.setText(mConfig.getKeyStr(LOOK_USER_NAME));
        ls_pwd.setText(mConfig.getKeyStr(LOOK_LS_PWD));
        // The spinner's item order must match the TIME_QUERY_TYPE constants: position 0 is now, 1
        // today, 2 yesterday, 3 the day before and 4 a custom date.
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(
                mContext, R.layout.simple_spinner,/*spinner下拉列表*/
                mContext.getResources().getStringArray(R.array.spinner_type));

        spinner_time.setAdapter(_Adapter);
        //添加事件Spinner事件监听
        spinner_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the custom-date choice at position 4 shows the start date field. Every
                // other choice hides it.
                if (position == TIME_QUERY_TYPE_DIY) /*自定义时间*/
                    start_time.setVisibility(View.VISIBLE);
                else
                    start_time.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The two radio buttons clear each other by hand. Choosing "me" hides the friend name and
        // password fields, and choosing "other" shows them.
        radioMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    user_name.setVisibility(View.GONE);
                    ls_pwd.setVisibility(View.GONE);
                    radioOther.setChecked(false);
                }
            }
        });
        radioOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    user_name.setVisibility(View.VISIBLE);
                    ls_pwd.setVisibility(View.VISIBLE);
                    radioMe.setChecked(false);
                }
            }
        });

        start_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the date field opens the date picker, which fills the field on OK.
                if (hasFocus) selectDate(start_time);
            }

        });

        new AlertDialog.Builder(mContext).setTitle(R.string.alert_title)
                .setView(alertView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String start_time_str = start_time.getText().toString();
                        String user_name_str = user_name.getText().toString();
                        String ls_pwd_str = ls_pwd.getText().toString();
                        // For an ArrayAdapter the item id is the position, so timeType can be
                        // compared straight with the TIME_QUERY_TYPE constants.
                        long timeType = spinner_time.getSelectedItemId();
                        int lsType;
                        if (radioMe.isChecked()) {/*自己*/
                            lsType = LOOK_TYPE_ME;
                        } else { /*好友*/
                            lsType = LOOK_TYPE_FRIEND;
                        }
                        if (lsType == LOOK_TYPE_ME) {/*自己*/
                            // For the user's own data, "now" queries nothing and behaves as a
                            // press of the location button.
                            if (timeType == TIME_QUERY_TYPE_NOW) {/*当前*/
                                but_mylocation.callOnClick();
                                return;
                            }
                        } else { /*好友*/
                            // For a friend, a name that is blank after trimming, or an empty
                            // password, stops the query with a prompt. The password is not
                            // trimmed.
                            if ("".equals(user_name_str.trim())) {
                                toast(getString(R.string.prompt_user_name));
                                return;
                            }
                            if ("".equals(ls_pwd_str)) {
                                toast(getString(R.string.prompt_ls_pwd_time));
                                return;
                            }
                        }
                        DateUtility dateUtility = new DateUtility();
                        // A custom date with a blank field stops here. Today, yesterday and the
                        // day before replace the field text with a date computed from the current
                        // time, with offsets of 0, -1 and -2 days. A friend query with "now" sends
                        // whatever the field holds.
                        if (timeType == TIME_QUERY_TYPE_DIY
                                && start_time_str.trim().equals("")) {//自定义
                            toast(getString(R.string.prompt_ls_pwd_time));
                        } else {
                            if (timeType == TIME_QUERY_TYPE_TODAY) {//今天
                                start_time_str = dateUtility.formatDateToDate(new Date());
                            } else if (timeType == TIME_QUERY_TYPE_YESTERDAY) {//昨天
                                start_time_str = dateUtility.formatDateToDate(dateUtility.addDays(new Date(), -1));
                            } else if (timeType == TIME_QUERY_TYPE_BEFORE_YESTERDAY) { //前天
                                start_time_str = dateUtility.formatDateToDate(dateUtility.addDays(new Date(), -2));
                            }
                            if (lsType == LOOK_TYPE_ME) {//自己
                                // The user's own track is built locally and drawn at once, without
                                // going through the handler.
                                drawLocus2(UtilsEx.getMyLocation(mContext, start_time_str, timeType));
                            } else {//好友
                                // The name and password are saved before the request, so the next
                                // dialog is prefilled even if the query fails.
                                mConfig.putKey(LOOK_USER_NAME, user_name_str);
                                mConfig.putKey(LOOK_LS_PWD, ls_pwd_str);
                                // res[0] is the time type and res[1] the query string. The server
                                // result comes back on mHandler: what 1 carries "location_data",
                                // -1 means no answer, and any other what shows "msg".
                                String[] res = {timeType + "", "start_time=" + start_time_str
                                        + "&ls_user=" + Uri.encode(user_name_str)
                                        + "&ls_pwd=" + Uri.encode(ls_pwd_str)
                                        + "&timeType=" + timeType};
                                new ThreadUtils(res, mConfig, mHandler,
                                        ThreadUtils.TYPE_GET_LOCATION_DATA_OTHER,
                                        znzConfig.location_get).start();
                            }
                        }
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Writes the picked date into editText as year-month-day. DatePicker months count from 0, so
     * month index 2 is written as 3, and single-digit parts get no leading zero.
     */
    private void selectDate(final EditText editText) {

        View selectDateView = getLayoutInflater().inflate(R.layout.select_date, null);
        final DatePicker datePicker = (DatePicker) selectDateView.findViewById(R.id.datepicker);
        new AlertDialog.Builder(mContext).setTitle(R.string.alert_title)
                .setView(selectDateView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth());
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }
}
