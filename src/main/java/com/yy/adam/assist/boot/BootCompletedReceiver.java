/*
 * After boot, shows the floating window only when the broadcast action is BOOT_COMPLETED and
 * DeviceStateChecker reports the device ready. Any other intent, or a null one, is ignored.
 */
package com.yy.adam.assist.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.assist.overlay.FloatWindow;
import app.base.core.lib.device.DeviceStateChecker;

import kotlin.jvm.internal.Intrinsics;

public final class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intrinsics.areEqual(Intent.ACTION_BOOT_COMPLETED, intent != null ? intent.getAction() : null) && DeviceStateChecker.getInstance().isReady(context)) {
            FloatWindow.INSTANCE.show();
        }
    }
}
