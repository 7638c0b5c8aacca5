/*
 * Lists the device's encoders that accept a given MIME type. query starts an AsyncTask whose
 * background step scans the regular codec list. Its result step runs on the main thread and passes
 * the array to the listener. Each query runs a new task, and the listener may receive an empty
 * array.
 */
package app.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the encoders for a MIME type off the main thread and hands them to a listener on it.
 */
public final class CodecQuery {
    public interface CodecListener {
        void onCodecInfosAvailable(MediaCodecInfo[] codecs);
    }

    private CodecQuery() {
    }

    public static void query(String mime, CodecListener listener) {
        new QueryTask(listener).execute(mime);
    }

    @SuppressWarnings("deprecation")
    private static final class QueryTask extends AsyncTask<String, Void, MediaCodecInfo[]> {
        private final CodecListener listener;

        QueryTask(CodecListener listener) {
            this.listener = listener;
        }

        @Override
        protected MediaCodecInfo[] doInBackground(String... mimes) {
            List<MediaCodecInfo> encoders = new ArrayList<>();
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    // Only the first argument is matched, ignoring case; break keeps a codec that
                    // lists the type twice from being added twice.
                    if (type.equalsIgnoreCase(mimes[0])) {
                        encoders.add(info);
                        break;
                    }
                }
            }
            return encoders.toArray(new MediaCodecInfo[0]);
        }

        @Override
        protected void onPostExecute(MediaCodecInfo[] codecs) {
            listener.onCodecInfosAvailable(codecs);
        }
    }
}
