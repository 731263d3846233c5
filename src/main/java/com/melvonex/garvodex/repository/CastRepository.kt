package com.melvonex.garvodex.repository

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.SystemClock
import android.util.Log
import android.util.Patterns
import com.melvonex.garvodex.models.AddressProbeResult
import com.melvonex.garvodex.models.CastEvent
import com.melvonex.garvodex.models.DeviceId
import com.melvonex.garvodex.models.LoginResult
import com.melvonex.garvodex.models.MirrorState
import com.melvonex.garvodex.models.RxDevice
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.service.ProjectionService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nss.model.NSSFeature
import nss.model.NSSScreenMirror
import nss.model.NSSServer
import nss.translator.PMDesktop.DisplayManager
import nss.translator.PMDesktop.SoundManager
import nss.translator.PMPlayer.BelongingsRecord
import nss.translator.PMPlayer.PMPlayerAndroid
import nss.utils.ParameterHelper

/**
 * Owns the cast lifecycle through the registered [NSSServer]: connect/disconnect a
 * belongings, start/stop screen mirror and keep these consistent with SDK callbacks.
 */
@Singleton
class CastRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val discovery: DiscoveryRepository,
    private val capture: CaptureConfigurator,
) {
    private val server: NSSServer = NSSServer.GetDefaultNSSServer()

    private companion object {
        val IN = NSSServer.ConnectionState.kNSSServer_In.value
        val OUT = NSSServer.ConnectionState.kNSSServer_Out.value
        val LOGIN_PROGRESS = NSSServer.ConnectionState.kNSSServer_LoginProgress.value
        val LOGOUT_PROGRESS = NSSServer.ConnectionState.kNSSServer_LogoutProgress.value

        val BASIC_MODE = NSSServer.ControlMode.kNSSServer_Mode_Basic.value
        val CONFERENCE_MODE = NSSServer.ControlMode.kNSSServer_Mode_ConferenceControl.value

        val PREPARING = NSSFeature.FeatureState.kNSSServer_FeatureState_Preparing.value
        val RUNNING = NSSFeature.FeatureState.kNSSServer_FeatureState_Running.value
        val SUSPEND = NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.value
        val NONE = NSSFeature.FeatureState.kNSSServer_FeatureState_None.value

        const val TAG = "CastRepository"
        const val STOP_TIMEOUT_MS = 20_000L
        const val DISCONNECT_TIMEOUT_MS = 12_000L
        const val POLL_INTERVAL_MS = 100L
    }

    private enum class Pending { None, Start, Stop }

    // Serialized SDK calls run on one dedicated worker thread.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "CastWorker") }
        .asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Serializes lifecycle transitions so a logout can't overlap a projection tear-down.
    private val operations = Mutex()
    /**
     * Guards the cached status fields, pending and the _session publish. It is never held across a
     * suspension. Multi-step SDK sequences are serialized by operations instead.
     */
    private val lock = Any()

    // Use the one MirrorFeature instance for the mirror lifecycle.
    private val mirrorFeature: NSSScreenMirror = NSSScreenMirror(context).apply {
        setCurrentMode(NSSScreenMirror.MirrorMode.kSM_MirrorMode)
        setCurrentDisplayID(NSSScreenMirror.DisplayID.kSM_MainDisplay)
        setExtendedDisplayName("")
    }

    /**
     * Seeded from the server once. After that, only the change callbacks update these fields.
     */
    private var connectStatus = server.ConnectStatus()
    private var featureStatus = server.FeatureStatus()
    private var controlMode = server.CurrentControlMode()
    private var device: DeviceId? = null
    private var pending = Pending.None
    private var loginTarget = ""

    // Completed by the FeatureStatusChanged(None) callback; stopAndAwait waits on it.
    private var featureStopped: CompletableDeferred<Unit>? = null

    // Set when a VideoDimension change was refused; retried once the feature reports Running.
    @Volatile
    private var dimensionPending = false

    /**
     * Declared after the status fields and mirrorFeature because property initializers run in
     * textual order, so computeSession() reads values that are already set.
     */
    private val _session = MutableStateFlow(computeSession())
    val session: StateFlow<SessionState> = _session.asStateFlow()

    /**
     * With no collector, an emitted event is dropped. With slow collectors, up to 16 events buffer
     * before emit suspends.
     */
    private val _events = MutableSharedFlow<CastEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<CastEvent> = _events.asSharedFlow()

    private val _projectionReady = MutableStateFlow(false)
    val projectionReady: StateFlow<Boolean> = _projectionReady.asStateFlow()

    val isProjectionReady: Boolean
        get() = DisplayManager.defaultManager()?.GetMediaProjection() != null

    // Record from the last probeAddress; reused by loginProbed for the same address.
    @Volatile
    private var probedRecord: BelongingsRecord? = null

    /**
     * Handlers are registered last, so a callback that fires at once already finds _session and
     * mirrorFeature initialized. The status handlers take lock because they run on SDK callback
     * threads.
     */
    init {
        server.ConnectStatusChanged.AddHandler { _, args -> onConnectStatusChanged(args.newValue()) }
        server.FeatureStatusChanged.AddHandler { _, args -> onFeatureStatusChanged(args.newValue()) }
        server.ControlModeChanged.AddHandler { _, args ->
            synchronized(lock) {
                controlMode = args.newValue()
                _session.value = computeSession()
            }
        }
        server.FeatureIncoming.AddHandler { _, args -> bindIncomingFeature(args) }
    }

    /** Does mirroring still need the user to grant the system screen-recording prompt? */
    val needsModeratedProjection: Boolean
        get() {
            // Any state other than Connected needs no moderated projection.
            val connected = session.value as? SessionState.Connected ?: return false
            return connected.isModerated && !isProjectionReady
        }

    /** Login to a TV from the discovered list, using the LoginCode the user keyed in. */
    suspend fun login(device: RxDevice, loginCode: String): LoginResult {
        val record = discovery.record(device.id) ?: return LoginResult.DeviceNotFound
        record.setM_Password(loginCode)
        return connect(record)
    }

    /**
     * Connects to a TV directly by its IP, probing it for the belongings record first.
     * When [remember] is set, the TV is saved to the favorites list after the connect
     * attempt.
     */
    suspend fun loginByAddress(ip: String, loginCode: String, remember: Boolean = false): LoginResult {
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()) return LoginResult.InvalidAddress
        val record = discovery.probe(ip, loginCode) ?: return LoginResult.DeviceNotFound
        val result = connect(record)
        // The favorite is saved even when the connect failed.
        if (remember) discovery.addFavorite(DeviceId(record.m_Name(), record.m_Address()))
        return result
    }

    /**
     * Probes a TV by its IP and returns its metadata for the confirmation step. On
     * success the record is kept so a LoginCode login doesn't probe the same device
     * again.
     */
    suspend fun probeAddress(ip: String): AddressProbeResult {
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()) return AddressProbeResult.InvalidAddress
        val record = discovery.probe(ip, "") ?: return AddressProbeResult.DeviceNotFound
        probedRecord = record
        return AddressProbeResult.Found(DeviceId(record.m_Name(), record.m_Address()), record.needsLoginCode)
    }

    /**
     * Logs into a probed device with the LoginCode the user keyed in. Reuses the record
     * from [probeAddress]; reports [LoginResult.DeviceNotFound] if the probe is missing
     * or belongs to another device.
     */
    suspend fun loginProbed(device: DeviceId, loginCode: String): LoginResult {
        // A probe of a different IP is rejected. The record is kept after login, so a retry with a
        // new LoginCode reuses it.
        val record = probedRecord?.takeIf { it.m_Address() == device.ip }
            ?: return LoginResult.DeviceNotFound
        record.setM_Password(loginCode)
        return connect(record)
    }

    /** Tears everything down: stop mirroring, release the projection, and log out. */
    fun logout() {
        scope.launch {
            operations.withLock {
                val mirroring = withContext(worker) {
                    server.FeatureStatus().let { it == RUNNING || it == SUSPEND }
                }
                if (mirroring) stopAndAwait()
                // Runs after the feature stop so the projection outlives the stream that uses it.
                releaseProjection()
                withContext(worker) {
                    // runCatching keeps a throwing Logout from skipping the disconnect wait.
                    // withLock still releases the mutex.
                    runCatching { server.Logout() }
                    // Return only once the TV reports OUT or the timeout passes.
                    awaitDisconnected()
                }
            }
        }
    }

    /**
     * Starts mirroring. Returns immediately; the outcome arrives via [events] and
     * [session].
     */
    fun startMirror() {
        // Any pending command blocks a start. stopMirror only ignores a repeated stop, so a stop
        // can supersede a pending start.
        if (pending != Pending.None) return
        synchronized(lock) { pending = Pending.Start; _session.value = computeSession() }
        scope.launch {
            val event = operations.withLock {
                withContext(worker) {
                    // Mirroring is only started in Basic control mode.
                    if (server.CurrentControlMode() != BASIC_MODE) return@withContext null
                    // The same mirrorFeature instance is made current and started. stopFeature
                    // falls back to it when CurrentFeature() is null.
                    server.setCurrentFeature(mirrorFeature)
                    val ret = server.StartFeature(
                        mirrorFeature,
                        null,
                    )
                    // Any non-negative ret counts as started. The negative code travels in the
                    // failure event.
                    if (ret >= 0) CastEvent.MirrorStarted else CastEvent.MirrorStartFailed(ret)
                }
            }
            // Pending is reset only if it is still Start. A stop issued meanwhile keeps the
            // session in Stopping until that stop finishes.
            synchronized(lock) { if (pending == Pending.Start) pending = Pending.None; _session.value = computeSession() }
            event?.let { _events.emit(it) }
        }
    }

    /**
     * Stops mirroring if a feature is running or suspended. Returns immediately; the
     * outcome arrives via [events].
     */
    fun stopMirror() {
        if (pending == Pending.Stop) return
        synchronized(lock) { pending = Pending.Stop; _session.value = computeSession() }
        scope.launch {
            val event = operations.withLock {
                withContext(worker) {
                    val status = server.FeatureStatus()
                    if (status != RUNNING && status != SUSPEND) {
                        null // nothing runs → nothing to stop
                    } else {
                        stopFeature()
                    }
                }
            }
            synchronized(lock) { pending = Pending.None; _session.value = computeSession() }
            // This is the raw StopFeature return, where negative means failure. Null means nothing
            // was running, so no event is emitted, but pending is still cleared.
            event?.let {
                _events.emit(
                    if (it < 0) CastEvent.MirrorStopFailed(it) else CastEvent.MirrorStopped,
                )
            }
        }
    }

    /**
     * Reads the live SDK status rather than the session. Suspended therefore leads to startMirror.
     */
    fun toggleMirror() = if (server.FeatureStatus() == RUNNING) stopMirror() else startMirror()

    /** Hands a user-consented capture to [ProjectionService]. */
    fun onProjectionGranted(resultCode: Int, data: Intent) {
        ProjectionService.start(context, resultCode, data)
    }

    /** Marks the projection as ready. */
    fun onProjectionAttached() {
        _projectionReady.value = true
    }

    /**
     * Reacts to a [MediaProjection] loss: if it is still the current projection, stops a
     * running or suspended feature and releases the projection.
     */
    fun onProjectionLost(projection: MediaProjection) {
        scope.launch {
            val released = operations.withLock {
                val stillCurrent =
                    DisplayManager.defaultManager()?.GetMediaProjection() === projection
                if (stillCurrent) {
                    // If still running, stop it first.
                    val status = withContext(worker) { server.FeatureStatus() }
                    val mirroring = status == RUNNING || status == SUSPEND
                    if (mirroring) stopAndAwait()
                    releaseProjection()
                    // Result encoding: null means stale and untouched, false means released
                    // without a mirror stop, and true means the mirror was stopped and the
                    // projection released.
                    mirroring
                } else {
                    null
                }
            }
            Log.w(TAG, "MediaProjection lost, released=${released != null} stoppedMirror=$released")

            // Announce the mirror stop first, then the projection loss.
            if (released == true) _events.emit(CastEvent.MirrorStopped)
            // ProjectionLost follows every release. MirrorStopped is emitted only when a feature
            // was actually stopped.
            if (released != null) _events.emit(CastEvent.ProjectionLost)
        }
    }

    fun onDisplayRotated() {
        scope.launch(worker) { applyVideoDimension() }
    }

    private suspend fun connect(record: BelongingsRecord): LoginResult {
        // NonCancellable: a started login runs to completion even if the caller is cancelled.
        return withContext(NonCancellable) {
            operations.withLock {
                // The OwnerID is the device name plus a random suffix.
                val ownerId = PMPlayerAndroid.getDeviceRepresentName() + "-" + uniqueCode()
                record.setM_OwnerID(ownerId)
                synchronized(lock) { loginTarget = record.m_Name(); _session.value = computeSession() }

                // Register the LoginID and log in.
                val login = withContext(worker) {
                    server.setLoginID(ownerId)
                    server.Login(record)
                }
                // Any non-zero Login return is a failure. Discovery keeps running, capture
                // settings are not reapplied, and loginTarget keeps the attempted name.
                if (login != 0) {
                    return@withLock LoginResult.Failed(login)
                }

                // Discovery is no longer needed once logged in.
                discovery.stopDiscovery()
                discovery.clear()

                // Re-apply the capture settings for the new session.
                capture.applyAll()
                LoginResult.Success
            }
        }
    }

    /** Stops the current feature and suspends until it reports None or the timeout passes. */
    private suspend fun stopAndAwait() {
        // The deferred is installed before StopFeature runs, because the None callback may arrive
        // before StopFeature returns. If it arrived while featureStopped was still null, it would
        // be lost and the wait would run into the full timeout.
        val completion = CompletableDeferred<Unit>()
        featureStopped = completion
        synchronized(lock) { pending = Pending.Stop; _session.value = computeSession() }
        val ret = withContext(worker) { stopFeature() }
        // Only a successful stop (ret >= 0) waits for the None status, bounded by STOP_TIMEOUT_MS.
        if (ret >= 0) withTimeoutOrNull(STOP_TIMEOUT_MS) { completion.await() }
        // Cleared so that a None reported outside a stop sequence completes nothing.
        featureStopped = null
        synchronized(lock) { pending = Pending.None; _session.value = computeSession() }
    }

    private fun stopFeature(): Int = server.StopFeature(server.CurrentFeature() ?: mirrorFeature)

    /** Clears the projection hand-offs and stops the service. */
    private fun releaseProjection() {
        _projectionReady.value = false
        ProjectionService.stop(context)
        DisplayManager.defaultManager()?.SetMediaProjection(null)
        SoundManager.defaultManager()?.SetMediaProjection(null)
    }

    // Polls ConnectStatus until the server reports OUT or DISCONNECT_TIMEOUT_MS passes.
    private fun awaitDisconnected() {
        // uptimeMillis is monotonic, so wall-clock changes don't move the deadline. The loop
        // blocks the worker thread for at most about 12.1 s, and queued SDK calls wait behind it.
        val deadline = SystemClock.uptimeMillis() + DISCONNECT_TIMEOUT_MS
        while (server.ConnectStatus() != OUT &&
            SystemClock.uptimeMillis() < deadline
        ) {
            Thread.sleep(POLL_INTERVAL_MS)
        }
    }

    private fun applyVideoDimension() {
        // Refreshes capture.width and capture.height before ChangeVideoDimension reads them.
        capture.applyDimension()
        val feature = server.CurrentFeature()
        if (feature == null) { dimensionPending = false; return } // feature war schon aus
        val ret = server.ChangeVideoDimension(feature, capture.width, capture.height)
        // A non-zero ret marks the dimension pending; it is retried once the feature
        // reports Running (see onFeatureStatusChanged).
        dimensionPending = ret != 0
        Log.d(TAG, "ApplyVideoDimension: ${capture.width} x ${capture.height} ret=$ret pending=$dimensionPending")
    }

    private fun onConnectStatusChanged(connectStatus: Int) {
        synchronized(lock) {
            this.connectStatus = connectStatus
            device = when (connectStatus) {
                // On IN, the device comes from the SDK's current login record. Progress states
                // keep the last known device, so it isn't blanked mid-transition.
                IN -> server.GetCurrentLoginRecord()?.let { DeviceId(it.m_Name(), it.m_Address()) }
                OUT -> null
                else -> device
            }
            _session.value = computeSession()
        }
    }

    private fun onFeatureStatusChanged(featureStatus: Int) {
        synchronized(lock) {
            this.featureStatus = featureStatus
            _session.value = computeSession()
        }
        // None wakes a pending stopAndAwait.
        if (featureStatus == NONE) featureStopped?.complete(Unit)
        // Retry a refused dimension change once streaming runs.
        if (featureStatus == RUNNING && dimensionPending) {
            // Dispatched to the worker instead of running on the callback thread. A ret of 0, or a null
            // feature, clears dimensionPending and ends the retries.
            scope.launch(worker) { applyVideoDimension() }
        }
    }

    // Bind the one reusable MirrorFeature object to an incoming feature.
    private fun bindIncomingFeature(data: Any?) {
        // Index 1 of the argument list is an out-parameter. Setting it hands the SDK the single
        // reused mirrorFeature. Any other argument shape throws inside the SDK callback.
        @Suppress("UNCHECKED_CAST")
        ((data as List<*>)[1] as ParameterHelper.Out<NSSFeature>).set(mirrorFeature)
    }

    private fun update(block: () -> Unit) {
        // Apply the change and publish a new snapshot.
        synchronized(lock) { block(); _session.value = computeSession() }
    }

    private fun computeSession(): SessionState {
        // Fold the raw transport state and the correlated command pending into one snapshot.
        return when (connectStatus) {
            // While IN without a known device, an empty DeviceId is published rather than falling
            // back to Disconnected.
            IN -> SessionState.Connected(
                device ?: DeviceId("", ""), mirrorState(),
                // Moderated in conference control mode.
                controlMode == CONFERENCE_MODE,
            )
            LOGIN_PROGRESS -> SessionState.Connecting(loginTarget)
            LOGOUT_PROGRESS -> SessionState.Disconnecting
            else -> SessionState.Disconnected
        }
    }

    /**
     * For example, pending Start with status Preparing shows Starting. Pending Start with status
     * Running already shows Mirroring, before the launch clears pending.
     */
    private fun mirrorState(): MirrorState = when {
        // A pending command takes precedence over the cached feature status.
        pending == Pending.Stop -> MirrorState.Stopping
        pending == Pending.Start && featureStatus != RUNNING -> MirrorState.Starting
        featureStatus == RUNNING -> MirrorState.Mirroring
        featureStatus == PREPARING -> MirrorState.Starting
        featureStatus == SUSPEND -> MirrorState.Suspended
        else -> MirrorState.Idle
    }

    /** A random 4-char code of digits and uppercase letters, used as the OwnerID suffix. */
    private fun uniqueCode(): String {
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXY"
        return (1..4).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
    }

    // The second element of an SDK event argument list carries the new value.
    private fun Any?.newValue(): Int = (this as List<*>)[1] as Int
}
