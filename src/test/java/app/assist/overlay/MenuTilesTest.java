/*
 * Drives the floating button's menu through its tiles and checks what each tile starts, locks or
 * toasts. Each test begins with the button already shown by FloatingButtonTest's setup helper. The
 * touch and idle helpers imported from that class open the menu. tapTile then clicks one tile and
 * asserts that the menu has closed before the test checks side effects. Started activities are
 * read from the application's shadow queue, and toasts from ShadowToast.
 */
package app.assist.overlay;

import static app.assist.overlay.FloatingButtonTest.idle;
import static app.assist.overlay.FloatingButtonTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;
import com.yy.adam.assist.MainActivity;
import com.yy.adam.assist.R;
import com.yy.adam.assist.admin.AdminActivity;
import com.yy.adam.assist.admin.AdminReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The button must be on screen before tapTile's touches, because those touches go to its
        // overlay view.
        FloatingButtonTest.showButton();
    }

    /** Opens the menu with a tap, taps the tile; the menu closes and the button comes back. */
    private void tapTile(int id) {
        // A down and an up at the same spot count as a tap, which opens the menu rather than
        // starting a drag.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        idle(300);
        FlashlightOverlay.floatView.findViewById(id).performClick();
        idle(300);
        // A null window token means the menu view has been detached, and a scale of 1 means the
        // button has returned to its resting size.
        assertNull(FlashlightOverlay.floatView.getWindowToken());
        assertEquals(1f, FloatWindow.overlayView.getScaleX(), 0.01f);
    }

    /**
     * Each call removes the next intent from the queue, so a second call returns the activity
     * started after the first one, or null if there was none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockTileLocksWithActiveAdminElseStartsAdminActivity() {
        // With no active admin, the lock tile cannot lock, so it starts AdminActivity instead.
        tapTile(R.id.id_center_lo);
        Intent intent = nextStarted();
        assertEquals(AdminActivity.class.getName(), intent.getComponent().getClassName());
        // The tile starts the activity from outside an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin receiver is active, the same tile locks the keyguard and starts nothing.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        tapTile(R.id.id_center_lo);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertNull(nextStarted());
    }

    @Test
    public void notificationsTileExpandsStatusBarElseToast() {
        tapTile(R.id.id_top_lo);
        assertNull(ShadowToast.getTextOfLatestToast());
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService("statusbar");
        tapTile(R.id.id_top_lo);
        assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAndMainPageTilesStartTheirScreens() {
        tapTile(R.id.id_bottom_lo);
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        tapTile(R.id.id_setting_lo);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tilesOnlyToastWhenPopupPermissionRefused() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marking this app-op as errored for the app's own uid and package is the refusal that
        // makes every tile below toast instead of acting.
        shadowOf(appOps).setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        String refused = app.getString(R.string.the_bg_pop_per_not_grant);
        for (int id : new int[] {R.id.id_center_lo, R.id.id_bottom_lo, R.id.id_setting_lo}) {
            // The reset clears the toast from the previous tile, so each assertion checks only the
            // toast from the current tap.
            ShadowToast.reset();
            tapTile(id);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // Checked after the loop, so it covers all three tiles: none of them started an activity.
        assertNull(nextStarted());
    }
}
