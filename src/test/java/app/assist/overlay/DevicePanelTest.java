/*
 * Robolectric tests for the device panel opened from the floating button's menu. Each test resets
 * the app's statics, allows overlays, opens the panel with real touches and clicks, then checks
 * tile icons, system settings, started intents and toasts. The main looper runs on fake time
 * advanced by idle, which stands for the time animations and delayed actions need. Icons are
 * identified by the resource id each drawable was created from. Permissions are denied through the
 * shadowed AppOpsManager.
 */
package app.assist.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.AppState;
import com.yy.adam.assist.MainActivity;
import com.yy.adam.assist.R;

@RunWith(RobolectricTestRunner.class)
public class DevicePanelTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Statics left by an earlier test would keep overlay views tied to the previous
        // Application.
        AppState.reset();
        // Every test relies on the floating button being allowed to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Runs main-looper tasks due within ms of fake time, which is how animations and postDelayed
     * steps complete.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A single-pointer event at (x, 5) in the view's own coordinates, with the same down time and
     * event time.
     */
    private static void touch(View view, int x, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
    }

    /** Shows the button, taps it to open the menu, then taps the menu's device-panel tile. */
    private static void openPanel() {
        FloatWindow.INSTANCE.show();
        idle(0);
        // A down and an up at the same point count as a tap, which opens the menu.
        touch(FloatWindow.overlayView, 5, MotionEvent.ACTION_DOWN);
        touch(FloatWindow.overlayView, 5, MotionEvent.ACTION_UP);
        idle(300);
        // In the menu this id opens the device panel; inside the panel the same id is the
        // auto-rotate tile.
        FlashlightOverlay.floatView.findViewById(R.id.id_right_up_lo).performClick();
        idle(300);
    }

    private static void tile(int id) {
        QuickPanel.overlayView.findViewById(id).performClick();
    }

    private static boolean attached(View view) {
        return view.getWindowToken() != null;
    }

    private int setting(String name) {
        return Settings.System.getInt(resolver, name, -1);
    }

    private static int icon(ImageView view) {
        // Identifies the drawable by the resource id Robolectric recorded when it was created.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void refuse(int op) {
        // MODE_ERRORED makes checks of this op fail for this app's uid and package, so the panel
        // sees the grant as missing.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void panelOpensFromMenuWithCurrentStates() {
        // Each state differs from a default in at least one tile, so the icons show that the panel
        // reads the current state when it opens.
        BluetoothAdapter.getDefaultAdapter().enable();
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        Settings.System.putInt(resolver, "accelerometer_rotation", 1);
        Settings.Global.putString(resolver, Settings.Global.AIRPLANE_MODE_ON, "1");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Registers the manager for the default data subscription id, so a per-subscription lookup
        // returns the same shadow whose data flag is set next.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(false);
        openPanel();
        assertTrue(attached(QuickPanel.overlayView));
        assertEquals(R.drawable.bluetooth_on, icon(QuickPanel.bluetoothIcon));
        assertEquals(R.drawable.wifi_off, icon(QuickPanel.wifiIcon));
        assertEquals(R.drawable.autorotation_on, icon(QuickPanel.rotationIcon));
        assertEquals(R.drawable.airplanemode_on, icon(QuickPanel.airplaneIcon));
        assertEquals(R.drawable.sim_off, icon(QuickPanel.simIcon));
    }

    @Test
    public void panelOpensOnADeviceWithoutBluetooth() {
        // With no adapter, the panel still opens and shows bluetooth as off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openPanel();
        assertTrue(attached(QuickPanel.overlayView));
        assertEquals(R.drawable.bluetooth_off, icon(QuickPanel.bluetoothIcon));
    }

    @Test
    public void bluetoothTileClosesPanelThenFlipsAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two passes: the first turns bluetooth on from its default off state, and the second
        // turns it back off.
        for (boolean on : new boolean[]{true, false}) {
            openPanel();
            tile(R.id.id_top_lo);
            // After 250 ms the panel is gone but the adapter is unchanged; 100 ms later it has
            // flipped, and the icon and toast match.
            idle(250);
            assertFalse(attached(QuickPanel.overlayView));
            assertEquals(!on, adapter.isEnabled());
            idle(100);
            assertEquals(on, adapter.isEnabled());
            assertEquals(on ? R.drawable.bluetooth_on : R.drawable.bluetooth_off, icon(QuickPanel.bluetoothIcon));
            assertEquals(app.getString(on ? R.string.bluetooth_on : R.string.bluetooth_off), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void autoRotateTileFlipsSettingWithGrant() {
        openPanel();
        // The setting starts unset (-1), so the first click writes 1 and the second writes 0; the
        // panel stays open between clicks.
        for (int value : new int[]{1, 0}) {
            tile(R.id.id_right_up_lo);
            assertEquals(value, setting("accelerometer_rotation"));
            assertEquals(value == 1 ? R.drawable.autorotation_on : R.drawable.autorotation_off, icon(QuickPanel.rotationIcon));
            assertEquals(app.getString(value == 1 ? R.string.auto_rotate_on : R.string.auto_rotate_off), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutWriteGrantRotateAndBrightnessOpenGrantScreen() {
        // With the write-settings op denied, both the rotate tile and the brightness tile send the
        // user to the grant screen.
        refuse(AppOpsManager.OP_WRITE_SETTINGS);
        for (int id : new int[]{R.id.id_right_up_lo, R.id.id_right_down_lo}) {
            openPanel();
            tile(id);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
            // The grant screen is opened for this app's own package.
            assertEquals("package:com.yy.adam.assist", intent.getDataString());
            idle(300);
            assertFalse(attached(QuickPanel.overlayView));
        }
        // The rotate click wrote nothing while the grant was missing.
        assertEquals(-1, setting("accelerometer_rotation"));
    }

    @Test
    public void brightnessRowReadsAndWritesSettings() {
        // Manual mode at level 100, so the seek bar starts enabled at 100.
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        Settings.System.putInt(resolver, "screen_brightness", 100);
        openPanel();
        tile(R.id.id_right_down_lo);
        SeekBar bar = QuickPanel.brightnessSeekBar;
        assertEquals(View.VISIBLE, QuickPanel.brightnessLayout.getVisibility());
        assertEquals(100, bar.getProgress());
        assertFalse(QuickPanel.autoBrightnessBox.isChecked());
        assertTrue(bar.isEnabled());
        // A tap at x 150 on the bar changes the progress, and the new value is written to
        // screen_brightness straight away.
        touch(bar, 150, MotionEvent.ACTION_DOWN);
        touch(bar, 150, MotionEvent.ACTION_UP);
        assertNotEquals(100, bar.getProgress());
        assertEquals(bar.getProgress(), setting("screen_brightness"));
        // The first click turns auto mode on (1) and disables the bar; the second turns it off (0)
        // and enables the bar again.
        for (int mode : new int[]{1, 0}) {
            QuickPanel.autoBrightnessBox.performClick();
            assertEquals(mode, setting("screen_brightness_mode"));
            assertEquals(mode == 0, bar.isEnabled());
        }
        // A second click on the brightness tile hides the row again.
        tile(R.id.id_right_down_lo);
        assertEquals(View.INVISIBLE, QuickPanel.brightnessLayout.getVisibility());
    }

    @Test
    public void shortcutTilesOpenTheirScreensOrToastWithoutPopupPermission() {
        int[] ids = {R.id.id_left_up_lo, R.id.id_bottom_lo, R.id.id_left_down_lo, R.id.id_setting_lo};
        // The first three tiles are checked by intent action and the settings tile by the activity
        // class it starts; the i < 3 test picks which.
        String[] expected = {Settings.Panel.ACTION_INTERNET_CONNECTIVITY, Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_DATA_ROAMING_SETTINGS, MainActivity.class.getName()};
        for (int i = 0; i < ids.length; i++) {
            openPanel();
            tile(ids[i]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[i], i < 3 ? intent.getAction() : intent.getComponent().getClassName());
            idle(300);
            assertFalse(attached(QuickPanel.overlayView));
        }
        // After op 10021 is refused, no tile starts an activity; each one shows the not-granted
        // toast instead.
        refuse(10021);
        for (int id : ids) {
            openPanel();
            tile(id);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(app.getString(R.string.the_bg_pop_per_not_grant), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void centreTileGoesBackToMenuAndShadeClosesAll() {
        openPanel();
        // The centre tile closes the panel and brings back the menu with its tiles and main page
        // visible.
        tile(R.id.id_center_lo);
        idle(0);
        assertFalse(attached(QuickPanel.overlayView));
        assertTrue(attached(FlashlightOverlay.floatView));
        assertEquals(View.VISIBLE, FlashlightOverlay.tileContainer.getVisibility());
        assertEquals(View.VISIBLE, FlashlightOverlay.mainPageTile.getVisibility());
        // Reopening the panel from the menu and clicking the panel's root closes both the panel
        // and the menu.
        FlashlightOverlay.panelTile.performClick();
        idle(300);
        QuickPanel.rootView.performClick();
        idle(300);
        assertFalse(attached(QuickPanel.overlayView));
        assertFalse(attached(FlashlightOverlay.floatView));
        // The button is shrunk to scale 0 while the menu is up, so 1 shows that it is back.
        assertEquals(1f, FloatWindow.overlayView.getScaleX(), 0f);
        // The next tap on the button shows the menu with its tiles again.
        touch(FloatWindow.overlayView, 5, MotionEvent.ACTION_DOWN);
        touch(FloatWindow.overlayView, 5, MotionEvent.ACTION_UP);
        idle(300);
        assertTrue(FlashlightOverlay.floatView.findViewById(R.id.id_center_lo).isShown());
    }
}
