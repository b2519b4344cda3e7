package app.util;

public abstract class DebugLog {
    /**
     * Discards every message; callers still evaluate their arguments.
     */
    public static void log(String message) {
    }
}
