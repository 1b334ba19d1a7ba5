/*
 * Supplies the SQL for MACDao_Impl.deleteInsertedBefore, whose single placeholder takes a cutoff
 * in epoch milliseconds.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

class MACDeleteStatement extends SharedSQLiteStatement {
    public MACDeleteStatement(RoomDatabase database) {
        super(database);
    }
    @Override
    public final String createQuery() {
        return "DELETE FROM MAC where inserted < ?";
    }
}
