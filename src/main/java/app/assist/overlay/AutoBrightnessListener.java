/*
 * Switch listener that sets the system screen_brightness_mode to automatic (1) when checked and
 * manual (0) when unchecked, the values of the Settings.System brightness mode constants. On M and
 * later the write happens only if Settings.System.canWrite allows it, and older versions write
 * without that check. Afterwards the QuickPanel brightness slider is disabled while auto is on.
 */
package app.assist.overlay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import app.permission.AppContext;

public final class AutoBrightnessListener implements CompoundButton.OnCheckedChangeListener {
    public static final AutoBrightnessListener instance = new AutoBrightnessListener();

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite((Context) AppContext.context)) {
                if (!isChecked) {
                    Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness_mode", 0);
                } else {
                    Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness_mode", 1);
                }
            }
        } else if (!isChecked) {
            Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness_mode", 0);
        } else {
            Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness_mode", 1);
        }
        // This runs whether or not the write happened, so the slider follows the switch, not the
        // stored mode.
        SeekBar seekBar = QuickPanel.brightnessSeekBar;
        if (seekBar != null) {
            seekBar.setEnabled(!isChecked);
        }
    }
}
