/*
 * Device-admin receiver whose overrides only check that context and intent are non-null before
 * passing them to DeviceAdminReceiver. A null argument throws before the base handling runs.
 * Enabling, disabling and any other admin broadcast otherwise behave as the base class defines.
 */
package com.yy.adam.assist.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onEnabled(context, intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
    }
}
