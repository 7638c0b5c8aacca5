/*
 * Turns a tap on an overlay tile into an action chosen by the integer tileId, with one shared
 * handler per id kept in the companion object. Every branch logs a Flurry event first. Before
 * starting an activity, a branch checks PermissionChecker.isPopupPermissionGranted and shows a
 * toast when that returns false. Branch 3 is the expand counterpart of
 * QuickPanel.hidePanelAnimated: it swaps the flashlight tiles for the panel, refreshes its icons,
 * attaches its window and grows it from zero. An id outside 0 to 7 matches no branch, so the tap
 * does nothing.
 */
package app.assist.overlay

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.assist.overlay.FlashlightOverlay
import app.assist.overlay.FloatWindow
import app.assist.overlay.QuickPanel
import app.permission.AppContext
import app.permission.PermissionChecker
import app.recorder.RecManager
import com.flurry.android.FlurryAgent
import com.yy.adam.assist.MainActivity
import com.yy.adam.assist.R
import com.yy.adam.assist.admin.AdminActivity
import com.yy.adam.assist.admin.AdminReceiver
import com.yy.adam.assist.capture.ProjectionActivity

/**
 * tileId is fixed at construction, and one instance can be set as the listener on any number of
 * views.
 */
class TileClickHandler(val tileId: Int): View.OnClickListener {

    override fun onClick(v: View) {
        when(tileId) {
            //当点击lock_screen图标时，锁定屏幕
            0 -> {
                //flurry统计
                FlurryAgent.logEvent("lockScreen")
                //关闭悬浮球
                FlashlightOverlay.dismiss()

                // With a null context, the tap ends after the overlay is dismissed, and nothing is
                // locked or opened.
                val context = AppContext.context
                if (context != null) {
                    // lockNow is called only once AdminReceiver is an active device admin.
                    // Otherwise AdminActivity is opened instead, and the screen is not locked on
                    // this tap.
                    val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val componentName = ComponentName(context, AdminReceiver::class.java)
                    if (devicePolicyManager.isAdminActive(componentName)) { // 已经是admin
                        devicePolicyManager.lockNow()
                    } else { // 没是admin, 跳转到AdminActivity
                        if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                        val context = AppContext.context
                        if (context != null) {
                            val intent = Intent(context, AdminActivity::class.java)
                            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started
                            // from a context that is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                        } else {
                            Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            //当点击show_notification图标时，打开通知栏
            1 -> {
                //flurry统计
                FlurryAgent.logEvent("showNotification")
                //关闭悬浮球
                FlashlightOverlay.dismiss()
                try {
                    // The notification shade is opened through StatusBarManager by reflection. A
                    // missing service, class or method, or an exception from the call, lands in
                    // the catch and shows the not_support toast.
                    val statusBarService = AppContext.context?.getSystemService("statusbar")
                    val statusBarManager = Class.forName("android.app.StatusBarManager")
                    val expand = statusBarManager.getMethod("expandNotificationsPanel")
                    expand.invoke(statusBarService)
                }  catch (e:Exception){
                    e.printStackTrace()
                    Toast.makeText(AppContext.context, R.string.not_support, Toast.LENGTH_SHORT).show()
                }

            }
            //当点击back_home图标时，直接回到home屏
            2 -> {
                //flurry统计
                FlurryAgent.logEvent("backHome")
                //关闭悬浮球
                FlashlightOverlay.dismiss()

                if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_HOME)
                    // Assigning flags replaces any existing flags rather than adding to them,
                    // leaving only FLAG_ACTIVITY_NEW_TASK. An ACTION_MAIN intent with
                    // CATEGORY_HOME resolves to the home screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    AppContext.context?.startActivity(intent)
                } else {
                    Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show()
                }
            }
            //当点击device_panel图标时，显示其他快捷功能
            3 -> {
                //flurry统计
                FlurryAgent.logEvent("showDevicePanel")
                //隐藏锁屏按钮、手电筒按钮
                FlashlightOverlay.tileContainer?.visibility = View.GONE
                // GONE frees the flashlight tiles' layout space. brightnessLayout below uses
                // INVISIBLE instead, which hides it but keeps its space.
                FlashlightOverlay.mainPageTile?.visibility = View.GONE
                //显示亮度调节
                QuickPanel.tileContainer?.visibility = View.VISIBLE
                //显示panel的其他图标
                QuickPanel.mainPageTile?.visibility = View.VISIBLE
                //隐藏控制面板上的大图标
                QuickPanel.brightnessLayout?.visibility = View.INVISIBLE
                //刷新图标的显示状态
                QuickPanel.refreshStatusIcons()
                //悬浮层
                if (QuickPanel.overlayView?.windowToken == null) {
                    // windowToken is null only while the view is not attached to a window, so the
                    // overlay is added once and skipped on later taps. Adding an already attached
                    // view again would throw.
                    QuickPanel.windowManager?.addView(QuickPanel.overlayView, QuickPanel.overlayParams)
                }
                //panel的“展开”动画
                if(QuickPanel.mainPageTile != null) {
                    // Both expand animators run from 0 to 1 over 200 ms with no listener, the
                    // mirror of the 1 to 0 collapse in hidePanelAnimated.
                    val animator = ObjectAnimator.ofPropertyValuesHolder(
                        QuickPanel.mainPageTile,
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                    ).setDuration(200)
                    animator.start()
                }
                //亮度调节panel的展开动画
                if(QuickPanel.tileContainer != null) {
                    val animator = ObjectAnimator.ofPropertyValuesHolder(
                            QuickPanel.tileContainer,
                            PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                            PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                            PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                    ).setDuration(200)
                    animator.start()
                }
            }
            //当点击torch_on图标或者torch_off图标时，打开electric_torch
            4 -> {
                //flurry统计
                FlurryAgent.logEvent("onTorchPress")
                // Unlike the other branches, this one neither dismisses nor hides the overlay, so
                // the torch tile stays on screen.
                FlashlightOverlay.toggleTorch()
            }
            //当点击screenshot图标时，拍摄手机截屏
            5 -> {
                //flurry统计
                FlurryAgent.logEvent("screenShot")
                FlashlightOverlay.hideAndRemove()
                //关闭录屏activity
                val activity = RecManager.activityRef
                // activityRef may be null or may no longer yield an activity; only a live activity
                // is finished before the new capture starts.
                if (activity?.get() != null) {
                    activity.get()?.finish()
                }
                if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                    // The boolean is the only difference from branch 6, which passes true.
                    ProjectionActivity.start(AppContext.context, false)
                } else {
                    Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show()
                    // The overlay was already removed by hideAndRemove, so the denial path also
                    // calls FloatWindow.animateIn, which the dismiss-based branches do not.
                    FloatWindow.animateIn()
                }

            }
            //当点击screencast图标时，录制屏幕视频
            6 -> {
                //flurry统计
                FlurryAgent.logEvent("screenRecord")
                FlashlightOverlay.hideAndRemove()
                //关闭录屏activity
                val activity = RecManager.activityRef
                if (activity?.get() != null) {
                    activity.get()?.finish()
                }
                if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                    ProjectionActivity.start(AppContext.context, true)
                } else {
                    Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show()
                    FloatWindow.animateIn()
                }
            }
            //当点击main_bar图标时，启动主activity
            7 -> {
                //flurry统计
                FlurryAgent.logEvent("openMainPage")
                //关闭悬浮球
                FlashlightOverlay.dismiss()
                val context = AppContext.context
                if (context != null) {
                    // The permission is checked on the non-null local context, so a null context
                    // skips both the launch and the toast.
                    if (PermissionChecker.isPopupPermissionGranted(context)) {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } else {
                        Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Each id here matches the when branch of the same number, so changing a number changes
         * which action that tile runs.
         */
        val lockTile = TileClickHandler(0)
        val notificationTile = TileClickHandler(1)
        val homeTile = TileClickHandler(2)
        val panelTile = TileClickHandler(3)
        val torchTile = TileClickHandler(4)
        val screenshotTile = TileClickHandler(5)
        val recordTile = TileClickHandler(6)
        val mainTile = TileClickHandler(7)
    }
}
