/*
 * Short-lived activity that toggles the flashlight overlay's torch and asks for camera permission
 * first when it is missing. If permission is already held, onCreate toggles and finishes at once.
 * Otherwise the permission result decides: it toggles on grant, shows a denial toast otherwise,
 * and finishes either way.
 */
package com.yy.adam.assist.torch;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.assist.overlay.FlashlightOverlay;
import app.permission.AppContext;

import com.yy.adam.assist.R;

import kotlin.jvm.internal.Intrinsics;

public final class CameraActivity extends AppCompatActivity {

    /**
     * Tags this activity's camera request, so results carrying other request codes are ignored.
     */
    static final int CAMERA_REQUEST_CODE = 45;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is already held no request is made: the torch is toggled at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        else {
            FlashlightOverlay.INSTANCE.toggleTorch();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, as when the request is interrupted, skips both the toggle and the
        // toast.
        if (CAMERA_REQUEST_CODE == requestCode && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                FlashlightOverlay.INSTANCE.toggleTorch();
            else Toast.makeText(AppContext.context, R.string.user_denied, Toast.LENGTH_SHORT).show();
        }
        // Runs for every result, so the activity closes once the permission dialog is answered.
        finish();
    }
}
