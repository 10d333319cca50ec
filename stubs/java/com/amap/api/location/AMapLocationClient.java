// Stand-in for the AMap SDK (com.amap.api.location): locates through Android's LocationManager (GPS and network providers).
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long INTERVAL_MS = 2000;
    private static final long ONCE_TIMEOUT_MS = 30000;

    private final Context context;
    private final LocationManager manager;
    /** All deliveries run on the main thread through this handler; stopLocation drops pending ones. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener fixListener = this::onFix;
    private final Runnable onceTimeout = () -> {
        stopLocation();
        deliver(new AMapLocation(14, "定位超时，未获取到位置"));
    };
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Consent is not recorded here. The AMap SDK keeps it and will not locate until agreement has
     * been given.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Hands on the newest last-known fix of the enabled providers, then (continuous mode, or once
     * mode with no last-known fix) live fixes. Once mode stops after one fix, or after 30 s with an
     * error. No permission or no enabled provider gives an error at once.
     */
    public void startLocation() {
        stopLocation();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            post(new AMapLocation(12, "缺少定位权限"));
            return;
        }
        List<String> providers = new ArrayList<>();
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!manager.isProviderEnabled(provider)) continue;
            providers.add(provider);
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        if (providers.isEmpty()) {
            post(new AMapLocation(13, "定位服务未开启"));
            return;
        }
        started = true;
        if (last != null) {
            Location fix = last;
            handler.post(() -> onFix(fix));
            if (option.isOnceLocation()) return;
        } else if (option.isOnceLocation()) {
            handler.postDelayed(onceTimeout, ONCE_TIMEOUT_MS);
        }
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, fixListener, Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(fixListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean granted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void onFix(Location fix) {
        if (!started) return;
        if (option.isOnceLocation()) stopLocation();
        // Coordinates pass on exactly as Android reports them (WGS-84). Inside China the AMap SDK
        // gives GCJ-02 coordinates instead, so the same spot can land some hundreds of metres
        // apart.
        deliver(new AMapLocation(fix, countryOf(fix)));
    }

    private String countryOf(Location fix) {
        if (!Geocoder.isPresent()) return "";
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? "" : found.get(0).getCountryName();
        } catch (IOException e) {
            return "";
        }
    }

    private void post(AMapLocation location) {
        handler.post(() -> deliver(location));
    }

    private void deliver(AMapLocation location) {
        if (listener != null) listener.onLocationChanged(location);
    }
}
