package com.brivono.palm.db;

import android.content.Context;
import androidx.room.Room;

/**
 * The app's database, opened by App.onCreate. Callers query on the main thread, so main-thread
 * queries are allowed.
 */
public final class DBManager {
    private static volatile AppDatabase db;

    private DBManager() {
    }

    public static void init(Context context) {
        synchronized (DBManager.class) {
            if (db != null) db.close();
            db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "palm.db")
                    .allowMainThreadQueries()
                    .build();
        }
    }

    public static AppDatabase getDB() {
        if (db == null) throw new IllegalStateException("DBManager.init(context) first");
        return db;
    }
}
