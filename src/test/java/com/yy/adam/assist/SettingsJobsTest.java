/*
 * Drives MainActivity's settings rows and drawer actions through real clicks and checks the
 * intents, services, preferences and static state that result. start sets up the activity and then
 * waits longer than the 2 s delay before the rows are bound, so row can find the views in the
 * RecyclerView. Each click idles the main looper, so handlers and dialogs are in place before the
 * next assertion. Every test must call start, because tearDown destroys the controller that start
 * creates. Outgoing intents are read one at a time from the application shadow's queue.
 */
package com.yy.adam.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.yy.adam.assist.admin.AdminReceiver;
import com.yy.adam.assist.core.AssistiveService;

import app.AppState;
import app.assist.overlay.FloatWindow;
import app.permission.AppContext;
import app.recorder.RecManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Jobs 3-6 from MainActivity: the assistive-touch switch, resolution, audio and the drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * start sets this field and tearDown tears it down, which is why every test calls start.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppState.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The rows are bound 2 s after setup, so 3 s of idling leaves the list filled before row
        // is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    private View row(int position, int id) {
        RecyclerView list = controller.get().findViewById(R.id.id_main_recycler);
        // getChildAt uses the position among the laid-out children, so row 0 is the
        // assistive-touch switch, row 1 the resolution spinner and row 2 the audio switch.
        return list.getChildAt(position).findViewById(id);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickGrant() {
        // This presses the positive button of whichever dialog was shown last; the test must have
        // just opened the dialog it wants to answer.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void switchOnShowsButtonAndServiceAndPromptsForPopupThenOffRemovesThem() {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay drawing is allowed but this app-op is refused, so turning the switch on shows
        // the button and also prompts for the refused permission.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        CompoundButton touch = (CompoundButton) row(0, R.id.id_switch);
        click(touch);
        assertTrue(prefs.getBoolean("sp_key_user_choice", false) && FloatWindow.INSTANCE.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AssistiveService.class.getName(), service.getComponent().getClassName());
        // The queued intent is started by hand, because Robolectric only records startService. The
        // started service then posts a foreground notification.
        AssistiveService running = Robolectric.buildService(AssistiveService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(running).getLastForegroundNotification());

        // Confirming the prompt opens the app's details screen in system settings.
        clickGrant();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.yy.adam.assist", settings.getDataString());

        click(touch);
        // Turning the switch off clears the saved choice, hides the button, and stops the service.
        assertFalse(prefs.getBoolean("sp_key_user_choice", true) || FloatWindow.INSTANCE.isShowing());
        assertEquals(AssistiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheSwitchAsksForItAndStaysOff() {
        prefs.edit().putBoolean("sp_key_user_choice", true).commit();
        start();
        CompoundButton touch = (CompoundButton) row(0, R.id.id_switch);
        // A saved choice alone does not show the button; without overlay permission the switch
        // stays unchecked and the activity asks for the permission on start.
        assertFalse(touch.isChecked() || FloatWindow.INSTANCE.isShowing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        click(touch);
        Intent request = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.yy.adam.assist", request.getDataString());
        // Clicking again only repeats the request and leaves both the switch and the saved choice
        // off.
        assertFalse(touch.isChecked() || prefs.getBoolean("sp_key_user_choice", true));
    }

    @Test
    public void startWithChoiceOnRestoresTheButtonOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("sp_key_user_choice", true).commit();
        start();
        assertTrue(FloatWindow.INSTANCE.isShowing() && ((CompoundButton) row(0, R.id.id_switch)).isChecked());
        // The button's view is removed directly through the window manager, outside the app's own
        // hide path.
        FloatWindow.windowManager.removeView(FloatWindow.overlayView);
        controller.pause().stop().destroy();
        start();
        // After this restart, neither the button nor a checked switch comes back, even though the
        // saved choice was not changed here.
        assertFalse(FloatWindow.INSTANCE.isShowing() || ((CompoundButton) row(0, R.id.id_switch)).isChecked());
    }

    @Test
    public void resolutionPickIsSavedAndShownWhenBoundAgain() {
        // Adding sizes before start makes the spinner's adapter list them in this order, each
        // shown as width x height.
        RecManager.supportedSizes.add(new Size(1080, 1920));
        RecManager.supportedSizes.add(new Size(720, 1280));
        start();
        Spinner spinner = (Spinner) row(1, R.id.id_spinner);
        assertEquals("1080x1920", spinner.getAdapter().getItem(0));
        // Picking the second entry updates RecManager.selectedSize and saves the size in the same
        // text form.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Size(720, 1280), RecManager.selectedSize);
        assertEquals("720x1280", prefs.getString("sp_key_selected_resolution", null));
        // Back on the screen, the rows are bound again 2 s later.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("720x1280", ((Spinner) row(1, R.id.id_spinner)).getSelectedItem());
    }

    @Test
    public void recordWithAudioDefaultsOnAndAToggleIsSaved() {
        start();
        CompoundButton audio = (CompoundButton) row(2, R.id.id_switch);
        // With no saved value, audio recording starts checked; one click saves false under
        // sp_key_with_audio.
        assertTrue(audio.isChecked());
        click(audio);
        assertFalse(prefs.getBoolean("sp_key_with_audio", true));
    }

    @Test
    public void uninstallRemovesAnActiveAdminAfterConfirming() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        click(activity.findViewById(R.id.id_uninstall));
        // With no active admin, uninstall goes straight to the delete screen.
        assertEquals(Intent.ACTION_DELETE, nextActivity().getAction());

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        click(activity.findViewById(R.id.id_uninstall));
        // With an active admin, nothing starts until the confirmation dialog is answered; the
        // admin has to be removed before the app can be deleted.
        assertNull(nextActivity());
        clickGrant();
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = nextActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.yy.adam.assist", delete.getDataString());
    }

    @Test
    public void rateAndUpdateOpenTheStoreOrItsWebPage() {
        MainActivity activity = start();
        click(activity.findViewById(R.id.id_rate));
        // The rate button asks for the store app's page about this package.
        assertEquals("market://details?id=com.yy.adam.assist", nextActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.yy.adam.assist";
        // With checkActivities on, an intent that no activity resolves fails to start. Only the
        // web address gets a resolver here, so the update button falls back to the store's web
        // page.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        click(activity.findViewById(R.id.id_update));
        assertEquals(web, nextActivity().getDataString());
    }
}
