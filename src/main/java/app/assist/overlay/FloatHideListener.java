/*
 * Animator listener that, when its animation ends, removes QuickPanel.overlayView through
 * QuickPanel.windowManager, but only while the view holds a window token, meaning it is attached;
 * the other callbacks do nothing.
 */
package app.assist.overlay;

import android.animation.Animator;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public final class FloatHideListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        View view = QuickPanel.overlayView;
        IBinder token = view == null ? null : view.getWindowToken();
        if (token != null) {
            WindowManager windowManager = QuickPanel.windowManager;
            if (windowManager != null) {
                windowManager.removeView(QuickPanel.overlayView);
            }
        }
    }

    /**
     * Cancelling still reaches onAnimationEnd, so the panel is removed then too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
