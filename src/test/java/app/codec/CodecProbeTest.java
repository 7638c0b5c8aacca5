/*
 * Checks the codec probe that runs during application start-up. The probe fills RecManager with
 * the recording sizes and the video and audio encoder configs it chooses. Encoders are registered
 * through ShadowMediaCodecList. startApp then reruns the application's onCreate with a saved
 * resolution preference. settle waits until the probe's background query has finished and its
 * result has reached the main thread, and only then do the tests read RecManager's static fields.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import app.AppState;
import app.recorder.RecManager;

@RunWith(RobolectricTestRunner.class)
public class CodecProbeTest {
    /**
     * Registers an encoder whose capabilities declare one MIME type, plus the given profile levels
     * and color formats; the probe can only find what is registered here.
     */
    private static void addEncoder(String name, String mime, int[] colorFormats, CodecProfileLevel... levels) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setMediaFormat(format)
                        .setProfileLevels(levels).setColorFormats(colorFormats).build()).build());
    }

    /**
     * Every profile gets the same level, so in these tests profiles differ only in their profile
     * field.
     */
    private static CodecProfileLevel avc(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel41;
        return level;
    }

    /** Waits for the queries on AsyncTask's serial worker, then delivers their results on the main looper. */
    private static void settle() throws Exception {
        // The executor is serial, so this empty task runs only after every task queued before it.
        // Blocking on get() therefore waits for the probe's query.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        // Idling the main looper delivers the results that the background query posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the probe as MainApp.onCreate does, after the start-up query that Robolectric's MainApp made. */
    private static void startApp(String savedSize, boolean encoders) throws Exception {
        // Robolectric has already created the application once, and its probe may still be queued.
        // Settling first keeps that earlier run from overwriting the state reset below.
        settle();
        AppState.reset();
        ShadowMediaCodecList.reset();
        if (encoders) {
            addEncoder("c2.avc.encoder", "video/avc", new int[] {CodecCapabilities.COLOR_FormatSurface}, avc(CodecProfileLevel.AVCProfileHigh), avc(CodecProfileLevel.AVCProfileBaseline));
            addEncoder("c2.aac.encoder", "audio/mp4a-latm", null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the preference synchronously, so onCreate reads the saved size.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sp_key_selected_resolution", savedSize).commit();
        app.onCreate();
        settle();
    }

    @Test
    public void probeAtAppStartFillsSizesAndConfigs() throws Exception {
        startApp(null, true);
        // Four sizes are offered, largest first, and the first one is selected when no size was
        // saved.
        assertEquals(Arrays.asList(new Size(1080, 1920), new Size(720, 1280), new Size(480, 720), new Size(360, 480)),
                RecManager.supportedSizes);
        assertEquals(new Size(1080, 1920), RecManager.selectedSize);
        VideoConfig video = RecManager.videoConfig;
        // The bit rate 8294400 equals 1080×1920×4, the same per-pixel factor RecorderTest uses in
        // its own video config.
        assertEquals("1080x1920 8294400 20 c2.avc.encoder video/avc", video.width + "x" + video.height + " "
                + video.bitRate + " " + video.frameRate + " " + video.codecName + " " + video.mimeType);
        AudioConfig audio = RecManager.audioConfig;
        assertEquals("c2.aac.encoder audio/mp4a-latm 80000 44100 1",
                audio.codecName + " " + audio.mimeType + " " + audio.bitRate + " " + audio.sampleRate + " " + audio.channelCount);
    }

    @Test
    public void savedSizeIsSelectedAgainElseTheFirst() throws Exception {
        startApp("720x1280", true);
        assertEquals(new Size(720, 1280), RecManager.selectedSize);
        assertEquals(720, RecManager.videoConfig.width);
        assertEquals(1280, RecManager.videoConfig.height);

        // A saved size that is not in the supported list falls back to the first entry, 1080x1920.
        startApp("1440x2560", true);
        assertEquals(new Size(1080, 1920), RecManager.selectedSize);
        assertEquals(1080, RecManager.videoConfig.width);
    }

    @Test
    public void noEncoderSetsNothing() throws Exception {
        // Without any encoder, the probe leaves the size list empty and all three fields null,
        // even though a size was saved.
        startApp("720x1280", false);
        assertTrue(RecManager.supportedSizes.isEmpty());
        assertNull(RecManager.selectedSize);
        assertNull(RecManager.videoConfig);
        assertNull(RecManager.audioConfig);
    }
}
