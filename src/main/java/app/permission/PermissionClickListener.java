package app.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

/**
 * The "grant" button of the background-popup prompt: opens this app's page in the system settings,
 * where that permission is granted.
 */
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final FragmentActivity activity;

    public PermissionClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
    }
}
