/*
 * Holds recording state in static fields shared by the codec selectors and the capture code: the
 * screen size, the video sizes the encoder supports, the chosen size, the selected codecs and the
 * configs built from them. readScreenMetrics fills the screen size from the floating window's
 * display. configureVideo combines the video codec with either the chosen size or the screen size
 * into a VideoConfig. The screen metrics should therefore be read before configureVideo runs with
 * no size selected.
 */
package app.recorder;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;

import app.assist.overlay.FloatWindow;
import app.codec.AudioConfig;
import app.codec.VideoConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class RecManager {

    public static final RecManager INSTANCE = new RecManager();

    public static final String TAG = RecManager.class.getSimpleName();

    public static List<Size> supportedSizes = new ArrayList<>();

    public static int screenWidth;
    public static int screenHeight;

    public static Size selectedSize;

    public static WeakReference<Activity> activityRef;

    public static MediaCodecInfo videoCodecInfo;
    public static MediaCodecInfo audioCodecInfo;
    public static VideoConfig videoConfig;
    public static AudioConfig audioConfig;

    public static void readScreenMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        Display display = FloatWindow.windowManager != null ? FloatWindow.windowManager.getDefaultDisplay() : null;
        // With no window manager or display, the new DisplayMetrics keeps its zero fields, so both
        // screen dimensions become 0.
        if (display != null) display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static void configureVideo() {
        final MediaCodecInfo videoCodec = videoCodecInfo;
        if (videoCodec != null) {

            if (selectedSize != null) {
                final int width = selectedSize.getWidth();
                final int height = selectedSize.getHeight();
                // Four bytes per pixel, so a 1080 by 1920 size gives 8294400.
                final int size = selectedSize.getWidth() * selectedSize.getHeight() * 4;
                final String codecName = videoCodec.getName();
                final String mime = "video/avc";
                videoConfig = new VideoConfig(width, height, size, 20, 1, codecName, mime, null);
            } else {
                final int size = screenWidth * screenHeight * 4;
                final String codecName = videoCodec.getName();
                final String mime = "video/avc";
                videoConfig = new VideoConfig(screenWidth, screenHeight, size, 20, 1, codecName, mime, null);
            }
        }
    }
}
