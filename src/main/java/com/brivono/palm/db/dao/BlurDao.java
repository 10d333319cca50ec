/*
 * Holds one blur choice per user. findByUserId returns null when the user has no row, and REPLACE
 * lets a later insert overwrite the same userId.
 */
package com.brivono.palm.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.brivono.palm.db.table.BlurTable;

@Dao
public interface BlurDao {
    @Query("SELECT * FROM blur WHERE userId = :userId")
    BlurTable findByUserId(String userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BlurTable table);
}
