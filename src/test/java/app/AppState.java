package app;

import app.assist.overlay.FlashlightOverlay;
import app.assist.overlay.FloatWindow;
import app.assist.overlay.QuickPanel;
import app.permission.AppContext;
import app.recorder.RecManager;
import app.torch.TorchStatus;

/**
 * Robolectric resets Android's state between tests but not the app's own statics: each test that
 * starts a job calls reset() first, so the overlays are built anew for its Application.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        FloatWindow.overlayView = null;
        FloatWindow.dragging = false;
        FloatWindow.recording = false;
        FlashlightOverlay.floatView = null;
        FlashlightOverlay.torchState = null;
        QuickPanel.overlayView = null;
        TorchStatus.enabled = false;
        AppContext.restorePending = true;
        RecManager.supportedSizes.clear();
        RecManager.selectedSize = null;
        RecManager.videoCodecInfo = null;
        RecManager.audioCodecInfo = null;
        RecManager.videoConfig = null;
        RecManager.audioConfig = null;
        RecManager.activityRef = null;
    }
}
