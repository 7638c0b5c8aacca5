/*
 * Immutable video settings that Recorder.start copies into the encoder's MediaFormat; codecName
 * selects the encoder through createByCodecName.
 */
package app.codec;

import android.media.MediaCodecInfo;

/**
 * The video encoder settings of a recording; codecProfileLevel may be null for the codec's default.
 */
public final class VideoConfig {
    public final int width;
    public final int height;
    public final int bitRate;
    public final int frameRate;
    /**
     * Written as KEY_I_FRAME_INTERVAL, which MediaFormat reads as seconds between key frames.
     */
    public final int iFrameInterval;
    public final String codecName;
    public final String mimeType;
    /**
     * When set, its profile and level are written together; one cannot be given without the other.
     */
    public final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    public VideoConfig(int width, int height, int bitRate, int frameRate, int iFrameInterval, String codecName, String mimeType,
                       MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }
}
