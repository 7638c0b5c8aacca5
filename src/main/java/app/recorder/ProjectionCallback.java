/*
 * Receives recorder callbacks for a ProjectionActivity; it ignores start and progress, and treats
 * onError as the completion signal. A non-null throwable shows a toast and logs the stack trace,
 * while null asks the media scanner to index the activity's pendingUri.
 */
package app.recorder;

import android.content.Intent;
import android.widget.Toast;

import app.codec.Recorder;
import app.permission.AppContext;

import com.yy.adam.assist.capture.ProjectionActivity;

public final class ProjectionCallback implements Recorder.RecorderListener {

    public final ProjectionActivity activity;

    public ProjectionCallback(final ProjectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(final long complition) {

    }

    @Override
    public void onError(final Throwable remark) {
        // A null throwable counts as a normal finish, not an error.
        if (remark != null) {
            posToast();
            remark.printStackTrace();
        } else {
            // No error: let the media scanner pick up the recorded file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).addCategory(Intent.CATEGORY_DEFAULT).setData(this.activity.pendingUri);
            this.activity.sendBroadcast(intent);
        }
    }

    private void posToast() {
        Toast.makeText(AppContext.context, "Recorder error ! See logcat for more details", Toast.LENGTH_SHORT).show();
    }
}
