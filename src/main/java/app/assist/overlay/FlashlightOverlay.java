/*
 * Holds the menu overlay's views, window manager and layout params for DragTouchListener and the
 * animation listeners to read, and switches the camera torch. toggleTorch picks a path by
 * permission and API level: with camera permission it drives CameraManager on M and later, or the
 * legacy Camera through torchState before that. Without camera permission it launches
 * CameraActivity if popup permission is granted and otherwise shows a toast. The hide methods
 * shrink the menu views and detach floatView from windowManager, and dismiss pairs that with
 * bringing FloatWindow back in.
 */
package app.assist.overlay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.yy.adam.assist.R;
import com.yy.adam.assist.torch.CameraActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.permission.AppContext;
import app.permission.PermissionChecker;
import app.torch.TorchState;
import app.torch.TorchStatus;

/**
 * Static holder for the menu overlay views and window manager, shared by the touch and
 * animation listeners, and the torch that the menu's torch tile toggles.
 */
@SuppressLint({"StaticFieldLeak"})
public final class FlashlightOverlay {
    public static final FlashlightOverlay INSTANCE = new FlashlightOverlay();
    public static View screenshotTile;

    // Created on the first pre-M toggle and kept; holds the open legacy Camera, the torchOn flag
    // and the cached flash-support result.
    public static TorchState torchState;
    public static View torchTile;

    // Shared by the add in DragTouchListener and the removes in the hide methods and animation
    // listeners; each use checks it for null first.
    public static WindowManager windowManager;

    public static View lockTile;
    // Layout used when DragTouchListener adds floatView to windowManager.
    public static WindowManager.LayoutParams floatParams;
    public static View homeTile;
    // Shown and grown by a tap in DragTouchListener and shrunk by both hide methods.
    public static View mainPageTile;

    public static View panelTile;
    public static View notificationTile;
    // Made visible by the tap path in DragTouchListener; no method in this class hides it.
    public static View tileContainer;
    public static View rootView;
    // Its shrink animation carries the removal listener in hideWithAnimation.
    public static View backgroundView;
    public static View recordTile;
    // Attachment is judged by getWindowToken: non-null means added. That check guards the addView
    // in DragTouchListener and every removeView here and in the listeners.
    public static View floatView;


    // Nothing happens while AppContext.context is null. Each call flips the torch from its
    // recorded state, TorchStatus.enabled on M and later or torchState.torchOn before that, rather
    // than querying the hardware.
    public static void toggleTorch() {
        Context context = AppContext.context;
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The torch is set on the first id from getCameraIdList, and
                    // TorchStatus.enabled flips only after setTorchMode returns. Any exception,
                    // including an empty id list, leaves it unchanged and is printed.
                    if (TorchStatus.enabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Context ctx = AppContext.context;
                            CameraManager cameraManager = (CameraManager) (ctx == null ? null : ctx.getSystemService(Context.CAMERA_SERVICE));

                            try {
                                if (cameraManager != null) {
                                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                                }

                                TorchStatus.enabled = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Context ctx = AppContext.context;
                        CameraManager cameraManager = (CameraManager) (ctx == null ? null : ctx.getSystemService(Context.CAMERA_SERVICE));

                        try {
                            if (cameraManager != null) {
                                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], true);
                            }

                            TorchStatus.enabled = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Older devices drive the flash through the legacy Camera API
                    if (torchState == null) {
                        torchState = new TorchState();
                    }

                    // The off branch needs torchState non-null and torchOn true; anything else
                    // falls to the turn-on branch.
                    TorchState state = torchState;
                    if (state != null && true == state.torchOn) {
                        if (!state.torchOn) {
                            return;
                        }

                        Camera camera = state.camera;
                        if (camera != null) {
                            // Turning off sets the flash mode to off and stops the preview before
                            // the release, then clears camera so the next turn-on opens a fresh
                            // one.
                            Camera.Parameters params = camera.getParameters();
                            params.setFlashMode("off");
                            camera.setParameters(params);
                            camera.stopPreview();
                        }

                        Camera openCamera = state.camera;
                        if (openCamera != null) {
                            openCamera.release();
                        }

                        state.camera = null;
                        state.torchOn = false;
                        state.torchOn = false;
                    } else {
                        // Reached when torchOn is false; torchState was created above, so state is
                        // non-null here.
                        state = torchState;
                        if (state != null) {
                            // The camera released by the last turn-off is reopened here. Flash
                            // support is probed once per TorchState and stays cached.
                            if (state.camera == null) {
                                try {
                                    state.camera = Camera.open();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (state.flashSupported == null) {
                                // Starts false, so when the camera failed to open or reports no
                                // flash mode, the cached result is unsupported and later toggles
                                // for this TorchState keep showing not_support.
                                state.flashSupported = new AtomicBoolean(false);

                                Camera camera = state.camera;
                                if (camera != null) {
                                    Camera.Parameters parameters = camera.getParameters();
                                    if (parameters.getFlashMode() != null) {
                                        List<String> supportedModes = parameters.getSupportedFlashModes();
                                        // A null or empty list, or one holding only off, means no
                                        // usable flash: [off] gives false and [off, torch] gives
                                        // true.
                                        if (supportedModes == null || supportedModes.isEmpty() || supportedModes.size() == 1 && "off".equals(supportedModes.get(0))) {
                                            AtomicBoolean supported = state.flashSupported;
                                            if (supported != null) {
                                                supported.set(false);
                                            }
                                        } else {
                                            AtomicBoolean supported = state.flashSupported;
                                            if (supported != null) {
                                                supported.set(true);
                                            }
                                        }
                                    }
                                }
                            }

                            // Never null here, since the probe block assigns it whenever it was
                            // null.
                            AtomicBoolean flashSupported = state.flashSupported;

                            if (flashSupported.get()) {
                                Camera camera = state.camera;
                                Camera.Parameters parameters;
                                if (camera != null) {
                                    parameters = camera.getParameters();
                                } else {
                                    parameters = null;
                                }
                                // Preference order is torch, then on, then auto; torch stays the
                                // default when none of them is listed.
                                String flashMode = "torch";
                                Camera current = state.camera;
                                if (current != null) {
                                    Camera.Parameters currentParameters = current.getParameters();
                                    List<String> modes = currentParameters.getSupportedFlashModes();
                                    if (modes.contains("torch")) {
                                        flashMode = "torch";
                                    } else if (modes.contains("on")) {
                                        flashMode = "on";
                                    } else if (modes.contains("auto")) {
                                        flashMode = "auto";
                                    }
                                }

                                // parameters was read before the mode was chosen, and it is the
                                // object written back with setParameters below.
                                if (parameters != null) {
                                    parameters.setFlashMode(flashMode);
                                }

                                try {
                                    Camera previewCamera = state.camera;
                                    if (previewCamera != null) {
                                        // The legacy API starts a preview only with a target, so
                                        // an offscreen SurfaceTexture is set before startPreview.
                                        previewCamera.setPreviewTexture(new SurfaceTexture(0));
                                    }

                                    previewCamera = state.camera;
                                    if (previewCamera != null) {
                                        previewCamera.setParameters(parameters);
                                    }

                                    previewCamera = state.camera;
                                    if (previewCamera != null) {
                                        previewCamera.startPreview();
                                    }
                                    // Recorded only once the preview, and so the flash, started.
                                    state.torchOn = true;

                                    if ("auto".equals(flashMode) && (previewCamera = state.camera) != null) {
                                        previewCamera.autoFocus((Camera.AutoFocusCallback) null);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Without a flash the probed camera is released for other users.
                                if (state.camera != null) {
                                    state.camera.release();
                                    state.camera = null;
                                }
                                // The toast follows the release, and torchOn stays false.
                                Toast.makeText(AppContext.context, R.string.not_support, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                // Without camera permission the toggle is handed to CameraActivity, but only if
                // popup permission is granted.
                Context ctx = AppContext.context;
                if (ctx != null) {
                    Intent intent = new Intent(ctx, CameraActivity.class);
                    if (!(ctx instanceof Activity)) {
                        // A context that is not an Activity cannot start an activity without
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    ctx.startActivity(intent);
                }
            } else {
                Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shrinks and fades the main page tile and background over 200 ms. floatView is removed only after the
    // bubble animation ends, and only when backgroundView exists.
    public static void hideWithAnimation() {
        View overlay;
        if (mainPageTile != null) {
            overlay = mainPageTile;
            ObjectAnimator.ofPropertyValuesHolder(overlay, PropertyValuesHolder.ofFloat("scaleX", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F)).setDuration(200L).start();
        }

        if (backgroundView != null) {
            overlay = backgroundView;
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(overlay, PropertyValuesHolder.ofFloat("scaleX", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F)).setDuration(200L);
            // An Animator that is cancelled still calls onAnimationEnd, so a cancel also removes
            // the window.
            animator.addListener(new FloatRemoveListener());
            animator.start();
        }

    }

    // Runs the same 200 ms shrink as hideWithAnimation but removes floatView right after starting
    // it rather than at its end, still only when backgroundView is set. The token check skips
    // removal when floatView is not attached.
    public static void hideAndRemove() {
        View overlay;
        if (mainPageTile != null) {
            overlay = mainPageTile;
            ObjectAnimator.ofPropertyValuesHolder(overlay, PropertyValuesHolder.ofFloat("scaleX", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F)).setDuration(200L).start();
        }

        if (backgroundView != null) {
            overlay = backgroundView;
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(overlay, PropertyValuesHolder.ofFloat("scaleX", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F, 0.0F), PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F)).setDuration(200L);
            animator.start();
            overlay = floatView;
            IBinder token;
            if (overlay == null) {
                token = null;
            } else {
                token = overlay.getWindowToken();
            }

            if (token != null && windowManager != null) {
                WindowManager manager = windowManager;
                if (manager != null) {
                    manager.removeView(floatView);
                }
            }
        }

    }

    // Hides the menu overlay and brings the floating window back in.
    public static void dismiss() {
        // hideWithAnimation only starts animations and returns, so animateIn is called while the
        // menu's 200 ms shrink is still running.
        hideWithAnimation();
        FloatWindow.INSTANCE.animateIn();
    }
}
