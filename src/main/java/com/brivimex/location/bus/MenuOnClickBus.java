/*
 * Handles options-menu selections for any activity that forwards them here, from one static entry
 * point. It exits, shows the about dialog with the app version, opens the update page in a
 * browser, or opens the user center. It always returns true, so the menu event counts as handled
 * even for ids it does not match.
 */
package com.brivimex.location.bus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.brivimex.location.CenterActivity;
import com.brivimex.location.MainActivity;
import com.brivimex.location.R;
import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.UtilsEx;

public class MenuOnClickBus {

    private static final String TAG="MenuOnClickBus";

    public static boolean MenuOnclick(Context ctx,MenuItem item){

        int id = item.getItemId();
        // Read once for every item, because both the about text and the update link include the
        // version name.
        String versionName = UtilsEx.getVersion(ctx);
        Intent intent;
        if(id == R.id.action_exit){

            // An exact class check: in any other activity, exit only finishes that screen. In
            // MainActivity, the "main" and "main2" flags are reset to 0 before the whole process
            // ends.
            if(!ctx.getClass().equals(MainActivity.class)){
                ((Activity) ctx).finish();
            }else{
                ConfigEx configEx = new ConfigEx(ctx);
                configEx.putKey("main",0);
                configEx.putKey("main2",0);

                System.exit(0);
            }
        }else if(id == R.id.action_aubot){
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.action_about)
                    .setMessage(String.format(ctx.getString(R.string.about_me),versionName))
                    .setNegativeButton(R.string.ok,null)
                    .show();
        }else if(id == R.id.action_update){
            //更新验证

            Uri uri = Uri.parse("http://location.example/?v="+versionName);
            // ACTION_VIEW hands the URL, with the version as a query value, to whatever app
            // handles web links.
            intent = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(intent);
        }else if(id == R.id.action_center){
            // Skipped when already in CenterActivity, so a second copy of it is not stacked on
            // top.
            if(!ctx.getClass().equals(CenterActivity.class)){
                intent = new Intent(ctx,CenterActivity.class);
                ctx.startActivity(intent);
            }
        }

        return true;
    }
}
