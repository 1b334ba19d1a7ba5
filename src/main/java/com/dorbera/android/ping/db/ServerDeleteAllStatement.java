/*
 * Supplies the SQL for ServerDao_Impl.deleteAll, which empties the Server table in a single
 * statement.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

class ServerDeleteAllStatement extends SharedSQLiteStatement {
    public ServerDeleteAllStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM Server";
    }
}
