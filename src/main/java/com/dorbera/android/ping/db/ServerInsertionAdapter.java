package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;

class ServerInsertionAdapter extends EntityInsertionAdapter {
    public ServerInsertionAdapter(PingDatabase database) {
        super(database);
    }

    @Override
    public final String b() {
        return "INSERT OR ABORT INTO `Server`(`id`,`name`,`type`) VALUES (nullif(?, 0),?,?)";
    }

    @Override
    public final void d(SupportSQLiteStatement stmt, Object value) {
        final Server _item = (Server) value;
        // Id is always bound as 0. nullif(?, 0) turns it into NULL so SQLite assigns a new id.
        stmt.U(1, 0);
        if (_item.name == null) {
            stmt.z(2);
        } else {
            stmt.c0(_item.name, 2);
        }
        // type is stored as an integer: 0, 1 or 2.
        stmt.U(3, (long) _item.type);
    }
}
