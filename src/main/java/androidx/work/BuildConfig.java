package androidx.work;

public final class BuildConfig {
}
