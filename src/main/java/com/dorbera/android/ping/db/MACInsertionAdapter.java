package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;

import java.util.Date;

// Mac Insert
class MACInsertionAdapter extends EntityInsertionAdapter {
    public MACInsertionAdapter(PingDatabase database) {
        super(database);
    }
    @Override
    public final String b() {
        // nullif(?, 0) makes id 0 mean that SQLite picks the id. OR ABORT makes a clashing
        // explicit id fail the insert.
        return "INSERT OR ABORT INTO `MAC`(`id`,`mac`,`manufacturer`,`city`,`country`,`inserted`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }
    @Override
    public final void d(SupportSQLiteStatement stmt, Object value) {
        final MACInfo _item = (MACInfo) value;
        // Bind positions 1 to 6 must follow the column order in the INSERT above.
        stmt.U(1, (long) _item.id);
        if (_item.mac == null) {
            stmt.z(2);
        } else {
            stmt.c0(_item.mac, 2);
        }
        if (_item.manufacturer == null) {
            stmt.z(3);
        } else {
            stmt.c0(_item.manufacturer, 3);
        }
        if (_item.city == null) {
            stmt.z(4);
        } else {
            stmt.c0(_item.city, 4);
        }
        if (_item.country == null) {
            stmt.z(5);
        } else {
            stmt.c0(_item.country, 5);
        }
        final Long _tmp;
        // inserted is stored as epoch milliseconds, and a null Date becomes NULL.
        _tmp = _item.inserted == null ? null : _item.inserted.getTime();
        if (_tmp == null) {
            stmt.z(6);
        } else {
            stmt.U(6, _tmp);
        }
    }
}
