/*
 * Unit checks of the helper rules under Robolectric, without the shared test base: field
 * validation, JSON and Bundle conversion, MD5, the fix filter validationData2, cursor encoding for
 * upload, compass names, humanized text, marker building and date handling. Each test gets the
 * application context and a ConfigEx over it, and it inserts its own location rows where needed.
 * Expected text is built from the app's string resources wherever the helpers use them.
 */
package com.brivimex.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Base64;

import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.DBbridge;
import com.brivimex.location.libs.DateUtility;
import com.brivimex.location.libs.UtilsEx;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsExTest {
    private Context ctx;
    private ConfigEx config;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        config = new ConfigEx(ctx);
    }

    // ---- account screens ----

    @Test
    public void checkFieldValidTellsEachFieldType() {
        // Type 1 rejects blank text, type 2 accepts digits only, type 3 needs text before the @,
        // and type 4 limits each dotted number to 255; the unknown type 9 rejects even "a".
        assertFalse(UtilsEx.CheckFieldValid("  ", 1));
        assertTrue(UtilsEx.CheckFieldValid("a", 1));
        assertTrue(UtilsEx.CheckFieldValid("12345", 2));
        assertFalse(UtilsEx.CheckFieldValid("12a45", 2));
        assertTrue(UtilsEx.CheckFieldValid("a@b", 3));
        assertFalse(UtilsEx.CheckFieldValid("@b", 3));
        assertTrue(UtilsEx.CheckFieldValid("192.168.0.255", 4));
        assertFalse(UtilsEx.CheckFieldValid("192.168.0.256", 4));
        assertFalse(UtilsEx.CheckFieldValid("a", 9));
    }

    @Test
    public void modifyJsonKeepsNestedValuesAsText() {
        // Empty input gives null and unparsable input gives an empty Bundle; nested objects come
        // back as their JSON text and numbers come back as strings.
        assertNull(UtilsEx.ModifyJson(""));
        Bundle b = UtilsEx.ModifyJson("{\"status\":1,\"user\":{\"id\":7}}");
        assertEquals("1", b.getString("status"));
        assertEquals("{\"id\":7}", b.getString("user"));
        assertTrue(UtilsEx.ModifyJson("not json").isEmpty());
    }

    @Test
    public void parserBundleStartsEveryPairWithAmpersand() {
        // Each key=value pair is prefixed with &, so a one-entry bundle gives a leading & and no
        // trailing one.
        Bundle b = new Bundle();
        b.putString("a", "1");
        assertEquals("&a=1", UtilsEx.parserBundle(b));
    }

    @Test
    public void md5IsPaddedLowercaseHex() {
        // These are the standard MD5 digests of the empty string and of "a"; the second starts
        // with 0, which checks that each byte keeps its leading zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UtilsEx.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", UtilsEx.md5("a"));
    }

    @Test
    public void parseJsonToArrListAppendsLabelledRows() {
        ArrayList<Map<String, String>> arr = new ArrayList<>();
        // Rows are appended to the given list, which is also returned; lat and speed get their
        // labels and units, and a record_time of 0 becomes a date-time on the epoch day.
        ArrayList<Map<String, String>> res = UtilsEx.parseJsonToArrList(ctx, arr,
                "[{\"id\":\"3\",\"lat\":\"30.1\",\"speed\":\"5\",\"record_time\":\"0\"}]");
        assertSame(arr, res);
        assertEquals("3", arr.get(0).get("id"));
        assertEquals(ctx.getString(R.string.loca_lat) + " 30.1", arr.get(0).get("lat"));
        assertEquals(ctx.getString(R.string.loca_speed) + " 5 Km/h", arr.get(0).get("speed"));
        assertTrue(arr.get(0).get("record_time").contains(" 1970-01-01 "));
        // Unparsable JSON leaves the list as it was.
        UtilsEx.parseJsonToArrList(ctx, arr, "bad");
        assertEquals(1, arr.size());
    }

    // ---- location service ----

    private static Bundle sample(double lat, double lnt, float speed, float acc, String provider, long addTime) {
        Bundle b = new Bundle();
        b.putDouble("Latitude", lat);
        b.putDouble("Longitude", lnt);
        b.putFloat("Speed", speed);
        b.putFloat("Accuracy", acc);
        b.putString("Provider", provider);
        b.putLong("addTime", addTime);
        return b;
    }

    /**
     * Builds n identical samples, each offset north from latitude 30 by the given degrees at
     * longitude 120.
     */
    private static ArrayList<Bundle> samples(int n, double offset, float speed, float acc, String provider, long addTime) {
        ArrayList<Bundle> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(sample(30 + offset, 120, speed, acc, provider, addTime));
        return list;
    }

    @Test
    public void validationData2TakesTheNewestSampleBeforeAnyStoredPoint() {
        ArrayList<Bundle> list = samples(2, 0, 0, 5, "GPS", 0);
        // With a stored point of 0,0 there is nothing to compare against, so the last sample in
        // the list is returned itself.
        assertSame(list.get(1), UtilsEx.validationData2(0, 0, 0, list, config));
    }

    @Test
    public void validationData2KeepsMovementAndDropsJitter() {
        // Against the stored point 30,120, six samples 0.0001 degrees away count as jitter and
        // four at 0.0005 are too few. Five at 0.0005 with speed 2 pass and keep the samples' speed
        // and accuracy.
        assertNull(UtilsEx.validationData2(30, 120, 0, samples(6, 0.0001, 2, 10, "GPS", 0), config));
        assertNull(UtilsEx.validationData2(30, 120, 0, samples(4, 0.0005, 2, 10, "GPS", 0), config));
        Bundle b = UtilsEx.validationData2(30, 120, 0, samples(5, 0.0005, 2, 10, "GPS", 0), config);
        assertEquals(2f, b.getFloat("Speed"), 0.001);
        assertEquals(10f, b.getFloat("Accuracy"), 0.001);
        // three inaccurate samples force speed 0, and then mid offsets are not enough
        ArrayList<Bundle> list = samples(5, 0.0005, 2, 10, "GPS", 0);
        for (int i = 0; i < 3; i++) list.get(i).putFloat("Accuracy", 35);
        assertNull(UtilsEx.validationData2(30, 120, 0, list, config));
    }

    @Test
    public void validationData2JudgesJumpsByTimeAndProviderAccuracy() {
        // a jump of 0.01 degrees needs about 40 s
        assertNull(UtilsEx.validationData2(30, 120, 0, samples(8, 0.01, 0, 10, "GPS", 1000), config));
        // Eight samples 0.01 degrees away are rejected with addTime 1000 and accepted with addTime
        // 100000.
        assertTrue(UtilsEx.validationData2(30, 120, 0, samples(8, 0.01, 0, 10, "GPS", 100000), config) != null);
        // accuracy 50 passes the looser limit of network fixes only
        assertTrue(UtilsEx.validationData2(30, 120, 0, samples(8, 0.01, 0, 50, "network", 100000), config) != null);
        // At accuracy 50 a GPS fix fails the default limit, and raising cfg_AccuracyBetterThan to
        // 60 lets it pass.
        assertNull(UtilsEx.validationData2(30, 120, 0, samples(8, 0.01, 0, 50, "GPS", 100000), config));
        config.putKey("cfg_AccuracyBetterThan", 60);
        assertTrue(UtilsEx.validationData2(30, 120, 0, samples(8, 0.01, 0, 50, "GPS", 100000), config) != null);
    }

    @Test
    public void parseCursorToBase64EncodesRowsAndLastId() throws Exception {
        MatrixCursor c = new MatrixCursor(DBbridge.CLS);
        // An empty cursor gives a last id of -1 and no payload.
        assertEquals(Arrays.asList("-1", null), Arrays.asList(UtilsEx.parseCursorToBase64(c)));
        c.addRow(new Object[]{1, 30.5, 120.5, 1.5, 10, 5, "2026-12-16 10:00:00", 1000});
        c.addRow(new Object[]{4, 31, 121, 0, 0, 0, null, 2000});
        // The first element is the last row's id, here 4; the second is Base64 of a JSON array
        // with one object per row, where a null record_time becomes an empty string.
        String[] res = UtilsEx.parseCursorToBase64(c);
        assertEquals("4", res[0]);
        JSONArray arr = new JSONArray(new String(Base64.decode(res[1], Base64.DEFAULT)));
        assertEquals(2, arr.length());
        assertEquals("30.5", arr.getJSONObject(0).getString("lat"));
        assertEquals("", arr.getJSONObject(1).getString("record_time"));
    }

    // ---- main screens and the map ----

    @Test
    public void compassNamesFollowTheOverlappingRanges() {
        // The ranges overlap: 349.5 is named N although 345 is N2, 320 is W3, and both 0 and 360
        // lie outside every range and give an empty name.
        assertEquals("", UtilsEx.setCompassOrientationName(ctx, 0));
        assertEquals(ctx.getString(R.string.com_N), UtilsEx.setCompassOrientationName(ctx, 9.5f));
        assertEquals(ctx.getString(R.string.com_N), UtilsEx.setCompassOrientationName(ctx, 349.5f));
        assertEquals(ctx.getString(R.string.com_N2), UtilsEx.setCompassOrientationName(ctx, 345));
        assertEquals(ctx.getString(R.string.com_E), UtilsEx.setCompassOrientationName(ctx, 90));
        assertEquals(ctx.getString(R.string.com_W3), UtilsEx.setCompassOrientationName(ctx, 320));
        assertEquals("", UtilsEx.setCompassOrientationName(ctx, 360));
    }

    @Test
    public void humanizeStrWordsSpeedAndAccuracy() {
        // Speed 8.5 with accuracy 12 gives the altitude part, the HumanizeVar1_1 speed sentence
        // and the time, with no accuracy sentence. Speed 20 picks HumanizeVar1_3 and accuracy 35
        // picks HumanizeVar3_3.
        String s = UtilsEx.getHumanizeStr(ctx, 8.5f, 12f, 12f, "T");
        assertEquals("[" + ctx.getString(R.string.loca_altitude) + " 12.0m]\n"
                + String.format(ctx.getString(R.string.HumanizeVar1_1), 8.5f)
                + "[" + ctx.getString(R.string.loca_nowtime) + " T]", s);
        s = UtilsEx.getHumanizeStr(ctx, 20f, 0f, 35f, "T");
        assertTrue(s.contains(String.format(ctx.getString(R.string.HumanizeVar1_3), 20f)));
        assertTrue(s.contains(String.format(ctx.getString(R.string.HumanizeVar3_3), 35f)));
        assertFalse(UtilsEx.getHumanizeStr(ctx, 0f, 0f, 0f, "T").contains("%"));
    }

    @Test
    public void parseJsonToListMakesTitledMarkers() {
        // A record_time of 100 becomes an add_time of 100000 in the marker's extra bundle, a
        // factor of 1000; the title carries the accuracy sentence for 8.
        List<OverlayOptions> list = UtilsEx.parseJsonToList(ctx,
                "[{\"lat\":\"30.5\",\"lnt\":\"120.5\",\"speed\":\"3\",\"alt\":\"5\",\"acc\":\"8\",\"record_time\":\"100\"}]");
        MarkerOptions m = (MarkerOptions) list.get(0);
        assertEquals(120.5, m.getPosition().longitude, 0);
        assertEquals(100000L, m.getExtraInfo().getLong("add_time"));
        assertTrue(m.getTitle().contains(String.format(ctx.getString(R.string.HumanizeVar3_1), 8f)));
        // Truncated JSON gives null, not an empty list.
        assertNull(UtilsEx.parseJsonToList(ctx, "[{\"lat\":1}"));
    }

    @Test
    public void getMyLocationTakesTheRowsInsideTheDay() {
        DateUtility du = new DateUtility();
        // One bound has an unpadded month and day and the other a padded one, so strToDate accepts
        // both forms.
        long start = du.strToDate("2026-3-5 00:00:00", null).getTime();
        long end = du.strToDate("2026-03-05 23:59:59", null).getTime();
        DBbridge db = new DBbridge(ctx);
        for (long t : new long[]{start, start + 1, end, end + 1000}) {
            ContentValues cv = new ContentValues();
            cv.put("lat", 30.0);
            cv.put("lnt", 120.0);
            cv.put("speed", "1.00");
            cv.put("alt", 5.0);
            cv.put("acc", 6.0);
            cv.put("record_time", "rt" + t);
            cv.put("add_time", t);
            db.insert("location", cv);
        }
        db.close();
        List<OverlayOptions> list = UtilsEx.getMyLocation(ctx, "2026-3-5", 4);
        // Rows sit at the start, 1 ms after it, at the end and 1000 ms after it; only the row 1 ms
        // after the start is returned, so both bounds are excluded.
        assertEquals(1, list.size());
        assertTrue(((MarkerOptions) list.get(0)).getTitle().endsWith(" rt" + (start + 1) + "]"));
        // A null cursor gives null.
        assertNull(UtilsEx.parseCursorToList(ctx, null));
    }

    @Test
    public void dateUtilityFormatsAddsAndValidates() {
        DateUtility du = new DateUtility();
        Date d = du.strToDate("2026-03-01 10:00:00", null);
        // Subtracting a day from the first of a month crosses the month boundary, the 30th of
        // February fails DATE validation, and unparsable text gives null.
        assertEquals("2026-02-28", du.formatDateToDate(du.addDays(d, -1)));
        assertEquals("10:00:00", du.formatDateToTime(d));
        assertTrue(du.validateDateFormat("2026-02-28", DateUtility.DATE));
        assertFalse(du.validateDateFormat("2026-02-30", DateUtility.DATE));
        assertNull(du.strToDate("nonsense", null));
        // For two consecutive days, the week-format string ends with that day's getWeek value.
        for (Date day : new Date[]{d, du.addDays(d, 1)}) {
            assertTrue(du.formatDateToDateTimeWeek(day).endsWith(" " + du.getWeek(day)));
        }
    }
}
