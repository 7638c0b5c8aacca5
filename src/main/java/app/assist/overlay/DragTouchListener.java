/*
 * Keeps all gesture state in FloatWindow statics: touchX/touchY hold the latest raw position,
 * downX/downY the press point, and dragging whether the current gesture has moved far enough to
 * count as a drag. Events must arrive in press, move, release order, since a release acts on
 * dragging as the moves before it left it. During a drag each move re-centres the window under the
 * finger through FloatWindow.layoutParams and windowManager. A plain tap hands over to
 * FlashlightOverlay, attaching and growing its menu window.
 */
package app.assist.overlay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import app.tools.overlay.core.event.StopEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Touch handler for the floating window. A press fades it in, a move past sizePx starts a drag,
 * and a release does one of three things: snaps the view to the nearest edge, stops a running
 * recording, or opens the menu overlay.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * One stateless instance serves as the listener; everything it changes lives in FloatWindow
     * and FlashlightOverlay.
     */
    public static final DragTouchListener instance = new DragTouchListener();

    @Override
    public final boolean onTouch(View touchedView, MotionEvent event) {
        // touchX/Y are overwritten on every event, so the move and release branches always
        // read the current finger position.
        FloatWindow.touchX = event.getRawX();
        FloatWindow.touchY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downX/downY keep the press point, and a later move is compared against it to
                // tell a tap from a drag.
                FloatWindow.downX = event.getRawX();
                FloatWindow.downY = event.getRawY();
                // A fresh press always starts as a tap until a move crosses the threshold.
                FloatWindow.dragging = false;
                FloatWindow.INSTANCE.fadeIn();
                break;
            case MotionEvent.ACTION_UP:
                if (FloatWindow.dragging) {
                    FloatWindow.INSTANCE.updateScreenMetrics();
                    View view = FloatWindow.overlayView;
                    if (view != null) {
                        WindowManager.LayoutParams params = FloatWindow.layoutParams;
                        if (params != null) {
                            // Example with a 1080x1920 screen, measured height 150 and the window
                            // at (900, 600): left 900, right 1080-900-150 = 30, top 600, bottom
                            // 1920-600-150 = 1170, so the right edge wins and x animates from 900
                            // to 930. The measured height stands for the window size on both axes.
                            int measuredHeight = view.getMeasuredHeight();
                            int leftDiff = params.x;
                            int rightDiff = FloatWindow.screenWidth - params.x - measuredHeight;
                            int topDiff = params.y;
                            int bottomDiff = FloatWindow.screenHeight - params.y - measuredHeight;
                            // Snap the floating view to the nearest screen edge
                            int i = Math.min(Math.min(leftDiff, rightDiff), Math.min(topDiff, bottomDiff));
                            // On a tie the first match wins in the order left, right, top, bottom,
                            // so a window equally near the left and top edges snaps left.
                            if (i == leftDiff) {
                                // Each snap animates one coordinate for 200 ms with an
                                // accelerating curve; the other coordinate keeps its current
                                // value.
                                ValueAnimator va1 = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofInt("X", new int[]{params.x, 0})});
                                va1.setDuration(200);
                                TimeInterpolator ti = new AccelerateInterpolator();
                                va1.setInterpolator(ti);
                                // Each edge uses its own WindowPositionListener constant, which
                                // receives every animated value.
                                WindowPositionListener wpl = WindowPositionListener.X_AXIS_A;
                                va1.addUpdateListener(wpl);
                                va1.start();
                            } else if (i == rightDiff) {
                                ValueAnimator va2 = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofInt("X", new int[]{params.x, FloatWindow.screenWidth - measuredHeight})});
                                va2.setDuration(200);
                                TimeInterpolator ti2 = new AccelerateInterpolator();
                                va2.setInterpolator(ti2);
                                WindowPositionListener wpl2 = WindowPositionListener.X_AXIS_B;
                                va2.addUpdateListener(wpl2);
                                va2.start();
                            } else if (i == topDiff) {
                                ValueAnimator va3 = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofInt("Y", new int[]{params.y, 0})});
                                va3.setDuration(200);
                                TimeInterpolator ti3 = new AccelerateInterpolator();
                                va3.setInterpolator(ti3);
                                WindowPositionListener wpl3 = WindowPositionListener.Y_AXIS_A;
                                va3.addUpdateListener(wpl3);
                                va3.start();
                            } else if (i == bottomDiff) {
                                ValueAnimator va4 = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofInt("Y", new int[]{params.y, FloatWindow.screenHeight - measuredHeight})});
                                va4.setDuration(200);
                                TimeInterpolator ti4 = new AccelerateInterpolator();
                                va4.setInterpolator(ti4);
                                WindowPositionListener wpl4 = WindowPositionListener.Y_AXIS_B;
                                va4.addUpdateListener(wpl4);
                                va4.start();
                            }
                        }
                    }
                } else if (FloatWindow.recording) {
                    // A release without a drag stops the recording and restores the icon
                    // instead of opening the menu overlay.
                    FloatWindow.recording = false;
                    EventBus.getDefault().post(new StopEvent());
                    FloatWindow.INSTANCE.resetIcon();
                } else {
                    // Removes any queued message with what 1 from fadeHandler before the floating
                    // window shrinks away.
                    if (FloatWindow.fadeHandler != null) {
                        Handler handler = FloatWindow.fadeHandler;
                        if (handler != null) {
                            handler.removeMessages(1);
                        }
                    }
                    View view2 = FloatWindow.overlayView;
                    if (view2 != null) {
                        // The floating window shrinks and fades to nothing over 200 ms while the
                        // menu grows over the same span.
                        ObjectAnimator.ofPropertyValuesHolder(view2, PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0f, 0.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0f, 0.0f}), PropertyValuesHolder.ofFloat("alpha", new float[]{1.0f, 0.0f})).setDuration(200).start();
                    }
                    // The tiles are made visible before the menu window is attached, so they show
                    // as soon as it appears.
                    View mainPageTile = FlashlightOverlay.mainPageTile;
                    if (mainPageTile != null) {
                        mainPageTile.setVisibility(View.VISIBLE);
                    }
                    View tileContainer = FlashlightOverlay.tileContainer;
                    if (tileContainer != null) {
                        tileContainer.setVisibility(View.VISIBLE);
                    }
                    View floatView = FlashlightOverlay.floatView;
                    // A view without a window token is not attached, so addView runs only when the
                    // menu is not already up, and a repeat tap does not add it twice.
                    if ((floatView != null ? floatView.getWindowToken() : null) == null) {
                        WindowManager overlayManager = FlashlightOverlay.windowManager;
                        if (overlayManager != null) {
                            overlayManager.addView(FlashlightOverlay.floatView, FlashlightOverlay.floatParams);
                        }
                    }
                    // Background and main tile grow from scale 0 and alpha 0 to full size over 200
                    // ms, the reverse of FlashlightOverlay.hideWithAnimation.
                    View backgroundView = FlashlightOverlay.backgroundView;
                    if (backgroundView != null) {
                        ObjectAnimator.ofPropertyValuesHolder(backgroundView, PropertyValuesHolder.ofFloat("scaleX", new float[]{0.0f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{0.0f, 1.0f}), PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f, 1.0f})).setDuration(200).start();
                    }
                    View mainPageTile2 = FlashlightOverlay.mainPageTile;
                    if (mainPageTile2 != null) {
                        ObjectAnimator.ofPropertyValuesHolder(mainPageTile2, PropertyValuesHolder.ofFloat("scaleX", new float[]{0.0f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{0.0f, 1.0f}), PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f, 1.0f})).setDuration(200).start();
                    }
                }
                // Every release clears dragging and restarts the hide timer, whichever branch
                // ran.
                FloatWindow.dragging = false;
                FloatWindow.INSTANCE.resetHideTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                if (FloatWindow.dragging) {
                    View view3 = FloatWindow.overlayView;
                    if (view3 == null) {
                        // With no overlay view there is nothing to move; dragging stays true until
                        // the release.
                        return false;
                    }
                    WindowManager.LayoutParams params2 = FloatWindow.layoutParams;
                    if (params2 != null) {
                        // Example: touchX 500 and measured width 151 give 151/2 = 75 by integer
                        // division, so x = 425.
                        params2.x = (int) (FloatWindow.touchX - ((float) (view3.getMeasuredWidth() / 2)));
                    }
                    WindowManager.LayoutParams params3 = FloatWindow.layoutParams;
                    if (params3 != null) {
                        // y also subtracts statusBarHeight: touchY 800, height 150 and a status
                        // bar of 60 give 800 - 75 - 60 = 665.
                        params3.y = (int) ((FloatWindow.touchY - ((float) (view3.getMeasuredHeight() / 2))) - ((float) FloatWindow.statusBarHeight));
                    }
                    WindowManager wm = FloatWindow.windowManager;
                    if (wm != null) {
                        wm.updateViewLayout(view3, FloatWindow.layoutParams);
                    }
                } else if (Math.abs(FloatWindow.touchX - FloatWindow.downX) > FloatWindow.sizePx || Math.abs(FloatWindow.touchY - FloatWindow.downY) > FloatWindow.sizePx) {
                    FloatWindow.dragging = true;
                }
                break;
        }
        // Always false, so the view's own onTouchEvent still receives every event after this
        // listener.
        return false;
    }
}
