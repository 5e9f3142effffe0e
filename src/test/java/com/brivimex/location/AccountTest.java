package com.brivimex.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, password recovery, the user centre, the temporary password and the record list. */
public class AccountTest extends AppTestBase {

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static CharSequence error(View root, int id) {
        return ((TextView) root.findViewById(id)).getError();
    }

    private static String started(android.app.Activity a) {
        Intent i = nextStarted(a);
        return i == null ? null : i.getComponent().getClassName();
    }

    private LoginActivity login(String name, String pwd) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.user_name, name);
        type(root, R.id.user_pwd, pwd);
        a.findViewById(R.id.dologin).performClick();
        return a;
    }

    private String mailCode(android.app.Activity a, String email) throws Exception {
        type(a.getWindow().getDecorView(), R.id.email, email);
        a.findViewById(R.id.get_verify).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return server.lastCode(email);
    }

    @Test
    public void loginStoresTheSessionAndOpensTheUserCentre() throws Exception {
        server.addUser("ann", "p&w 1", "ann@mail.example");
        LoginActivity empty = login("", "x");
        assertEquals(empty.getString(R.string.error_user_name), error(empty.getWindow().getDecorView(), R.id.user_name));
        LoginActivity wrong = login("ann", "bad");
        waitFor(() -> "wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        LoginActivity a = login("ann@mail.example", "p&w 1");
        waitFor(a::isFinishing);
        assertEquals(CenterActivity.class.getName(), started(a));
        assertEquals("ann", config.getKeyStr("user_name"));
        assertEquals("p&w 1", config.getKeyStr("user_pwd"));
        assertFalse(config.getKeyStr("session").isEmpty());
        LoginActivity links = Robolectric.buildActivity(LoginActivity.class).setup().get();
        links.findViewById(R.id.doregister).performClick();
        assertEquals(RegisterActivity.class.getName(), started(links));
        links.findViewById(R.id.repwd).performClick();
        assertEquals(RepwdActivity.class.getName(), started(links));
    }

    @Test
    public void registerWithAMailedCodeLogsIn() throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.email, "bob");
        a.findViewById(R.id.get_verify).performClick();
        assertEquals(a.getString(R.string.error_email2), error(root, R.id.email));
        String code = mailCode(a, "bob@mail.example");
        type(root, R.id.user_name, "bob");
        type(root, R.id.user_pwd, "pw1");
        type(root, R.id.verify, "123");
        a.findViewById(R.id.doregister).performClick();
        assertEquals(a.getString(R.string.error_verity), error(root, R.id.verify));
        type(root, R.id.verify, code);
        a.findViewById(R.id.doregister).performClick();
        waitFor(a::isFinishing);
        assertEquals(CenterActivity.class.getName(), started(a));
        assertEquals("bob", config.getKeyStr("user_name"));
    }

    @Test
    public void recoveredPasswordLogsIn() throws Exception {
        server.addUser("cat", "old", "cat@mail.example");
        RepwdActivity a = Robolectric.buildActivity(RepwdActivity.class).setup().get();
        String code = mailCode(a, "cat@mail.example");
        View root = a.getWindow().getDecorView();
        type(root, R.id.user_pwd, "new1");
        type(root, R.id.verify, code);
        a.findViewById(R.id.dopost).performClick();
        waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(a));
        LoginActivity l = login("cat", "new1");
        waitFor(l::isFinishing);
        assertEquals(CenterActivity.class.getName(), started(l));
    }

    @Test
    public void userCentreNeedsAValidSession() throws Exception {
        // finish() in onCreate: Android starts and resumes it no further
        CenterActivity a = Robolectric.buildActivity(CenterActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(a));

        loginAs("old", "pw1");
        config.putKey("user_pwd", "changed");
        CenterActivity stale = Robolectric.buildActivity(CenterActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("wrong user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(LoginActivity.class.getName(), started(stale));
        assertEquals("", config.getKeyStr("session"));
    }

    @Test
    public void userCentreShowsTheUserAndKeepsItsSettings() throws Exception {
        loginAs("dan", "p&w 1");
        post("uc_reset&act=save", "dan", "p&w 1", "user_pwd2=p%26w%201&user_pwd=&ls_pwd=tmp9&ls_pwd_time=2030-01-01 10:00:00");
        CenterActivity a = Robolectric.buildActivity(CenterActivity.class).setup().get();
        TextView name = a.findViewById(R.id.user_name);
        waitFor(() -> name.getText().length() > 0);
        assertEquals(String.format(a.getString(R.string.welcome), "dan"), name.getText().toString());
        assertEquals(String.format(a.getString(R.string.ls_pwd_msg), "tmp9", "2030-01-01 10:00"), ((TextView) a.findViewById(R.id.ls_pwd)).getText().toString());

        a.findViewById(R.id.item_autoLocation).performClick();
        assertEquals(1, config.getKeyInt("autoLocation"));
        assertEquals(LocationService.class.getName(), nextService().getComponent().getClassName());
        a.findViewById(R.id.item_onlyWifi).performClick();
        CenterActivity again = Robolectric.buildActivity(CenterActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.item_autoLocation)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.item_onlyWifi)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.item_autoPost)).isChecked());

        a.findViewById(R.id.item_list_data).performClick();
        assertEquals("dan", nextStarted(a).getStringExtra("user_name"));
        a.findViewById(R.id.item_ls_location).performClick();
        assertEquals(39.915119, nextStarted(a).getDoubleExtra("lat", 0), 0);
        a.findViewById(R.id.item_resetpwd).performClick();
        Intent reset = nextStarted(a);
        assertEquals(ReSetPwdActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("tmp9", reset.getStringExtra("ls_pwd"));

        a.findViewById(R.id.item_login_out).performClick();
        assertEquals("", config.getKeyStr("session"));
        positive();
        assertEquals(MainActivity.class.getName(), started(a));
    }

    @Test
    public void resetStoresSettingsAndTheTemporaryPassword() throws Exception {
        loginAs("eve", "pw1");
        server.addUser("zed", "pw2", "zed@mail.example");
        Intent intent = new Intent(ctx, ReSetPwdActivity.class).putExtra("ls_pwd", "").putExtra("ls_pwd_time", 0L);
        ReSetPwdActivity a = Robolectric.buildActivity(ReSetPwdActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();

        a.findViewById(R.id.ls_pwd_time).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datepicker)).updateDate(2030, 0, 2);
        positive();
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker picker = time.findViewById(R.id.timepicker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        positive();
        assertEquals("2030-1-2 7:5:00", ((TextView) a.findViewById(R.id.ls_pwd_time)).getText().toString());

        type(root, R.id.cfg_LocationTimeOut, "30");
        type(root, R.id.cfg_AccuracyBetterThan, "25");
        a.findViewById(R.id.doreset).performClick();
        assertEquals(a.getString(R.string.cfg_tip_b), error(root, R.id.cfg_LocationTimeOut));
        assertEquals(a.getString(R.string.cfg_tip3), ShadowToast.getTextOfLatestToast());
        assertEquals(0, config.getKeyInt("cfg_AccuracyBetterThan"));

        type(root, R.id.cfg_LocationTimeOut, "120");
        type(root, R.id.cfg_PostDataTime, "");
        a.findViewById(R.id.doreset).performClick();
        assertEquals(a.getString(R.string.cfg_tip_c), error(root, R.id.cfg_PostDataTime));
        type(root, R.id.cfg_PostDataTime, "600");
        type(root, R.id.ls_pwd, "tmp7");
        type(root, R.id.user_pwd, "pw1");
        a.findViewById(R.id.doreset).performClick();
        assertEquals(25, config.getKeyInt("cfg_AccuracyBetterThan"));
        assertEquals(120, config.getKeyInt("cfg_LocationTimeOut"));
        assertEquals(600, config.getKeyInt("cfg_PostDataTime"));
        waitFor(a::isFinishing);
        String res = post("location&act=get_location", "zed", "pw2", "start_time=2026-12-16&ls_user=eve&ls_pwd=tmp7&timeType=1");
        assertTrue(res, res.contains("\"status\":1"));
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 300);
    }

    private DataListActivity openList(String name) {
        Intent intent = new Intent(ctx, DataListActivity.class).putExtra("user_name", name).putExtra("user_pwd", "pw1");
        return Robolectric.buildActivity(DataListActivity.class, intent).setup().get();
    }

    @Test
    public void recordListPagesAndDeletes() throws Exception {
        loginAs("fay", "p&w 1");
        StringBuilder rows = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            rows.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"lat\":\"30.").append(i)
                    .append("\",\"lnt\":\"120\",\"speed\":\"1\",\"alt\":\"2\",\"acc\":\"3\",\"record_time\":\"\",\"add_time\":\"")
                    .append(1700000000000L + i * 1000L).append("\"}");
        }
        post("location&act=save", "fay", "p&w 1", "ldata=" + Base64.encodeToString(rows.append("]").toString().getBytes(), Base64.DEFAULT));

        DataListActivity a = openList("fay");
        RecyclerView rv = a.findViewById(R.id.list_view_data);
        TextView more = a.findViewById(R.id.load_more);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, a.findViewById(R.id.nothing).getVisibility());
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        assertEquals(a.getString(R.string.nomore), ShadowToast.getTextOfLatestToast());

        layout(rv);
        View row = rv.getChildAt(0);
        String id = ((TextView) row.findViewById(R.id.item_id)).getText().toString();
        assertEquals("12", id);
        row.performLongClick();
        View del = row.findViewById(R.id.item_del);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        positive();
        // the answer comes after 2 s; by then the row has scrolled away and its view shows another record
        for (int i = 1; i < 12; i++) {
            rv.scrollToPosition(i);
            layout(rv);
        }
        assertNotEquals("12", ((TextView) row.findViewById(R.id.item_id)).getText().toString());
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        rv.scrollToPosition(0);
        layout(rv);
        assertEquals("11", ((TextView) rv.getChildAt(0).findViewById(R.id.item_id)).getText().toString());
        assertTrue(post("uc_center&act=index", "fay", "p&w 1", "page=1").contains("\"pages\":11"));
    }

    @Test
    public void recordListWithoutRecordsSaysNothing() throws Exception {
        loginAs("gus", "pw1");
        DataListActivity a = openList("gus");
        waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nothing).getVisibility());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.list_view_data)).getAdapter().getItemCount());
    }

    @Test
    public void recordListReportsAnUnreachableServer() throws Exception {
        loginAs("hoa", "pw1");
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            DataListActivity a = openList("hoa");
            waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(a.getString(R.string.error1), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, a.findViewById(R.id.load_more).getVisibility());
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }
}
