// Stand-in for the AMap SDK (com.amap.api.services.poisearch): place search, bound searches computed around the bound's centre, keyword-only searches handed to Android's Geocoder.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_FAILED = 1900;
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));
    private static final double GOLDEN_FRACTION = (Math.sqrt(5) - 1) / 2;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        final String keyword;
        private int pageSize = 20;
        private int pageNum = 1;

        /**
         * Category and city are ignored, so they narrow nothing. The AMap SDK sends both with the
         * search.
         */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword;
        }

        public Query(String keyword, String category) {
            this(keyword, category, null);
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        /** Pages count from 1. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }
    }

    private final Context context;
    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * With a bound: the query's page of places spread inside the circle (a sunflower pattern from
     * the centre, the same places for the same query), titled from the keyword. Without one: the
     * keyword's addresses from Android's Geocoder. The result reaches the listener on the main thread.
     */
    public void searchPOIAsyn() {
        int first = (query.pageNum - 1) * query.pageSize;
        if (bound != null) {
            ArrayList<PoiItem> pois = new ArrayList<>();
            // Every page comes back full: pageSize invented places for any page number. The AMap
            // server returns only the places it finds, so a last page can be short or empty there,
            // but never here.
            for (int k = first; k < first + query.pageSize; k++) pois.add(placeAround(k));
            deliver(pois, CODE_SUCCESS);
        } else if (query.keyword.isEmpty() || !Geocoder.isPresent()) {
            deliver(new ArrayList<>(), CODE_SUCCESS);
        } else if (Build.VERSION.SDK_INT >= 33) {
            new Geocoder(context).getFromLocationName(query.keyword, first + query.pageSize, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliver(page(addresses, first), CODE_SUCCESS);
                }

                @Override
                public void onError(String errorMessage) {
                    deliver(null, CODE_FAILED);
                }
            });
        } else {
            new Thread(() -> {
                try {
                    deliver(page(new Geocoder(context).getFromLocationName(query.keyword, first + query.pageSize), first), CODE_SUCCESS);
                } catch (IOException e) {
                    deliver(null, CODE_FAILED);
                }
            }).start();
        }
    }

    /** The k-th place of the bound: at angle k times the golden angle, inside the radius. */
    private PoiItem placeAround(int k) {
        double lat = bound.center.getLatitude();
        double lng = bound.center.getLongitude();
        double distance = bound.radiusInMeters * Math.sqrt(((k + 1) * GOLDEN_FRACTION) % 1.0);
        double angle = k * GOLDEN_ANGLE;
        double dLat = Math.toDegrees(distance * Math.cos(angle) / EARTH_RADIUS_M);
        double dLng = Math.toDegrees(distance * Math.sin(angle) / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat))));
        String title = (query.keyword.isEmpty() ? "POI" : query.keyword) + " " + (k + 1);
        return new PoiItem(title, new LatLonPoint(lat + dLat, lng + dLng));
    }

    private ArrayList<PoiItem> page(List<Address> addresses, int first) {
        ArrayList<PoiItem> pois = new ArrayList<>();
        if (addresses == null) return pois;
        for (int i = first; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            if (address.hasLatitude() && address.hasLongitude()) {
                // Each address is titled with the keyword itself, not with a place name as the
                // AMap SDK gives.
                pois.add(new PoiItem(query.keyword, new LatLonPoint(address.getLatitude(), address.getLongitude())));
            }
        }
        return pois;
    }

    private void deliver(ArrayList<PoiItem> pois, int code) {
        handler.post(() -> {
            if (listener != null) listener.onPoiSearched(pois == null ? null : new PoiResult(pois), code);
        });
    }
}
