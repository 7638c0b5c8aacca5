/*
 * Drives the record tile from the floating button through projection consent. With an encoder, a
 * size and an audio config set beforehand, a recorder starts, a pending MP4 entry is inserted, the
 * virtual display takes the chosen width and the floating icon turns to the stop icon. A second
 * tap stops recording, clears the pending flag, broadcasts a scan, opens a video viewer and
 * finishes the activity. Without those settings, consent leads to the failure toast and no
 * recorder. Both tests reuse ScreenshotTest's helpers and media provider, and they reset app state
 * and grant storage and audio permissions first.
 */
package com.yy.adam.assist.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Size;

import app.AppState;
import app.assist.overlay.FloatWindow;
import app.codec.AudioConfig;
import app.codec.Recorder;
import app.recorder.RecManager;

import com.yy.adam.assist.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the calls made on the projection, appended by the proxy in giveConsent; "stop" in
     * it shows the projection was stopped.
     */
    final List<String> projectionCalls = new ArrayList<>();
    ScreenshotTest.MediaProvider media;

    @Before
    public void setUp() {
        AppState.reset();
        // Registers the recording provider under the "media" authority, so the activity's
        // MediaStore insert and update land in it.
        media = Robolectric.setupContentProvider(ScreenshotTest.MediaProvider.class, "media");
        shadowOf(app).grantPermissions(ScreenshotTest.PERMISSIONS);
    }

    @Test
    public void recordTileRecordsUntilTheButtonIsTapped() {
        // An H.264 and an AAC encoder, as the codec probe at the app's start leaves them.
        RecManager.videoCodecInfo = MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).build();
        // This size appears as "1080x1920" in the expected file name, and its 1080 as the virtual
        // display's width.
        RecManager.selectedSize = new Size(1080, 1920);
        RecManager.audioConfig = new AudioConfig("test.aac.encoder", "audio/mp4a-latm", 80000, 44100, 1, 1);
        ActivityController<ProjectionActivity> controller = ScreenshotTest.fromTile(R.id.id_left_down_lo);
        ProjectionActivity activity = controller.get();
        ScreenshotTest.giveConsent(activity, projectionCalls);
        Recorder recorder = activity.getScreenRecorder();
        // The recording thread starts, then drains its encoders once.
        shadowOf(recorder.handlerThread.getLooper()).idle();
        shadowOf(recorder.handlerThread.getLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(recorder.recording.get());
        String name = media.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The expected name is the prefix, eight digits, a dash, six digits, a dash, the size,
        // then .mp4.
        assertTrue(name, name.matches("Assistive_video_\\d{8}-\\d{6}-1080x1920\\.mp4"));
        // IS_PENDING is 1 while recording; the update after stopping must set it to 0.
        assertEquals(1, (int) media.inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(1080, activity.getVirtualDisplay().getDisplay().getWidth());
        assertEquals(R.drawable.stop_record, shadowOf(FloatWindow.iconView.getDrawable()).getCreatedFromResId());

        // A second tap on the floating button, now showing the stop icon, ends the recording.
        ScreenshotTest.tap();
        assertFalse(recorder.recording.get());
        // The first broadcast is the media scan; its data URI is the entry the provider returned,
        // so file() maps it to the cache file written through the descriptor.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        // The muxer wrote one buffer of microphone samples through the entry's descriptor.
        assertEquals(512, ScreenshotTest.MediaProvider.file(scan.getData()).length());
        assertEquals(0, (int) media.updated.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(activity.getString(R.string.saved_file) + " DCIM/Assistouch_Screenshot/" + name, ShadowToast.getTextOfLatestToast());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Comparing one joined string checks the scan action, the viewer action, its type and its
        // URI at once, and that the viewer opens the same entry that was scanned.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " " + Intent.ACTION_VIEW + " video/* " + scan.getData(),
                scan.getAction() + " " + viewer.getAction() + " " + viewer.getType() + " " + viewer.getData());
        assertEquals(R.drawable.assist_icon, shadowOf(FloatWindow.iconView.getDrawable()).getCreatedFromResId());
        // The end of recording must also stop the projection.
        assertTrue(projectionCalls.contains("stop"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutVideoConfigTheRecordFailToastShows() {
        // Unlike the first test, this one sets none of the RecManager fields before consent is
        // given.
        ActivityController<ProjectionActivity> controller = ScreenshotTest.fromTile(R.id.id_left_down_lo);
        ScreenshotTest.giveConsent(controller.get(), projectionCalls);
        assertEquals(app.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
        // No recorder object is kept once the start fails.
        assertNull(controller.get().getScreenRecorder());
        controller.pause().stop().destroy();
    }
}
