/*
 * Builds and shows a floating button window over other apps, and on first creation also inflates
 * and wires two full-screen menu overlays kept in FlashlightOverlay and QuickPanel. show() checks
 * isShowing(), then calls createViews(), which inflates each view once, reads screen metrics and
 * fills window parameters, and then adds the button to the window manager and starts
 * AssistiveService. Each call to resetHideTimer(), made by show(), resetIcon() and animateIn(),
 * posts message 1 so fadeHandler dims the button to alpha 0.3 after 4 seconds; fadeIn(),
 * resetIcon() and animateIn() bring it back to full alpha. All state lives in mutable static
 * fields, so createViews() must run before anything reads the views or params.
 */
package app.assist.overlay

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import app.assist.overlay.FlashlightOverlay as flashlightOverlay
import app.permission.AppContext
import com.yy.adam.assist.R
import com.yy.adam.assist.core.AssistiveService

/**
 * Views, the window manager and the params are held in fields of a singleton, so they outlive any
 * one caller and are reused across show() calls; the lint warning about holding views statically
 * is suppressed for that.
 */
@SuppressLint("StaticFieldLeak")
object FloatWindow {
    @JvmField var overlayView: View? = null
    @JvmField var iconView: ImageView? = null
    @JvmField var windowManager: WindowManager? = null
    @JvmField var layoutParams: WindowManager.LayoutParams? = null

    @JvmField var dragging = false
    @JvmField var recording = false
    @JvmField var touchX = 0f
    @JvmField var touchY = 0f
    @JvmField var downX = 0f
    @JvmField var downY = 0f
    /**
     * Filled by updateScreenMetrics(); screenWidth and screenHeight then set the button's starting
     * position in createViews().
     */
    @JvmField var statusBarHeight = 0
    @JvmField var screenWidth = 0
    @JvmField var screenHeight = 0
    @JvmField var screenDensityDpi = 0

    /**
     * Converts 50 dp to pixels, adding 0.5 so the truncating toInt() rounds to nearest: at density
     * 2.75, 50 × 2.75 + 0.5 = 138. It is evaluated once, when the object initializes, and falls
     * back to 50 raw pixels if there is no context yet.
     */
    @JvmField val sizePx = AppContext.context?.let { context ->
        val resources = context.resources
        (50.0f * resources.displayMetrics.density + 0.5f).toInt()
    } ?: 50

    // Dims the floating button once it has stayed idle.
    @SuppressLint("HandlerLeak")
    @JvmField var fadeHandler: Handler? = object : Handler() {
        // Acts only on message 1 and only when the button is at full alpha (within 0.01 of 1.0),
        // fading it to 0.3 over 200 ms; a view already dimmed is left alone, so a repeated message
        // never restarts the fade. The no-argument Handler binds to the looper of the thread that
        // first initializes FloatWindow, so this runs on that thread.
        override fun handleMessage(msg: Message) {
            if (msg.what == 1 && overlayView != null) {
                val view = overlayView ?: return
                if (Math.abs(1.0 - view.alpha) < 0.01) {
                    ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.3f).setDuration(200).start()
                }
            }
        }
    }

    /**
     * Does nothing when the button is already attached. Otherwise the steps run in this order
     * because createViews() supplies the view, window manager and params that addView needs, and
     * the dim timer is armed only once the button is on screen. Any exception along the way,
     * including one from addView, is caught, printed and shown as a generic error toast.
     */
    fun show() {
        try {
            if (!isShowing()) {
                createViews()
                // Only acts if a reused view was left dimmed at 0.3 from an earlier showing,
                // bringing it back to 1.0 before it reappears.
                fadeIn()
                windowManager?.addView(overlayView, layoutParams)
                resetHideTimer()
                // A service that is already running just receives another onStartCommand call,
                // which posts its notification again.
                AppContext.context?.startService(Intent(AppContext.context, AssistiveService::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(AppContext.context, R.string.unknown_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Inflates and wires the button and both menu overlays only on the first call, while
     * overlayView is still null; later calls skip all of that and only reset the button's
     * position. Each menu is built inside that same branch and also has its own null check, so an
     * existing menu view is kept.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    fun createViews() {
        if (overlayView == null) {
            overlayView = LayoutInflater.from(AppContext.context).inflate(R.layout.assist_view_layout, null)
            iconView = overlayView?.findViewById(R.id.id_assis_icon)
            windowManager = AppContext.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Must come after windowManager is assigned, because the display metrics are read
            // through it.
            updateScreenMetrics()
            if (layoutParams == null) {
                layoutParams = WindowManager.LayoutParams()
                // TYPE_APPLICATION_OVERLAY is required from Android 8.0 for app overlay windows;
                // older releases use the deprecated TYPE_PHONE. The same choice is repeated for
                // both menus below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams?.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    layoutParams?.type = WindowManager.LayoutParams.TYPE_PHONE
                }
                // WRAP_CONTENT, so the window is only as large as the button.
                layoutParams?.width = WindowManager.LayoutParams.WRAP_CONTENT
                layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
                layoutParams?.gravity = Gravity.LEFT or Gravity.TOP
                layoutParams?.format = PixelFormat.RGBA_8888
                // FLAG_NOT_FOCUSABLE keeps key input and the soft keyboard going to the app
                // underneath, while the button still receives its own touches.
                layoutParams?.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            overlayView?.setOnTouchListener(DragTouchListener.instance)

            // The FlashlightOverlay menu is inflated from its own layout, each tile gets its click
            // handler from TileClickHandler, and clicks on the root view itself go to
            // DismissClickListener.
            if (flashlightOverlay.floatView == null) {
                flashlightOverlay.windowManager = AppContext.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                flashlightOverlay.floatView = LayoutInflater.from(AppContext.context).inflate(R.layout.unfold_view_layout, null)
                flashlightOverlay.rootView = flashlightOverlay.floatView?.findViewById(R.id.id_unfold_root)
                flashlightOverlay.tileContainer = flashlightOverlay.floatView?.findViewById(R.id.id_container)
                flashlightOverlay.backgroundView = flashlightOverlay.floatView?.findViewById(R.id.id_bg)
                flashlightOverlay.lockTile = flashlightOverlay.floatView?.findViewById(R.id.id_center_lo)
                flashlightOverlay.notificationTile = flashlightOverlay.floatView?.findViewById(R.id.id_top_lo)
                flashlightOverlay.homeTile = flashlightOverlay.floatView?.findViewById(R.id.id_bottom_lo)
                flashlightOverlay.panelTile = flashlightOverlay.floatView?.findViewById(R.id.id_right_up_lo)
                flashlightOverlay.torchTile = flashlightOverlay.floatView?.findViewById(R.id.id_right_down_lo)
                flashlightOverlay.screenshotTile = flashlightOverlay.floatView?.findViewById(R.id.id_left_up_lo)
                flashlightOverlay.recordTile = flashlightOverlay.floatView?.findViewById(R.id.id_left_down_lo)
                flashlightOverlay.mainPageTile = flashlightOverlay.floatView?.findViewById(R.id.id_setting_lo)
                flashlightOverlay.lockTile?.setOnClickListener(TileClickHandler.lockTile)
                flashlightOverlay.notificationTile?.setOnClickListener(TileClickHandler.notificationTile)
                flashlightOverlay.homeTile?.setOnClickListener(TileClickHandler.homeTile)
                flashlightOverlay.panelTile?.setOnClickListener(TileClickHandler.panelTile)
                flashlightOverlay.torchTile?.setOnClickListener(TileClickHandler.torchTile)
                flashlightOverlay.screenshotTile?.setOnClickListener(TileClickHandler.screenshotTile)
                flashlightOverlay.recordTile?.setOnClickListener(TileClickHandler.recordTile)
                flashlightOverlay.mainPageTile?.setOnClickListener(TileClickHandler.mainTile)
                flashlightOverlay.rootView?.setOnClickListener(DismissClickListener.instance)
                // Unlike the button's params, these set no flags, so the full-screen menu window
                // is focusable and takes every touch while it is shown.
                if (flashlightOverlay.floatParams == null) {
                    flashlightOverlay.floatParams = WindowManager.LayoutParams()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flashlightOverlay.floatParams?.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        @Suppress("DEPRECATION")
                        flashlightOverlay.floatParams?.type = WindowManager.LayoutParams.TYPE_PHONE
                    }
                    // MATCH_PARENT, so the menu overlay covers the whole screen.
                    flashlightOverlay.floatParams?.width = WindowManager.LayoutParams.MATCH_PARENT
                    flashlightOverlay.floatParams?.height = WindowManager.LayoutParams.MATCH_PARENT
                    flashlightOverlay.floatParams?.gravity = Gravity.CENTER
                    flashlightOverlay.floatParams?.format = PixelFormat.RGBA_8888
                }
                // Called once, right after the menu is wired and before it has ever been added to
                // a window.
                flashlightOverlay.hideWithAnimation()
            }

            // The QuickPanel is built the same way; each tile layout and its icon are looked up in
            // pairs, so every icon field is set before refreshStatusIcons() runs below.
            var quickPanel = QuickPanel
            if (quickPanel.overlayView == null) {
                quickPanel.windowManager = AppContext.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                quickPanel.overlayView = LayoutInflater.from(AppContext.context).inflate(R.layout.device_view_layout, null)
                quickPanel.rootView = quickPanel.overlayView?.findViewById(R.id.id_unfold_root)
                quickPanel.tileContainer = quickPanel.overlayView?.findViewById(R.id.id_container)
                quickPanel.backTile = quickPanel.overlayView?.findViewById(R.id.id_center_lo)
                quickPanel.backIcon = quickPanel.overlayView?.findViewById(R.id.id_center)
                quickPanel.bluetoothTile = quickPanel.overlayView?.findViewById(R.id.id_top_lo)
                quickPanel.bluetoothIcon = quickPanel.overlayView?.findViewById(R.id.id_top)
                quickPanel.airplaneTile = quickPanel.overlayView?.findViewById(R.id.id_bottom_lo)
                quickPanel.airplaneIcon = quickPanel.overlayView?.findViewById(R.id.id_bottom)
                quickPanel.rotationTile = quickPanel.overlayView?.findViewById(R.id.id_right_up_lo)
                quickPanel.rotationIcon = quickPanel.overlayView?.findViewById(R.id.id_right_up)
                quickPanel.brightnessTile = quickPanel.overlayView?.findViewById(R.id.id_right_down_lo)
                quickPanel.brightnessIcon = quickPanel.overlayView?.findViewById(R.id.id_right_down)
                quickPanel.wifiTile = quickPanel.overlayView?.findViewById(R.id.id_left_up_lo)
                quickPanel.wifiIcon = quickPanel.overlayView?.findViewById(R.id.id_left_up)
                quickPanel.mobileDataTile = quickPanel.overlayView?.findViewById(R.id.id_left_down_lo)
                quickPanel.simIcon = quickPanel.overlayView?.findViewById(R.id.id_left_down)
                quickPanel.mainPageTile = quickPanel.overlayView?.findViewById(R.id.id_setting_lo)
                quickPanel.brightnessLayout = quickPanel.overlayView?.findViewById(R.id.id_brightness_lo)
                quickPanel.brightnessSeekBar = quickPanel.overlayView?.findViewById<SeekBar>(R.id.id_brightness_seek)
                quickPanel.autoBrightnessBox = quickPanel.overlayView?.findViewById<CheckBox>(R.id.id_auto_brightness)
                val context = AppContext.context
                if (context != null) {
                    // Tints the seek bar white: MULTIPLY keeps the track drawable's own shading,
                    // while SRC_ATOP paints the thumb solid white within its shape. Skipped when
                    // there is no context, which leaves the default colours.
                    quickPanel.brightnessSeekBar?.progressDrawable?.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.MULTIPLY)
                    quickPanel.brightnessSeekBar?.thumb?.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
                quickPanel.brightnessSeekBar?.setOnSeekBarChangeListener(BrightnessSeekListener())
                quickPanel.autoBrightnessBox?.setOnCheckedChangeListener(AutoBrightnessListener.instance)
                quickPanel.backTile?.setOnClickListener(QuickSettingsClickListener.UNFOLD_VIEW)
                quickPanel.bluetoothTile?.setOnClickListener(QuickSettingsClickListener.BLUETOOTH)
                quickPanel.airplaneTile?.setOnClickListener(QuickSettingsClickListener.AIRPLANE)
                quickPanel.rotationTile?.setOnClickListener(QuickSettingsClickListener.AUTO_ROTATE)
                quickPanel.brightnessTile?.setOnClickListener(QuickSettingsClickListener.BRIGHTNESS)
                quickPanel.wifiTile?.setOnClickListener(QuickSettingsClickListener.WIFI)
                quickPanel.mobileDataTile?.setOnClickListener(QuickSettingsClickListener.MOBILE_DATA)
                quickPanel.mainPageTile?.setOnClickListener(QuickSettingsClickListener.MAIN_PAGE)
                quickPanel.refreshStatusIcons()
                quickPanel.rootView?.setOnClickListener(ControlClickListener.instance)
                if (quickPanel.overlayParams == null) {
                    quickPanel.overlayParams = WindowManager.LayoutParams()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        quickPanel.overlayParams?.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        @Suppress("DEPRECATION")
                        quickPanel.overlayParams?.type = WindowManager.LayoutParams.TYPE_PHONE
                    }
                    quickPanel.overlayParams?.width = WindowManager.LayoutParams.MATCH_PARENT
                    quickPanel.overlayParams?.height = WindowManager.LayoutParams.MATCH_PARENT
                    quickPanel.overlayParams?.gravity = Gravity.CENTER
                    quickPanel.overlayParams?.format = PixelFormat.RGBA_8888
                }
            }
        }
        // Runs on every call, even when the views already exist, so each show() puts the button
        // back at this spot. With LEFT|TOP gravity, x and y are offsets from the top-left corner:
        // on a 1080×2340 display, x = 1080 places the button's left edge at the right edge of the
        // screen and y = 1170 places its top at mid-height.
        layoutParams?.x = screenWidth
        layoutParams?.y = screenHeight / 2
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, which leaves
     * the height at 0. Screen size and density come from the default display through
     * windowManager; if that is null, the metrics stay at their zero defaults.
     */
    fun updateScreenMetrics() {
        val identifier = AppContext.context?.resources?.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (identifier != null && identifier > 0) AppContext.context?.resources?.getDimensionPixelSize(identifier) else 0
        this.statusBarHeight = statusBarHeight ?: 0
        var displayMetrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        this.screenWidth = displayMetrics.widthPixels
        this.screenHeight = displayMetrics.heightPixels
        this.screenDensityDpi = displayMetrics.densityDpi
    }

    fun fadeIn() {
        if (overlayView != null && Math.abs(0.3f - overlayView!!.alpha) < 0.01) {
            ObjectAnimator.ofFloat(overlayView, "alpha", 0.3f, 1.0f).setDuration(200).start()
        }
    }

    /**
     * A view has a window token only while it is attached to a window, so an inflated but detached
     * view counts as not showing, and show() will add it again.
     */
    fun isShowing(): Boolean {
        return overlayView != null && overlayView?.windowToken != null
    }

    /**
     * Restarts the 4-second dim countdown, restores the default icon and animates alpha from 0.3
     * to 1.0 over 200 ms; the animation always starts from 0.3, whatever the current alpha is.
     */
    fun resetIcon() {
        resetHideTimer()
        iconView?.setImageResource(R.drawable.assist_icon)
        overlayView?.let {
            val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.3f, 1.0f)
            ObjectAnimator.ofPropertyValuesHolder(it, alphaHolder)
                    .setDuration(200)
                    .start()
        }
    }

    /**
     * Removing the pending message 1 before posting a new one keeps a single countdown queued, so
     * each call pushes the dimming back to a full 4000 ms from now.
     */
    fun resetHideTimer() {
        fadeHandler?.removeMessages(1)
        fadeHandler?.sendEmptyMessageDelayed(1, 4000L)
    }

    /**
     * Pops the button in by animating scaleX, scaleY and alpha together from 0 to 1 over 200 ms
     * about the view's pivot, which defaults to its centre. The dim timer is restarted first, so
     * the button fades 4 seconds after it appears.
     */
    fun animateIn() {
        resetHideTimer()
        overlayView?.let {
            val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f)
            val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f)
            val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f)
            ObjectAnimator.ofPropertyValuesHolder(it, scaleXHolder, scaleYHolder, alphaHolder)
                    .setDuration(200)
                    .start()
        }
    }
}
