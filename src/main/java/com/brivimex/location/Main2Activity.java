/*
 * Shows live GPS readings as text and turns a compass image to the device heading. Each GPS fix
 * goes from the LocationListener built in init into parseLocation, which fills eight strings in a
 * fixed order for setText to write. Accelerometer and magnetometer readings in onSensorChanged
 * become an azimuth in degrees, which is shown with a direction name at most once every 0.9 s. lat
 * and lnt hold the newest coordinates, and the map button passes them to MapsActivity. onCreate
 * must call findid before init and initSensor, because both use the views, context and
 * SensorManager that findid stores.
 */
package com.brivimex.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the last GPS fix and a compass heading. Location and sensor listeners are registered in
 * onResume and removed in onPause and onDestroy.
 */
public class Main2Activity extends AppCompatActivity implements SensorEventListener {
    private static final String TAG = "LocatinLog";
    TextView txt_Provider,txt_position,txt_speed,txt_altitude,txt_accuracy,txt_starttime,txt_endtime,txt_positionLnt;
    LocationManager lm;
    Location location;
    LocationListener ll;
    Geocoder geocoder;
    Context mContext;
    LocationProvider lp;
    /**
     * Always prints two decimals and at least one integer digit, so 5.5 becomes "5.50" and 0.123
     * becomes "0.12"; used for both the speed and the azimuth text.
     */
    DecimalFormat df=new DecimalFormat("##0.00");
    /**
     * Coordinates read by the map button at click time; they start at the defaults set in findid
     * and are overwritten by the cached fix and by each new fix.
     */
    double lat,lnt;
    Button open_map;
    private ImageView iv_compass;
    SensorManager mSensor;
    private int mRotation;//屏幕旋转矫正
    Sensor accel;
    Sensor compass;
    Sensor orient;

    private boolean ready;
    private TextView text_pos,//角度显示
            text_pos_name;//方向名称显示
    private AnimEx mAnimEx;
    //传感器返回值类型并初始化
    private float[] accelVal = new float[3],
            compassVal = new float[3],
            orientVal = new float[3],
            inR = new float[9],
            inI = new float[9],
            prefVal = new float[3];
    /**
     * mAzimuth is the displayed heading in [0, 360); _azimuth stores the negated previous heading,
     * which is the rotation the image was last given.
     */
    private float inclination,mAzimuth=0,_azimuth=-0.0f;
    /**
     * Earliest time in ms at which the next heading update may run; starting at 1 lets the first
     * ready sensor event through.
     */
    private long counter=1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findid();
        init();
        initSensor();
    }

    private void initSensor() {
        // getDefaultSensor returns null when the device has no sensor of that type.
        accel = mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        compass = mSensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orient = mSensor.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        WindowManager mWindows=((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        mRotation = mWindows.getDefaultDisplay().getRotation();
    }

    private void init() {
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Needs mContext, which findid sets, so init cannot run before findid.
        geocoder=new Geocoder(mContext);

        location = new Location("gps");
        // Only called while registered between onResume and onPause; each fix refreshes both the
        // stored coordinates and the text.
        ll=new LocationListener() {
            @Override
            public void onLocationChanged(Location lt) {
                lat=lt.getLatitude();
                lnt =lt.getLongitude();
                parseLocation(lt);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // May return null when no GPS fix is cached. parseLocation then shows the "unknown"
        // placeholders and lat/lnt keep the defaults from findid.
        location =lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        parseLocation(location);
        if(location!=null){
            lat = location.getLatitude();
            lnt =location.getLongitude();
        }
        open_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The values are read when the button is pressed, so the newest fix is passed
                // under the keys "lat" and "lnt".
                Intent intent=new Intent(mContext,MapsActivity.class);
                Bundle bundle=new Bundle();
                bundle.putDouble("lat",lat);
                bundle.putDouble("lnt",lnt);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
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

        // Used until getLastKnownLocation or a live fix supplies real coordinates.
        lat = 39.915119;lnt = 116.404026;

    }
    /**
     * Time in ms of the previous display update. 0 means none yet, which parseLocation shows as
     * "unknown".
     */
    long backtime=0;
    /**
     * Expects at least 8 entries in parseLocation's fixed order. A shorter or null array is ignored
     * and backtime is left unchanged.
     */
    private void setText(String[] arr){
        if(arr==null||arr.length<8){
            return;
        }
        txt_Provider.setText(arr[0]);
        txt_position.setText(arr[1]);
        txt_speed.setText(arr[2]);
        txt_altitude.setText(arr[3]);
        txt_accuracy.setText(arr[4]);
        txt_starttime.setText(arr[5]);
        txt_endtime.setText(arr[6]);
        txt_positionLnt.setText(arr[7]);
        // Stamped after the views are written, so the next parseLocation shows this moment as the
        // previous update time.
        backtime = (new Date()).getTime();
    }

    /**
     * Fills placeholders first and overwrites them with fix values only when lt is non-null; the
     * index order must match setText, and index 7 holds the longitude.
     */
    private void parseLocation(Location lt){
        String[]arr=new String[8];
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times appear in the Asia/Shanghai zone whatever the device zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String _start_time="unknown";
        // The first call after creation shows "unknown", because backtime is still 0.
        if(backtime>0){
            _start_time=sdf.format(backtime);
        }
        String _now_time=sdf.format(new Date());
        arr[0]=getString(R.string.loca_pro)+":unknown";
        arr[1]=getString(R.string.loca_lat)+":unknown";
        arr[2]=getString(R.string.loca_speed)+":unknown km/h";
        arr[3]=getString(R.string.loca_altitude)+":unknown m";
        arr[4]=getString(R.string.loca_accuracy)+":unknown m";
        arr[5]=getString(R.string.loca_backtime)+":"+_start_time;
        arr[6]=getString(R.string.loca_nowtime)+":"+_now_time;
        arr[7]=getString(R.string.loca_lnt)+":unknown";

        if(lt!=null){
            arr[0]=getString(R.string.loca_pro)+":"+ lt.getProvider();
            arr[1]=getString(R.string.loca_lat)+":"+ lt.getLatitude();
            float speed =lt.getSpeed();
            // Converts m/s to km/h by multiplying by 3600 and dividing by 1000: 2.5 m/s gives
            // 9000, then 9.0, shown as "9.00 km/h".
            speed =speed *60 * 60;
            speed = speed / 1000;
            arr[2]=getString(R.string.loca_speed)+":"+df.format(speed)+" km/h";
            arr[3]=getString(R.string.loca_altitude)+":"+ lt.getAltitude()+" m";
            arr[4]=getString(R.string.loca_accuracy)+":"+ lt.getAccuracy()+" m";
            arr[7]=getString(R.string.loca_lnt)+":"+ lt.getLongitude();
        }
        setText(arr);
    }
    private void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the removals done in onPause, then removes each sensor separately.
        lm.removeUpdates(ll);
        //注销sensor监听
        mSensor.unregisterListener(this,accel);
        mSensor.unregisterListener(this,compass);
        mSensor.unregisterListener(this,orient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden screens take no fixes or sensor values; onResume asks for them again.
        lm.removeUpdates(ll);
        // The one-argument form unregisters this listener from every sensor at once.
        mSensor.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A minimum time and distance of 0 ask for every fix the GPS provider produces.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);

        mSensor.registerListener(this,accel,SensorManager.SENSOR_DELAY_GAME);
        mSensor.registerListener(this,compass,SensorManager.SENSOR_DELAY_GAME);
        mSensor.registerListener(this,orient,SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // Ends the whole app process, not just this screen.
            System.exit(0);
            return true;
        }else
        if (id == R.id.action_aubot) {
            PackageManager pm=getPackageManager();
            // Shown in the dialog if the package lookup fails.
            String versionName="1.#";
            try {
                versionName=pm.getPackageInfo(getPackageName(),0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_about)
                    .setMessage("©2015 location-app.example Rights Reserved.\n版本:v"+versionName)
                    .setNegativeButton(R.string.ok,null)
                    .show();
            return true;
        }else
        if (id == R.id.action_update) {
            // Hands the page URI to whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse("http://www.location-app.example/?p=1162");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            return true;
        }


        // Menu items not matched above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //判断传感器类型
        switch(event.sensor.getType()){
            // ready turns true once both arrays hold readings, using compassVal[0] and accelVal[2]
            // as markers that a value has arrived; a reading of exactly 0 on that axis delays it.
            // ready is never reset.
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
                // prefVal[0] is the azimuth in radians, from -π to π.
                SensorManager.getOrientation(inR, prefVal);
                inclination = SensorManager.getInclination(inI);

                // When the current time passes the deadline, the deadline moves to now plus 900
                // ms. An event at 10000 ms with counter at 9950 runs and sets counter to 10900, so
                // events before 10900 are skipped.
                if(counter<getDelayTime(0)){
                    counter=getDelayTime(0.9f);
                    mAzimuth =  (float) Math.toDegrees(prefVal[0]);
                    // Maps the -180 to 0 range onto 180 to 360; -30° becomes 330°.
                    if(mAzimuth < 0)
                        mAzimuth = 360 + mAzimuth;
                    text_pos.setText(df.format(mAzimuth)+"°");
                    setCompassOrientationName(mAzimuth);
                    // Gives mAnimEx the previous rotation and the negated new heading as its two
                    // angles.
                    if(_azimuth!= mAzimuth)
                        mAnimEx.UpdateXYRotate(_azimuth, -mAzimuth);
                    _azimuth = -mAzimuth;
                }


            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Returns the current time in ms plus sec seconds, truncated to whole ms: 0.9 gives now + 900,
     * and 0 gives now.
     */
    private static long getDelayTime(float sec) {
        Date datetmp=new Date();
        int _t=(int)(1000*sec);
        return datetmp.getTime()+_t;
    }
    /**
     * Bands are tested in order with strict bounds, so the first match wins at overlaps; 9.5 falls
     * in the first band. A heading of exactly 0 matches no band, so tmp stays empty.
     */
    private void setCompassOrientationName(float ot) {
        String tmp = "";
        if (ot > 0 && ot < 10 || ot > 349 && ot < 360)
            tmp = getString(R.string.com_N);//正北
        else if (ot > 9 && ot < 20)
            tmp = getString(R.string.com_N1);//北北东
        else if (ot > 19 && ot < 60)
            tmp = getString(R.string.com_N3);//东北
        else if (ot > 59 && ot < 80)
            tmp = getString(R.string.com_E1);//东北东
        else if (ot > 79 && ot < 100)
            tmp = getString(R.string.com_E);//正东
        else if (ot > 99 && ot < 120)
            tmp = getString(R.string.com_E2);//东南东
        else if (ot > 119 && ot < 160)
            tmp = getString(R.string.com_E3);//东南
        else if (ot > 159 && ot < 170)
            tmp = getString(R.string.com_S1);//南南东
        else if (ot > 169 && ot < 190)
            tmp = getString(R.string.com_S);//正南
        else if (ot > 189 && ot < 200)
            tmp = getString(R.string.com_S2);//南南西
        else if (ot > 199 && ot < 240)
            tmp = getString(R.string.com_S3);//西南
        else if (ot > 239 && ot < 260)
            tmp = getString(R.string.com_W1);//西南西
        else if (ot > 259 && ot < 280)
            tmp = getString(R.string.com_W);//正西
        else if (ot > 279 && ot < 300)
            tmp = getString(R.string.com_W2);//西北西
        else if (ot > 299 && ot < 340)
            tmp = getString(R.string.com_W3);//西北
        else if (ot > 339 && ot < 350)
            tmp = getString(R.string.com_N2);//北北西

        // Written even when empty, which clears any previous direction name.
        text_pos_name.setText(tmp);

    }
}
