/*
 * Tests the screenshot tile and the consent and permission refusals, and holds helpers and a media
 * provider that ScreenRecordTest reuses. fromTile shows the floating button, taps it to open the
 * menu, clicks a tile and builds the ProjectionActivity from the intent that click started.
 * giveConsent then answers that activity's projection request with a proxy projection, and tap
 * presses and releases on the floating view. MediaProvider, registered under "media" in setUp,
 * keeps the values of the latest insert and update and sends bytes written to an entry into one
 * in-memory stream. The screenshot test feeds a mocked white frame to the activity's image
 * listener, then checks the saved JPEG, its MediaStore columns, the toast, the scan broadcast and
 * the viewer.
 */
package com.yy.adam.assist.capture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;

import app.AppState;
import app.assist.overlay.FlashlightOverlay;
import app.assist.overlay.FloatWindow;

import com.yy.adam.assist.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /**
     * Storage then audio, granted in setUp of both test classes and passed in this order to
     * onRequestPermissionsResult in the refusal test.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Names of the projection methods called, in call order, appended by the proxy in giveConsent.
     */
    final List<String> projectionCalls = new ArrayList<>();
    MediaProvider media;

    @Before
    public void setUp() {
        AppState.reset();
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @Test
    public void screenshotTileSavesOneFrameAsJpegAndOpensIt() throws Exception {
        ActivityController<ProjectionActivity> controller = fromTile(R.id.id_left_up_lo);
        ProjectionActivity activity = controller.get();
        giveConsent(activity, projectionCalls);
        // Alpha is 0 just after consent; the checks after saving and after a refusal expect it
        // back at 1.
        assertEquals(0f, FloatWindow.overlayView.getAlpha(), 0f);
        // The device's frame: white, rows padded by 8 pixels (kept in the JPEG).
        int width = FloatWindow.screenWidth, height = FloatWindow.screenHeight, rowStride = (width + 8) * 4;
        // Four bytes per pixel across each padded row: a width of 1080 gives a stride of (1080 +
        // 8) * 4 = 4352 bytes, times height rows.
        byte[] white = new byte[rowStride * height];
        // Every byte set to 0xFF makes each pixel opaque white whatever the channel order.
        Arrays.fill(white, (byte) 0xFF);
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(white));
        when(plane.getPixelStride()).thenReturn(4);
        when(plane.getRowStride()).thenReturn(rowStride);
        // Deep stubs let acquireLatestImage() return a mock Image whose getPlanes can be stubbed
        // in one chained call.
        ImageReader reader = mock(ImageReader.class, RETURNS_DEEP_STUBS);
        when(reader.acquireLatestImage().getPlanes()).thenReturn(new Image.Plane[] {plane});
        // To the ImageSaver set on the activity's ImageReader.
        ReflectionHelpers.<ImageReader.OnImageAvailableListener>getField(activity.getImageReader(), "mListener").onImageAvailable(reader);
        // Runs the main looper for a second so work posted there after the frame, such as the
        // toast, is done before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        String name = media.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The expected name is the prefix, eight digits, an underscore, six digits, then .jpg.
        assertTrue(name, name.matches("Assistive_shot_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("DCIM/Assistouch_Screenshot", media.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", media.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The JPEG bytes come from the provider's written stream, which insert registered as the
        // output for the new entry.
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(media.written.toByteArray()));
        // Width counts the 8 padding pixels, as the stride divided by the pixel stride: a width of
        // 1080 gives 4352 / 4 = 1088.
        assertEquals((width + 8) + "x" + height, saved.getWidth() + "x" + saved.getHeight());
        // 0xFFFFFFFF read as ARGB is opaque white, matching the all-0xFF input at the centre
        // pixel.
        assertEquals(0xFFFFFFFF, saved.getRGB(width / 2, height / 2));
        assertEquals("Saved in DCIM/Assistouch_Screenshot/" + name, ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " " + Intent.ACTION_VIEW + " image/* " + scan.getData(),
                scan.getAction() + " " + viewer.getAction() + " " + viewer.getType() + " " + viewer.getData());
        assertEquals(1f, FloatWindow.overlayView.getAlpha(), 0f);
        // Saving the frame must be followed by stopping the projection.
        assertTrue(projectionCalls.contains("stop"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusalsShowTheDeniedToastAndFinish() {
        ActivityController<ProjectionActivity> controller = fromTile(R.id.id_left_up_lo);
        String denied = controller.get().getString(R.string.user_denied);
        // Answers the pending consent request with RESULT_CANCELED and no data, as when the user
        // refuses.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertEquals(1f, FloatWindow.overlayView.getAlpha(), 0f);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Storage granted, audio refused while the audio choice is on (its default).
        ShadowToast.reset();
        controller = Robolectric.buildActivity(ProjectionActivity.class).setup();
        // Grant results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, paired in order
        // with storage and audio.
        controller.get().onRequestPermissionsResult(21, PERMISSIONS, new int[] {0, -1});
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** Opens the menu from the floating button, taps a tile and builds the activity it starts. */
    static ActivityController<ProjectionActivity> fromTile(int tileId) {
        // Shows the floating button and idles the main looper so the button is attached before it
        // is tapped.
        FloatWindow.INSTANCE.show();
        shadowOf(getMainLooper()).idle();
        tap();
        // The next assertion requires the menu's view to have no window token once the tile is
        // clicked, meaning the menu was removed.
        FlashlightOverlay.floatView.findViewById(tileId).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(FlashlightOverlay.floatView.getWindowToken());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Masking keeps only the NEW_TASK bit, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // By the end of setup the activity has started its consent request, which giveConsent and
        // the refusal test read with getNextStartedActivityForResult.
        return Robolectric.buildActivity(ProjectionActivity.class, started).setup();
    }

    /**
     * Sends a down and an up at the same point with no move between them, then runs the main
     * looper 300 ms so what the tap starts is done before the caller checks.
     */
    static void tap() {
        FloatWindow.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        FloatWindow.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Consent given: a projection that logs calls and, as the system does, reports its first stop. */
    static void giveConsent(Activity activity, List<String> calls) {
        // attachInterface below lets a local queryLocalInterface on this binder return the proxy,
        // so the activity gets the proxy back from the extra.
        Binder binder = new Binder();
        // One-element array so the lambda can keep the callback passed to start.
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
            if (method.getName().equals("start")) callback[0] = (IMediaProjectionCallback) args[0];
            // Only the first stop calls onStop, because "stop" is checked before being added
            // below; it relies on start having come first to set callback[0].
            if (method.getName().equals("stop") && !calls.contains("stop")) callback[0].onStop();
            calls.add(method.getName());
            Class<?> type = method.getReturnType();
            // Returns true for a boolean result, 0 for an int, the binder for asBinder, and null
            // for anything else.
            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : method.getName().equals("asBinder") ? binder : null;
        });
        binder.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // MediaProjectionManager's getMediaProjection reads the projection binder from this extra
        // key of the result intent.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        // Answers the activity's pending consent request with RESULT_OK and the binder in the
        // extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    /** Stands in for the device's MediaStore: an entry is a cache file named by its display name. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Values passed to the latest insert; null until an insert happens.
         */
        ContentValues inserted;
        /**
         * Values passed to the latest update, such as IS_PENDING set to 0 once a recording ends.
         */
        ContentValues updated;
        // openOutputStream's target: a descriptor could not be closed (java.io is closed to Robolectric).
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        /**
         * Used by openFile and by the tests, which read back what was written through a
         * descriptor.
         */
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // The entry URI is the collection URI with the display name appended, so the name's
            // last segment later picks the cache file.
            Uri entry = Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Makes the resolver's openOutputStream for this entry return written; openFile is a
            // separate path, to the cache file.
            shadowOf(getContext().getContentResolver()).registerOutputStream(entry, written);
            return entry;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = values;
            // Reports one changed row whatever the selection.
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Writers that open a descriptor reach the cache file through this; parseMode turns a
            // mode such as "w" or "rw" into open flags.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}
