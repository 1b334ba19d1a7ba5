/*
 * Binds a Server to one INSERT into the Server table by position. The id placeholder always gets
 * 0, which nullif turns into NULL so SQLite assigns the id.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

class ServerInsertionAdapter extends EntityInsertionAdapter {
    public ServerInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `Server`(`id`,`name`,`type`) VALUES (nullif(?, 0),?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, Object value) {
        final Server _item = (Server) value;
        // Server has no id field, so 0 is bound on every insert.
        stmt.bindLong(1, 0);
        if (_item.name == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, _item.name);
        }
        // type is bound as given; the Server constructor does not check the value.
        stmt.bindLong(3, _item.type);
    }
}
