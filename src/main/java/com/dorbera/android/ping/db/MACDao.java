package com.dorbera.android.ping.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Data Access Object (DAO) that defines MAC methods
 */
@Dao
public interface MACDao {

    /**
     * Get all MACs
     *
     * @return List of all stored MACs
     */
    @Query("SELECT * FROM MAC ORDER BY mac")
    ArrayList getAllMacs();

    /**
     * Count all MACs
     *
     * @return Number of stored MACs
     */
    @Query("SELECT COUNT(*) FROM MAC")
    int countMacs();

    /**
     * Add a MAC
     *
     * @param mac The MAC to be added
     */
    @Insert
    void insert(MACInfo mac);

    /**
     * Remove MACs older than a date
     *
     * @param date Date before which MACs are deleted
     */
    @Query("DELETE FROM MAC where inserted < :date")
    int deleteInsertedBefore(Date date);

    /**
     * Log all MACs (debug builds)
     */
    default void logAll() {
        for (Object mac : getAllMacs()) {
            Log.d("Ping & Net", "MAC cache: " + mac);
        }
    }

}
