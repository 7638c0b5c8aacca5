/*
 * Animator listener that acts only in onAnimationEnd, where it removes FlashlightOverlay.floatView
 * from FlashlightOverlay.windowManager if the view still has a window token; the repeat, start and
 * cancel callbacks do nothing.
 */
package app.assist.overlay;

import android.animation.Animator;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * Removes the menu overlay window at the end of the animation it listens to.
 */
public final class FloatDismissListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A null view or null token means the window is not attached, and removeView is skipped.
        IBinder token;
        View overlay = FlashlightOverlay.floatView;
        if (overlay == null) {
            token = null;
        } else {
            token = overlay.getWindowToken();
        }

        if (token != null) {
            WindowManager windowManager = FlashlightOverlay.windowManager;
            if (windowManager != null) {
                windowManager.removeView(FlashlightOverlay.floatView);
            }
        }

    }

    /**
     * A cancelled Animator still calls onAnimationEnd afterwards, so cancelling also removes the
     * window.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
