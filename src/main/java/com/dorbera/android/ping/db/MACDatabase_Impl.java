/*
 * Concrete database that Room opens for the MAC table. It supplies an open helper whose delegate
 * creates, drops and validates that table and forwards create and open events to any registered
 * callbacks. It also provides an invalidation tracker watching the table, a transactional clear,
 * and a lazily created DAO. When the database opens, the live handle is recorded and the tracker
 * started before the callbacks run.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class MACDatabase_Impl extends MACDatabase {
    private volatile MACDao dao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate declares schema version 1. The first hash string after it equals the
        // identity hash that createAllTables writes to room_master_table, so the stored schema can
        // be compared with this one.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public final void createAllTables(final SupportSQLiteDatabase database) {
                // Column names and types here must match the expected table built in
                // validateMigration, or that check throws.
                database.execSQL("CREATE TABLE IF NOT EXISTS `MAC` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `manufacturer` TEXT, `city` TEXT, `country` TEXT)");
                // The bookkeeping table holds a single row under a fixed id, so INSERT OR REPLACE
                // overwrites that row instead of adding a second one.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"16bedb3129809e49f8ee6aeb76b2b261\")");
            }

            @Override
            public final void dropAllTables(final SupportSQLiteDatabase database) {
                // Only the MAC table is dropped; room_master_table stays in place.
                database.execSQL("DROP TABLE IF EXISTS `MAC`");
            }

            @Override
            public final void onCreate(final SupportSQLiteDatabase database) {
                // The callback list can be null, so it is checked before the loop, and callbacks
                // are invoked in list order.
                if (MACDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0; i < MACDatabase_Impl.this.mCallbacks.size(); ++i) {
                        MACDatabase_Impl.this.mCallbacks.get(i).onCreate(database);
                    }
                }
            }

            @Override
            public final void onOpen(final SupportSQLiteDatabase database) {
                // The handle is stored before the tracker and the callbacks run, so anything they
                // trigger sees the open database.
                MACDatabase_Impl.this.mDatabase = database;
                MACDatabase_Impl.this.internalInitInvalidationTracker(database);
                if (MACDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0; i < MACDatabase_Impl.this.mCallbacks.size(); ++i) {
                        MACDatabase_Impl.this.mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public final void validateMigration(final SupportSQLiteDatabase database) {
                // This is the expected shape of MAC. The id column is the only non-null column and
                // the sole primary-key column, at position 1. The text columns are nullable and
                // have position 0, meaning they are not part of the key.
                final HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(5);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columns.put("mac", new TableInfo.Column("mac", "TEXT", false, 0));
                columns.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
                columns.put("city", new TableInfo.Column("city", "TEXT", false, 0));
                columns.put("country", new TableInfo.Column("country", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                final HashSet<TableInfo.Index> indices = new HashSet<>(0);
                final TableInfo tableInfo = new TableInfo("MAC", columns, foreignKeys, indices);
                // Any difference from the real table in columns, foreign keys or indices throws
                // here, instead of letting the app run against the wrong schema.
                final TableInfo existing = TableInfo.read(database, "MAC");
                if (!tableInfo.equals(existing)) {
                    throw new IllegalStateException("Migration didn't properly handle MAC(com.dorbera.android.ping.db.MACInfo).\n Expected:\n" + tableInfo + "\n Found:\n" + existing);
                }
            }
        }, "16bedb3129809e49f8ee6aeb76b2b261", "cff0cb3f2984d740c32360d28149a693");
        // The delegate-wrapping helper becomes the SQLite callback for the named file, so create,
        // upgrade and open events pass through it.
        final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(_openHelper);
        final SupportSQLiteOpenHelper.Configuration helperConfig = builder.build();
        return configuration.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Only MAC is tracked, so change notifications come from writes to that table alone.
        return new InvalidationTracker(this, "MAC");
    }

    @Override
    public final void clearAllTables() {
        // A call on the main thread is rejected unless the builder allowed it, because the delete
        // is a blocking write.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // endTransaction in finally commits only if setTransactionSuccessful was reached; if
            // the delete throws, it rolls back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `MAC`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public final MACDao getMacDao() {
        // The volatile field lets later calls skip the lock once the DAO exists. The re-check
        // inside the lock stops simultaneous first calls from building two DAOs.
        if (dao != null) {
            return dao;
        }
        synchronized (this) {
            if (dao == null) {
                dao = new MACDao_Impl(this);
            }
            return dao;
        }
    }
}
