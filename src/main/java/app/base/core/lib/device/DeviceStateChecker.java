package app.base.core.lib.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The permission to draw over other apps, which the floating button needs.
 */
public final class DeviceStateChecker {
    private static final DeviceStateChecker INSTANCE = new DeviceStateChecker();

    public static DeviceStateChecker getInstance() {
        return INSTANCE;
    }

    // Before API 23 the permission is granted at install.
    public boolean isGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    // Opens the system screen that grants the permission to this package.
    public void request(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // The button may come back by itself when it can be drawn and the user left the switch on.
    public boolean isReady(Context context) {
        return isGranted(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sp_key_user_choice", false);
    }
}
