/*
 * Room generates this subclass and the DAO implementations behind the abstract getters, and
 * DBManager builds it. It holds the three entity tables at schema version 1, and exportSchema =
 * false writes no schema JSON at build time.
 */
package com.brivono.palm.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import com.brivono.palm.db.dao.BlurDao;
import com.brivono.palm.db.dao.LocationDao;
import com.brivono.palm.db.dao.SearchDao;
import com.brivono.palm.db.table.BlurTable;
import com.brivono.palm.db.table.LocationTable;
import com.brivono.palm.db.table.SearchHistory;

@Database(entities = {LocationTable.class, SearchHistory.class, BlurTable.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract LocationDao locationDao();

    /** Kotlin reads it as the property {@code searchDao}. */
    public abstract SearchDao getSearchDao();

    public abstract BlurDao getBlurDao();
}
