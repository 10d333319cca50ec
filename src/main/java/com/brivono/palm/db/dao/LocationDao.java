/*
 * Keeps one location row per userId. insertLocation replaces any existing row with the same key,
 * and the query returns null when the user has none.
 */
package com.brivono.palm.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.brivono.palm.db.table.LocationTable;

@Dao
public interface LocationDao {
    @Query("SELECT * FROM location WHERE userId = :userId")
    LocationTable queryLocationForUserId(String userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLocation(LocationTable location);
}
