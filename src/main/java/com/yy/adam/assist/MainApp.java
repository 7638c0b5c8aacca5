package com.yy.adam.assist;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;

import app.ui.InitListener;
import app.base.core.lib.codec.CodecQuery;
import app.permission.AppContext;
import app.recorder.AudioCodecSelector;
import app.recorder.RecManager;
import app.recorder.ResolutionSelector;

/**
 * AppContext.appContext is assigned first because every preference read elsewhere goes through it.
 * Codec capabilities for H.264 and AAC are queried at startup.
 */
public final class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.appContext = this;
        RecManager recManager = RecManager.INSTANCE;
        CodecQuery.query("video/avc", new ResolutionSelector());
        new CodecQuery.CodecListener(new AudioCodecSelector()).execute("audio/mp4a-latm");
        recManager.readScreenMetrics();
        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
        MobileAds.initialize(this, InitListener.INSTANCE);
    }
}
