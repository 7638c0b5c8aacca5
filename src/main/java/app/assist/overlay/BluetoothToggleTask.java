/*
 * Runnable that flips the Bluetooth adapter to the opposite of its current state, then updates
 * QuickPanel.bluetoothIcon and shows a toast naming the new state. A device without an adapter
 * gets only the not_support toast.
 */
package app.assist.overlay;

import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.yy.adam.assist.R;

import app.permission.AppContext;

public final class BluetoothToggleTask implements Runnable {
    public static final BluetoothToggleTask instance = new BluetoothToggleTask();

    @Override
    public final void run() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Set in both branches to the string for the state just requested.
        int resId;
        if (defaultAdapter == null) {
            // No Bluetooth radio on this device.
            Toast.makeText(AppContext.context, R.string.not_support, Toast.LENGTH_SHORT).show();
            return;
        }
        // enable() and disable() only start the change, so the icon and toast report the requested
        // state before the radio has finished switching.
        if (defaultAdapter.isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
            ImageView imageView = QuickPanel.bluetoothIcon;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.bluetooth_off);
            }
            resId = R.string.bluetooth_off;
        } else {
            BluetoothAdapter.getDefaultAdapter().enable();
            ImageView imageView2 = QuickPanel.bluetoothIcon;
            if (imageView2 != null) {
                imageView2.setImageResource(R.drawable.bluetooth_on);
            }
            resId = R.string.bluetooth_on;
        }
        Toast.makeText(AppContext.context, resId, Toast.LENGTH_SHORT).show();
    }
}
