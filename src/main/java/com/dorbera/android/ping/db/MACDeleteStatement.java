package com.dorbera.android.ping.db;

import android.arch.persistence.room.SharedSQLiteStatement;

class MACDeleteStatement extends SharedSQLiteStatement {
    public MACDeleteStatement(PingDatabase database) {
        super(database);
    }
    @Override
    public final String b() {
        // Must match the MACDao query. Its one placeholder takes epoch milliseconds.
        return "DELETE FROM MAC where inserted < ?";
    }
}
