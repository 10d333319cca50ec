package com.brivono.palm.db.table;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The last known position kept for a user; endLat/endLng 0.0 means no destination yet.
 */
@Entity(tableName = "location")
public class LocationTable {
    @PrimaryKey
    @NonNull
    public String userId = "";

    /** seconds */
    public long timestamp;
    public double lat;
    public double lng;
    public double endLat;
    public double endLng;
}
