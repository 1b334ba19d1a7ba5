package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Schema creation, validation and DAO access for PingDatabase version 3.
 */
public class PingDatabase_Impl extends PingDatabase {

    public static final int initialValue;

    static {
        initialValue = 0;
    }

    public volatile MACDao_Impl macDao;
    public volatile ServerDao_Impl serverDao;

    @Override
    public final InvalidationTracker c() {
        // Writes to MAC and Server are the ones tracked for change notifications.
        return new InvalidationTracker(this, "MAC", "Server");
    }

    @Override
    public final SupportSQLiteOpenHelper d(DatabaseConfiguration configuration) {
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate() {
            @Override
            public final void a(SupportSQLiteDatabase database) {
                // These definitions must agree with the expected TableInfo in the validation
                // method below. A fresh install gets these tables directly and never runs the
                // migrations.
                database.o("CREATE TABLE IF NOT EXISTS `MAC` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `manufacturer` TEXT, `city` TEXT, `country` TEXT, `inserted` INTEGER)");
                database.o("CREATE TABLE IF NOT EXISTS `Server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL)");
                database.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Fixed row 42 records the schema identity. It has to be rewritten whenever these
                // table definitions change.
                database.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1d680a0b583692b147d1d9f165994cd2\")");
            }

            @Override
            public final void b(SupportSQLiteDatabase database) {
                // Only the entity tables are dropped; room_master_table is left in place.
                database.o("DROP TABLE IF EXISTS `MAC`");
                database.o("DROP TABLE IF EXISTS `Server`");
            }

            @Override
            public final void c() {
                List<RoomDatabase.Callback> callbacks = PingDatabase_Impl.this.f;
                if (callbacks != null) {
                    for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
                        callbacks.get(_i).getClass();
                    }
                }
            }

            @Override
            public final void d(SupportSQLiteDatabase database) {
                PingDatabase_Impl.this.a = database;
                // Set up the invalidation tracker once for the opened database
                InvalidationTracker tracker = PingDatabase_Impl.this.c;
                // The tracker's lock and the flag set at the end keep the temporary log table from
                // being created twice for the same tracker.
                synchronized (tracker) {
                    if (tracker.h) {
                        Log.e("ROOM", "Invalidation tracker is initialized twice :/.");
                    } else {
                        database.i();
                        try {
                            // Keeps temporary tables in memory. recursive_triggers lets triggers
                            // fire for changes made by other triggers.
                            database.o("PRAGMA temp_store = MEMORY;");
                            database.o("PRAGMA recursive_triggers='ON';");
                            database.o("CREATE TEMP TABLE room_table_modification_log(version INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER)");
                            database.W();
                        } finally {
                            database.g();
                        }
                        tracker.c(database);
                        // Keeps only the newest version per table_id. For example, versions 1, 2
                        // and 5 for table 0 and 3 for table 1 leave 5 and 3.
                        tracker.i = database.u("DELETE FROM room_table_modification_log WHERE version NOT IN( SELECT MAX(version) FROM room_table_modification_log GROUP BY table_id)");
                        tracker.h = true;
                    }
                }
                List<RoomDatabase.Callback> callbacks = PingDatabase_Impl.this.f;
                if (callbacks != null) {
                    for (int i = 0, _size = callbacks.size(); i < _size; i++) {
                        callbacks.get(i).getClass();
                    }
                }
            }

            @Override
            public final void e(SupportSQLiteDatabase database) {
                final HashMap _columnsMAC = new HashMap<>(6);
                _columnsMAC.put("id", new TableInfo.Column(1, "id", "INTEGER", true));
                _columnsMAC.put("mac", new TableInfo.Column(0, "mac", "TEXT", false));
                _columnsMAC.put("manufacturer", new TableInfo.Column(0, "manufacturer", "TEXT", false));
                _columnsMAC.put("city", new TableInfo.Column(0, "city", "TEXT", false));
                _columnsMAC.put("country", new TableInfo.Column(0, "country", "TEXT", false));
                _columnsMAC.put("inserted", new TableInfo.Column(0, "inserted", "INTEGER", false));
                final HashSet foreignKeysMAC = new HashSet<>(0);
                final HashSet indicesMAC = new HashSet<>(0);
                final TableInfo _infoMAC = new TableInfo("MAC", _columnsMAC, foreignKeysMAC, indicesMAC);
                // Opening fails with IllegalStateException when the table on disk differs from the
                // expected one, for example a MAC table still lacking the inserted column.
                final TableInfo _existingMAC = TableInfo.a(database, "MAC");
                if (!_infoMAC.equals(_existingMAC)) {
                    throw new IllegalStateException("Migration didn't properly handle MAC(com.dorbera.android.ping.db.MACInfo).\n"
                            + " Expected:\n" + _infoMAC + "\n"
                            + " Found:\n" + _existingMAC);
                }
                final HashMap _columnsServer = new HashMap<>(3);
                _columnsServer.put("id", new TableInfo.Column(1, "id", "INTEGER", true));
                _columnsServer.put("name", new TableInfo.Column(0, "name", "TEXT", false));
                _columnsServer.put("type", new TableInfo.Column(0, "type", "INTEGER", true));
                final HashSet foreignKeysServer = new HashSet<>(0);
                final HashSet indicesServer = new HashSet<>(0);
                final TableInfo _infoServer = new TableInfo("Server", _columnsServer, foreignKeysServer, indicesServer);
                final TableInfo _existingServer = TableInfo.a(database, "Server");
                if (!_infoServer.equals(_existingServer)) {
                    throw new IllegalStateException("Migration didn't properly handle Server(com.dorbera.android.ping.db.Server).\n"
                            + " Expected:\n" + _infoServer + "\n"
                            + " Found:\n" + _existingServer);
                }
            }
        });
        Context context = configuration.b;
        // A null context is rejected before the SQLite helper is configured.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(context, configuration.c, _openHelper);
        final SupportSQLiteOpenHelper _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    // Returns the class used to interact with the MACs
    @Override
    public final MACDao macDao() {
        // Double-checked creation. The volatile field lets the fast path return without locking,
        // and the second check inside the lock stops a second DAO from being built.
        if (macDao != null) {
            return macDao;
        } else {
            synchronized (this) {
                if (macDao == null) {
                    macDao = new MACDao_Impl(this);
                }
                return macDao;
            }
        }
    }

    // Returns the class used to interact with the servers
    @Override
    public final ServerDao serverDao() {
        if (serverDao != null) {
            // Same double-checked creation as macDao, guarded by the same lock.
            return serverDao;
        } else {
            synchronized (this) {
                if (serverDao == null) {
                    serverDao = new ServerDao_Impl(this);
                }
                return serverDao;
            }
        }
    }
}
