// Stand-in for the AMap SDK (com.amap.api.maps.model): a line on the map, keeping its options, nothing drawn.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    /** The map's polyline list; remove() takes the line out of it. */
    private final List<Polyline> owner;
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
