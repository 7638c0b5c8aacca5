package app.permission;

import android.content.Context;

/**
 * Process-wide holders: the application context, set first thing in MainApp.onCreate, and the
 * one-shot flag that lets the settings screen restore the floating button once per start.
 */
public final class AppContext {
    public static Context context;

    // Cleared by MainFragment on its first bind of the assistive-touch row.
    public static boolean restorePending = true;

    private AppContext() {
    }
}
