/*
 * Handles clicks for the user-center rows and switches, choosing the action by the clicked view's
 * id. Navigation rows open the map, reset-password or data-list screen and pass along a stored
 * position or fields from the given UserInfo. Switch rows save their checked state into ConfigEx
 * as 1 or 0, and some then restart the location service. The logout row ends the session and then
 * shows a dialog that returns to MainActivity. The switch cases assume the view is a Switch, and
 * logout assumes the context is an Activity.
 */
package com.brivimex.location.bus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.brivimex.location.DataListActivity;
import com.brivimex.location.MainActivity;
import com.brivimex.location.MapsActivity;
import com.brivimex.location.R;
import com.brivimex.location.ReSetPwdActivity;
import com.brivimex.location.libs.ConfigEx;
import com.brivimex.location.libs.UserInfo;
import com.brivimex.location.libs.UtilsEx;

public class ItemOnClickListener implements View.OnClickListener {

    private Context mContext;
    private UserInfo mUserInfo;
    private ConfigEx mConfig;
    private static final String TAG = "ItemOnClickListenerLog";

    public ItemOnClickListener(Context ctx,UserInfo u){
        mContext = ctx;
        mUserInfo = u;
        mConfig = new ConfigEx(mContext);
    }

        @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.item_ls_location: {
                // Tints the tapped row as visual feedback; nothing here restores the original
                // background.
                v.setBackgroundResource(R.color.colord9);
                intent = new Intent(mContext, MapsActivity.class);
                Bundle bundle = new Bundle();
                // The last position is stored as strings; when "lat" is empty, fixed default
                // coordinates are used. When "lat" is set, both "lat" and "lnt" must parse as
                // doubles or parseDouble throws.
                if (!mConfig.getKeyStr("lat").equals("")) {
                    bundle.putDouble("lat", Double.parseDouble(mConfig.getKeyStr("lat")));
                    bundle.putDouble("lnt", Double.parseDouble(mConfig.getKeyStr("lnt")));
                } else {
                    bundle.putDouble("lat", 39.915119);
                    bundle.putDouble("lnt", 116.404026);
                }
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
            break;
            case R.id.item_resetpwd: {
                v.setBackgroundResource(R.color.colord9);
                intent = new Intent(mContext, ReSetPwdActivity.class);
                intent.putExtra("ls_pwd", mUserInfo.getLs_pwd());
                intent.putExtra("ls_pwd_time", mUserInfo.getLs_pwd_time());
                mContext.startActivity(intent);
            }break;
            case R.id.item_list_data:{
                v.setBackgroundResource(R.color.colord9);
                intent = new Intent(mContext, DataListActivity.class);
                intent.putExtra("user_name", mUserInfo.getUser_name());
                intent.putExtra("user_pwd", mUserInfo.getUser_pwd());
                intent.putExtra("ls_pwd", mUserInfo.getLs_pwd());
                intent.putExtra("ls_pwd_time", mUserInfo.getLs_pwd_time());
                mContext.startActivity(intent);
            }break;
            case R.id.item_onlyActivity:{

                // Saves the flag first and then restarts the location service, so anything the
                // service reads from ConfigEx sees the new value.
                mConfig.putKey("onlyActivity",((Switch) v).isChecked()?1:0);
                UtilsEx.startLocationService(mContext);
                if(((Switch) v).isChecked()){
                    UtilsEx.Toast(mContext,mContext.getString(R.string.only_activity_tip1));
                }else{
                    UtilsEx.Toast(mContext,mContext.getString(R.string.only_activity_tip0));
                }
            }break;
            // The Wi-Fi-only and auto-post flags are only stored; no service restart follows them.
            case R.id.item_onlyWifi:{

                mConfig.putKey("onlyWifi",((Switch) v).isChecked()?1:0);

            }break;
            case R.id.item_autoPost:{

                mConfig.putKey("autoPost",((Switch) v).isChecked()?1:0);
            }break;
            case R.id.item_autoLocation:{
                mConfig.putKey("autoLocation",((Switch) v).isChecked()?1:0);
                UtilsEx.startLocationService(mContext);
            }break;
            case R.id.item_Location_type:{
                mConfig.putKey("locationType",((Switch) v).isChecked()?1:0);
                UtilsEx.startLocationService(mContext);

                // A checked switch shows location_type_tip0 and an unchecked one shows
                // location_type_tip1.
                if(((Switch) v).isChecked()){
                    UtilsEx.Toast(mContext,mContext.getString(R.string.location_type_tip0));
                }else{
                    UtilsEx.Toast(mContext,mContext.getString(R.string.location_type_tip1));
                }

            }break;
            case R.id.item_login_out:{
                // Logout runs before the dialog appears, so the session ends whatever the user
                // does with the dialog; only its button moves on to MainActivity.
                UtilsEx.loginOut(mContext);

                UtilsEx.Alert(mContext, mContext.getString(R.string.login_out), mContext.getString(R.string.login_out_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                    }
                });
            }break;
            default:
                Log.d(TAG,"Nothing...");
            break;
        }
    }
}
