// Stand-in for the AMap SDK (com.amap.api.maps.model): a marker on the map, its state kept, nothing drawn.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    /** The map's marker list, in drawing order; remove() takes the marker out of it. */
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private Object object;
    private boolean visible = true;
    private boolean flat;
    private boolean clickable = true;
    private float zIndex;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    /** Moves the marker to the end of the drawing order, if it is still on the map. */
    public void setToTop() {
        if (owner.remove(this)) owner.add(this);
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
    }

    public void destroy() {
        remove();
        object = null;
    }
}
