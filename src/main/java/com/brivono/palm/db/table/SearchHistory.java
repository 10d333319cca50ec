/*
 * One search entry. An id of 0 at insert lets SQLite assign the next key.
 */
package com.brivono.palm.db.table;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "search_history")
public class SearchHistory {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String content;
    public long createTime;
}
