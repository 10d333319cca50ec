package com.brivono.palm.db.table;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The blur image (0..4) chosen once per user.
 */
@Entity(tableName = "blur")
public class BlurTable {
    @PrimaryKey
    @NonNull
    public String userId = "";

    public int type;
}
