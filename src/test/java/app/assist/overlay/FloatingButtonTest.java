/*
 * Robolectric tests of the floating button's window, foreground service, touch handling and menu.
 * setUp resets statics and shows the button. touch sends events straight to the button view, and
 * drag makes a gesture that moves past sizePx before reaching the target point. idle advances the
 * main looper so snapping slides, dimming and menu animations can finish.
 */
package app.assist.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.AppState;
import com.yy.adam.assist.R;
import com.yy.adam.assist.core.AssistiveService;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    @Before
    public void setUp() {
        showButton();
    }

    /**
     * Order matters: statics are cleared and overlays allowed before show builds the views.
     */
    static void showButton() {
        AppState.reset();
        ShadowSettings.setCanDrawOverlays(true);
        FloatWindow.INSTANCE.show();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        FloatWindow.overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Press, move past sizePx, move to (x, y), release, let the slide run. */
    static void drag(float x, float y) {
        // The first move of 100 px turns the gesture into a drag before it reaches (x, y), so the
        // release never counts as a tap.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    static boolean menuShown() {
        return FlashlightOverlay.floatView.getWindowToken() != null;
    }

    @Test
    public void showAddsButtonOnceAtRightEdgeWithForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(FloatWindow.INSTANCE.isShowing());
        // The button starts at the right edge and is centred vertically.
        assertEquals(FloatWindow.screenWidth, FloatWindow.layoutParams.x);
        assertEquals(FloatWindow.screenHeight / 2, FloatWindow.layoutParams.y);
        View menu = FlashlightOverlay.floatView, panel = QuickPanel.overlayView;
        // A second show reuses the menu and panel views and adds no second window.
        FloatWindow.INSTANCE.show();
        idle(0);
        assertSame(menu, FlashlightOverlay.floatView);
        assertSame(panel, QuickPanel.overlayView);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());

        // Showing the button also starts AssistiveService; running its start command puts up a
        // foreground notification titled with the app name.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AssistiveService.class.getName(), started.getComponent().getClassName());
        AssistiveService service = Robolectric.buildService(AssistiveService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dragMovesButtonReleaseSnapsToEdgeAndIdleDims() {
        View button = FloatWindow.overlayView;
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 40, 235);
        // While dragging, the button's centre follows the finger: for x 40 the window's x is 40
        // minus half the width, and y also subtracts the status bar height.
        assertEquals(40 - button.getWidth() / 2, FloatWindow.layoutParams.x);
        assertEquals(235 - button.getHeight() / 2 - FloatWindow.statusBarHeight, FloatWindow.layoutParams.y);
        touch(MotionEvent.ACTION_UP, 40, 235);
        idle(300);
        // A release at x 40 is nearest the left edge, so the button slides to x 0.
        assertEquals(0, FloatWindow.layoutParams.x);
        assertEquals(1f, button.getAlpha(), 0.01f);
        // About 4.3 s without touches fades the button to 30% opacity, and a new press restores
        // full opacity within 300 ms.
        idle(4300);
        assertEquals(0.3f, button.getAlpha(), 0.01f);
        touch(MotionEvent.ACTION_DOWN, 10, 235);
        idle(300);
        assertEquals(1f, button.getAlpha(), 0.01f);
    }

    @Test
    public void releaseSlidesToNearestEdge() {
        int size = FloatWindow.overlayView.getHeight();
        drag(290, 235);
        // Nearest edge wins: x 290 snaps right (screen width minus size), y 60 snaps to the top,
        // and 20 px above the bottom snaps to the bottom.
        assertEquals(FloatWindow.screenWidth - size, FloatWindow.layoutParams.x);
        drag(160, 60);
        assertEquals(0, FloatWindow.layoutParams.y);
        drag(160, FloatWindow.screenHeight - 20);
        assertEquals(FloatWindow.screenHeight - size, FloatWindow.layoutParams.y);
    }

    @Test
    public void tapOpensMenuWithEightTilesAndOutsideTapClosesIt() {
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        idle(300);
        assertTrue(menuShown());
        // While the menu is up, the button is shrunk to scale 0.
        assertEquals(0f, FloatWindow.overlayView.getScaleX(), 0.01f);
        for (int id : new int[] {R.id.id_center_lo, R.id.id_top_lo, R.id.id_bottom_lo, R.id.id_right_up_lo,
                R.id.id_right_down_lo, R.id.id_left_up_lo, R.id.id_left_down_lo, R.id.id_setting_lo}) {
            View tile = FlashlightOverlay.floatView.findViewById(id);
            assertTrue(tile.isShown() && tile.hasOnClickListeners());
        }
        // Clicking the menu's root, outside its tiles, closes the menu and restores the button.
        FlashlightOverlay.floatView.findViewById(R.id.id_unfold_root).performClick();
        idle(300);
        assertFalse(menuShown());
        assertEquals(1f, FloatWindow.overlayView.getScaleX(), 0.01f);
    }

    @Test
    public void moveUpToSizeIsTapMovePastSizeIsDrag() {
        int x = FloatWindow.layoutParams.x;
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        // Moving exactly sizePx still counts as a tap: the menu opens and the button stays where
        // it was.
        touch(MotionEvent.ACTION_MOVE, 300 - FloatWindow.sizePx, 200);
        touch(MotionEvent.ACTION_UP, 300 - FloatWindow.sizePx, 200);
        idle(300);
        assertTrue(menuShown());
        assertEquals(x, FloatWindow.layoutParams.x);
        // The menu is closed first so the check that a real drag opens nothing starts from a
        // closed menu.
        FlashlightOverlay.INSTANCE.dismiss();
        idle(300);
        drag(40, 235);
        assertFalse(menuShown());
        assertEquals(0, FloatWindow.layoutParams.x);
    }
}
