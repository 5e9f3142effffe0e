/*
 * Checks MapsActivity under Robolectric by opening it with a lat/lnt intent and inspecting the
 * map's status update, location data, overlays and toasts. The track dialog from the my-locus
 * button takes a time type from its spinner. My own track reads rows saved locally, while another
 * account's track is fetched from the test server once a user name and temporary password are
 * given. The main2 setting records whether the map is in front, and the stored position is
 * refreshed only while it is.
 */
package com.brivimex.location;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map: centring, the stored position, my track and a friend's track. */
public class MapsActivityTest extends AppTestBase {

    private ActivityController<MapsActivity> open(double lat, double lnt) {
        Intent intent = new Intent(ctx, MapsActivity.class).putExtra("lat", lat).putExtra("lnt", lnt);
        return Robolectric.buildActivity(MapsActivity.class, intent).setup();
    }

    private static BaiduMap map(MapsActivity a) {
        return ((TextureMapView) a.findViewById(R.id.bmapView)).getMap();
    }

    /** Opens the track dialog and picks the time type. */
    private static Dialog track(MapsActivity a, int timeType) {
        a.findViewById(R.id.but_mylocus).performClick();
        // The dialog opened by the click is taken as the latest one, and its spinner is set before
        // the caller confirms.
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(timeType);
        return d;
    }

    /**
     * The map centres on the intent's position; a stored fix moves only the location data, and the
     * my-location button then centres on it at zoom 17 and toasts its coordinates. After pause,
     * main2 is 0 and a newer fix is ignored.
     */
    @Test
    public void mapCentresOnTheGivenPositionAndFollowsTheStoredOne() {
        ActivityController<MapsActivity> c = open(22.5, 113.9);
        MapsActivity a = c.get();
        BaiduMap map = map(a);
        assertEquals(22.5, map.getMapStatusUpdate().getMapStatus().target.latitude, 0);
        assertEquals(1, config.getKeyInt("main2"));
        storeFix(30.5, 120.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(30.5, map.getLocationData().latitude, 0);
        assertEquals(22.5, map.getMapStatusUpdate().getMapStatus().target.latitude, 0);
        a.findViewById(R.id.but_mylocation).performClick();
        assertEquals(30.5, map.getMapStatusUpdate().getMapStatus().target.latitude, 0);
        assertEquals(17f, map.getMapStatusUpdate().getMapStatus().zoom, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.loca_lat) + " 30.5 \n" + a.getString(R.string.loca_lnt) + " 120.25"));
        c.pause();
        assertEquals(0, config.getKeyInt("main2"));
        storeFix(31.5, 121.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(30.5, map.getLocationData().latitude, 0);
    }

    @Test
    public void myTrackMarksTheStoredPointsOfTheDay() {
        config.putKey("autoLocation", 1);
        Bundle b = new Bundle();
        // One bundle is reused, so the second row differs only in latitude (30.6 instead of 30.5,
        // both at longitude 120.5).
        HandlerUtils h = new HandlerUtils(ctx, config);
        b.putDouble("Latitude", 30.5);
        b.putDouble("Longitude", 120.5);
        h.saveGPSDataToDB(b);
        b.putDouble("Latitude", 30.6);
        h.saveGPSDataToDB(b);
        MapsActivity a = open(30, 120).get();
        BaiduMap map = map(a);

        // Type 1 draws one overlay per stored row, here 2, and fits the view to their bounds;
        // clicking a marker toasts its title.
        positive(track(a, 1));
        assertEquals(2, map.getOverlays().size());
        assertNotNull(map.getMapStatusUpdate().getBounds());
        Marker m = (Marker) map.getOverlays().get(1);
        map.getOnMarkerClickListener().onMarkerClick(m);
        assertEquals(m.getTitle(), ShadowToast.getTextOfLatestToast());

        // Type 2 finds no rows, shows the nothing2 toast and leaves the drawn overlays in place.
        positive(track(a, 2));
        assertEquals(a.getString(R.string.nothing2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, map.getOverlays().size());

        // Type 4 needs a start date, so confirming without one shows the prompt toast. Focusing
        // the date field opens a picker, and its result is written as year-month-day with a
        // one-based month and no zero padding.
        Dialog d = track(a, 4);
        positive(d);
        assertEquals(a.getString(R.string.prompt_ls_pwd_time), ShadowToast.getTextOfLatestToast());
        d = track(a, 4);
        TextView date = d.findViewById(R.id.start_time);
        date.requestFocus();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        positive(picker);
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH), date.getText().toString());
        // One overlay is removed by hand, so a count of 2 after confirming shows that the points
        // are drawn again and not left over from before.
        map.getOverlays().get(0).remove();
        positive(d);
        assertEquals(2, map.getOverlays().size());

        // Type 0 clears all overlays and returns to the opening position at latitude 30.
        positive(track(a, 0));
        assertEquals(0, map.getOverlays().size());
        assertEquals(30, map.getMapStatusUpdate().getMapStatus().target.latitude, 0);
    }

    @Test
    public void friendsTrackComesFromTheServer() throws Exception {
        // The other account gets a temporary password on the server and uploads one Base64 JSON
        // row at latitude 30.7; the logged-in account then asks for that track.
        server.addUser("hal", "pw9", "hal@mail.example");
        post("uc_reset&act=save", "hal", "pw9", "user_pwd2=pw9&user_pwd=&ls_pwd=t1&ls_pwd_time=2099-01-01 00:00:00");
        String rows = "[{\"id\":\"1\",\"lat\":\"30.7\",\"lnt\":\"120.7\",\"speed\":\"1\",\"alt\":\"2\",\"acc\":\"3\",\"record_time\":\"\",\"add_time\":\""
                + System.currentTimeMillis() + "\"}]";
        post("location&act=save", "hal", "pw9", "ldata=" + Base64.encodeToString(rows.getBytes(), Base64.DEFAULT));
        loginAs("ivy", "pw1");
        ActivityController<MapsActivity> c = open(30, 120);
        MapsActivity a = c.get();
        BaiduMap map = map(a);

        Dialog d = track(a, 1);
        ((RadioButton) d.findViewById(R.id.radioOther)).setChecked(true);
        // A missing user name, a missing temporary password and a wrong password each stop the
        // request with a message, the last one coming from the server. The right password brings
        // one marker at 30.7.
        positive(d);
        assertEquals(a.getString(R.string.prompt_user_name), ShadowToast.getTextOfLatestToast());
        d = track(a, 1);
        ((RadioButton) d.findViewById(R.id.radioOther)).setChecked(true);
        ((TextView) d.findViewById(R.id.user_name)).setText("hal");
        positive(d);
        assertEquals(a.getString(R.string.prompt_ls_pwd_time), ShadowToast.getTextOfLatestToast());
        ((TextView) d.findViewById(R.id.ls_pwd)).setText("bad");
        positive(d);
        waitFor(() -> "wrong temporary password".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) d.findViewById(R.id.ls_pwd)).setText("t1");
        positive(d);
        waitFor(() -> map.getOverlays().size() == 1);
        assertEquals(30.7, ((Marker) map.getOverlays().get(0)).getPosition().latitude, 0);

        // The dialog keeps the user name and password from the last request.
        d = track(a, 1);
        assertEquals("hal", ((TextView) d.findViewById(R.id.user_name)).getText().toString());
        assertEquals("t1", ((TextView) d.findViewById(R.id.ls_pwd)).getText().toString());
        // an answer that comes after the screen is paused restarts no position refresh
        ((RadioButton) d.findViewById(R.id.radioOther)).setChecked(true);
        c.pause();
        Object shown = map.getOverlays().get(0);
        positive(d);
        // The overlay is compared by identity, so a different object shows the answer was drawn
        // even while the screen is paused; the location data stays at 30 afterwards.
        waitFor(() -> map.getOverlays().get(0) != shown);
        storeFix(31.5, 121.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(30, map.getLocationData().latitude, 0);
    }
}
