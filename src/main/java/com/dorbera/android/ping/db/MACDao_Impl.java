/*
 * Reads and writes the MAC table through a RoomDatabase. Reads run a pooled RoomSQLiteQuery
 * through database.query and map each cursor row to a MACInfo. Writes go through the shared delete
 * statement or the insertion adapter, each inside a transaction. Every method closes its cursor or
 * releases its statement in finally, so an exception part way through still returns the pooled
 * resources. Dates live in the inserted column as epoch milliseconds and are turned back into Date
 * on read.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class MACDao_Impl implements MACDao {

    /**
     * Every query and transaction goes through this database; the adapter and delete statement are
     * built on the same one.
     */
    public final RoomDatabase database;
    /**
     * Built once in the constructor so its compiled INSERT can be reused across calls.
     */
    public final EntityInsertionAdapter insertionAdapter;
    public final SharedSQLiteStatement deleteStatement;

    public MACDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new MACInsertionAdapter(database);
        this.deleteStatement = new MACDeleteStatement(database);
    }

    /**
     * Get all MACs
     *
     * @return List of all stored MACs
     */
    @Override
    public final ArrayList getAllMacs() {
        final String _sql = "SELECT * FROM MAC ORDER BY mac";
        // The query has no placeholders, hence 0 arguments; the pooled statement must be released,
        // which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Indexes are looked up once before the loop; getColumnIndexOrThrow throws if a column
            // such as inserted is missing from the table.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfMac = _cursor.getColumnIndexOrThrow("mac");
            int _cursorIndexOfManufacturer = _cursor.getColumnIndexOrThrow("manufacturer");
            int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            int _cursorIndexOfInserted = _cursor.getColumnIndexOrThrow("inserted");
            // Presized to the row count; an empty table gives an empty list, not null.
            final ArrayList<MACInfo> _result = new ArrayList<MACInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MACInfo _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMac;
                _tmpMac = _cursor.getString(_cursorIndexOfMac);
                final String _tmpManufacturer;
                _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                // The constructor takes no date, so inserted is set on the object afterwards.
                _item = new MACInfo(_tmpId, _tmpMac, _tmpManufacturer, _tmpCity, _tmpCountry);
                final Long _tmp;
                // A NULL inserted stays a null Date; a stored 1000 becomes new Date(1000).
                if (_cursor.isNull(_cursorIndexOfInserted)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfInserted);
                }
                _item.inserted = _tmp == null ? null : new Date(_tmp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Count all MACs
     *
     * @return Number of stored MACs
     */
    @Override
    public final int countMacs() {
        final String _sql = "SELECT COUNT(*) FROM MAC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _result;
            // COUNT(*) yields one row; the 0 fallback only covers a cursor with no row.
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

    /**
     * Remove MACs older than a date
     *
     * @param date Date before which MACs are deleted
     */
    @Override
    public final int deleteInsertedBefore(Date date) {
        // The shared statement is acquired before the transaction and released only after it ends.
        final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        this.database.beginTransaction();
        try {
            final int _result;
            final Long _tmp;
            // The cutoff is bound as epoch milliseconds; a null date binds NULL, and since
            // "inserted < NULL" is never true in SQL, nothing is deleted and 0 is returned.
            _tmp = date == null ? null : date.getTime();
            if (_tmp == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindLong(1, _tmp);
            }
            // The result is the number of rows deleted.
            _result = _stmt.executeUpdateDelete();
            // Without this call endTransaction would roll the delete back.
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }

    /**
     * Add a MAC
     *
     * @param device The MAC to be added
     */
    @Override
    public final void insert(MACInfo device) {
        // If the adapter throws, for example on a duplicate id, setTransactionSuccessful is
        // skipped and endTransaction rolls the insert back.
        this.database.beginTransaction();
        try {
            // An id of 0 is turned into NULL by the insert SQL, so SQLite assigns the next id. Any
            // other id is used as given, and a duplicate aborts the insert.
            // The adapter acquires its statement, binds the MAC, inserts and releases it.
            this.insertionAdapter.insert(device);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
