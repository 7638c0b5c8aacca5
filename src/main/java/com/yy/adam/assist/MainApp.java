package com.yy.adam.assist;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;

import app.ui.InitListener;
import app.codec.CodecQuery;
import app.permission.AppContext;
import app.recorder.AudioCodecSelector;
import app.recorder.RecManager;
import app.recorder.ResolutionSelector;

/**
 * AppContext.context is assigned first because every preference read elsewhere goes through it.
 * Codec capabilities for H.264 and AAC are queried at startup.
 */
public final class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.context = this;
        RecManager recManager = RecManager.INSTANCE;
        CodecQuery.query("video/avc", new ResolutionSelector());
        CodecQuery.query("audio/mp4a-latm", new AudioCodecSelector());
        recManager.readScreenMetrics();
        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
        MobileAds.initialize(this, InitListener.INSTANCE);
    }
}
