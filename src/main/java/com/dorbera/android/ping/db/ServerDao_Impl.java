/*
 * Reads and writes the Server table. The three name queries differ only in the type they filter on
 * (0 pingable servers, 1 DNS servers, 2 MACs) and use DISTINCT with ORDER BY name, so duplicates
 * collapse and the list comes back sorted. Writes go through the shared delete statement or the
 * insertion adapter inside a transaction. Every method closes its cursor or releases its statement
 * in finally.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;

public class ServerDao_Impl implements ServerDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter insertionAdapter;
    public final SharedSQLiteStatement deleteAllStatement;

    public ServerDao_Impl(RoomDatabase database) {
        this.database = database;
        // Adapter and statement are built once so their compiled SQL is reused across calls.
        this.insertionAdapter = new ServerInsertionAdapter(database);
        this.deleteAllStatement = new ServerDeleteAllStatement(database);
    }

    /**
     * Get all MACs
     *
     * @return List of all stored MACs
     */
    @Override
    public final ArrayList getMacNames() {
        // Type 2 rows hold the MAC strings moved out of preferences by the migration.
        final String _sql = "SELECT DISTINCT name FROM Server WHERE type = 2 ORDER BY name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Presized to the row count; an empty result gives an empty list, and two rows named
            // "a" come back as one "a".
            final ArrayList<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // Column 0 is name, the only column selected.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Get all pingable servers
     *
     * @return List of all pingable servers
     */
    @Override
    public final ArrayList getServerNames() {
        final String _sql = "SELECT DISTINCT name FROM Server WHERE type = 0 ORDER BY name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final ArrayList<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Remove all servers
     *
     * @return Number of removed servers
     */
    @Override
    public final int deleteAll() {
        // The shared statement is acquired before the transaction and released only after it ends.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            final int _result;
            // Returns the number of rows removed, 0 for an empty table.
            _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Add a server
     *
     * @param server The server to be added
     */
    @Override
    public final void insert(Server server) {
        // If the adapter throws, the transaction is not marked successful and endTransaction rolls
        // the insert back.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(server);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Get all DNS servers
     *
     * @return List of all DNS servers
     */
    @Override
    public final ArrayList getDnsServerNames() {
        // Type 1 rows are DNS servers, written by the migration with type 1.
        final String _sql = "SELECT DISTINCT name FROM Server WHERE type = 1 ORDER BY name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final ArrayList<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Count the number of stored DNS servers
     *
     * @return Number of DNS servers
     */
    @Override
    public final int countDnsServers() {
        final String _sql = "SELECT COUNT(*) FROM Server WHERE type = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
