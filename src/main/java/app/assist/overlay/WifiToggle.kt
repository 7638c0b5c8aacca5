/*
 * Toggles Wi-Fi each time it runs: it reads the current state from WifiManager, requests the
 * opposite state, sets QuickPanel's Wi-Fi icon to match and shows a toast naming the new state.
 */
package app.assist.overlay

import android.content.Context
import android.net.wifi.WifiManager
import android.widget.Toast

import app.permission.AppContext
import com.yy.adam.assist.R

object WifiToggle : Runnable {
    override fun run() {
        val wifiManager = AppContext.context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val message: Int
        if (wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = false
            QuickPanel.wifiIcon?.setImageResource(R.drawable.wifi_off)
            message = R.string.wifi_off
        } else {
            wifiManager.isWifiEnabled = true
            QuickPanel.wifiIcon?.setImageResource(R.drawable.wifi_on)
            message = R.string.wifi_on
        }
        Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show()
    }
}
