// Stand-in for the Google Mobile Ads SDK's internal logger (an ad service, not rebuilt here): errors go
// to the log.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zzayu {
    private zzayu() {
    }

    public static void zzc(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
