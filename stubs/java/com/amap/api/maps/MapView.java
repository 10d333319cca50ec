// Stand-in for the AMap SDK (com.amap.api.maps): the map view, an empty FrameLayout holding one AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";
    private final AMap map = new AMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
        if (camera != null) map.restoreCamera(camera);
    }

    /**
     * Empty here, while the AMap SDK's MapView resumes drawing the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDoubleArray(KEY_CAMERA, map.cameraState());
    }
}
