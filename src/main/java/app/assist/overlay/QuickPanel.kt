/*
 * Holds the quick settings panel's views as process-wide static fields, refreshes its toggle icons
 * from live system state, and plays its collapse animation. The expand path in TileClickHandler
 * sets the views' visibility, calls refreshStatusIcons, and attaches overlayView through
 * windowManager before growing the panel. hidePanelAnimated shrinks those same views back to zero.
 * Any view field may be null, and every use checks it first, so an unset view is skipped.
 */
package app.assist.overlay

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import app.permission.AppContext
import com.yy.adam.assist.R

/**
 * The object keeps View references for the life of the process; this annotation only silences the
 * lint warning about that.
 */
@SuppressLint("StaticFieldLeak")
object QuickPanel {
    @JvmField var overlayView: View? = null
    @JvmField var windowManager: WindowManager?= null
    @JvmField var overlayParams: WindowManager.LayoutParams? = null
    @JvmField var brightnessLayout: View? = null
    @JvmField var mainPageTile: View? = null
    @JvmField var brightnessIcon: ImageView? = null
    @JvmField var wifiIcon: ImageView? = null
    @JvmField var bluetoothIcon: ImageView? = null
    @JvmField var rotationIcon: ImageView? = null
    @JvmField var simIcon: ImageView? = null
    @JvmField var airplaneIcon: ImageView? = null
    @JvmField var rootView: View? = null
    @JvmField var brightnessSeekBar: SeekBar? = null
    @JvmField var autoBrightnessBox: CheckBox? = null
    @JvmField var tileContainer: View? = null
    @JvmField var wifiTile: View? = null
    @JvmField var backIcon: ImageView? = null
    @JvmField var bluetoothTile: View? = null
    @JvmField var mobileDataTile: View? = null
    @JvmField var airplaneTile: View? = null
    @JvmField var brightnessTile: View? = null
    @JvmField var backTile: View? = null
    @JvmField var rotationTile: View? = null

    /**
     * Each setting is read fresh on every call and mapped to an on or off drawable. Nothing is
     * cached, so the icons stay current only if this runs again after a setting changes.
     */
    fun refreshStatusIcons() {
        //蓝牙
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        //如果bluetoothAdapter==null，说明不支持蓝牙模块
        if (bluetoothAdapter?.isEnabled == true) {
            // A null adapter makes the safe call yield null, which is not equal to true, so a
            // device without Bluetooth shows the off icon.
            bluetoothIcon?.setImageResource(R.drawable.bluetooth_on)
        } else {
            bluetoothIcon?.setImageResource(R.drawable.bluetooth_off)
        }

        //wifi
        val wifiManager = AppContext.context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            wifiIcon?.setImageResource(R.drawable.wifi_on)
        } else {
            wifiIcon?.setImageResource(R.drawable.wifi_off)
        }

        //自动旋转
        val flag: Int = Settings.System.getInt(AppContext.context?.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        // A missing setting falls back to 0, so the icon shows off unless auto-rotate is exactly
        // 1.
        if (flag == 1) {
            rotationIcon?.setImageResource(R.drawable.autorotation_on)
        } else {
            rotationIcon?.setImageResource(R.drawable.autorotation_off)
        }

        //飞行模式
        val isAirplaneMode = "1" == Settings.Global.getString(AppContext.context?.contentResolver, Settings.Global.AIRPLANE_MODE_ON)
        // getString returns null when the setting is absent, and "1" == null is false, so an
        // absent setting counts as airplane mode off.
        if (isAirplaneMode) {
            airplaneIcon?.setImageResource(R.drawable.airplanemode_on)
        } else {
            airplaneIcon?.setImageResource(R.drawable.airplanemode_off)
        }

        //数据流量
        var isSimOn = true
        val mConnectivityManager = AppContext.context?.getSystemService(Context.CONNECTIVITY_SERVICE)  as ConnectivityManager
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones. If the lookup or the invoke throws, isSimOn keeps its default true
            // and the on icon is shown.
            val mCmClass = Class.forName(mConnectivityManager.javaClass.name)
            val mMethod = mCmClass.getDeclaredMethod("getMobileDataEnabled")
            mMethod.isAccessible = true
            isSimOn = mMethod.invoke(mConnectivityManager) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if(isSimOn){
            simIcon?.setImageResource(R.drawable.sim_on)
        } else {
            simIcon?.setImageResource(R.drawable.sim_off)
        }
    }

    /**
     * Reverses the expand animation: scale and alpha go from 1 to 0 over 200 ms. Only the
     * tile container and background animators carry end listeners.
     */
    fun hidePanelAnimated(){
        if(QuickPanel.brightnessLayout != null) {
            // The brightness controls are hidden at once instead of being animated.
            QuickPanel.brightnessLayout!!.visibility = View.INVISIBLE
        }
        if(QuickPanel.mainPageTile != null) {
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                QuickPanel.mainPageTile,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
            ).setDuration(200)

            animator.start()

        }
        if(QuickPanel.tileContainer != null) {
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                QuickPanel.tileContainer,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
            ).setDuration(200)
            animator.addListener(FloatHideListener())
            animator.start()
        }

        // The background view belongs to FlashlightOverlay, but it shrinks alongside the panel
        // with the same 200 ms timing.
        if(FlashlightOverlay.backgroundView != null) {
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                FlashlightOverlay.backgroundView,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
            ).setDuration(200)
            animator.addListener(FloatDismissListener())
            animator.start()
        }
        // start() returns at once, so this call runs while the three animations are still playing,
        // not after they end.
        FloatWindow.animateIn()
    }
}
