/*
 * Reads and writes name-value overrides kept in the application's SharedPreferences. Each key is
 * "nvp-" plus a resource entry name, and the resource's own value is used when no override exists.
 * update replaces all overrides with those parsed from a "#"-separated list of key=value pairs. An
 * "eval:" value is computed by Expr against stats variables and stored as its integer result.
 */
package com.dorbera.android.ping;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.util.Log;

import com.dorbera.android.Expr;

import java.util.HashMap;
import java.util.Map;

/*
 * NVP updater
 */
public class UpdateableNVP {
    public final PingApplication app;

    public UpdateableNVP(PingApplication app) {
        this.app = app;
    }

    /**
     * With no override, the bool resource is returned. A stored "0" or "1" means false or true,
     * and other text goes through Boolean.valueOf, so only "true", in any case, gives true.
     */
    public boolean getBoolean2() {
        PingApplication app = this.app;
        SharedPreferences pref = app.getPreferences();
        Resources res = app.getResources();
        String e = res.getResourceEntryName(R.bool.function2);

        if (!pref.contains("nvp-" + e))
            return res.getBoolean(R.bool.function2);
        String valS = pref.getString("nvp-" + e, "false");
        assert valS != null;
        switch (valS) {
            case "0":
                return false;
            case "1":
                return true;
        }
        return Boolean.valueOf(valS);
    }

    public int getInt() {
        PingApplication app = this.app;
        SharedPreferences pref = app.getPreferences();
        Resources res = app.getResources();
        String e = res.getResourceEntryName(R.integer.example1);

        if (!pref.contains("nvp-" + e))
            return res.getInteger(R.integer.example1);
        // Overrides are stored as strings, so a stored value that is not an integer makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(pref.getString("nvp-" + e, "0"));
    }

    public String getString2(@StringRes int stringResource) {
        PingApplication app = this.app;
        SharedPreferences pref = app.getPreferences();
        Resources res = app.getResources();
        String e = res.getResourceEntryName(stringResource);

        return pref.getString("nvp-" + e, res.getString(stringResource));
    }

    public void removeAll() {
        PingApplication app = this.app;
        try {
            // Only the keys are used, so every entry whose key starts with "nvp-" is removed,
            // whatever its value type.
            Map<String,String> keysVals = (Map<String,String>) app.getPreferences().getAll();
            SharedPreferences.Editor editor = app.getPreferences().edit();
            for (String key : keysVals.keySet()) {
                if (key.startsWith("nvp-")) {
                    editor.remove(key);
                }
            }
            editor.apply();
        } catch (Exception e) {
            Log.i("Ping & Net", "removeAllNames problem: " + e.getMessage());
        }
    }

    public void update(String events) {
        PingApplication app = this.app;
        Expr p;

        try {
            // Clearing first means the new list replaces the earlier overrides instead of merging
            // with them.
            removeAll();
            SharedPreferences.Editor editor = app.getPreferences().edit();
            // Example: "a=1#b=eval:x+1#c" stores "1" for nvp-a, stores x+1 with x taken from the
            // stats variables for nvp-b, and logs c as unhandled.
            String[] allES = events.split("#");
            for (String es : allES) {
                if (es.contains("=")) {
                    // Split at the first "=", so a value may itself contain "=".
                    int split = es.indexOf("=");
                    String k = es.substring(0, split).trim();
                    String v = es.substring(split+1).trim();

                    if (v.startsWith("eval:")) {
                        v = v.substring(5);
                        HashMap ex = new Globals(app).buildStatsParams();
                        p = new Expr();
                        p.expression = v;
                        p.variables = ex;
                        // evaluate expression
                        p.token = p.nextToken();
                        int vInt = 0;
                        // When the first token is 15, the expression is not evaluated and 0 is
                        // stored.
                        if (p.token != 15) {
                            vInt = p.evaluate();
                        }
                        editor.putString("nvp-" + k, "" + vInt);
                    } else if (v.startsWith("js:")) {
                        // js: entries are skipped
                    } else {
                        editor.putString("nvp-" + k, v);
                    }
               } else {
                    Log.e("Ping & Net", "Don't know how to handle: " + es);
                }
            }
            editor.apply();
        } catch (Exception e) {
            // Reaching here leaves the old overrides already removed and none of the new ones
            // written, because this editor's apply was never called.
            Log.i("Ping & Net", "NVP update problem: " + e.getMessage());
        }
    }
}
