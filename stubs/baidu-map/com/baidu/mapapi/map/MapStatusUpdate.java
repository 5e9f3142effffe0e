// Stand-in for the Baidu map SDK: it draws no map and keeps what the app hands it.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    private final MapStatus mapStatus;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus mapStatus, LatLngBounds bounds) {
        this.mapStatus = mapStatus;
        this.bounds = bounds;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }
}
