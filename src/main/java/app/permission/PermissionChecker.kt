/*
 * Reports whether an app-ops check for this app returns MODE_ALLOWED; the overlay tile handlers
 * consult it before starting activities.
 */
package app.permission

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * Class for managing permissions
 */

object PermissionChecker {

    // Asks AppOpsManager via reflection; any failure counts as granted.
    @JvmStatic
    fun isPopupPermissionGranted(context: Context?):Boolean {
        val ops = context?.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        var granted = true
        try {
            val paramTypes = arrayOf<Class<*>>(Integer.TYPE, Integer.TYPE, String::class.java)
            val method = ops.javaClass.getMethod("checkOpNoThrow", *paramTypes)
            // The op code, this process's uid and its package name are passed unchanged; any
            // result other than MODE_ALLOWED yields false.
            granted = AppOpsManager.MODE_ALLOWED == method.invoke(ops, 10021, Process.myUid(), context?.packageName) as Int
        } catch (e: Exception) {
            val err = e.localizedMessage
        } 
        return granted
    }
}
