// Stand-in for the AMap SDK (com.amap.api.services.route): one walking path and its points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import java.util.List;

public class WalkPath {
    private final List<LatLonPoint> polyline;

    WalkPath(List<LatLonPoint> polyline) {
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
