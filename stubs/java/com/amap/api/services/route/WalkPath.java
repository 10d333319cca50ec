// Stand-in for the AMap SDK (com.amap.api.services.route): one walking path, its points and length in metres.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class WalkPath {
    private final List<LatLonPoint> polyline;
    private final float distance;

    WalkPath(List<LatLonPoint> polyline, float distance) {
        this.polyline = polyline;
        this.distance = distance;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDistance() {
        return distance;
    }
}
