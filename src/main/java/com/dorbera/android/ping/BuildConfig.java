package com.dorbera.android.ping;

public final class BuildConfig {
}
