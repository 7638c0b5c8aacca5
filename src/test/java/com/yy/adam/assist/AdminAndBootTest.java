/*
 * Tests the device-admin flow behind screen locking and the boot receiver that can bring the
 * floating button back. answerAdminRequest runs AdminActivity, checks the add-admin request it
 * sends, and then answers that request. On a grant, it first marks the receiver active in the
 * DevicePolicyManager shadow, so the activity sees an active admin when it handles the result. The
 * boot tests set overlay permission and the saved choice, then send BOOT_COMPLETED. AppState.reset
 * before each test keeps a button from one test from counting in the next.
 */
package com.yy.adam.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.assist.overlay.FloatWindow;
import com.yy.adam.assist.admin.AdminActivity;
import com.yy.adam.assist.admin.AdminReceiver;
import app.AppState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminAndBootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppState.reset();
    }

    /** Checks AdminActivity's request and answers it; on OK the system makes the admin active. */
    private void answerAdminRequest(int resultCode) {
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        // The activity asks for the admin right with startActivityForResult as soon as it is set
        // up, so the request is already queued.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.active_then_use_lock_screen),
                request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        if (resultCode == Activity.RESULT_OK) {
            // The shadow does not turn an OK answer into an active admin by itself, so the test
            // sets it before the result is delivered.
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        }
        activity.receiveResult(request.intent, resultCode, null);
        assertTrue(controller.get().isFinishing());
        // Taking the activity through pause, stop and destroy ends its lifecycle before the next
        // test.
        controller.pause().stop().destroy();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void adminGrantedLocksScreen() {
        answerAdminRequest(Activity.RESULT_OK);
        // Once the admin is active, the activity locks the keyguard.
        assertTrue(locked());
    }

    @Test
    public void adminRefusedShowsUserDeniedToast() {
        answerAdminRequest(Activity.RESULT_CANCELED);
        assertFalse(locked());
        // A cancelled request leaves the screen unlocked and shows the user_denied toast.
        assertEquals(app.getString(R.string.user_denied), ShadowToast.getTextOfLatestToast());
    }

    private boolean bootShowsButton(boolean granted, boolean chosen) {
        ShadowSettings.setCanDrawOverlays(granted);
        // commit() makes the choice visible to the receiver before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_key_user_choice", chosen).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling runs the receiver before
        // isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        return FloatWindow.INSTANCE.isShowing();
    }

    @Test
    public void bootShowsButtonWhenGrantedAndChosen() {
        assertTrue(bootShowsButton(true, true));
    }

    @Test
    public void bootShowsNothingWithoutPermissionOrChoice() {
        assertFalse(bootShowsButton(false, true));
        // Both calls run in the same test, and the first shows nothing. That is why the second
        // call's false result comes from the missing choice alone.
        assertFalse(bootShowsButton(true, false));
    }
}
