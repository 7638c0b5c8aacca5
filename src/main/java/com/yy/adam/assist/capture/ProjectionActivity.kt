/*
 * Runs one screen capture, either a video recording or a screenshot, chosen by a boolean extra
 * that start puts on the intent. onCreate first secures storage permission and, when audio is
 * enabled in preferences, microphone permission, then requests a media projection.
 * onActivityResult turns the granted projection into either a Recorder fed by a virtual display,
 * or a virtual display drawing into an ImageReader whose frames go to ImageSaver. A recording ends
 * through an EventBus StopEvent or a projection stop callback, and both reach stopCapture; only
 * the StopEvent path publishes and opens the video. On Android Q and later, output goes through
 * MediaStore under DCIM; earlier versions write to a folder on external storage.
 */
package com.yy.adam.assist.capture

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.recorder.ImageSaver
import app.recorder.ProjectionCallback
import app.recorder.RecManager
import app.permission.AppContext
import app.tools.overlay.core.event.StopEvent
import app.assist.overlay.FloatWindow
import app.codec.Recorder
import com.yy.adam.assist.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProjectionActivity : AppCompatActivity() {
    var mediaProjectionManager: MediaProjectionManager? = null
    var mediaProjection: MediaProjection? = null
    var imageReader: ImageReader? = null
    var virtualDisplay: VirtualDisplay? = null
    var screenshotCallback: ScreenshotStopCallback? = null
    var handler: Handler? = null
    /**
     * Assigned only by prepareSaveDirectory below Q; on Q and later it stays null because
     * MediaStore is used instead.
     */
    @JvmField var saveDirectory: String? = null

    var screenRecorder: Recorder? = null
    val stopCallback = RecordStopCallback()
    @JvmField var imageTaken: Boolean = false
    var isVideoMode: Boolean = false
    /**
     * Location of the last screenshot, set by createOutputStream in either storage branch.
     */
    @JvmField var savedUri: Uri? = null
    /**
     * Destination of the current video: a pending MediaStore row on Q and later, a file URI before
     * that. onStopEvent clears it.
     */
    @JvmField var pendingUri: Uri? = null
    /**
     * Video file name, built when recording starts and shown then cleared in onStopEvent.
     */
    var fileName: String? = null

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    inner class ScreenshotStopCallback: MediaProjection.Callback() {
        override fun onStop() {
            handler?.post {
                virtualDisplay?.release()
                imageReader?.setOnImageAvailableListener(null, null)
                imageReader?.close()
                mediaProjection?.unregisterCallback(this@ScreenshotStopCallback)
                finish()
            }
        }
    }

    /**
     * Sets stopRequested first, then releases a recorder that is not recording, or calls
     * stopRecording(false) on one that is. Nulling the field makes a second call skip the
     * recorder. The record callback is unregistered before the projection stops, so its onStop
     * does not re-enter here.
     */
    fun stopCapture() {
        screenRecorder?.apply {
            stopRequested.set(true)
            if (!recording.get()) {
                release()
            } else stopRecording(false)
        }
        screenRecorder = null
        mediaProjection?.unregisterCallback(stopCallback)
        mediaProjection?.stop()
        FloatWindow.resetIcon()
    }

    /**
     * Registered on every projection in onActivityResult, so a projection stopped from outside
     * still runs stopCapture.
     */
    inner class RecordStopCallback: MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            onProjectionStopped(this@ProjectionActivity)
        }
    }

    /**
     * The result code is checked before the request code, so any non-OK result shows a denial
     * toast, finishes, and brings the floating window back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (AppCompatActivity.RESULT_OK != resultCode) {
            val context = AppContext.context
            Toast.makeText(context, R.string.user_denied, Toast.LENGTH_SHORT).show()
            finish()
            FloatWindow.animateIn()
            return
        }
        when (requestCode) {
            PROJECTION_CODE -> {  // init record or screenshot
                intent?.let {
                    // The projection is built from the result code and data intent, and
                    // stopCallback is registered before either mode sets up.
                    mediaProjection = mediaProjectionManager?.getMediaProjection(resultCode, it)
                    mediaProjection?.registerCallback(stopCallback, handler)
                    if (isVideoMode) { //Init record
                        RecManager.configureVideo()
                        // Without a video config no recorder is created: the activity finishes,
                        // which stops the projection, and the floating window comes back.
                        val videoConfig = RecManager.videoConfig ?: run {
                            Toast.makeText(AppContext.context, R.string.record_fail, Toast.LENGTH_SHORT).show()
                            finish()
                            FloatWindow.animateIn()
                            return
                        }
                        prepareSaveDirectory()

                        // The name joins the formatted time and the config size, e.g. a 1080x1920
                        // config gives Assistive_video_yyyyMMdd-HHmmss-1080x1920.mp4 with the
                        // current time filled in.
                        val sdf = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                        fileName = StringBuilder("Assistive_video_").append(sdf.format(Date())).append("-")
                                .append(videoConfig.width).append("x").append(videoConfig.height).append(".mp4")
                                .toString()
                        val context = AppContext.context

                        // Audio defaults to on when the preference is absent; turning it off
                        // passes a null audio config to the Recorder.
                        val audioConfig = PreferenceManager.getDefaultSharedPreferences(context).let {
                            if (it.getBoolean("sp_key_with_audio", true)) RecManager.audioConfig else null
                        }

                        // The record display is created with no surface and a dpi of 1, and the
                        // display object itself is handed to the Recorder.
                        if (virtualDisplay == null) { // create the display on first use
                            virtualDisplay = mediaProjection?.createVirtualDisplay("ScreenRecorder-display0",
                                    videoConfig.width, videoConfig.height, 1 /*dpi*/,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                    null /*surface*/, null, null)
                        } else { //resize if size does not match
                            val p = Point()
                            virtualDisplay?.display?.getSize(p)
                            // An existing display is reused and resized only when its size
                            // differs, e.g. a 720x1280 display against a 1080x1920 config is
                            // resized; a matching one is left alone.
                            if (videoConfig.width != p.x || videoConfig.height != p.y) {
                                virtualDisplay?.resize(videoConfig.width, videoConfig.height, 1)
                            }
                        }
                        screenRecorder =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // On Q and later, a pending video row is inserted under
                                    // DCIM/Assistouch_Screenshot and the Recorder writes to its
                                    // URI. IS_PENDING=1 keeps the row hidden from other apps until
                                    // onStopEvent sets it to 0.
                                    val imageCollection = MediaStore.Video.Media.getContentUri(
                                            MediaStore.VOLUME_EXTERNAL_PRIMARY)
                                    val relativePath = Environment.DIRECTORY_DCIM + "/Assistouch_Screenshot"
                                    val contentValues = ContentValues().apply {
                                        put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                                        put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
                                        put(MediaStore.Video.Media.IS_PENDING, 1)
                                    }
                                    pendingUri = AppContext.context?.contentResolver
                                            ?.insert(imageCollection, contentValues)
                                    Recorder(videoConfig, audioConfig, virtualDisplay, pendingUri)
                                } else {
                                    // Below Q the Recorder gets a plain path. pendingUri holds a
                                    // file URI for it, but onStopEvent builds a FileProvider URI
                                    // from the path instead.
                                    val path = saveDirectory + File.separator + fileName
                                    pendingUri = Uri.fromFile(File(path))
                                    Recorder(videoConfig, audioConfig, virtualDisplay, path)
                                }
                        screenRecorder?.let {
                            it.callback = ProjectionCallback(this)
                            // If the overlay exists, it sets the recording flag and the stop icon,
                            // then animates the overlay from zero to full scale and from
                            // transparent to 0.3 alpha over 200 ms.
                            FloatWindow.overlayView?.apply {
                                FloatWindow.recording = true
                                FloatWindow.iconView?.setImageResource(R.drawable.stop_record)
                                ObjectAnimator.ofPropertyValuesHolder(this,
                                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f),
                                        PropertyValuesHolder.ofFloat("alpha", 0f, 0.3f))
                                        .setDuration(200).start()
                            }

                            // Throws if this recorder already has a thread, so each Recorder gets
                            // exactly one HandlerThread.
                            if (it.handlerThread != null) throw IllegalStateException()
                            it.handlerThread = HandlerThread("ScreenRecorder")
                            it.handlerThread?.start()
                            // The handler runs on the new thread's looper, and an empty message 0
                            // is sent to it. moveTaskToBack then sends this task behind so the
                            // activity no longer covers the screen.
                            it.handler = it.RecorderHandler(it.handlerThread?.looper!!)
                            it.handler?.sendEmptyMessage(0)
                            moveTaskToBack(true)
                        }
                    } else { // Init screenshot
                        try { // short delay before capturing
                            // Sleeps the calling thread for 500 ms before the capture display is
                            // created; an interrupt is only printed.
                            Thread.sleep(500L)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        prepareSaveDirectory()
                        imageTaken = false

                        // The reader matches the screen size in RGBA_8888 and holds at most 2
                        // images at a time.
                        imageReader = ImageReader.newInstance(FloatWindow.screenWidth,
                                FloatWindow.screenHeight, PixelFormat.RGBA_8888, 2)

                        // The display draws into the reader's surface with screen density. Frames
                        // are reported on handler to ImageSaver, which gets this activity.
                        virtualDisplay = mediaProjection?.createVirtualDisplay("ScreenShot",
                                FloatWindow.screenWidth, FloatWindow.screenHeight, FloatWindow.screenDensityDpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                                imageReader?.surface, null, handler)
                        imageReader?.setOnImageAvailableListener(ImageSaver(this), handler)

                        // A second callback is registered beside stopCallback, so a stopped
                        // screenshot projection both tears down the reader and runs stopCapture.
                        screenshotCallback = ScreenshotStopCallback()
                        mediaProjection?.registerCallback(screenshotCallback!!, handler)
                    }
                }
            }
        }
    }

    /**
     * Screen metrics are reread whenever the configuration changes, just as they are at creation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        RecManager.readScreenMetrics()
    }

    /**
     * Without storage permission, storage and audio are requested together. With storage granted,
     * audio is requested only if the preference wants audio and it is missing. Otherwise the
     * projection is requested at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RecManager.readScreenMetrics()
        val context = AppContext.context
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_CODE)
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("sp_key_with_audio", true) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_CODE)
            } else requestProjection()
        }
        // The projection result only arrives after onCreate returns, so handler and isVideoMode
        // are set before onActivityResult reads them.
        handler = Handler()

        isVideoMode = intent.getBooleanExtra(PARAM_VIDEO, false)

        EventBus.getDefault().register(this) // for sending stop event to it.
    }

    /**
     * Stopping the projection here means no capture outlives this activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        mediaProjection?.stop()
        super.onDestroy()
    }

    /**
     * Continues only if the first grant (storage) succeeded and, when audio is enabled, a second
     * grant exists and succeeded. Results [GRANTED, DENIED] lead to the denial path with audio on,
     * and to requestProjection with audio off.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_AUDIO_CODE -> {
                val context = AppContext.context
                if (
                        !(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                                (PreferenceManager.getDefaultSharedPreferences(context)
                                        .getBoolean("sp_key_with_audio", true) &&
                                        (grantResults.size <= 1 || grantResults[1]
                                                != PackageManager.PERMISSION_GRANTED)))
                )
                    requestProjection()
                else {
                    Toast.makeText(context, R.string.user_denied, Toast.LENGTH_SHORT).show()
                    finish()
                    FloatWindow.animateIn()
                }
            }
        }
    }

    /**
     * Runs on the main thread after stopCapture. On Q and later it clears IS_PENDING so the video
     * becomes visible, and takes pendingUri as the URI to open. Earlier versions wrap the saved
     * file in a FileProvider URI under the <package>.provider authority.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopEvent(event: StopEvent) {
        stopCapture()
        val openCommand =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val savePromptText = Environment.DIRECTORY_DCIM + "/Assistouch_Screenshot/" + fileName
                    Toast.makeText(this, getString(R.string.saved_file) + " " + savePromptText, Toast.LENGTH_LONG).show()
                    ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }.let { values ->
                        pendingUri?.let {
                            AppContext.context?.contentResolver?.update(it, values, null, null)
                        }
                    }
                    // also yields the old pendingUri as the branch result before the fields are
                    // cleared.
                    pendingUri.also {
                        pendingUri = null
                        fileName = null
                    }
                } else {
                    val savePromptText = saveDirectory + File.separator + fileName
                    val videoFile = File(savePromptText)
                    Toast.makeText(this, getString(R.string.saved_file) + " " + savePromptText, Toast.LENGTH_LONG).show()
                    FileProvider.getUriForFile(this, "$packageName.provider", videoFile)
                            .also {
                                fileName = null
                                pendingUri = null
                            }
                }
        // The activity finishes right after handing the video to a viewer.
        openVideo(openCommand)
        finish()
    }

    /**
     * Does nothing on Q and later. Below Q it sets saveDirectory, and if the folder cannot be
     * created it only shows a toast.
     */
    fun prepareSaveDirectory() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        val storage = Environment.getExternalStorageDirectory()

        if (storage != null) {
            saveDirectory = storage.absolutePath + File.separator + "Assistouch_Screenshot" //initialize file directory
            val store = File(saveDirectory)
            if (!store.exists() && !store.mkdirs()) Toast.makeText(AppContext.context, R.string.makdir_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null URI does nothing, and a missing viewer is caught and printed. The read grant lets the
     * viewer open the content or FileProvider URI.
     */
    fun openVideo(uri: Uri?) {
        if (uri != null) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, "video/*")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the manager because onActivityResult needs it to turn the result into a
     * MediaProjection.
     */
    fun requestProjection() {
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjectionManager = manager
        startActivityForResult(manager.createScreenCaptureIntent(), PROJECTION_CODE)
    }


    companion object {
        /**
         * Request codes match results in onActivityResult and onRequestPermissionsResult;
         * PARAM_VIDEO is the extra key read in onCreate.
         */
        private const val PROJECTION_CODE = 22
        private const val REQUEST_AUDIO_CODE = 21
        private const val PARAM_VIDEO = "params_isvideo"

        @Suppress("DEPRECATION")
        @JvmStatic
        fun createOutputStream(activity: ProjectionActivity, fileName: String): OutputStream? {
            var pathDir: String?
            val fileStream =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Assistouch_Screenshot")
                        }
                        val imageUri = AppContext.context?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        val outputStream = imageUri?.let {
                            activity.savedUri = it
                            AppContext.context?.contentResolver?.openOutputStream(it)
                        }
                        pathDir = "Saved in DCIM/Assistouch_Screenshot/" + fileName
                        outputStream
                    } else {
                        val path = activity.saveDirectory + File.separator + fileName
                        val outputStream = FileOutputStream(path)
                        pathDir = "Saved in " + path
                        activity.savedUri = Uri.fromFile(File(path))
                        outputStream
                    }
            if (pathDir != null)
                Toast.makeText(AppContext.context, pathDir, Toast.LENGTH_SHORT).show()
            return fileStream
        }

        @JvmStatic
        fun start(context: Context?, isVideoMode: Boolean) {
            context?.run {
                val intent = Intent(this, ProjectionActivity::class.java).apply {
                    putExtra(PARAM_VIDEO, isVideoMode)
                    if (this@run !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
        }

        @JvmStatic
        fun stopProjection(activity: ProjectionActivity) {
            activity.mediaProjection?.stop()
        }

        @JvmStatic
        fun onProjectionStopped(activity: ProjectionActivity) {
            activity.stopCapture()
        }

        @JvmStatic
        fun openImage(activity: ProjectionActivity, uri: Uri?) {
            uri?.run {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, "image/*")
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
