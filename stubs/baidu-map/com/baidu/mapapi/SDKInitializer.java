// Stand-in for the Baidu map SDK: it draws no map and keeps what the app hands it.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context ctx) {
    }
}
