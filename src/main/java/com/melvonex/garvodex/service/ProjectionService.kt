package com.melvonex.garvodex.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.melvonex.garvodex.R
import com.melvonex.garvodex.repository.CastRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import nss.translator.PMDesktop.DisplayManager
import nss.translator.PMDesktop.SoundManager

/**
 * Foreground service of type mediaProjection that holds the user-consented [MediaProjection].
 *
 * The projection is handed to the display and sound managers, and [CastRepository] is told when it
 * is attached and when the system stops it.
 */
@AndroidEntryPoint(Service::class)
class ProjectionService : Hilt_ProjectionService() {

    @Inject
    lateinit var castRepository: CastRepository

    private var projection: MediaProjection? = null

    private var heldCallback: MediaProjection.Callback? = null

    /**
     * The system (or the user through the system UI) ended the capture. [owner] is reported, so
     * CastRepository.onProjectionLost leaves a newer projection alone.
     */
    private fun callbackFor(owner: MediaProjection) = object : MediaProjection.Callback() {
        override fun onStop() {
            castRepository.onProjectionLost(owner)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground start has to come before getMediaProjection.
        startForegroundPlaceholder()
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
            ?: Activity.RESULT_CANCELED
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val granted = data?.let {
            runCatching {
                getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, it)
            }.onFailure { e -> Log.e(TAG, "getMediaProjection failed", e) }.getOrNull()
        }
        if (granted == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A new grant replaces the one held before.
        releaseProjection()
        val callback = callbackFor(granted)
        heldCallback = callback
        granted.registerCallback(callback, Handler(Looper.getMainLooper()))
        projection = granted
        (DisplayManager.defaultManager() ?: DisplayManager.CreateDefaultDisplayManager(applicationContext))
            .SetMediaProjection(granted)
        SoundManager.defaultManager()?.SetMediaProjection(granted)
        castRepository.onProjectionAttached()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releaseProjection()
        super.onDestroy()
    }

    /** Stops the held projection without reporting it as lost. */
    private fun releaseProjection() {
        val held = projection ?: return
        projection = null
        heldCallback?.let { held.unregisterCallback(it) }
        heldCallback = null
        held.stop()
    }

    private fun startForegroundPlaceholder() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null)
            },
        )
        val notification =
            Notification.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "ProjectionService"
        private const val CHANNEL_ID = "Projection"
        private const val CHANNEL_NAME = "Screen Capture"
        private const val NOTIFICATION_ID = 101
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_DATA = "data"

        /** Starts the service with the result of the screen-capture consent. */
        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, ProjectionService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ProjectionService::class.java))
        }
    }
}
