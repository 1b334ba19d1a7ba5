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
    public final SupportSQLiteOpenHelper b(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash passed below must equal the one stored in
        // room_master_table when the tables are created.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public final void b(final SupportSQLiteDatabase database) {
                // Column names and types here must match the expected table built in e, or that
                // check throws.
                database.c("CREATE TABLE IF NOT EXISTS `MAC` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `manufacturer` TEXT, `city` TEXT, `country` TEXT)");
                database.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"16bedb3129809e49f8ee6aeb76b2b261\")");
            }

            @Override
            public final void a(final SupportSQLiteDatabase database) {
                // This drops the only entity table, so every cached row is lost.
                database.c("DROP TABLE IF EXISTS `MAC`");
            }

            @Override
            public final void d(final SupportSQLiteDatabase database) {
                if (MACDatabase_Impl.this.e != null) {
                    for (int i = 0; i < MACDatabase_Impl.this.e.size(); ++i) {
                        MACDatabase_Impl.this.e.get(i);
                    }
                }
            }

            @Override
            public final void c(final SupportSQLiteDatabase database) {
                MACDatabase_Impl.this.a = database;
                MACDatabase_Impl.this.a(database);
                if (MACDatabase_Impl.this.e != null) {
                    for (int i = 0; i < MACDatabase_Impl.this.e.size(); ++i) {
                        MACDatabase_Impl.this.e.get(i).a(database);
                    }
                }
            }

            @Override
            public final void e(final SupportSQLiteDatabase database) {
                // The capacity of 5 matches the five columns. Only id is non-null and sits at
                // primary key position 1; the rest are nullable with position 0.
                final HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(5);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columns.put("mac", new TableInfo.Column("mac", "TEXT", false, 0));
                columns.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
                columns.put("city", new TableInfo.Column("city", "TEXT", false, 0));
                columns.put("country", new TableInfo.Column("country", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                final HashSet<TableInfo.Index> indices = new HashSet<>(0);
                final TableInfo tableInfo = new TableInfo("MAC", columns, foreignKeys, indices);
                final TableInfo existing = TableInfo.a(database, "MAC");
                // Any difference in columns, foreign keys or indices from the live table fails
                // with this exception.
                if (!tableInfo.equals(existing)) {
                    throw new IllegalStateException("Migration didn't properly handle MAC(com.dorbera.android.ping.db.MACInfo).\n Expected:\n" + tableInfo + "\n Found:\n" + existing);
                }
            }
        }, "16bedb3129809e49f8ee6aeb76b2b261", "cff0cb3f2984d740c32360d28149a693");
        final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.b);
        builder.b = configuration.c;
        builder.c = _openHelper;
        final SupportSQLiteOpenHelper.Configuration helperConfig = builder.a();
        return configuration.a.create(helperConfig);
    }

    @Override
    public final InvalidationTracker a() {
        // Only the MAC table is watched for changes.
        return new InvalidationTracker(this, "MAC");
    }

    @Override
    public final MACDao getMacDao() {
        // The volatile field and the second check under the lock ensure that a single MACDao_Impl
        // is created and that every thread sees it fully built.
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
