package com.dorbera.android.ping.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;

/**
 * Server entry in the DB
 */
@Entity
public class Server {
    /**
     * name may be null and is then stored as NULL. type is one of the Type values.
     */
    public final String name;
    public final int type;

    // Kind of entry: 0 pingable server, 1 DNS server, 2 MAC
    public @interface Type {
    }

    @Ignore
    public Server(String name, @Type int type) {
        this.name = name;
        this.type = type;
    }
}
