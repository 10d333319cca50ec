/*
 * Manages the search history table, whose rows are listed newest first by createTime.
 */
package com.brivono.palm.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;
import com.brivono.palm.db.table.SearchHistory;
import java.util.List;

@Dao
public interface SearchDao {
    @Query("SELECT * FROM search_history ORDER BY createTime DESC")
    List<SearchHistory> findAllHistory();

    @Query("DELETE FROM search_history")
    void deleteAllHistory();

    /**
     * With the default ABORT strategy, an id of 0 gets a generated key, while a taken id makes the
     * insert fail.
     */
    @Insert
    void insertHistory(SearchHistory history);

    /**
     * Matches the row to change by its primary key, id.
     */
    @Update
    void updateHistory(SearchHistory history);
}
