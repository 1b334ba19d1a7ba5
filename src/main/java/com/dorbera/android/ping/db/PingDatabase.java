/*
 * Room database holding the MAC and Server tables at schema version 3, handed out as one shared
 * instance by getInstance. Two migrations bring older files forward: the first adds the inserted
 * column to MAC, the second creates Server and moves three pipe-separated lists out of shared
 * preferences into it. Room applies them in order when it opens a file at version 1 or 2. The
 * migration into version 3 then deletes the preference keys it read.
 */
package com.dorbera.android.ping.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.arch.persistence.room.migration.Migration;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbera.android.ping.PingApplication;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Database holds tables of IPs, DNS servers and MACs entered by the user
 */
@Database(entities = {MACInfo.class, Server.class}, version = 3)
@TypeConverters({})
public abstract class PingDatabase extends RoomDatabase {
    // Guards creation of instance so two threads calling getInstance cannot build two databases.
    public static final Object lock = new Object();
    // Stays null until the first getInstance call builds the database.
    public static PingDatabase instance = null;

    // Add the insertion date column to the MAC table
    public static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rows already present get 0 through the DEFAULT, so any positive cutoff passed to
            // deleteInsertedBefore removes them.
            database.execSQL("ALTER TABLE `MAC` ADD COLUMN inserted INTEGER DEFAULT 0");
        }
    };

    // Create the Server table, move the stored servers, DNS servers and MACs into it and delete them from preferences
    public static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Server (" +
                    "id INTEGER NOT NULL," +
                    " name TEXT," +
                    " type INTEGER DEFAULT -1 NOT NULL," +
                    " PRIMARY KEY(id))");
            // The preferences come from PingApplication.instance, which must already be set when
            // this migration runs.
            SharedPreferences preferences = PingApplication.instance.getPreferences();

            // Pingable servers
            ArrayList<String> servers = new ArrayList<>(20);
            String serversStr = preferences.getString("listOfServers", "");
            // split takes a regex, so the pipe is escaped; "a|b" gives the entries a and b.
            servers.addAll(Arrays.asList(serversStr.split("\\|")));
            // An empty preference splits into a single empty string, which is dropped so no blank
            // row is inserted.
            if (servers.size() == 1 && servers.get(0).equals("")) {
                servers.remove(0);
            }
            for (String server : servers) {
                ContentValues v = createServerValues(server, 0);
                // With CONFLICT_IGNORE a conflicting row makes insert return -1 instead of
                // throwing; the entry is logged and skipped and the migration goes on.
                if (-1 == db.insert("Server", SQLiteDatabase.CONFLICT_IGNORE, v))
                    Log.e("Ping & Net", "problem inserting server '" + server + "' into DB");
            }

            // DNS servers
            ArrayList<String> dnsServers = new ArrayList<>(20);
            String prefStr = preferences.getString("listOfDnsServers", "");
            dnsServers.addAll(Arrays.asList(prefStr.split("\\|")));
            if (dnsServers.size() == 1 && dnsServers.get(0).equals("")) {
                dnsServers.remove(0);
            }
            for (String server : dnsServers) {
                // Type 1 marks DNS servers, the rows getDnsServerNames and countDnsServers read.
                ContentValues v = createServerValues(server, 1);
                if (-1 == db.insert("Server", SQLiteDatabase.CONFLICT_IGNORE, v))
                    Log.e("Ping & Net", "problem inserting DNS server '" + server + "' into DB");
            }

            // MACs
            ArrayList<String> macs = new ArrayList<>(20);
            String macStr = preferences.getString("listOfMacs", "");
            macs.addAll(Arrays.asList(macStr.split("\\|")));
            if (macs.size() == 1 && macs.get(0).equals("")) {
                macs.remove(0);
            }
            for (String mac : macs) {
                // MACs go into the Server table with type 2, not into the MAC table; getMacNames
                // reads them back.
                ContentValues v = createServerValues(mac, 2);
                if (-1 == db.insert("Server", SQLiteDatabase.CONFLICT_IGNORE, v))
                    Log.e("Ping & Net", "problem inserting MAC '" + mac + "' into DB");
            }

            // The keys are removed only after every insert has been attempted; apply writes the
            // change asynchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("listOfServers");
            editor.remove("listOfDnsServers");
            editor.remove("listOfMacs");
            editor.apply();
        }
    };

    // Builds a row with only name and type; id is left out so SQLite assigns it.
    public static ContentValues createServerValues(String server, int type) {
        ContentValues v = new ContentValues();
        v.put("name", server);
        v.put("type", type);
        return v;
    }

    /**
     * Get a singleton
     *
     * @param application Application the database belongs to
     * @return Database retrieved or created
     */
    public static PingDatabase getInstance(PingApplication application) {
        // The null check runs inside the lock, so only the first caller builds the database and
        // later callers get the same instance.
        synchronized (lock) {
            if (null == instance) {
                Context context = application.getApplicationContext();
                // The file is the version 1 "MACCache" of MACDatabase, upgraded by the migrations.
                RoomDatabase.Builder<PingDatabase> builder = Room.databaseBuilder(context, PingDatabase.class, "MACCache");
                // Both migrations are registered so a file at version 1 can step through 2 to 3.
                builder.addMigrations(migration1To2);
                builder.addMigrations(migration2To3);
                instance = builder.build();
            }
        }
        return instance;
    }

    /**
     * Return the Data Access Object
     *
     * @return {@link MACDao}
     */
    public abstract MACDao macDao();

    /**
     * Return the Data Access Object
     *
     * @return {@link ServerDao}
     */
    public abstract ServerDao serverDao();

}
