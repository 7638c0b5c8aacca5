/*
 * Saves the "record with audio" switch state: each checked change writes the boolean under
 * sp_key_with_audio in default shared preferences, where the settings row reads it back.
 */
package com.yy.adam.assist;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import app.permission.AppContext;

public final class AudioSwitchListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * One shared instance can serve every such switch, because the listener holds no state of its
     * own.
     */
    public static final AudioSwitchListener INSTANCE = new AudioSwitchListener();

    public AudioSwitchListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putBoolean("sp_key_with_audio", z).apply();
    }
}
