package uk.co.talnonia.android_fab.fab;

public final class BuildConfig {
}
