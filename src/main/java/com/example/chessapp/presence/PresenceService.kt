/*
 * Runs as a foreground service so presence discovery and announcing continue while the app is in
 * the background. onCreate() loads the profile, creates the low-importance channel, promotes the
 * service to the foreground with an ongoing notification, and only then starts LocalPresence.
 * onDestroy() stops presence before it cancels the scope. The companion's start() and stop() are
 * how callers launch and end the service.
 */
package com.example.chessapp.presence

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Keeps presence running while the app is in the background, under an ongoing notification. */
class PresenceService : Service() {
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Lazy, so the LocalPresence is built on first use in onCreate, after the service is attached
     * to its context.
     */
    private val presence by lazy { LocalPresence(this, scope) }

    override fun onCreate() {
        super.onCreate()
        // The system may restart the service without the activity, which otherwise loads the profile.
        ProfileStore.init(this)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.presence_channel_name))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_online)
            .setContentTitle(getString(R.string.presence_notification_title))
            .setContentText(getString(R.string.presence_notification_text))
            .setOngoing(true)
            .build()
        // The connected-device foreground type exists from API 29 on; on older versions 0 passes
        // no type.
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        // startForeground must follow startForegroundService promptly, so it comes before presence
        // begins discovering.
        presence.start()
    }

    /**
     * Not bindable; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops presence while the scope is still active, then cancels the scope.
        presence.stop()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "presence"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, PresenceService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, PresenceService::class.java))
        }
    }
}
