/*
 * Takes the first codec reported by a codec query, stores it in RecManager.audioCodecInfo, and
 * builds the shared AudioConfig from it. A null or empty codec array leaves both fields unchanged.
 */
package app.recorder;

import android.media.MediaCodecInfo;

import app.codec.AudioConfig;
import app.codec.CodecQuery;

public final class AudioCodecSelector implements CodecQuery.CodecListener {

    @Override
    public void onCodecInfosAvailable(final MediaCodecInfo[] codecs) {
        if (codecs != null && codecs.length > 0) {
            final MediaCodecInfo codec = codecs[0];
            RecManager.audioCodecInfo = codec;
            final MediaCodecInfo audioCodecInfo = RecManager.audioCodecInfo;
            if (audioCodecInfo != null) {
                RecManager.audioConfig = new AudioConfig(audioCodecInfo.getName(), "audio/mp4a-latm", 80000, 44100, 1, 1);
            }
        }
    }
}
