package com.dorbera.android.ping.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.ArrayList;

/**
 * Data Access Object (DAO) that defines server methods
 */
@Dao
public interface ServerDao {

    /**
     * Get all MACs
     *
     * @return List of all stored MACs
     */
    @Query("SELECT DISTINCT name FROM Server WHERE type = 2 ORDER BY name")
    ArrayList getMacNames();

    /**
     * Get all pingable servers
     *
     * @return List of all pingable servers
     */
    @Query("SELECT DISTINCT name FROM Server WHERE type = 0 ORDER BY name")
    ArrayList getServerNames();

    /**
     * Remove all servers
     *
     * @return Number of removed servers
     */
    @Query("DELETE FROM Server")
    int deleteAll();

    /**
     * Add a server
     *
     * @param server The server to be added
     */
    @Insert
    void insert(Server server);

    /**
     * Get all DNS servers
     *
     * @return List of all DNS servers
     */
    @Query("SELECT DISTINCT name FROM Server WHERE type = 1 ORDER BY name")
    ArrayList getDnsServerNames();

    /**
     * Count the number of stored DNS servers
     *
     * @return Number of DNS servers
     */
    @Query("SELECT COUNT(*) FROM Server WHERE type = 1")
    int countDnsServers();

}
