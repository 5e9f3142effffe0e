/*
 * Starts LocationService and shows location values read from ConfigEx, with the same compass
 * display as Main2Activity. Location text comes from a HandlerUtils message loop, not a listener:
 * regLocation sets the "main" key to 1 and sends a message. Each handled message refreshes the
 * text from the keys "pro", "lat", "lnt", "speed", "alt" and "acc" and then schedules the next one
 * 6 s later. unRegLocation clears the key and the queued message, which ends the loop. The compass
 * uses remapped accelerometer and magnetometer values, throttled by UtilsEx.getDelayTime.
 */
package com.brivimex.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.UtilsEx;

import java.text.DecimalFormat;

public class MainActivity extends appActivity implements SensorEventListener {
    private static final String TAG = "LocatinLog";
    TextView txt_Provider,txt_position,txt_speed,txt_altitude,txt_accuracy,txt_starttime,txt_endtime,txt_positionLnt;
    Context mContext;
    /**
     * Stays null until the first throttled heading update creates it.
     */
    DecimalFormat df;
    double lat,lnt;
    Location location;
    Button open_map;
    private ImageView iv_compass;
    SensorManager mSensor;
    private int mRotation;//屏幕旋转矫正
    Sensor accel,compass,orient;


    private boolean ready;
    private TextView text_pos,//角度显示
            text_pos_name;//方向名称显示
    private AnimEx mAnimEx;
    //传感器返回值类型并初始化
    private float[] accelVal = new float[3],
            compassVal = new float[3],
            orientVal = new float[3],
            inR = new float[9],
            outR = new float[9],
            inI = new float[9],
            prefVal = new float[3];
    /**
     * _azimuth stores -(360 - heading), the rotation last passed to mAnimEx.
     */
    private float inclination,mAzimuth=0,_azimuth=-0.0f;
    private long counter=1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.logo);
        setSupportActionBar(toolbar);

        // Setting the class makes this an explicit intent; the service is started again on every
        // onCreate.
        Intent server=new Intent();
        server.setAction("com.brivimex.location.LocationService");
        server.setPackage(getPackageName());
        server.setClass(this,LocationService.class);
        startService(server);

        // findid must run first, because init uses mContext and open_map and initSensor uses
        // mSensor.
        findid();
        init();
        initSensor();


        //判断设置GPS
        if (!LocationUtils.checkGPS(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title)
                    .setMessage(R.string.gps_check_msg)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the settings screen in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.this.startActivity(intent);
                        }
                    })
                    .show();
        }

    }

    private void initSensor() {
        accel = mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        compass = mSensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orient = mSensor.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        WindowManager mWindows=((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        mRotation = mWindows.getDefaultDisplay().getRotation();
    }

    private void init() {
        open_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(mContext,MapsActivity.class);
                Bundle bundle=new Bundle();
                bundle.putDouble("lat",lat);
                bundle.putDouble("lnt",lnt);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        // mConfig and mHandler are created only here, and onResume, onStop and onDestroy rely on
        // them, so init must run in onCreate.
        mConfig = new ConfigEx(mContext);
        mHandler=new HandlerUtils(MainActivity.this,mConfig) {

            @Override
            public void handleMessage(Message msg) {
                // Removing queued copies keeps a single refresh chain, for example when onResume
                // sends a new message while a delayed one is still pending.
                switch (msg.what) {
                    case TYPE_MSG_LOCATION_MSG:
                        mHandler.removeMessages(TYPE_MSG_LOCATION_MSG);
                        parseLocation();
                        break;
                }
                // Checked after every message, not only TYPE_MSG_LOCATION_MSG.
                if(mConfig.getKeyInt("main")==1){
                    mHandler.sendEmptyMessageDelayed(TYPE_MSG_LOCATION_MSG,6000);
                    Log.d(TAG,">>>TYPE_MSG_LOCATION_MSG:"+mConfig.getKeyInt("main"));
                }
            }

            // Starts from placeholders that show the provider as locating; index 2 here is the
            // longitude, unlike the order used in Main2Activity.
            public void parseLocation(){


                String[]arr=new String[]{
                        getString(R.string.loca_pro)+":"+getString(R.string.gps_locationing),
                        getString(R.string.loca_lat)+":unknown",
                        getString(R.string.loca_lnt)+":unknown",
                        getString(R.string.loca_speed)+":0.00 km/h",
                        getString(R.string.loca_altitude)+":0.0 m",
                        getString(R.string.loca_accuracy)+":0.0 m",};

                // A null or empty "pro" keeps the placeholders. Otherwise lat and lnt are parsed
                // with Double.parseDouble, which throws on a null or non-numeric string.
                if(mConfig.getKeyStr("pro")!=null&&!mConfig.getKeyStr("pro").equals("")){
                    lat =Double.parseDouble( mConfig.getKeyStr("lat"));
                    lnt =Double.parseDouble(mConfig.getKeyStr("lnt"));
                    arr[0]=getString(R.string.loca_pro)+":"+ mConfig.getKeyStr("pro");
                    arr[1]=getString(R.string.loca_lat)+":"+ mConfig.getKeyStr("lat");
                    arr[2]=getString(R.string.loca_lnt)+":"+ mConfig.getKeyStr("lnt");
                    // Speed is shown exactly as the stored string, while altitude and accuracy are
                    // read as floats.
                    arr[3]=mContext.getString(R.string.loca_speed)+":"+ mConfig.getKeyStr("speed")+" km/h";
                    arr[4]=mContext.getString(R.string.loca_altitude)+":"+ mConfig.getKeyFloat("alt")+" m";
                    arr[5]=mContext.getString(R.string.loca_accuracy)+":"+ mConfig.getKeyFloat("acc")+" m";
                }
                txt_Provider.setText(arr[0]);
                txt_position.setText(arr[1]);
                txt_positionLnt.setText(arr[2]);
                txt_speed.setText(arr[3]);
                txt_altitude.setText(arr[4]);
                txt_accuracy.setText(arr[5]);
            }
        };

    }

    private void findid() {
        mContext=this;
        txt_Provider=(TextView)findViewById(R.id.txt_Provider);
        txt_position=(TextView)findViewById(R.id.txt_position);
        txt_speed=(TextView)findViewById(R.id.txt_speed);
        txt_altitude=(TextView)findViewById(R.id.txt_altitude);
        txt_accuracy=(TextView)findViewById(R.id.txt_accuracy);
        txt_starttime=(TextView)findViewById(R.id.txt_starttime);
        txt_endtime=(TextView)findViewById(R.id.txt_endtime);
        txt_positionLnt=(TextView)findViewById(R.id.txt_positionLnt);
        open_map=(Button)findViewById(R.id.open_map);
        mSensor = (SensorManager) getSystemService(SENSOR_SERVICE);
        iv_compass = (ImageView) findViewById(R.id.compass);
        text_pos = (TextView) findViewById(R.id.text_pos);
        text_pos_name = (TextView) findViewById(R.id.text_pos_name);
        mAnimEx = new AnimEx(mContext,iv_compass);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Sizes the compass area as a square w - 100 px on each side; a 1080 px wide display gives
        // 980 × 980.
        int w = wm.getDefaultDisplay().getWidth();
        RelativeLayout compassLayout = (RelativeLayout) findViewById(R.id.compassLayout);
        compassLayout.setGravity(Gravity.CENTER);
        compassLayout.setLayoutParams(new LinearLayout.LayoutParams(w - 100, w - 100));

        // Map button coordinates until a stored provider value lets parseLocation replace them.
        lat = 39.915119;lnt = 116.404026;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop and the sensor listeners while hidden; onResume starts both again.
        unRegLocation();
        // Stopping rather than pausing, so the refresh loop and the sensors keep running while the
        // screen is partly covered.
        mSensor.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the shutdown done in onStop, then removes each sensor separately.
        unRegLocation();
        //注销sensor监听
        mSensor.unregisterListener(this,accel);
        mSensor.unregisterListener(this,compass);
        mSensor.unregisterListener(this,orient);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends TYPE_MSG_LOCATION_MSG immediately, so the first refresh after resuming does not
        // wait 6 s.
        regLocation();

        mSensor.registerListener(this,accel,SensorManager.SENSOR_DELAY_GAME);
        mSensor.registerListener(this,compass,SensorManager.SENSOR_DELAY_GAME);
        mSensor.registerListener(this,orient,SensorManager.SENSOR_DELAY_GAME);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        //判断传感器类型
        switch(event.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                //把传感器返回的对应XYZ方向的值放入数组
                for(int i =0; i < 3; i++){
                    accelVal[i] = event.values[i];
                }
                if(compassVal[0] != 0)
                    ready = true;//两个有效值都到了，可以解析了
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                for(int i =0; i < 3; i++){
                    compassVal[i] = event.values[i];
                }
                if(accelVal[2] != 0)
                    ready = true;
                break;
            case Sensor.TYPE_ORIENTATION:
                for(int i =0; i < 3; i++){
                    orientVal[i] = event.values[i];
                }
                break;
        }

        if(ready){
            //把两个要用的值交给SensorManager解析
            if(SensorManager.getRotationMatrix(inR, inI, accelVal, compassVal)){
                // AXIS_X with AXIS_Y leaves the axes unchanged, so outR has the same values as
                // inR.
                SensorManager.remapCoordinateSystem(inR,SensorManager.AXIS_X, SensorManager.AXIS_Y,outR);
                SensorManager.getOrientation(outR,prefVal);
                inclination = SensorManager.getInclination(inI);

                // counter holds the value UtilsEx.getDelayTime(0.6f) returned at the last update;
                // a new update runs only when UtilsEx.getDelayTime(0) has gone beyond it.
                if(counter<UtilsEx.getDelayTime(0)){
                    counter=UtilsEx.getDelayTime(0.6f);
                    mAzimuth =  (float) Math.toDegrees(prefVal[0]);
                    if(mAzimuth < 0)
                        mAzimuth = 360 + mAzimuth;
                    df=new DecimalFormat("##0.00");
                    text_pos.setText(df.format(mAzimuth)+"°");
                    text_pos_name.setText(UtilsEx.setCompassOrientationName(mContext,mAzimuth));
                    if(_azimuth!= mAzimuth)
                        mAnimEx.UpdateXYRotate(_azimuth, -(360-mAzimuth));
                    _azimuth = -(360-mAzimuth);
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    ConfigEx mConfig;
    HandlerUtils mHandler;
    /**
     * Setting the key to 0 stops handleMessage from scheduling another refresh, and removing the
     * queued message stops a pending one.
     */
    private void unRegLocation(){
        mConfig.putKey("main",0);
        mHandler.removeMessages(HandlerUtils.TYPE_MSG_LOCATION_MSG);
    }
    /**
     * The key must be set to 1 before the message is sent, or the first handled message would not
     * schedule the next.
     */
    private void regLocation(){
        mConfig.putKey("main",1);
        mHandler.sendEmptyMessage(HandlerUtils.TYPE_MSG_LOCATION_MSG);
    }


}
