// Stand-in for the Flurry analytics SDK (an outside service that is not rebuilt here): events are only
// written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static final class Builder {
        public void build(Context context, String apiKey) {
            Log.d(TAG, "session for " + context.getPackageName());
        }
    }
}
