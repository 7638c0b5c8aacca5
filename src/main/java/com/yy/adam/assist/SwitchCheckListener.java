/*
 * Handles the assistive-touch switch. Turning it on needs the device permission: if it is missing,
 * the permission is requested, the switch is unchecked and the choice is saved as off. If it is
 * granted, the choice is saved as on, the overlay is shown and, when the popup permission is
 * missing, a dialog offers to grant it. Turning it off saves the choice as off and, if the overlay
 * is showing, removes its view and stops AssistiveService.
 */
package com.yy.adam.assist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.yy.adam.assist.core.AssistiveService;

import app.base.core.lib.device.DeviceStateChecker;
import app.assist.overlay.FloatWindow;
import app.permission.AppContext;
import app.permission.PermissionChecker;
import app.permission.PermissionClickListener;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The adapter is kept so the fragment's context and activity are looked up at each change, not
     * when the listener is built.
     */
    public final MainFragment.SettingsAdapter adapter;
    /**
     * Must be a MainFragment.SwitchViewHolder; the cast on the denied path throws
     * ClassCastException otherwise.
     */
    public final RecyclerView.ViewHolder holder;

    public SwitchCheckListener(MainFragment.SettingsAdapter settingsAdapter, RecyclerView.ViewHolder viewHolder) {
        this.adapter = settingsAdapter;
        this.holder = viewHolder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Context activity;
        if (z) {
            // Without permission, the switch is requested and forced back off. That
            // setChecked(false) does not re-enter this listener, so the choice is saved as off here.
            if (!DeviceStateChecker.getInstance().isGranted(this.adapter.getFragment().getContext())) {
                DeviceStateChecker.getInstance().request(this.adapter.getFragment().getContext());
                SwitchCompat switchCompat = ((MainFragment.SwitchViewHolder) this.holder).switchView;
                if (switchCompat != null) {
                    switchCompat.setChecked(false);
                }
                PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putBoolean("sp_key_user_choice", false).apply();
                return;
            }
            // This saved true is what onActivityCreated and the row-0 restore path read later.
            PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putBoolean("sp_key_user_choice", true).apply();
            FloatWindow.INSTANCE.show();
            FragmentActivity activity2 = this.adapter.getFragment().getActivity();
            // The same popup-permission dialog as in onActivityCreated, shown only when attached
            // to an activity that lacks the permission.
            if (activity2 != null && !PermissionChecker.isPopupPermissionGranted(activity2)) {
                Dialog create = new AlertDialog.Builder(activity2).setMessage(R.string.grant_the_bg_pop_permission)
                        .setPositiveButton(R.string.grant, new PermissionClickListener(activity2))
                        .setNegativeButton(R.string.deny, null).create();
                Intrinsics.checkNotNullExpressionValue(create, "AlertDialog.Builder(it)\n\u2026                .create()");
                create.show();
            }
            return;
        }
        FloatWindow instance = FloatWindow.INSTANCE;
        // The choice is saved as off before teardown, so it stays recorded even if removing the
        // overlay throws.
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putBoolean("sp_key_user_choice", false).apply();
        try {
            // Teardown happens only when the overlay is showing; otherwise unchecking just saves
            // the preference. The view is removed before the service is stopped, so an exception
            // in removeView skips stopService.
            if (instance.isShowing()) {
                WindowManager windowManager = FloatWindow.windowManager;
                if (windowManager != null) {
                    windowManager.removeView(FloatWindow.overlayView);
                }
                activity = AppContext.context;
                if (activity != null) {
                    activity.stopService(new Intent(AppContext.context, AssistiveService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is reported with a short toast and the switch stays off.
            Toast.makeText(AppContext.context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }
}
