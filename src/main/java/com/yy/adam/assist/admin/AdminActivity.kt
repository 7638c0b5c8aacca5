/*
 * Asks the user to grant this app device-admin rights and, once they are granted, locks the screen
 * at once. onCreate starts the system add-admin screen with the receiver component and an
 * explanation text. The answer comes back to onActivityResult, which confirms the admin is active
 * before calling lockNow. A non-OK result shows a denial toast, and the activity finishes on every
 * path.
 */
package com.yy.adam.assist.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.permission.AppContext
import com.yy.adam.assist.R

class AdminActivity : AppCompatActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                REQUEST_CODE -> {
                    val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val adminReceiver = ComponentName(this@AdminActivity, AdminReceiver::class.java)
                    val active = devicePolicyManager.isAdminActive(adminReceiver)
                    // lockNow needs an active admin, so it is called only after isAdminActive
                    // confirms the receiver.
                    if (active)
                        devicePolicyManager.lockNow()
                }
            }
        } else {
            Toast.makeText(AppContext.context, R.string.user_denied, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the add-admin screen cannot be started, a not-supported toast is shown and the
        // activity ends without waiting for a result.
        try {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            val adminReceiver = ComponentName(this@AdminActivity, AdminReceiver::class.java)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver)
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.active_then_use_lock_screen))
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(AppContext.context, R.string.not_support, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        /**
         * Request code that ties the add-admin result back to onActivityResult.
         */
        private const val REQUEST_CODE = 456
    }
}
