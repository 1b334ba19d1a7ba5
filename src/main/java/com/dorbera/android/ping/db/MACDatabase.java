/*
 * Room database for the MAC table. One shared instance is built lazily on first request and hands
 * out the DAO for the stored MAC records.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class MACDatabase extends RoomDatabase {
    private static final Object lock = new Object();
    private static MACDatabase instance;

    public abstract MACDao getMacDao();

    public static MACDatabase getDatabase(Context context) {
        // The lock makes simultaneous first calls build only one instance. The application context
        // keeps the shared database from holding the caller's context.
        synchronized (lock) {
            if (instance == null)
                instance = Room.databaseBuilder(context.getApplicationContext(), MACDatabase.class, "MACCache").build();
        }
        return instance;
    }
}
