/*
 * On every start command, registers a low-importance notification channel, builds an ongoing
 * notification on it and puts the service in the foreground. It asks the system to recreate the
 * service if it is killed.
 */
package net.vellevex.botu_guardian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import com.quatato.lib_base.base.BaseService

/**
 * Keeps the app's process in the foreground, with an ongoing notification, while call protection runs.
 */
class ForegroundCoreService : BaseService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.foreground_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Notification.Builder with a channel id needs API 26 or higher, the same as
        // NotificationChannel.
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.foreground_notification_title))
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground promptly, or the
        // system stops it.
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks for a restart after the process is killed; the restart may pass a null
        // intent, which this method does not read.
        return START_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "foreground_core"
        const val NOTIFICATION_ID = 1
    }
}
