/*
 * Drives the location service under Robolectric with shadowed location, looper and broadcast
 * state, then checks its effects through the stored settings, the location table and the test
 * server. Each test writes settings through config before starting the service, and then advances
 * the main looper by hand so that scheduled work and location callbacks run. The tests cover fix
 * filtering and storage, upload of new rows with the last sent id kept in postid, provider and
 * interval choice, and the battery receiver.
 */
package com.brivimex.location;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.brivimex.location.libs.DBbridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTestBase {
    /**
     * Shadow of the system location manager, used both to inject fixes and to read which providers
     * and intervals the service registered.
     */
    private ShadowLocationManager shadowLm;

    @Before
    public void setUpLocation() {
        shadowLm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Creates the service and delivers one start command (flags 0, start id 1), so work done in
     * either step has happened when this returns.
     */
    private ServiceController<LocationService> startService() {
        return Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    private void fix(String provider, double lat, double lnt, float speed, float acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lnt);
        l.setSpeed(speed);
        l.setAccuracy(acc);
        // Moves the main looper 60 s forward first, so consecutive calls are a minute apart; the
        // first test sets both service intervals to 60 to match this spacing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Time stamps are taken after the clock advance, so the fix carries the new time and not
        // the previous minute.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowLm.simulateLocation(l);
        // Runs the listener callback and any work it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every row of the location table through a new connection, closing both the cursor and
     * the connection.
     */
    private int rows() {
        DBbridge db = new DBbridge(ctx);
        Cursor c = db.query("location", DBbridge.CLS, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /**
     * The first fix is stored as it is; five fixes 0.0001 degrees away add nothing, and five at
     * 0.0005 with speed 2 add a row. After a restart, a fix 0.0001 from the stored 30.0005 is
     * still rejected, so the restarted service compares against the stored point.
     */
    @Test
    public void recordsAcceptedFixesAndSkipsJitter() {
        config.putKey("autoLocation", 1);
        config.putKey("cfg_ServiceLocationTime", 60);
        config.putKey("cfg_ServiceLocationTime_Night", 60);
        ServiceController<LocationService> service = startService();
        fix("network", 30, 120, 1, 10);
        assertEquals("30.0", config.getKeyStr("lat"));
        assertEquals("network", config.getKeyStr("pro"));
        assertEquals(1, rows());
        for (int i = 0; i < 5; i++) fix("network", 30.0001, 120, 1, 10);
        assertEquals(1, rows());
        for (int i = 0; i < 5; i++) fix("network", 30.0005, 120, 2, 10);
        assertEquals(2, rows());
        assertEquals("30.0005", config.getKeyStr("lat"));
        service.destroy();
        startService();
        fix("network", 30.0006, 120, 1, 10);
        assertEquals(2, rows());
    }

    /**
     * Two rows saved directly are uploaded together, and postid then holds the id of the last one
     * (2) while the server's list shows both coordinates. A third row saved later goes out on a
     * later run and moves postid to 3.
     */
    @Test
    public void uploadsNewRowsForTheLoggedInUser() throws Exception {
        loginAs("poster", "pw1");
        config.putKey("autoPost", 1);
        config.putKey("autoLocation", 1);
        Bundle b = new Bundle();
        b.putDouble("Latitude", 31.23124);
        b.putDouble("Longitude", 121.4455678);
        HandlerUtils h = new HandlerUtils(ctx, config);
        h.saveGPSDataToDB(b);
        h.saveGPSDataToDB(b);
        startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        // The upload result arrives asynchronously, so the test polls for postid and pauses
        // briefly before it queries the server.
        waitFor(() -> "2".equals(config.getKeyStr("postid")));
        Thread.sleep(500);
        String list = post("uc_center&act=index", "poster", "pw1", "page=1");
        assertTrue(list, list.contains("\"pages\":2") && list.contains("31.23124\"") && list.contains("121.4455678\""));
        h.saveGPSDataToDB(b);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        waitFor(() -> "3".equals(config.getKeyStr("postid")));
    }

    /**
     * The service is destroyed while its first upload may still run; that upload still sets postid
     * to 1, but no further upload starts even after 1200 s with a new row waiting.
     */
    @Test
    public void anUploadEndingAfterTheServiceStopsSchedulesNoMore() throws Exception {
        loginAs("stopper", "pw1");
        config.putKey("autoPost", 1);
        config.putKey("autoLocation", 1);
        HandlerUtils h = new HandlerUtils(ctx, config);
        h.saveGPSDataToDB(new Bundle());
        ServiceController<LocationService> service = startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        service.destroy();
        waitFor(() -> "1".equals(config.getKeyStr("postid")));
        h.saveGPSDataToDB(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1200));
        Thread.sleep(500);
        assertEquals("1", config.getKeyStr("postid"));
    }

    /**
     * With onlyWifi set and no Wi-Fi connection, the pending row is not sent and postid stays
     * unset.
     */
    @Test
    public void onlyWifiSendsNothingWithoutWifi() {
        loginAs("nowifi", "pw1");
        config.putKey("autoPost", 1);
        config.putKey("onlyWifi", 1);
        config.putKey("autoLocation", 1);
        new HandlerUtils(ctx, config).saveGPSDataToDB(new Bundle());
        startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals("", config.getKeyStr("postid"));
    }

    /**
     * locationType 1 with main 1 selects GPS at cfg_ReceptionLocationTime seconds, so 5 gives 5000
     * ms. Once both are 0, a 10 s advance lets the service drop the GPS listener and use the
     * network provider at 30 s or more.
     */
    @Test
    public void providerAndIntervalFollowTheSettings() {
        config.putKey("locationType", 1);
        config.putKey("main", 1);
        config.putKey("cfg_ReceptionLocationTime", 5);
        startService();
        assertEquals(1, shadowLm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(5000, shadowLm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        config.putKey("locationType", 0);
        config.putKey("main", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, shadowLm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowLm.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis() >= 30000);
    }

    /**
     * With onlyActivity set, the service registers no listener until a screen is in front; after
     * MainActivity is up and 10 s pass, it requests network updates every 10 s.
     */
    @Test
    public void onlyActivityLocatesWhileAScreenIsInFront() {
        config.putKey("onlyActivity", 1);
        startService();
        assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(10000, shadowLm.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
    }

    /**
     * A battery-low broadcast stops the service and a battery-okay broadcast starts it again; each
     * broadcast needs an idle main looper before the receiver's effect can be seen.
     */
    @Test
    public void batteryReceiverStopsAndRestartsTheService() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), nextService().getComponent().getClassName());
    }
}
