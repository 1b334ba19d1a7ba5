/*
 * Looks up the maker of one MAC address and records what it finds in three places: the caller's
 * results list, the macDao table and the application's macCache. Each run first deletes database
 * rows inserted more than 90 days ago. It then fetches a registry page and pulls organization,
 * city and country out of it with patterns held by PingApplication.
 */
package com.dorbera.android.ping;

import android.util.Log;

import com.dorbera.android.ping.db.MACInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

public final class MacLookupTask implements Runnable {
    public final String macAddress;
    public final PingApplication application;
    public final String label;
    /**
     * The caller's list, filled in the order organization, city, country. A field whose pattern
     * does not match is skipped, so an index does not always mean the same field.
     */
    public final List results;

    public MacLookupTask(PingApplication application, String macAddress, ArrayList macArray, String label) {
        this.application = application;
        this.macAddress = macAddress;
        this.results = macArray;
        this.label = label;
    }

    @Override
    public final void run() {
        String output = null;

        String organization = null;
        String city = null;
        String country = null;
        Matcher orgMatcher;
        Matcher cityMatcher;
        Matcher countryMatcher;

        Calendar cal = Calendar.getInstance();
        // The cutoff is 90 days before now, and deleteInsertedBefore removes older rows.
        cal.add(Calendar.DAY_OF_YEAR, -90);
        PingApplication.macDao.deleteInsertedBefore(cal.getTime());

        try {
            output = Globals.fetch(application.nvp.getString2(R.string.lookupMacUrl)+ "?registry=MAC&text=" + macAddress, 2, 10, null);
            orgMatcher = PingApplication.organizationPattern.matcher(output);
            if (orgMatcher.find()) {
                organization = orgMatcher.group(1);
                results.add(organization);
            }
            cityMatcher = PingApplication.cityPattern.matcher(output);
            if (cityMatcher.find()) {
                city = cityMatcher.group(1);
                results.add(city);
            }
            countryMatcher = PingApplication.countryPattern.matcher(output);
            if (countryMatcher.find()) {
                country = countryMatcher.group(1);
                results.add(country);
            }
            // Built even when some fields are still null, so a partial match is stored and cached
            // too.
            MACInfo macInfo = new MACInfo(macAddress, organization, city, country);
            PingApplication.macDao.insert(macInfo);
            application.macCache.put(macAddress, macInfo);
            if(application.debuggable) {
                PingApplication.macDao.logAll();
            }
        } catch (Exception e) {
            // Any failure in the fetch, the matching or the storing ends here. Fields already
            // added to results stay there.
            Log.e("Ping & Net", "MAC manufacturer lookup problem for " + label + ": " + e.getMessage());
        }
    }
}
