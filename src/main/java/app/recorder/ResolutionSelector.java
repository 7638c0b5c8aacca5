/*
 * Uses the first codec from a codec query as the video encoder and probes it for a fixed ladder of
 * portrait AVC sizes at 20 frames per second. The supported sizes are appended to
 * RecManager.supportedSizes from largest to smallest. It then picks the size saved in preferences,
 * or else the first supported one, and asks RecManager to build the video config. That config uses
 * the screen size when no size was picked.
 */
package app.recorder;

import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.preference.PreferenceManager;
import android.util.Size;

import app.codec.CodecQuery;
import app.permission.AppContext;

import kotlin.jvm.internal.Intrinsics;

public final class ResolutionSelector implements CodecQuery.CodecListener {

    @Override
    public void onCodecInfosAvailable(final MediaCodecInfo[] codecs) {
        if (codecs == null || codecs.length <= 0) return;
        final MediaCodecInfo codec = codecs[0];
        RecManager.videoCodecInfo = codec;
        final MediaCodecInfo videoCodec = RecManager.videoCodecInfo;
        final MediaCodecInfo.CodecCapabilities capabilities = videoCodec != null ? videoCodec.getCapabilitiesForType("video/avc") : null;
        final MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities != null ? capabilities.getVideoCapabilities() : null;
        if (videoCapabilities != null) {
            // Width comes before height, so each Size prints as width x height, for example
            // 1080x1920.
            if (videoCapabilities.areSizeAndRateSupported(2160, 3840, 20.0)) RecManager.supportedSizes.add(new Size(2160, 3840));
            if (videoCapabilities.areSizeAndRateSupported(1080, 1920, 20.0)) RecManager.supportedSizes.add(new Size(1080, 1920));
            if (videoCapabilities.areSizeAndRateSupported(720, 1280, 20.0)) RecManager.supportedSizes.add(new Size(720, 1280));
            if (videoCapabilities.areSizeAndRateSupported(480, 720, 20.0)) RecManager.supportedSizes.add(new Size(480, 720));
            if (videoCapabilities.areSizeAndRateSupported(360, 480, 20.0)) RecManager.supportedSizes.add(new Size(360, 480));
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        final String prefRes = pref.getString("sp_key_selected_resolution", null);
        boolean found = false;
        if (prefRes != null && RecManager.supportedSizes.size() > 0) {

            for (Size size : RecManager.supportedSizes) {
                // The stored preference is compared with Size.toString, so a value such as
                // 720x1280 matches only that exact text.
                if (Intrinsics.areEqual(prefRes, size.toString())) {
                    RecManager.selectedSize = size;
                    found = true;
                    break;
                }
            }
        }
        // Fall back to the first supported size when no saved one matches
        if (!found && RecManager.supportedSizes.size() > 0) {
            RecManager.selectedSize = RecManager.supportedSizes.get(0);
        }
        RecManager.INSTANCE.configureVideo();
    }
}
