/*
 * Exercises the launcher, the live GPS screen and the centre screen under Robolectric, reading
 * on-screen text, shadow sensor and location managers, started intents and dialogs. Stored fixes
 * reach the launcher only after the main looper is advanced, so tests idle 6 s after storeFix;
 * that refresh stops once the screen is paused, which is checked through the main setting. Compass
 * tests feed a flat accelerometer reading and a magnetic vector, then read the rotation of the
 * compass image's animation. Menu tests click items and inspect the intent or dialog that results.
 */
package com.brivimex.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the compass, the live GPS screen and the options menus. */
public class MainScreensTest extends AppTestBase {

    /**
     * Casts the found view to TextView, so an id that is missing or names another view type fails
     * the test with an exception.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The toolbar serves as the action bar, its menu holds the centre item, and creating the
     * screen starts LocationService.
     */
    @Test
    public void launcherComesUpWithToolbarMenuAndService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportActionBar());
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_center));
        assertEquals(LocationService.class.getName(), nextService().getComponent().getClassName());
    }

    /**
     * With the GPS provider disabled, the launcher shows a dialog; answering it with positive()
     * starts the system location-settings screen.
     */
    @Test
    public void gpsOffDialogOpensLocationSettings() {
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        positive();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(a).getAction());
    }

    /**
     * Before any fix the position reads unknown; after a stored fix and 6 s, the provider,
     * coordinates, speed and altitude appear. Once the screen is paused and stopped, main drops to
     * 0 and a newer fix is not shown, while the map button still passes the shown latitude to
     * MapsActivity.
     */
    @Test
    public void launcherShowsTheStoredPositionWhileInFront() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(a.getString(R.string.loca_lat) + ":unknown", text(a, R.id.txt_position));
        storeFix(30.5, 120.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(a.getString(R.string.loca_pro) + ":GPS", text(a, R.id.txt_Provider));
        assertEquals(a.getString(R.string.loca_lat) + ":30.5", text(a, R.id.txt_position));
        assertEquals(a.getString(R.string.loca_lnt) + ":120.25", text(a, R.id.txt_positionLnt));
        assertEquals(a.getString(R.string.loca_speed) + ":36.00 km/h", text(a, R.id.txt_speed));
        assertEquals(a.getString(R.string.loca_altitude) + ":12.5 m", text(a, R.id.txt_altitude));
        c.pause().stop();
        assertEquals(0, config.getKeyInt("main"));
        storeFix(31.5, 121.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(a.getString(R.string.loca_lat) + ":30.5", text(a, R.id.txt_position));
        a.findViewById(R.id.open_map).performClick();
        Intent map = nextStarted(a);
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(30.5, map.getDoubleExtra("lat", 0), 0);
    }

    /** Turns the device flat with its top pointing east and returns the compass image's rotation. */
    private static long headEast(android.app.Activity a) {
        SensorManager manager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ShadowSensorManager sm = shadowOf(manager);
        SensorEvent e1 = SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 9.81f}).build();
        // In SensorManager.getRotationMatrix terms, the east vector (magnetic × gravity) is (0,
        // 294.3, 0), which lies along the device's y axis, so the azimuth is 90 degrees.
        SensorEvent e2 = SensorEventBuilder.newBuilder(magnetic, new float[]{-30, 0, -40}).build();
        sm.sendSensorEventToListeners(e1);
        sm.sendSensorEventToListeners(e2);
        Transformation t = new Transformation();
        android.view.animation.Animation an = a.findViewById(R.id.compass).getAnimation();
        // The call at time 0 starts the animation, and the call at 1000 ms reads its
        // transformation one second later.
        an.getTransformation(0, t);
        an.getTransformation(1000, t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        // In a rotation matrix v[0] is cos θ and v[3] is sin θ, so atan2 recovers the angle, which
        // is then rounded to whole degrees.
        return Math.round(Math.toDegrees(Math.atan2(v[3], v[0])));
    }

    /**
     * Robolectric's sensor manager starts with no sensors, so both are added before the activity
     * is built; without them getDefaultSensor would return null.
     */
    private void addSensors() {
        ShadowSensorManager sm = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * For the same heading, MainActivity turns the image by +90 and Main2Activity by -90, and both
     * show 90.00° with the east name. The listener is removed on stop and registered again on
     * resume.
     */
    @Test
    public void compassShowsHeadingAndDirection() {
        addSensors();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(90, headEast(a));
        assertEquals("90.00°", text(a, R.id.text_pos));
        assertEquals(a.getString(R.string.com_E), text(a, R.id.text_pos_name));
        ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
        c.pause().stop();
        assertFalse(sensors.hasListener(a));
        c.restart().start().resume();
        assertTrue(sensors.hasListener(a));
        Main2Activity b = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals(-90, headEast(b));
        assertEquals("90.00°", text(b, R.id.text_pos));
        assertEquals(b.getString(R.string.com_E), text(b, R.id.text_pos_name));
    }

    private static Location gps(double lat, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(120);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * A fix simulated before the screen exists is shown when it is created, and speed 10 m/s reads
     * 36.00 km/h (10 × 3.6). The start time stays unknown until a second fix with speed 0 arrives
     * one second later, and then it shows a date-time. The about dialog ends with the version, and
     * the update item opens a fixed page.
     */
    @Test
    public void liveGpsScreenShowsEachFix() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(gps(30.5, 10));
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals(a.getString(R.string.loca_lat) + ":30.5", text(a, R.id.txt_position));
        assertEquals(a.getString(R.string.loca_speed) + ":36.00 km/h", text(a, R.id.txt_speed));
        assertEquals(a.getString(R.string.loca_backtime) + ":unknown", text(a, R.id.txt_starttime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(lm).simulateLocation(gps(30.6, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.loca_lat) + ":30.6", text(a, R.id.txt_position));
        assertTrue(text(a, R.id.txt_starttime).matches(".*:\\d{4}-\\d\\d-\\d\\d .*"));

        shadowOf(a).clickMenuItem(R.id.action_aubot);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("v1.0"));
        shadowOf(a).clickMenuItem(R.id.action_update);
        assertEquals("http://www.location-app.example/?p=1162", nextStarted(a).getDataString());
    }

    /**
     * MainActivity's about text is about_me filled with version 1.0, and its update item opens a
     * versioned address. From CenterActivity the centre item starts nothing and exit finishes the
     * screen.
     */
    @Test
    public void optionsMenuGoesThroughMenuOnClickBus() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_aubot);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(a.getString(R.string.about_me), "1.0"), shadowOf(about).getMessage().toString());
        shadowOf(a).clickMenuItem(R.id.action_update);
        assertEquals("http://location.example/?v=1.0", nextStarted(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.action_center);
        assertEquals(CenterActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        loginAs("menu", "pw1");
        CenterActivity centre = Robolectric.buildActivity(CenterActivity.class).setup().get();
        shadowOf(centre).clickMenuItem(R.id.action_center);
        assertNull(nextStarted(centre));
        shadowOf(centre).clickMenuItem(R.id.action_exit);
        assertTrue(centre.isFinishing());
    }
}
