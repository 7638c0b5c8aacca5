/*
 * The recording thread runs start once and then drains every 10 ms, feeding one microphone read
 * into the audio encoder and moving what both encoders produced into the muxer, whose start waits
 * for every track. stopRecording ends that thread first. Unless told to stop immediately, it then
 * signals end of stream and drains for up to half a second. It then stops the muxer and reports
 * once through the callback. An error on the recording thread sets the stop flag and hands the
 * same shutdown to the main looper; release frees every resource and ends stopRecording.
 */
package app.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.permission.AppContext;

/**
 * Records what the virtual display shows into an MP4: an H.264 encoder draws from the display
 * through its input surface, an AAC encoder is fed from the microphone when there is an AudioConfig,
 * and a MediaMuxer writes both to the path or the Uri. The caller starts it by sending message 0
 * to a RecorderHandler on handlerThread.
 */
public final class Recorder {
    /**
     * onStart runs on the recording thread, onProgress runs wherever drainEncoder runs, including
     * stopRecording's final drain, and onError runs once at the end of stopRecording.
     */
    public interface RecorderListener {
        void onStart();

        void onProgress(long presentationTimeUs);

        // A null error means the file was finished.
        void onError(Throwable error);
    }

    private static final int MSG_START = 0;
    private static final int MSG_DRAIN = 1;
    /**
     * Used both as the dequeue timeout in microseconds and, divided by 1000, as the 10 ms gap
     * between drain messages.
     */
    private static final long TIMEOUT_US = 10000L;
    /**
     * Half a second in nanoseconds, the longest stopRecording waits for both encoders to report
     * end of stream.
     */
    private static final long END_OF_STREAM_WAIT_NS = 500000000L;

    /**
     * Set from either thread to make queued messages return at once; nothing here clears it, so a
     * stopped Recorder cannot be restarted.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * True from the end of start until release.
     */
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public RecorderListener callback;
    public HandlerThread handlerThread;
    public Handler handler;

    private final VideoConfig videoConfig;
    private final AudioConfig audioConfig;
    private final VirtualDisplay virtualDisplay;
    private final Uri outputUri;
    private final String outputPath;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    private AudioRecord audioRecord;
    private MediaMuxer muxer;
    private ParcelFileDescriptor outputDescriptor;
    /**
     * Stays -1 until the encoder's format-changed event adds the track to the muxer.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * True only between muxer.start and release; stopRecording treats false as a recording whose
     * streams never began.
     */
    private boolean muxerStarted;
    /**
     * The first failure wins: later exceptions in stopRecording are kept only when this is still
     * null.
     */
    private Throwable error;
    /**
     * Makes a second stopRecording call return without doing anything.
     */
    private boolean stopped;

    public Recorder(VideoConfig videoConfig, AudioConfig audioConfig, VirtualDisplay virtualDisplay, Uri outputUri) {
        this(videoConfig, audioConfig, virtualDisplay, outputUri, null);
    }

    public Recorder(VideoConfig videoConfig, AudioConfig audioConfig, VirtualDisplay virtualDisplay, String outputPath) {
        this(videoConfig, audioConfig, virtualDisplay, null, outputPath);
    }

    /**
     * The public constructors set exactly one of outputUri and outputPath; start uses the Uri when
     * it is set.
     */
    private Recorder(VideoConfig videoConfig, AudioConfig audioConfig, VirtualDisplay virtualDisplay, Uri outputUri, String outputPath) {
        this.videoConfig = videoConfig;
        this.audioConfig = audioConfig;
        this.virtualDisplay = virtualDisplay;
        this.outputUri = outputUri;
        this.outputPath = outputPath;
    }

    public final class RecorderHandler extends Handler {
        public RecorderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once a stop is requested, any queued message is dropped; with no new post, the loop
            // ends.
            if (stopRequested.get()) return;
            try {
                if (msg.what == MSG_START) {
                    start();
                } else {
                    drain();
                }
                // Each handled message schedules the next drain, so start and every drain form a
                // loop paced at 10 ms until the stop flag is seen.
                sendEmptyMessageDelayed(MSG_DRAIN, TIMEOUT_US / 1000);
            } catch (Exception e) {
                // Stored before the flag is set so stopRecording reports this exception rather
                // than a later one.
                error = e;
                stopRequested.set(true);
                // Finished on the main thread, where a stop from the user reports too.
                new Handler(Looper.getMainLooper()).post(() -> stopRecording(true));
            }
        }
    }

    private void start() throws IOException {
        MediaFormat videoFormat = MediaFormat.createVideoFormat(videoConfig.mimeType, videoConfig.width, videoConfig.height);
        // Surface input means frames arrive from the virtual display rather than from queued
        // buffers, so only drainEncoder touches this codec's buffers.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.frameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.iFrameInterval);
        if (videoConfig.codecProfileLevel != null) {
            videoFormat.setInteger(MediaFormat.KEY_PROFILE, videoConfig.codecProfileLevel.profile);
            videoFormat.setInteger(MediaFormat.KEY_LEVEL, videoConfig.codecProfileLevel.level);
        }
        videoEncoder = MediaCodec.createByCodecName(videoConfig.codecName);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start, as MediaCodec requires.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();
        // Pointing the display at the encoder's surface is what makes video frames reach the
        // encoder.
        if (virtualDisplay != null) virtualDisplay.setSurface(inputSurface);

        if (audioConfig != null) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(audioConfig.mimeType, audioConfig.sampleRate, audioConfig.channelCount);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, audioConfig.profile);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.bitRate);
            audioEncoder = MediaCodec.createByCodecName(audioConfig.codecName);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
            int channels = audioConfig.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            int minBufferSize = AudioRecord.getMinBufferSize(audioConfig.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer is twice the minimum the platform reports for this rate and
            // channel layout.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioConfig.sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
            audioRecord.startRecording();
        }

        // The content Uri is opened read-write and kept in outputDescriptor so release can close
        // it after the muxer.
        if (outputUri != null) {
            outputDescriptor = AppContext.context.getContentResolver().openFileDescriptor(outputUri, "rw");
            muxer = new MediaMuxer(outputDescriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // The muxer exists but is not started yet; drainEncoder starts it once the encoders report
        // their formats.
        recording.set(true);
        if (callback != null) callback.onStart();
    }

    private void drain() {
        // Audio is fed before both encoders are drained, so each 10 ms pass moves at most one
        // microphone read into the codec.
        if (audioEncoder != null) feedAudio(false);
        // The end-of-stream result is ignored here; it only matters during stopRecording.
        drainEncoder(videoEncoder, true);
        if (audioEncoder != null) drainEncoder(audioEncoder, false);
    }

    // Moves one buffer of microphone samples into the audio encoder, or marks its end of stream.
    private void feedAudio(boolean endOfStream) {
        int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
        // If no input buffer frees up within 10 ms, this pass skips audio and the next pass tries
        // again.
        if (index < 0) return;
        ByteBuffer buffer = audioEncoder.getInputBuffer(index);
        // At end of stream, or with a missing buffer, an empty buffer is queued; a negative read
        // result (an error code) is clamped to 0 so the queued size stays valid.
        int read = endOfStream || buffer == null ? 0 : Math.max(0, audioRecord.read(buffer, buffer.remaining()));
        // Microseconds on the monotonic clock that also stamps the display's frames.
        long presentationTimeUs = System.nanoTime() / 1000L;
        audioEncoder.queueInputBuffer(index, 0, read, presentationTimeUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    // Writes what the encoder has ready; true once it gave its end of stream.
    private boolean drainEncoder(MediaCodec encoder, boolean video) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            // Each encoder reports its format once, before its first data, and only then can its
            // track be added.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                } else {
                    audioTrack = muxer.addTrack(encoder.getOutputFormat());
                }
                // The muxer starts once every stream has its track.
                if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
                    // Example: with audio, a video format arriving first gives videoTrack 0 while
                    // audioTrack is still -1, so the start waits for the audio format; without an
                    // audio encoder, video alone starts it.
                    muxer.start();
                    muxerStarted = true;
                }
                continue;
            }
            // INFO_TRY_AGAIN_LATER and other negative codes end this pass without end of stream.
            if (index < 0) return false;
            ByteBuffer data = encoder.getOutputBuffer(index);
            // Codec-config buffers are skipped because the format given to addTrack already
            // carries that data.
            boolean configData = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Samples that come before the muxer starts are dropped.
            if (muxerStarted && !configData && bufferInfo.size > 0 && data != null) {
                // Position and limit frame the buffer to exactly this sample's bytes.
                data.position(bufferInfo.offset);
                data.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(video ? videoTrack : audioTrack, data, bufferInfo);
                // Progress reports the video timestamp in microseconds; audio never triggers it.
                if (video && callback != null) callback.onProgress(bufferInfo.presentationTimeUs);
            }
            // Every dequeued buffer goes back to the encoder, written or dropped; false because
            // output goes to the muxer, not a surface.
            encoder.releaseOutputBuffer(index, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
    }

    /**
     * Ends the streams and finishes the file, then reports through the callback. With immediately
     * set, as after an encoder error, what was written is finished without waiting for the
     * encoders' end of stream.
     */
    public void stopRecording(boolean immediately) {
        if (stopped) return;
        stopped = true;
        stopRequested.set(true);
        quitThread();
        try {
            // A graceful stop asks both encoders to finish so their last samples reach the muxer;
            // immediately skips this, as after an error.
            if (!immediately && videoEncoder != null) {
                videoEncoder.signalEndOfInputStream();
                // If no input buffer is free within 10 ms, no end-of-stream flag is sent, and the
                // audio side waits until the deadline.
                if (audioEncoder != null) feedAudio(true);
                // A display that draws nothing gives no end of stream, so the wait is bounded.
                long deadline = System.nanoTime() + END_OF_STREAM_WAIT_NS;
                boolean videoEnded = false;
                boolean audioEnded = audioEncoder == null;
                // A stream that has ended is not drained again; the loop exits when both have
                // ended or half a second has passed.
                while (!(videoEnded && audioEnded) && System.nanoTime() < deadline) {
                    if (!videoEnded) videoEnded = drainEncoder(videoEncoder, true);
                    if (!audioEnded) audioEnded = drainEncoder(audioEncoder, false);
                }
            }
            // Without a started muxer there is no playable file, so the stop becomes an error for
            // the callback.
            if (muxerStarted) {
                muxer.stop();
            } else if (error == null) {
                error = new IllegalStateException("The recording stopped before its streams started");
            }
        } catch (Exception e) {
            // An exception while finishing counts only if nothing failed earlier.
            if (error == null) error = e;
        }
        // Read before release so the callback runs last, after every resource is freed.
        Throwable result = error;
        release();
        // Because of the stopped guard, this runs at most once per Recorder.
        if (callback != null) callback.onError(result);
    }

    /**
     * Frees the codecs, the microphone, the muxer, the surface and the thread.
     */
    public void release() {
        // Each release step checks for null and the fields are nulled at the end, so a second call
        // only repeats the flag and display steps.
        stopRequested.set(true);
        quitThread();
        recording.set(false);
        muxerStarted = false;
        // The display is detached before the surface it draws into is released below.
        if (virtualDisplay != null) virtualDisplay.setSurface(null);
        // The fields below are nulled whether or not a release step throws.
        try {
            if (videoEncoder != null) videoEncoder.release();
            if (audioEncoder != null) audioEncoder.release();
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (inputSurface != null) inputSurface.release();
            if (muxer != null) muxer.release();
            if (outputDescriptor != null) outputDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoEncoder = null;
        audioEncoder = null;
        audioRecord = null;
        inputSurface = null;
        muxer = null;
        outputDescriptor = null;
    }

    // Lets the recording thread finish its message, then waits for it unless this is that thread.
    private void quitThread() {
        HandlerThread thread = handlerThread;
        if (thread == null) return;
        thread.quitSafely();
        // A thread cannot join itself; on the recording thread the looper quits after the current
        // message instead.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers further up the stack.
                Thread.currentThread().interrupt();
            }
        }
    }
}
