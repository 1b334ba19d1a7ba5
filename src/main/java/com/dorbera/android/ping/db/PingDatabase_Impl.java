/*
 * Concrete PingDatabase: builds the open helper that creates, opens and checks the MAC and Server
 * tables at version 3, and lazily makes one DAO of each kind. On a new file createAllTables runs
 * and then any onCreate callbacks. After an upgrade, validateMigration compares both tables with
 * the expected columns and throws IllegalStateException on a mismatch. The identity hash stored in
 * room_master_table and passed to RoomOpenHelper lets Room notice a schema changed without a
 * version bump. onOpen keeps the opened database and starts invalidation tracking for both tables.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PingDatabase_Impl extends PingDatabase {

    public static final int initialValue = 0;

    /**
     * volatile so the unlocked null check in macDao sees a fully built object created on another
     * thread.
     */
    public volatile MACDao_Impl macDao;
    public volatile ServerDao_Impl serverDao;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Tracks both tables by name so observers hear of writes to either.
        return new InvalidationTracker(this, "MAC", "Server");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version given to the delegate must match the @Database version of 3.
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `MAC` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `manufacturer` TEXT, `city` TEXT, `country` TEXT, `inserted` INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `Server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the one passed to RoomOpenHelper below, or Room treats the
                // stored schema as different.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1d680a0b583692b147d1d9f165994cd2\")");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase database) {
                // Drops both data tables and leaves room_master_table in place.
                database.execSQL("DROP TABLE IF EXISTS `MAC`");
                database.execSQL("DROP TABLE IF EXISTS `Server`");
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase database) {
                // mCallbacks is null when no callbacks were registered, hence the check.
                List<RoomDatabase.Callback> callbacks = PingDatabase_Impl.this.mCallbacks;
                if (callbacks != null) {
                    for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
                        callbacks.get(_i).onCreate(database);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase database) {
                // The database is stored before tracking starts so the tracker and later queries
                // use this connection.
                PingDatabase_Impl.this.mDatabase = database;
                // Set up the invalidation tracker once for the opened database
                internalInitInvalidationTracker(database);
                List<RoomDatabase.Callback> callbacks = PingDatabase_Impl.this.mCallbacks;
                if (callbacks != null) {
                    for (int i = 0, _size = callbacks.size(); i < _size; i++) {
                        callbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public final void validateMigration(SupportSQLiteDatabase database) {
                // Each expected column lists name, type, NOT NULL and primary key position; id is
                // NOT NULL and first in the key.
                final HashMap _columnsMAC = new HashMap<>(6);
                _columnsMAC.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsMAC.put("mac", new TableInfo.Column("mac", "TEXT", false, 0));
                _columnsMAC.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
                _columnsMAC.put("city", new TableInfo.Column("city", "TEXT", false, 0));
                _columnsMAC.put("country", new TableInfo.Column("country", "TEXT", false, 0));
                _columnsMAC.put("inserted", new TableInfo.Column("inserted", "INTEGER", false, 0));
                final HashSet foreignKeysMAC = new HashSet<>(0);
                final HashSet indicesMAC = new HashSet<>(0);
                final TableInfo _infoMAC = new TableInfo("MAC", _columnsMAC, foreignKeysMAC, indicesMAC);
                // Reads the table as it actually exists after migration and compares it with the
                // expected shape.
                final TableInfo _existingMAC = TableInfo.read(database, "MAC");
                if (!_infoMAC.equals(_existingMAC)) {
                    throw new IllegalStateException("Migration didn't properly handle MAC(com.dorbera.android.ping.db.MACInfo).\n"
                            + " Expected:\n" + _infoMAC + "\n"
                            + " Found:\n" + _existingMAC);
                }
                final HashMap _columnsServer = new HashMap<>(3);
                _columnsServer.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsServer.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                // type must be NOT NULL in the migrated Server table.
                _columnsServer.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                final HashSet foreignKeysServer = new HashSet<>(0);
                final HashSet indicesServer = new HashSet<>(0);
                final TableInfo _infoServer = new TableInfo("Server", _columnsServer, foreignKeysServer, indicesServer);
                final TableInfo _existingServer = TableInfo.read(database, "Server");
                if (!_infoServer.equals(_existingServer)) {
                    throw new IllegalStateException("Migration didn't properly handle Server(com.dorbera.android.ping.db.Server).\n"
                            + " Expected:\n" + _infoServer + "\n"
                            + " Found:\n" + _existingServer);
                }
            }
        }, "1d680a0b583692b147d1d9f165994cd2");
        Context context = configuration.context;
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The helper gets the file name and _openHelper as callback, so creation, upgrade and open
        // all run through the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(context).name(configuration.name).callback(_openHelper).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    // Empties both tables in one transaction
    @Override
    public final void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so if the second fails the first is rolled back
            // too.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `MAC`");
            _db.execSQL("DELETE FROM `Server`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    // Returns the class used to interact with the MACs
    @Override
    public final MACDao macDao() {
        // Double-checked locking: the common path skips the lock and only the first caller creates
        // the DAO.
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
