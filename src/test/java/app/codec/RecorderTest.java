/*
 * Runs Recorder on its own HandlerThread, the same way ProjectionActivity does, and watches its
 * outcome through RecorderListener. Every onError call is stored in reported, including null,
 * which a run that ends normally passes. The tests compare what was reported, the recording flag,
 * and the size of the output file.
 */
package app.codec;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds each value passed to onError in call order, so a null entry records a run that
     * finished without error.
     */
    final List<Throwable> reported = new ArrayList<>();
    /**
     * The bit rate is width × height × 4, so 720×1280×4 = 3686400.
     */
    final VideoConfig video = new VideoConfig(720, 1280, 720 * 1280 * 4, 20, 1, "test.avc.encoder", "video/avc", null);
    final AudioConfig audio = new AudioConfig("test.aac.encoder", "audio/mp4a-latm", 80000, 44100, 1, 1);
    final Recorder.RecorderListener listener = new Recorder.RecorderListener() {
        @Override public void onStart() { }
        @Override public void onProgress(long presentationTimeUs) { }
        @Override public void onError(Throwable error) { reported.add(error); }
    };

    /** Started on its thread as ProjectionActivity does, then drained once. */
    Recorder start(AudioConfig audioConfig, String path) {
        // The third constructor argument is passed as null throughout these tests.
        Recorder recorder = new Recorder(video, audioConfig, null, path);
        recorder.callback = listener;
        recorder.handlerThread = new HandlerThread("ScreenRecorder");
        recorder.handlerThread.start();
        recorder.handler = recorder.new RecorderHandler(recorder.handlerThread.getLooper());
        // Message 0 sent to the handler starts the recording on that thread. Idling the thread's
        // looper runs it, and the extra 10 ms lets delayed steps run once.
        recorder.handler.sendEmptyMessage(0);
        shadowOf(recorder.handlerThread.getLooper()).idle();
        shadowOf(recorder.handlerThread.getLooper()).idleFor(Duration.ofMillis(10));
        return recorder;
    }

    @Test
    public void microphoneIsMuxedOnlyWithAnAudioConfig() throws Exception {
        File withAudio = folder.newFile(), videoOnly = folder.newFile();
        Recorder recorder = start(audio, withAudio.getPath());
        // Recording is reported as running only after the handler has processed the start message.
        assertTrue(recorder.recording.get());
        recorder.stopRecording(false);
        start(null, videoOnly.getPath()).stopRecording(false);
        // Both finished (null error); the surface encoder gets no frames here, the microphone one buffer.
        assertEquals(Arrays.asList(null, null), reported);
        assertEquals(512, withAudio.length());
        assertEquals(0, videoOnly.length());
    }

    @Test
    public void failuresAreReportedThroughTheCallback() throws Exception {
        // The parent directory does not exist, so opening the output file fails. The failure is
        // reported through the callback and recording stays false.
        Recorder unwritable = start(audio, folder.getRoot() + "/missing/out.mp4");
        // The main looper is idled so that anything the failed start posted there has run before
        // the flag is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(unwritable.recording.get());
        // Stopped before it started, twice: reported once.
        Recorder unstarted = new Recorder(video, audio, null, folder.newFile().getPath());
        unstarted.callback = listener;
        unstarted.stopRecording(false);
        unstarted.stopRecording(false);
        assertEquals(2, reported.size());
        assertTrue(reported.get(0) instanceof FileNotFoundException);
        assertTrue(reported.get(1) instanceof IllegalStateException);
    }
}
