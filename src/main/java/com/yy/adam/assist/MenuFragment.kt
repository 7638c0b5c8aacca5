/*
 * Shows a menu of three entries and routes their clicks. Uninstall asks for confirmation when this
 * app is an active device admin, and otherwise opens the system uninstall screen directly. Rate
 * and update both open the app's store listing. isAdminActive fills the lateinit
 * devicePolicyManager and adminComponent fields, so it has to run before anything reads them;
 * uninstall calls it itself before removing the admin.
 */
package com.yy.adam.assist

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.ui.MenuClickListener
import com.yy.adam.assist.admin.AdminReceiver

class MenuFragment : Fragment(), View.OnClickListener {
    var uninstallView: View? = null
    var rateView: View? = null
    var updateView: View? = null

    lateinit var devicePolicyManager: DevicePolicyManager
    lateinit var adminComponent: ComponentName

    /**
     * Dispatches on the view id; a null view or any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.id_uninstall -> {
                // When admin is active, the positive button's listener gets this fragment. The
                // dialog is skipped entirely if the fragment is detached and activity is null.
                if (isAdminActive()) {
                    activity?.let {
                        val dialog = AlertDialog.Builder(it)
                                .setMessage(R.string.uninstall_confirm)
                                .setPositiveButton(R.string.deactive_and_uninstall, MenuClickListener(this))
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                        dialog.show()
                    }
                } else uninstall()
            }
            R.id.id_rate, R.id.id_update -> activity?.openStore()
        }
    }

    /**
     * Tries the market: scheme first. If no installed app handles it and ActivityNotFoundException
     * is thrown, it falls back to the store's web page for the same package id.
     */
    private fun FragmentActivity.openStore() {
        val packageName = packageName
        try {
            val uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                if (this@openStore !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (anf: ActivityNotFoundException) {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                if (this@openStore !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_menu, container, false)
        // findViewById returns null when an id is absent from the layout, hence the safe calls
        // below.
        uninstallView = root.findViewById(R.id.id_uninstall)
        rateView = root.findViewById(R.id.id_rate)
        updateView = root.findViewById(R.id.id_update)

        uninstallView?.setOnClickListener(this)
        rateView?.setOnClickListener(this)
        updateView?.setOnClickListener(this)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * As a side effect, this assigns devicePolicyManager and adminComponent on every call. When
     * the fragment is detached, it returns false and assigns nothing.
     */
    fun isAdminActive(): Boolean {
        return activity?.let {
            devicePolicyManager = it.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            adminComponent = ComponentName(it, AdminReceiver::class.java)
            devicePolicyManager.isAdminActive(adminComponent)
        } ?: false
    }

    fun uninstall() {
        context?.let {
            // The active admin is removed before the uninstall prompt opens, because Android will
            // not uninstall an app that is still an active device admin.
            if (isAdminActive()) adminComponent?.let { devicePolicyManager.removeActiveAdmin(it) }
            // A package: URI for this app with ACTION_DELETE opens the system uninstall prompt.
            val packageUri = Uri.fromParts("package", it.packageName, null)
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageUri)
            it.startActivity(uninstallIntent)
        }
    }

    companion object {
        @JvmStatic
        fun removeAdminAndUninstall(fragment: MenuFragment) {
            fragment.uninstall()
        }
    }
}
