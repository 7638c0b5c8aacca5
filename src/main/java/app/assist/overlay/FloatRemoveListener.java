/*
 * Performs the same end-of-animation removal of FlashlightOverlay.floatView as
 * FloatDismissListener, and is the listener hideWithAnimation attaches to the background shrink.
 */
package app.assist.overlay;

import android.animation.Animator;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * Removes the menu overlay window when the background hide animation ends.
 */
public final class FloatRemoveListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Removal is skipped when floatView is null or unattached, so an end after the window is
        // already gone does nothing.
        IBinder token;
        View view = FlashlightOverlay.floatView;
        if (view == null) {
            token = null;
        } else {
            token = view.getWindowToken();
        }

        if (token != null) {
            WindowManager windowManager = FlashlightOverlay.windowManager;
            if (windowManager != null) {
                windowManager.removeView(FlashlightOverlay.floatView);
            }
        }

    }

    /**
     * Empty, but an Animator cancelled mid-run still calls onAnimationEnd, which removes the
     * window.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
