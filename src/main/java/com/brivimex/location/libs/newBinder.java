/*
 * Binder that carries one Bundle, set in the constructor and returned by getBundle.
 */
package com.brivimex.location.libs;

import android.os.Binder;
import android.os.Bundle;

/**
 * 为Service创建Binder
 */

public class newBinder extends Binder {
    Bundle bundle;

    public newBinder(Bundle b) {
        this.bundle = b;
    }

    public Bundle getBundle() {
        return this.bundle;
    }
}
