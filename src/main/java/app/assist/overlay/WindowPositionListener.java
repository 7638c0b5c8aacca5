/*
 * Moves the floating window along one axis while a ValueAnimator runs. Each frame reads an
 * animated Integer named "X" or "Y", writes it into the shared FloatWindow layout params and
 * applies them through the window manager. The four shared instances differ only in mode: modes 0
 * and 1 both drive x, and modes 2 and 3 both drive y.
 */
package app.assist.overlay;

import android.animation.ValueAnimator;
import android.view.WindowManager;

import app.assist.overlay.FloatWindow;

public final class WindowPositionListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Selects the axis and property name read in onAnimationUpdate; values 0 to 3 are handled.
     */
    public final int mode;
    public static final WindowPositionListener X_AXIS_A = new WindowPositionListener(0);
    public static final WindowPositionListener X_AXIS_B = new WindowPositionListener(1);
    public static final WindowPositionListener Y_AXIS_A = new WindowPositionListener(2);
    public static final WindowPositionListener Y_AXIS_B = new WindowPositionListener(3);

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch(this.mode) {
        case 0: {
            Object animatedValueX = animator == null ? null : animator.getAnimatedValue("X");
            // The animator must supply an int property with exactly this name, for example one
            // built with PropertyValuesHolder.ofInt("X", from, to); a missing name or a Float
            // value skips the frame.
            if (animatedValueX != null && animatedValueX instanceof Integer) {
                WindowManager.LayoutParams layoutParams = FloatWindow.layoutParams;
                if (layoutParams != null) {
                    layoutParams.x = (int)animatedValueX;
                }
                WindowManager windowManager = FloatWindow.windowManager;
                if (windowManager != null) {
                    // Called on every frame, so the window is laid out again at each step; with no
                    // window manager set, the params still change but the window stays where it
                    // is.
                    windowManager.updateViewLayout(FloatWindow.overlayView, FloatWindow.layoutParams);
                }
            }
            break;
        }
        case 1: {
            Object animatedValueXb = animator == null ? null : animator.getAnimatedValue("X");
            if (animatedValueXb != null && animatedValueXb instanceof Integer) {
                WindowManager.LayoutParams layoutParams = FloatWindow.layoutParams;
                if (layoutParams != null) {
                    layoutParams.x = (int)animatedValueXb;
                }
                WindowManager windowManager = FloatWindow.windowManager;
                if (windowManager != null) {
                    windowManager.updateViewLayout(FloatWindow.overlayView, FloatWindow.layoutParams);
                }
            }
            break;
        }
        // Same steps as the x cases, but reading "Y" and writing layoutParams.y.
        case 2: {
            Object animatedValueY = animator == null ? null : animator.getAnimatedValue("Y");
            if (animatedValueY != null && animatedValueY instanceof Integer) {
                WindowManager.LayoutParams layoutParams = FloatWindow.layoutParams;
                if (layoutParams != null) {
                    layoutParams.y = (int)animatedValueY;
                }
                WindowManager windowManager = FloatWindow.windowManager;
                if (windowManager != null) {
                    windowManager.updateViewLayout(FloatWindow.overlayView, FloatWindow.layoutParams);
                }
            }
            break;
        }
        case 3: {
            Object animatedValueYb = animator == null ? null : animator.getAnimatedValue("Y");
            if (animatedValueYb != null && animatedValueYb instanceof Integer) {
                WindowManager.LayoutParams layoutParams = FloatWindow.layoutParams;
                if (layoutParams != null) {
                    layoutParams.y = (int)animatedValueYb;
                }
                WindowManager windowManager = FloatWindow.windowManager;
                if (windowManager != null) {
                    windowManager.updateViewLayout(FloatWindow.overlayView, FloatWindow.layoutParams);
                }
            }
            break;
        }
        default:
            // Reached only for a mode outside 0 to 3; throw null raises a NullPointerException on
            // the first animation frame.
            throw null;
        }
    }

    /**
     * Accepts any int; only the four shared instances above are created here.
     */
    public WindowPositionListener(int mode) {
        super();
        this.mode = mode;
    }
}
