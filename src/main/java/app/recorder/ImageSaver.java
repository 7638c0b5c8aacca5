/*
 * Turns one frame from a screen-capture ImageReader into a JPEG file, then passes the file to the
 * media scanner and an image viewer. The activity's imageTaken flag limits this to a single run.
 * savedUri is read only after the activity has created the output stream for the file name.
 * Whether or not saving succeeds, the finally block releases the stream, bitmap and image, shows
 * the floating window again and stops the projection.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.assist.overlay.FloatWindow;

import com.yy.adam.assist.capture.ProjectionActivity;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageSaver implements ImageReader.OnImageAvailableListener {

    public final ProjectionActivity activity;

    public ImageSaver(final ProjectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImageAvailable(final ImageReader reader) {
        // One-shot guard: this class never clears imageTaken, so any later frames are dropped.
        if (this.activity.imageTaken) return;
        this.activity.imageTaken = true;
        Image image = null;
        Bitmap temp = null;
        OutputStream out = null;
        try {
            // acquireLatestImage returns null when no frame is queued; nothing is saved then, but
            // cleanup still runs.
            image = reader != null ? reader.acquireLatestImage() : null;
            if (image != null) {
                final Image.Plane[] planes = image.getPlanes();
                final Image.Plane plane = planes[0];
                Intrinsics.checkNotNullExpressionValue(plane, "planes[0]");
                final ByteBuffer buffer = plane.getBuffer();
                final Image.Plane plane1 = planes[0];
                Intrinsics.checkNotNullExpressionValue(plane1, "planes[0]");
                final int pixelStride = plane1.getPixelStride();
                final Image.Plane plane2 = planes[0];
                Intrinsics.checkNotNullExpressionValue(plane2, "planes[0]");
                // Rows may be padded, so the bitmap is widened by the padding in pixels
                final int rowPadding = plane2.getRowStride() - pixelStride * FloatWindow.screenWidth;
                // With screenWidth 1080, pixelStride 4 and rowStride 4352, rowPadding is 32 bytes
                // and paddingPixels is 8. The bitmap is then 1088 pixels wide, so
                // copyPixelsFromBuffer reads whole padded rows, and the JPEG keeps those extra
                // columns.
                final int paddingPixels = rowPadding / pixelStride;
                final int image_w = FloatWindow.screenWidth + paddingPixels;
                temp = Bitmap.createBitmap(image_w, FloatWindow.screenHeight, Bitmap.Config.ARGB_8888);
                if (temp != null) temp.copyPixelsFromBuffer(buffer);

                final Date now = new Date();
                @SuppressLint("SimpleDateFormat") String dateText = new SimpleDateFormat("yyyyMMdd_HHmmss").format(now);
                final String name = "Assistive_shot_" + dateText + ".jpg";
                out = ProjectionActivity.createOutputStream(this.activity, name);
                if (temp != null) temp.compress(Bitmap.CompressFormat.JPEG, 100, out);

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).addCategory(Intent.CATEGORY_DEFAULT).setData(this.activity.savedUri);
                this.activity.sendBroadcast(intent);

                final Uri uri;
                // From Android Q the URI set on the activity is opened directly. Older versions
                // build a content URI for the file in saveDirectory through the FileProvider
                // authority, package name plus ".provider".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    uri = this.activity.savedUri;
                else {
                    final String path = this.activity.saveDirectory + File.separator + name;
                    final File file = new File(path);
                    uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".provider", file);
                }
                ProjectionActivity.openImage(this.activity, uri);
                // Cleared once the image is opened, so the next capture does not start with this
                // URI.
                this.activity.savedUri = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (temp != null) temp.recycle();
            if (image != null) image.close();
            // Runs on every outcome, so the floating window comes back and projection ends even
            // after an exception.
            FloatWindow.INSTANCE.animateIn();
            ProjectionActivity.stopProjection(this.activity);
        }
    }


}
