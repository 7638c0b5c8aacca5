/*
 * Exercises the menu's torch tile against Robolectric's camera shadows. It covers the camera2
 * torch path, the legacy Camera path below API 23, and the CameraActivity detour taken when the
 * CAMERA permission is missing. setUp gives each test overlay permission and one camera with id
 * "0", so the tile has a device to switch. tapTorchTile replays the whole user path: show, tap,
 * then click the tile. After each tap, the torch mode of camera "0" and TorchStatus.enabled are
 * compared.
 */
package app.assist.overlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.AppState;
import app.torch.TorchStatus;
import com.yy.adam.assist.R;
import com.yy.adam.assist.torch.CameraActivity;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Application app;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        // Clears shared static state, so that a torch left on or a window left shown by an earlier
        // test does not carry over.
        AppState.reset();
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        cameraManager = app.getSystemService(CameraManager.class);
        // Without a registered camera, the shadow has no torch to switch and getTorchMode("0") has
        // nothing to report.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Shows the button, taps it to open the menu, then taps the menu's torch tile. */
    private static void tapTorchTile() {
        // Each call shows the button again, because opening the menu and clicking a tile closes
        // the menu; repeated calls therefore toggle the torch again and again.
        FloatWindow.INSTANCE.show();
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and position, so together they form a tap at (5, 5)
        // inside the button.
        FloatWindow.overlayView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        FloatWindow.overlayView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        FlashlightOverlay.floatView.findViewById(R.id.id_right_down_lo).performClick();
    }

    private boolean torchOn() throws Exception {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    /** Starts the CameraActivity the tile asked for and answers its camera request. */
    private void answerCameraRequest(int result) {
        // The tile only asks for CameraActivity, so the test builds that activity from the queued
        // intent to run it as the system would.
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CameraActivity activity = controller.get();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant has to be in place before the result arrives, because the activity may check
        // the permission again when it handles the result.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(45, new String[]{CAMERA}, new int[]{result});
        // The activity finishes whether the answer was grant or deny; destroying the controller
        // afterwards keeps it from leaking into the next tap.
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void torchTileTurnsTorchOnThenOff() throws Exception {
        // With the permission already held, the tile switches the torch directly and starts no
        // CameraActivity.
        shadowOf(app).grantPermissions(CAMERA);
        tapTorchTile();
        assertTrue(torchOn());
        assertTrue(TorchStatus.enabled);
        tapTorchTile();
        assertFalse(torchOn());
        assertFalse(TorchStatus.enabled);
    }

    @Test
    public void withoutCameraPermissionCameraActivityAsksFirst() throws Exception {
        tapTorchTile();
        // The first tap is denied, so the torch stays off and the user_denied toast appears. The
        // second tap, granted, turns the torch on.
        answerCameraRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(TorchStatus.enabled);
        assertEquals(app.getString(R.string.user_denied), ShadowToast.getTextOfLatestToast());
        tapTorchTile();
        answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(torchOn());
    }

    @Test
    public void withoutPopupPermissionOnlyToast() {
        // With this app-op refused, the tile neither starts CameraActivity nor touches the torch;
        // it only shows the toast.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tapTorchTile();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.the_bg_pop_per_not_grant), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraActivityWithPermissionHeldTogglesAndFinishes() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        // Launched directly with the permission held, CameraActivity switches the torch on during
        // setup and finishes straight away.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(torchOn());
        assertTrue(activity.isFinishing());
    }

    /** Before API 23 the torch runs through the legacy Camera, reopened at each turn-on. */
    @Test
    public void legacyCameraTorchLightsAgainAndReleasesWithoutFlash() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the sandbox, so the finally block
        // restores it even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            shadowOf(app).grantPermissions(CAMERA);
            // Three taps leave the torch on after an on, off, on sequence; the legacy camera must
            // be previewing to keep the flash lit.
            for (int i = 0; i < 3; i++) tapTorchTile();
            assertTrue(shadowOf(FlashlightOverlay.torchState.camera).isPreviewing());
            tapTorchTile();
            // Turning the torch off releases the legacy camera and clears the reference.
            assertNull(FlashlightOverlay.torchState.camera);
            // Clearing the state makes the next tap start fresh instead of reusing the previous
            // torch state.
            FlashlightOverlay.torchState = null;
            Camera camera = Camera.open();
            // The test relies on the shadow keeping these parameters, so that the camera the tile
            // opens next offers only the "off" flash mode.
            shadowOf(camera.getParameters()).setSupportedFlashModes("off");
            camera.release();
            tapTorchTile();
            assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
            // The tile finds no usable flash mode, shows not_support, and keeps no camera open.
            assertNull(FlashlightOverlay.torchState.camera);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
