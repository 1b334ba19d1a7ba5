/*
 * Reads feature flags and the installed version code once at construction, then reports them as a
 * numeric map for statistics requests. The companion holds shared IPv4 and IPv6 patterns, one
 * shared Random, and a fetch helper. fetch blocks the calling thread until the request finishes or
 * times out, and returns the body text, or null on any exception.
 */
package com.dorbera.android.ping

import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Build
import android.util.Log
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request

class Globals (application: PingApplication) {
    val debugEnabled: Boolean
    val showErrors: Boolean
    val proxyEnabled: Boolean
    val secureMode: Boolean
    val appVersion: Int

    /**
     * A flag is on when its letter appears anywhere in the flag string; "DS" turns on only
     * debugEnabled and secureMode.
     */
    init {
        val flagString = application.getFlagString()
        debugEnabled = flagString.contains("D")
        showErrors = flagString.contains("E")
        proxyEnabled = flagString.contains("P")
        secureMode = flagString.contains("S")
        val packageName = application.packageManager
        // A failed package lookup yields version 0 instead of throwing.
        appVersion = try {
            packageName.getPackageInfo(application.packageName, 0).versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
            0
        }
    }
    /**
     * Booleans become 1 or 0, and the version appears under two keys.
     */
    fun buildStatsParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        val customType = 0
        params["d"] = if (debugEnabled) 1 else customType
        params["e"] = if (showErrors) 1 else customType
        params["p"] = if (proxyEnabled) 1 else customType
        params["s"] = if (secureMode) 1 else customType
        params["vrs"] = appVersion
        params["versionCode"] = appVersion
        params["sdk"] = Build.VERSION.SDK_INT
        params["cst"] = customType
        return params
    }

    companion object {
        @JvmField
        val IPV4_PATTERN: Pattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})")
        @JvmField
        val IPV6_PATTERN: Pattern = Pattern.compile("[0-9a-f]{1,4}(:[0-9a-f]{0,4}){3,8}|(?<![0-9a-f:])::[0-9a-f]{1,4}(:[0-9a-f]{1,4}){0,6}", Pattern.CASE_INSENSITIVE)
        @JvmField
        val random = Random()
        @JvmStatic
        fun fetch(url: String, connectionTimeout: Int, readTimeout: Int, parameters: HashMap<String, String>?): String? {
            // tag this thread's network traffic with a random value
            TrafficStats.setThreadStatsTag(random.nextInt(Int.MAX_VALUE ))
            // Connect and read timeouts are in seconds; the whole call is capped at 20 seconds
            // regardless.
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(connectionTimeout.toLong(), TimeUnit.SECONDS)
                    .readTimeout(readTimeout.toLong(), TimeUnit.SECONDS)
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build()
                val builder = Request.Builder().url(url)
                // Each entry becomes a request header; a null map adds none.
                parameters?.forEach {
                    builder.addHeader(it.key, it.value)
                }
                // addHeader appends, so a caller-supplied User-Agent stays as an extra value.
                builder.addHeader("User-Agent", PingApplication.instance.nvp.getString2(R.string.userAgent))
                val request = builder.build()
                val call = client.newCall(request)
                val response = call.execute()
                // The body is returned for any HTTP status, since execute() does not throw on
                // error codes.
                return response.body!!.string()
            } catch (e: Exception) {
                Log.e("Ping & Net", "problem retrieving $url: ${e.message}")
                e.printStackTrace()
                return null
            }
        }
    }

}
