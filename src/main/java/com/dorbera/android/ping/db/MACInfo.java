package com.dorbera.android.ping.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * Vendor of a MAC prefix (the first six hex digits), as cached in the MAC table
 */
@Entity(tableName = "MAC")
public class MACInfo {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String mac;
    public String manufacturer;
    public String city;
    public String country;
    // When the row was looked up; rows older than 90 days are purged by MacLookupTask
    public Date inserted;

    public MACInfo(int id, String mac, String manufacturer, String city, String country) {
        this.id = id;
        this.mac = mac;
        this.manufacturer = manufacturer;
        this.city = city;
        this.country = country;
    }

    // A fresh lookup: SQLite picks the id, and the row is stamped now
    @Ignore
    public MACInfo(String mac, String manufacturer, String city, String country) {
        this(0, mac, manufacturer, city, country);
        this.inserted = new Date();
    }

    @Override
    public String toString() {
        return mac + " " + manufacturer + ", " + city + ", " + country + " (" + inserted + ")";
    }
}
