/*
 * Runs as a started, unbound service whose job is to post an ongoing, low-priority notification
 * and promote itself to the foreground with it. Each onStartCommand creates the channel where
 * needed, builds the notification and calls startForeground.
 */
package com.yy.adam.assist.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.yy.adam.assist.R

class AssistiveService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, i: Int, i2: Int): Int {
        var notificationChannel: String
        var notificationChannelName: NotificationChannel
        // Channels exist only from Android 8.0, and creating one whose id already exists makes no
        // duplicate. VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = "Assistive"
            notificationChannelName = NotificationChannel(notificationChannel, "Assistive Touch", NotificationManager.IMPORTANCE_LOW)
            notificationChannelName.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannelName)
        } else {
            // Releases before 8.0 have no channels and ignore this id.
            notificationChannel = ""
        }
        val notification = NotificationCompat.Builder(this, notificationChannel)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.app_name))
                .build()
        // Every start uses the same notification id, so the notification is replaced rather than
        // added again.
        startForeground(198902, notification)
        return super.onStartCommand(intent, i, i2)
    }
}
