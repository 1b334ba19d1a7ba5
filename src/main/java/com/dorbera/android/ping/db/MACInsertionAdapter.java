/*
 * Turns a MACInfo into one INSERT into the MAC table, binding each field to a placeholder by
 * position. Positions 1 to 6 follow the column list in createQuery, so the two must change
 * together.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import java.util.Date;

// Mac Insert
class MACInsertionAdapter extends EntityInsertionAdapter {
    public MACInsertionAdapter(RoomDatabase database) {
        super(database);
    }
    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `MAC`(`id`,`mac`,`manufacturer`,`city`,`country`,`inserted`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }
    @Override
    public final void bind(SupportSQLiteStatement stmt, Object value) {
        // Anything other than a MACInfo makes this cast throw ClassCastException.
        final MACInfo _item = (MACInfo) value;
        stmt.bindLong(1, _item.id);
        // Each nullable text field binds NULL when null, since bindString is given only non-null
        // values.
        if (_item.mac == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, _item.mac);
        }
        if (_item.manufacturer == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, _item.manufacturer);
        }
        if (_item.city == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, _item.city);
        }
        if (_item.country == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, _item.country);
        }
        final Long _tmp;
        // The date is stored as epoch milliseconds; a null date binds NULL.
        _tmp = _item.inserted == null ? null : _item.inserted.getTime();
        if (_tmp == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindLong(6, _tmp);
        }
    }
}
