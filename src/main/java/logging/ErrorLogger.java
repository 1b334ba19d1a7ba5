package logging;

import android.util.Log;

/**
 * Logs a caught exception under a tag, after the message that the caller has begun.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }

    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) builder.append(part);
        return builder;
    }
}
