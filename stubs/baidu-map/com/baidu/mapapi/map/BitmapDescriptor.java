// Stand-in for the Baidu map SDK: it draws no map and keeps what the app hands it.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
