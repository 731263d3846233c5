/*
 * Runs a foreground service that turns the cast repository's session snapshots and one-off events
 * into a notification, overlays and toasts. On creation it goes foreground with a bare
 * notification, registers a receiver for notification buttons and screen unlock, records the
 * display orientation and builds both overlays. It then collects the session and event flows while
 * the service is at least STARTED. Each connected snapshot refreshes the shared mirror state and
 * moderated flag, builds the custom notification once, and updates buttons, annotation spot and
 * keep-awake. Any non-connected snapshot tears the service down once. Receiver actions only call
 * into the repository, so their visible effect arrives through the next session emission.
 */
package com.melvonex.garvodex.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.melvonex.garvodex.MainActivity
import com.melvonex.garvodex.R
import com.melvonex.garvodex.models.CastEvent
import com.melvonex.garvodex.models.DeviceId
import com.melvonex.garvodex.models.MirrorState
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.repository.SettingsRepository
import com.melvonex.garvodex.ui.components.ToastHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import nss.translator.PMDesktop.DisplayManager
import nss.utils.Logger

/**
 * Foreground service driven by [CastRepository.session] / [CastRepository.events].
 *
 * It owns: the mirror notification (rendered from the session snapshot),
 * the overlays (annotation spot + screen-awake view), the action
 * BroadcastReceiver (start/stop, unlock, notification-dismiss), display
 * rotation, and stopping itself when the session is no longer connected.
 */
@AndroidEntryPoint(LifecycleService::class)
class CastService : Hilt_CastService() {

    /**
     * Filled during super.onCreate(), so nothing in onCreate may read it before that call.
     */
    @Inject
    lateinit var castRepository: CastRepository

    @Inject
    lateinit var settingsRepository: SettingsRepository

    // region [ Notification ]
    private val notificationManager: NotificationManager by lazy {
        getSystemService(NotificationManager::class.java)
    }
    /**
     * Stays null until the first connected snapshot; its null state is what makes onSessionChanged
     * call createNotification.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var remoteViews: RemoteViews? = null
    // endregion

    // region [ Overlays / receivers ]
    private var screenAwakeOverlay: ScreenAwakeOverlay? = null
    private var annotationOverlay: MirrorAnnotationOverlay? = null
    private var actionReceiver: BroadcastReceiver? = null
    /**
     * Holds a Configuration.ORIENTATION_* value, so the repository hears about rotation only when
     * portrait and landscape actually swap.
     */
    private var currentOrientation = 0
    // endregion

    // region [ Session snapshot ]
    private var moderated = false
    private var currentMirror: MirrorState = MirrorState.Idle
    // endregion

    private var stopped = false

    // region [ Service lifecycle ]
    override fun onCreate() {
        // Hilt injection happens inside this call, so both repositories can be used from here on.
        super.onCreate()
        // Goes foreground at once with a plain notification, because no session snapshot exists
        // yet to render the real one; the real one later reuses NOTIFICATION_ID and replaces it.
        startForegroundPlaceholder()
        registerActionReceiver()
        // Seeds the orientation from display metrics so the first configuration change compares
        // against a real value instead of 0.
        currentOrientation = currentDisplayOrientation()
        screenAwakeOverlay = ScreenAwakeOverlay(this)
        // The capture callback saves through the default DisplayManager, creating one from the
        // application context when none exists yet.
        annotationOverlay =
            MirrorAnnotationOverlay(
                context = this,
                castVolume = settingsRepository.castVolume,
                onCastVolumeChange = settingsRepository::setCastVolume,
                isAudioOn = { settingsRepository.audioOn },
                onCapture = {
                    (DisplayManager.defaultManager()
                        ?: DisplayManager.CreateDefaultDisplayManager(applicationContext))
                        .saveImage()
                },
            )
        lifecycleScope.launch {
            // A LifecycleService reaches STARTED only once it is started or bound, so collection
            // begins after onStartCommand and is cancelled when the service is destroyed.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Both collectors run on lifecycleScope's main dispatcher, so they and the
                // receiver touch the shared fields without locking.
                launch { castRepository.session.collect { onSessionChanged(it) } }
                launch { castRepository.events.collect { onCastEvent(it) } }
            }
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The super call is what moves the lifecycle to STARTED and lets the flow collectors
        // begin.
        super.onStartCommand(intent, flags, startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Unregistering first keeps late notification taps from reaching the repository while the
        // overlays are being torn down.
        actionReceiver?.let { unregisterReceiver(it) }
        actionReceiver = null
        annotationOverlay?.destroy()
        annotationOverlay = null
        screenAwakeOverlay?.keepAwake(false)
        screenAwakeOverlay = null
        Log.d(TAG, "Service OnDestroy")
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes that leave the orientation unchanged, such as a locale change, are
        // ignored.
        if (currentOrientation == newConfig.orientation) return
        currentOrientation = newConfig.orientation
        castRepository.onDisplayRotated()
    }
    // endregion

    // region [ Session / event reactions ]
    private fun onSessionChanged(state: SessionState) {
        // Any non-connected state ends the service; stopService ignores repeat calls because the
        // flow can keep emitting after this.
        if (state !is SessionState.Connected) {
            stopService()
            return
        }
        currentMirror = state.mirror
        moderated = state.isModerated
        // Built once from the first connected device, so later snapshots do not refresh the name
        // or IP shown.
        if (remoteViews == null) createNotification(state.device)

        // Arguments are (isEnable, isVisible, isStreaming). For example, Idle in a moderated
        // session passes (true, false, false), while Mirroring passes (true, true, true).
        when (currentMirror) {
            MirrorState.Starting -> updateNotification(false, true, false)
            MirrorState.Mirroring, MirrorState.Suspended -> updateNotification(true, true, true)
            MirrorState.Stopping -> updateNotification(false, true, true)
            MirrorState.Idle -> updateNotification(true, !moderated, false)
        }

        // The annotation spot covers Starting and Mirroring only, while keep-awake also covers
        // Suspended.
        showCollabSpot(currentMirror == MirrorState.Starting || currentMirror == MirrorState.Mirroring)
        screenAwakeOverlay?.keepAwake(
            currentMirror == MirrorState.Starting ||
                currentMirror == MirrorState.Mirroring ||
                currentMirror == MirrorState.Suspended,
        )
    }

    private fun onCastEvent(event: CastEvent) {
        // The when is exhaustive over CastEvent; ProjectionLost returns early, so it shows no
        // toast.
        val messageRes =
            when (event) {
                CastEvent.MirrorStarted -> R.string.start_streaming
                CastEvent.MirrorStopped -> R.string.stop_streaming
                is CastEvent.MirrorStopFailed -> R.string.stop_streaming_failed
                is CastEvent.MirrorStartFailed -> {
                    Logger.OutputLog(Log.INFO, "Mirroring failed!!! ret:${event.code}")
                    R.string.start_streaming_failed
                }
                CastEvent.ProjectionLost -> return
            }
        ToastHelper.show(this, getString(messageRes), 0)
    }

    private fun stopService() {
        // The flag is never reset, making teardown idempotent for the lifetime of this instance.
        if (stopped) return
        stopped = true
        showCollabSpot(false)
        screenAwakeOverlay?.keepAwake(false)
        notificationManager.cancel(NOTIFICATION_ID)
        // STOP_FOREGROUND_REMOVE also removes the notification as the service leaves the
        // foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
    // endregion

    // region [ Notification / receiver ]
    private fun startForegroundPlaceholder() {
        // Failures are only logged, and the service keeps running without a foreground
        // notification.
        try {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = CHANNEL_NAME
                    // A null sound makes the channel silent, so frequent notification updates do
                    // not make noise.
                    setSound(null, null)
                }
            notificationManager.createNotificationChannel(channel)
            val placeholder =
                Notification.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build()
            startForeground(NOTIFICATION_ID, placeholder)
        } catch (t: Throwable) {
            Logger.OutputLog(Log.VERBOSE, "Add notification channel failed!!!$t")
        }
    }

    private fun registerActionReceiver() {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    when (intent.action) {
                        ACTION_TOGGLE_MIRROR -> {
                            // In a moderated session, taps on the notification's mirror button are
                            // ignored.
                            if (!moderated) castRepository.toggleMirror()
                        }
                        ACTION_EXIT, ACTION_NOTIFICATION_DELETE -> {
                            Log.d(TAG, "Service stop : ${intent.action}")
                            // Both the exit button and swiping the notification away log out; if
                            // the repository then emits a non-connected state, onSessionChanged
                            // stops the service.
                            castRepository.logout()
                        }
                        // Sent by the system after the user unlocks the device.
                        Intent.ACTION_USER_PRESENT -> bringAppToFrontIfProjectionNeeded()
                    }
                }
            }
        val filter =
            IntentFilter(ACTION_TOGGLE_MIRROR).apply {
                addAction(ACTION_EXIT)
                addAction(ACTION_NOTIFICATION_DELETE)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        // Not exported, so it only gets broadcasts from this app or the system; actionIntent still
        // reaches it because its intents name this package via setPackage.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        actionReceiver = receiver
    }

    /**
     * After an unlock, brings the activity to the front when a moderated
     * session still needs a MediaProjection.
     */
    private fun bringAppToFrontIfProjectionNeeded() {
        if (!castRepository.needsModeratedProjection) return
        Log.d(TAG, "Unlocked without MediaProjection in moderated mode, bring app to front")
        try {
            val intent =
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } catch (t: Throwable) {
            // A failed launch is only logged, and the session stays as it was.
            Log.e(TAG, "bring app to front failed", t)
        }
    }

    private fun createNotification(device: DeviceId) {
        // Device name and IP are written only here, so the notification keeps showing the first
        // connected device.
        val views = RemoteViews(packageName, R.layout.view_notification)
        views.setTextViewText(R.id.device_name, device.name)
        views.setTextViewText(R.id.device_ip, device.ip)
        views.setOnClickPendingIntent(
            R.id.button_start_record,
            actionIntent(this, ACTION_TOGGLE_MIRROR, 0),
        )
        views.setOnClickPendingIntent(
            R.id.button_exit,
            actionIntent(this, ACTION_EXIT, 1),
        )
        remoteViews = views
        // The builder is kept and rebuilt on every update with fresh button state, and its delete
        // intent fires when the user swipes the notification away.
        notificationBuilder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(" ")
                .setDeleteIntent(actionIntent(this, ACTION_NOTIFICATION_DELETE, 100))
    }

    private fun updateNotification(
        isEnable: Boolean,
        isVisible: Boolean,
        isStreaming: Boolean,
    ) {
        // Before the first connected snapshot both are null, so nothing is posted over the
        // placeholder.
        val views = remoteViews ?: return
        val builder = notificationBuilder ?: return
        applyMirrorButton(views, moderated, isEnable, isVisible, isStreaming)
        builder.setContent(views)
        // Reusing NOTIFICATION_ID replaces the placeholder posted by startForeground.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    @Suppress("DEPRECATION")
    private fun currentDisplayOrientation(): Int {
        // Decides from pixel sizes, so 1080x2400 gives portrait and a square display counts as
        // landscape.
        val metrics = resources.displayMetrics
        return if (metrics.widthPixels < metrics.heightPixels) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }
    // endregion

    // region [ Collaboration spot ]
    private fun showCollabSpot(show: Boolean) {
        // Log output records both the requested state and the moderated flag that can override it.
        Log.d(TAG, "CollabSpot_Start($show) confCtrl=$moderated")
        // The annotation overlay is only shown in unmoderated sessions.
        annotationOverlay?.show(show && !moderated)
    }
    // endregion

    companion object {
        // region [ Keys ]
        private const val TAG = "GARVODEX CastService"
        /**
         * The placeholder and the custom notification are both posted on this channel.
         */
        const val CHANNEL_ID = "Control"
        private const val CHANNEL_NAME = "Mirror Control"
        const val NOTIFICATION_ID = 100
        const val NOTIFICATION_TITLE = "GARVODEX is connected"

        /**
         * Each action string is used both in the receiver's filter and in actionIntent, so
         * changing one breaks notification taps unless both match.
         */
        const val ACTION_TOGGLE_MIRROR = "kworld_start_record"
        const val ACTION_EXIT = "kworld_exit"
        const val ACTION_NOTIFICATION_DELETE = "Kworld_Notification_Delete"
        // endregion

        fun actionIntent(
            context: Context,
            action: String,
            requestCode: Int,
        ): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
