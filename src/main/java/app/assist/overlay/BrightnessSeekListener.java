/*
 * Seek bar listener that copies the user's slider position into the system screen_brightness
 * setting and logs each write; the touch start and stop callbacks do nothing.
 */
package app.assist.overlay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.SeekBar;

import app.permission.AppContext;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags in 0..255, the system brightness range, are written; a programmatic
        // setProgress (fromUser false) or a value such as 300 is ignored.
        if (fromUser && progress >= 0 && 255 >= progress) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, without write-settings permission, the change is dropped
                // silently with no log line.
                if (Settings.System.canWrite((Context) AppContext.context)) {
                    Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness", progress);
                    Log.d("DeviceViewMgr", "change brightness = " + progress);
                    return;
                }
                return;
            }
            Settings.System.putInt(AppContext.context == null ? null : AppContext.context.getContentResolver(), "screen_brightness", progress);
            Log.d("DeviceViewMgr", "change brightness = " + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
