package com.brivimex.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import com.brivimex.location.libs.ConfigEx;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import webstub.LocationServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the web server stand-in and points the app's requests at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static LocationServer server;
    protected Context ctx;
    protected ConfigEx config;

    @BeforeClass
    public static void startServer() {
        server = LocationServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpContext() {
        ctx = RuntimeEnvironment.getApplication();
        config = new ConfigEx(ctx);
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** A user on the server, logged in as UserTask stores it. */
    protected void loginAs(String name, String pwd) {
        server.addUser(name, pwd, name + "@mail.example");
        config.putKey("user_name", name);
        config.putKey("user_pwd", pwd);
        config.putKey("session", "s");
    }

    /** A request of another client of the server, as ThreadUtils sends it. */
    protected static String post(String ctl, String email, String pwd, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/mapi/?r_type=1&ctl=" + ctl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((body + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")).getBytes("UTF-8"));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Presses the positive button of the newest dialog, of either AlertDialog kind. */
    protected static void positive() {
        positive(ShadowDialog.getLatestDialog());
    }

    protected static void positive(Dialog d) {
        Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a fix as LocationService does. */
    protected void storeFix(double lat, double lnt) {
        Bundle b = new Bundle();
        b.putDouble("Latitude", lat);
        b.putDouble("Longitude", lnt);
        b.putFloat("Speed", 10);
        b.putDouble("Altitude", 12.5);
        b.putFloat("Accuracy", 6);
        b.putString("Provider", "GPS");
        new HandlerUtils(ctx, config).saveGPSDataToConfig(b);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
