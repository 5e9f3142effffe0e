package com.brivimex.location;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.brivimex.location.bus.MenuOnClickBus;

/**
 * 带选项菜单的 Activity 基类，菜单事件交给 MenuOnClickBus
 */
public class appActivity extends AppCompatActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuOnClickBus.MenuOnclick(this, item);
    }
}
