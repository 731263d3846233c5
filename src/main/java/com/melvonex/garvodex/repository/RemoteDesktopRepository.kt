/*
 * Drives a streaming remote-desktop session and sends touch and annotation input to the receiving
 * side as HID operations. configure wires the inform wall, registers this object as the
 * display-view controller and posts playback preferences. start and stop set the volatile active
 * flag and post work to the main thread, where startSession acquires a display view, fills the
 * login record's play arguments and hands off to connectAsync's background thread. The streaming
 * layer arms input by calling SetOperation, which stores hidOperation and sets hidReady. After
 * that, sendTouches, sendMouseAction and requestBrushColor all pass through execHid, until
 * RemoveOperation or stopSession disarms it. View state is changed either in code posted to
 * mainHandler or through onMainBlocking.
 */
package com.melvonex.garvodex.repository

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder

import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.zip.CRC32

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import nss.model.AcquireInformViewHelper
import nss.model.NSSEvent
import nss.model.NSSServer
import nss.model.ReleaseInformViewHelper
import nss.translator.InformWall.IInformWall
import nss.translator.InformWall.InformWallCallback
import nss.translator.InformWall.NSInformViewInform
import nss.translator.InformWall.NSInformWallManager
import nss.translator.PMPlayer.BelongingsRecord
import nss.translator.PMPlayer.PMDisplayViewManager
import nss.translator.PMPlayer.PMGUIDisplayViewController
import nss.translator.common.NotificationManager
import nss.translator.common.PMOperation
import nss.translator.common.PMOperationExecutor
import nss.translator.common.PMOperationManager
import nss.utils.Logger
import nss.utils.LongPtr

/**
 * RX HID over the streaming connection.
 *
 * Connection: uses this repository's own surface handshake ([surfaceStatusChanged] / [surfaceHolder]).
 */
@Singleton
class RemoteDesktopRepository @Inject constructor() : PMGUIDisplayViewController, PMOperationExecutor,
    IInformWall {
    /**
     * Main-thread queue for session start and stop, annotator re-sync, brush-color publishing and
     * the blocking calls made by onMainBlocking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which is normally the call to configure.
     */
    private val informWallManager: NSInformWallManager by lazy { NSInformWallManager.defaultInformWallManager() }

    /**
     * Login record read in configure; startSession raises startFailed while this is still null.
     */
    private var record: BelongingsRecord? = null

    /**
     * Handle of the acquired display view, paired with viewInform and handed back through
     * AcquireDisplayView.
     */
    private var viewHandle: LongPtr? = null
    private var viewInform: NSInformViewInform? = null
    /**
     * Volatile because the connect thread reads it after the blocking play call returns.
     */
    @Volatile
    private var active = false

    /**
     * Event behind the surface handshake; handlers subscribe through AddSurfaceEventHandler.
     */
    private val surfaceStatusChanged = NSSEvent()

    /** The live output [SurfaceHolder], set by the session screen. */
    private var surfaceHolder: SurfaceHolder? = null

    /** Fires when the RX session can't start/connect. */
    private val _startFailed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With extraBufferCapacity 1, tryEmit does not fail while a collector is busy; with no
     * subscribers the signal is dropped.
     */
    val startFailed = _startFailed.asSharedFlow()

    /**
     * Written by SetOperation and RemoveOperation and read from the brush-color and connect
     * threads, hence volatile.
     */
    @Volatile private var hidOperation: PMOperation? = null
    @Volatile private var hidReady = false
    /**
     * Both flags are kept locally so syncAnnotatorState can replay them once a new HID operation
     * arms the connection.
     */
    private var annotationMode = false
    private var eraserEnabled = false

    /** The remote screen's current annotation brush color, or null until it is known. */
    private val _rxBrushColor = MutableStateFlow<Int?>(null)
    val rxBrushColor = _rxBrushColor.asStateFlow()

    /** Wires the inform wall and display-view controller, then posts the playback preferences. */
    fun configure() {
        // Must run before start; startSession depends on this record.
        record = NSSServer.GetDefaultNSSServer().GetCurrentLoginRecord()
        if (!informWallManager.EnableAutoChangeLayout(true)) Logger.OutputLog(Log.INFO, "Enable auto change layout failed!!!")
        if (!informWallManager.Start()) Logger.OutputLog(Log.INFO, "Start informwall manager failed!!!")
        PMDisplayViewManager.defaultDisplayViewManager().also {
            it.SetDisplayMode(-1)
            it.SetDisplayViewController(this)
        }
        postPreferences()
    }

    /** Begin a streaming RX HID session. */
    fun start() {
        // The flag is set before posting, so a stop() called before startSession runs makes that
        // posted block return early.
        active = true
        mainHandler.post { startSession() }
    }

    /** Stop the streaming RX HID session. */
    fun stop() {
        active = false
        mainHandler.post { stopSession() }
    }

    /** Acquire the InformWall view and play the HID-only composite. */
    private fun startSession() {
        // Drops a start that a later stop has already cancelled.
        if (!active) return
        // Clears local annotator state; a known brush color is published again after the next
        // SetOperation.
        _rxBrushColor.value = null
        annotationMode = false
        eraserEnabled = false

        // Release the previous session's display-view claim before claiming a new one.
        viewInform?.let { releaseView(it.ID()) }

        // Re-register this instance so wall callbacks (SetOperation, view appearance) reach it.
        informWallManager.SetInformWall(this)

        // Returns null when the wall has no display view to give.
        val id = AcquireInformViewHelper(informWallManager).AcquireDisplayView()
        // Local copy so the null check below smart-casts the field.
        val record = record
        // Nothing is kept on failure: an acquired view is released and startFailed is raised.
        if (id == null || record == null) {
            Logger.OutputLog(Log.INFO, "Play media failed!!!")
            // Gives back the view acquired just now, looked up through its inform ID, so a failed
            // start leaves no claim behind.
            if (id != null) ReleaseInformViewHelper(informWallManager).ReleaseDisplayView(informWallManager.GetInformViewInform(id.Get()).ID())
            _startFailed.tryEmit(Unit)
            return
        }
        viewHandle = id
        val inform = informWallManager.GetInformViewInform(id.Get()).also { viewInform = it }
        record.setM_WantedFeature(2048)
        // The play size comes from the acquired view's rect; for example, a 1920x1080 view yields
        // width 1920 and height 1080.
        record.setM_PlayArgs(HashMap<String, Any>().apply {
            put("PM_Display_UseTxResolution", false)
            put("PM_Display_Width", inform.Rect().width())
            put("PM_Display_Height", inform.Rect().height())
            put("PM_Display_Mode", 0)
            put("PM_Display_DisplayViewID", inform.ID())
        })
        // Play runs off the main thread, so this method returns at once.
        connectAsync(inform.ID(), record)
    }

    /** Drop the HID operation and stop the stream. */
    private fun stopSession() {
        // Input is disarmed before the stream stops, so no HID call goes to an operation that is
        // being torn down.
        clearHidOperation()
        RemotePlayback.stop()
    }

    // ── SurfaceHolder handshake ──

    fun onSurfaceCreated(holder: SurfaceHolder, width: Int, height: Int, context: Context) {
        // Only logs; the new holder replaces the old one.
        if (surfaceHolder != null) {
            Log.w(TAG, "surfaceCreated while holder already set")
        }
        // (Re)bind our InformWall before raising surfaceCreated.
        informWallManager.SetInformWall(this)
        surfaceHolder = holder
        // Handlers receive the event name followed by the holder, size and context.
        surfaceStatusChanged.Raise(this, arrayListOf<Any>("surfaceCreated", holder, width, height, context))
    }

    fun onSurfaceDestroyed(holder: SurfaceHolder) {
        // Raised while surfaceHolder is still set; the field is cleared afterwards.
        surfaceStatusChanged.Raise(this, arrayListOf<Any>("surfaceDestroyed", holder))
        surfaceHolder = null
    }

    // ── HID: touch ──

    fun sendTouch(x: Float, y: Float, action: Int) = sendTouches(floatArrayOf(x, y), action)

    /** `points` = flat x0,y0,x1,y1,… as ratios; `action` = ACTION_TOUCH_DOWN/MOVE/UP. */
    fun sendTouches(points: FloatArray, action: Int) {
        // Read once per call, so every batch of this gesture carries the same mode.
        val mode = if (annotationMode) ACTION_MODE_ANNOTATOR else ACTION_MODE_VIRTUAL_CONTROL
        var i = 0
        while (i < points.size) {
            // Each message holds up to 64 points, or 128 floats. For example, 200 floats (100
            // points) go out as a batch of 64 points and then a batch of 36.
            val end = minOf(points.size, i + MAX_TOUCH_BATCH * 2)
            val p = hashMapOf<String, Any?>(
                "HIDType" to HID_TOUCH, "HIDAction" to mode, "Count" to (end - i) / 2,
            )
            var c = 0
            var k = i
            while (k < end) {
                // Points are keyed "0", "1" and so on within the batch, and ratios are scaled to
                // the RX grid: (0.5, 0.25) becomes (1920, 540).
                p[c.toString()] = hashMapOf<String, Any?>(
                    "ID" to 0, // single-pointer
                    "HIDAction" to action,
                    "TouchParam1" to (points[k] * RX_WIDTH).roundToInt(),
                    "TouchParam2" to (points[k + 1] * RX_HEIGHT).roundToInt(),
                )
                c++
                k += 2
            }
            // When HID is not armed, execHid returns false and the batch is dropped silently.
            execHid(p, null)
            i = end
        }
    }

    // ── HID: annotation ──

    /** Mutual-exclusion toggle — only touch or annotate is driven at a time. */
    fun setAnnotationMode(enable: Boolean) {
        // The mode command goes out first; the flag then decides the mode of later touches.
        sendMouseAction(if (enable) ACTION_MODE_ANNOTATOR else ACTION_MODE_VIRTUAL_CONTROL)
        annotationMode = enable
    }

    fun undo() = sendMouseAction(ACTION_COMMAND_UNDO)
    fun clear() = sendMouseAction(ACTION_COMMAND_CLEAR)

    /** Pick a pen color — re-assign owner separation (29) and switch to annotation (20). */
    fun assignColor(color: Int) {
        // Sends the owner hash as the first parameter and the color as the second.
        sendMouseAction(ACTION_COMMAND_PEER_DEVICE_ID_HASH_ASSIGN, ownerIdHash(), color)
        sendMouseAction(ACTION_MODE_ANNOTATOR)
        annotationMode = true
    }

    /** Turns the remote eraser (28) on or off, entering annotation mode first when needed. */
    fun setEraser(enable: Boolean) {
        eraserEnabled = enable
        // Switches the remote side into annotation mode before the eraser command is sent.
        if (enable && !annotationMode) setAnnotationMode(true)
        sendMouseAction(ACTION_COMMAND_MULTICAST_REMOTE_ERASER, 0, if (enable) 1 else 0)
    }

    /** Re-sync annotation + eraser state when the HID operation (re)arms this connection. */
    private fun syncAnnotatorState() {
        // Replays only the non-default states, since a fresh connection has no knowledge of them.
        if (annotationMode) sendMouseAction(ACTION_MODE_ANNOTATOR)
        if (eraserEnabled) sendMouseAction(ACTION_COMMAND_MULTICAST_REMOTE_ERASER, 0, 1)
    }

    /** Reads the remote brush color off the main thread and publishes it to [rxBrushColor]. */
    private fun fetchBrushColorAsync() {
        // Skips the fetch when not armed; otherwise it runs on a daemon thread because
        // ExecOperation blocks while waiting for the response.
        if (hidOperation == null) return
        Thread({
            runCatching { requestBrushColor() }
                .onSuccess { c -> mainHandler.post { _rxBrushColor.value = c } }
                .onFailure { e -> Logger.OutputLog(Log.INFO, "FetchBrushColorAsync failed: $e") }
        }, "RxRemoteDesktop-BrushColor").apply { isDaemon = true }.start()
    }

    /** Sync: read the remote annotation color via 23. Returns RGB 0x00RRGGBB, or the default on failure. */
    private fun requestBrushColor(): Int {
        val request = hashMapOf<String, Any?>(
            "HIDType" to HID_MOUSE, "HIDAction" to ACTION_COMMAND_DRAWING_COLOR_ASSIGN,
            "TouchParam1" to 0, "TouchParam2" to 0,
        )
        val resp = HashMap<String, Any?>()
        // ExecOperation fills resp; the default is returned when the call fails, is not armed or
        // lacks an Int StrokeColorRGB.
        if (execHid(request, resp) && resp["StrokeColorRGB"] is Int) return resp["StrokeColorRGB"] as Int
        return DEFAULT_BRUSH_COLOR
    }

    // ── helpers ──

    private fun sendMouseAction(action: Int, param1: Int = 0, param2: Int = 0) {
        execHid(hashMapOf<String, Any?>("HIDType" to HID_MOUSE, "HIDAction" to action, "MouseParam1" to param1, "MouseParam2" to param2), null)
    }

    private fun execHid(param: HashMap<String, Any?>, response: HashMap<String, Any?>?): Boolean {
        val op = hidOperation
        // Returns false when disarmed; otherwise returns the operation's own result.
        return if (!hidReady || op == null) false else op.ExecOperation(param, response)
    }

    private fun clearHidOperation() {
        // The ready flag is cleared first, so a concurrent execHid sees the operation as disarmed.
        hidReady = false
        hidOperation = null
    }

    /** CRC32 of the owner id, reinterpreted as a 32-bit int; 0 when there is no owner id. */
    private fun ownerIdHash(): Int {
        val owner = record?.m_OwnerID()
        if (owner.isNullOrEmpty()) return 0
        val crc = CRC32()
        crc.update(owner.toByteArray(Charsets.UTF_8))
        // crc.value is a Long in 0..0xFFFFFFFF; toInt keeps its low 32 bits, so 0xFFFFFFFF becomes
        // -1.
        return crc.value.toInt()
    }

    // ── connect / teardown re-entry ──

    /** Plays on its own thread; the HID executor stays registered while the play call runs. */
    private fun connectAsync(viewId: Int, record: BelongingsRecord) {
        clearHidOperation() // drop any leftover from a previous connection
        val op = PMOperationManager.defaultOperationManager()
        // Registers this object as an executor for the duration of play; the returned list is what
        // unregistration needs.
        val executorList = op.RegisterExecutor("GUIHIDExecutor", this)
        Thread({
            // Blocks this thread until play returns.
            val ret = RemotePlayback.play(record, "PBC_MultiMode")
            // Unregistered as soon as play returns, whatever the result.
            op.UnregisterExecutor("GUIHIDExecutor", executorList)
            // A nonzero result counts as failure: the view is released on the main thread, and
            // startFailed is raised only if the session is still active.
            if (ret != 0) {
                Logger.OutputLog(Log.INFO, "Play media failed!!! ret:$ret")
                mainHandler.post {
                    releaseView(viewId)
                    if (active) _startFailed.tryEmit(Unit)
                }
                return@Thread
            }
            // If stop ran during play, the stream is stopped again; active is checked once more on
            // the main thread in case start was called meanwhile.
            if (!active) mainHandler.post { if (!active) RemotePlayback.stop() }
        }, "RxRemoteDesktop-Connect").apply { isDaemon = true }.start()
    }

    private fun releaseView(viewId: Int) {
        val vInform = viewInform ?: return
        // A release for any other ID is ignored, so a stale callback cannot drop the current view.
        if (vInform.ID() != viewId) return
        ReleaseInformViewHelper(informWallManager).ReleaseDisplayView(vInform.ID())
        viewInform = null
        viewHandle = null
    }

    // ── PMDisplayViewController (wall frame / view pool) ──

    override fun AcquireDisplayView(tptDisplayViewID: Int, handlePtr: LongPtr): Boolean {
        // Answers only for the view this object holds, copying its handle into handlePtr.
        val id = viewInform ?: return false
        if (id.ID() != tptDisplayViewID) return false
        val handle = viewHandle ?: return false
        handlePtr.Set(handle.Get())
        return true
    }

    override fun ReleaseDisplayView(tptDisplayViewID: Int) {
        // Blocks the calling thread until the main thread has released the view and unregistered
        // the wall.
        onMainBlocking {
            releaseView(tptDisplayViewID)
            informWallManager.SetInformWall(null)
        }
    }

    /**
     * Reports a fixed 1920x1080 wall.
     */
    override fun GetWallRect(): Rect = Rect(0, 0, WALL_WIDTH, WALL_HEIGHT)

    // 0 while the wall changes its layout automatically, else the wall's current layout.
    override fun GetDisplayMode(): Int =
        if (informWallManager.IsAutoChangeLayout()) 0
        else informWallManager.GetCurrentLayout()

    /**
     * Display-mode changes are always refused.
     */
    override fun ChangeDisplayMode(displayViewMode: Int): Boolean = false

    override fun ChangeAppearance(appearance: Int, propList: HashMap<String?, Any?>?): Boolean =
        onMainBlocking { informWallManager.ChangeAppearance(appearance, propList) }

    override fun ExecOperation(pOperation: PMOperation?, bEmbedLoop: Boolean) {}

    override fun SetOperation(pOperation: PMOperation, direction: Int): Boolean {
        // Only this operation name arms HID; any other operation is accepted with true but
        // ignored.
        if (pOperation.GetOperationName() == "PMDT_OP_SendHIDEvent") {
            hidOperation = pOperation
            hidReady = true
            // Annotator state is replayed on the main thread, and the brush color is read on its
            // own thread.
            mainHandler.post { syncAnnotatorState() }
            Log.d("RemoteDesktopRepository", "SetOperation: $pOperation")
            fetchBrushColorAsync()
        }
        return true
    }

    /**
     * Disarms HID for any direction.
     */
    override fun RemoveOperation(direction: Int): Boolean {
        clearHidOperation()
        return true
    }

    /**
     * No surface-view pool is offered: the pool methods below return false or null, or do nothing.
     */
    override fun IsSurfaceViewPoolValid(): Boolean = false
    override fun AttachSurfaceToView(tptDisplayViewID: Int): Any? = null
    override fun AttachProtectedSurfaceToView(tptDisplayViewID: Int): Any? = null
    override fun DeattachSurfaceFromView(tptDisplayViewID: Int) {}
    override fun DeattachProtectedSurfaceFromView(tptDisplayViewID: Int) {}
    override fun ExpectsWidescreenSource(): Boolean = true
    override fun TryClaimSurfaceView(requestingInterface: Any?): Boolean = false
    override fun BindSurfaceViewClaim(requestingInterface: Any?, tptDisplayViewID: Int): Boolean = false
    override fun ReleaseSurfaceViewClaim(requestingInterface: Any?, pcOptionalReason: String?) {}

    /**
     * Lets the streaming layer listen for surfaceCreated and surfaceDestroyed.
     */
    override fun AddSurfaceEventHandler(handler: NSSEvent.EventHandler?) {
        surfaceStatusChanged.AddHandler(handler)
    }

    override fun RemoveSurfaceEventHandler(handler: NSSEvent.EventHandler?) {
        surfaceStatusChanged.RemoveHandler(handler)
    }

    /**
     * No wall window handle is exposed.
     */
    override fun GetWallWindowHandle(): Int = 0

    /**
     * Reports success without acting on any self-operation.
     */
    override fun ExecSelfOperation(operationName: String?, inData: HashMap<String, Any?>?, outData: HashMap<String, Any?>?): Boolean = true

    // ── IInformWall ──

    override fun ViewAcquired(informView: NSInformViewInform?) {}
    override fun ViewAppearanceChanged(informView: NSInformViewInform?) {}
    override fun ViewRelease(informView: NSInformViewInform?) {}
    /**
     * Reports every view ID as existing.
     */
    override fun isInformViewExist(viewID: Int): Boolean = true
    override fun LayoutDidChanged(layoutType: Int) {}
    override fun SetCallBack(callback: InformWallCallback?) {}
    override fun SetCallBack(ptrcallback: Long) {}

    /**
     * Posts each setting as a notification carrying its value under "VALUE".
     */
    private fun postPreferences() {
        val nc = NotificationManager.defaultNotificationManager()
        postPreference(nc, "PM_LanDomain_Config_AdvProtocol", LAN_ADV_PROTOCOL)
        postPreference(nc, "PBC_All_hwDecoderNum", 1)
        postPreference(nc, "PM_VSC_VSAudioReceiver_Name", "VS_Audio_Receiver_DataContainer")
        postPreference(nc, "PM_VSC_VSAudioDecoder_Name", "Decoder_AudioAMediaCodec")
        postPreference(nc, "PM_VS_Audio_Mode", "PM_VS_Mode_Push")
        postPreference(nc, "PM_Desktop_SupportOptions", 28470)
        postPreference(nc, "PM_VS_EnableVideoStreamResize", true)
    }

    private fun postPreference(nc: NotificationManager, key: String, value: Any) {
        nc.PostNotification(key, hashMapOf("VALUE" to value))
    }

    /** Runs [block] on the main thread and waits for its result. */
    private fun <T> onMainBlocking(block: () -> T): T {
        // On the main thread the block runs directly, since waiting on its own queue would never
        // finish.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val future = FutureTask(Callable { block() })
        mainHandler.post(future)
        // Waits for the posted task; an exception thrown by the block reaches the caller wrapped
        // in ExecutionException.
        return future.get()
    }

    companion object {
        private const val TAG = "RemoteDesktopRepository"

        /** Value posted for LanDomain_Config_AdvProtocol. */
        private const val LAN_ADV_PROTOCOL = 0x10001

        const val SURFACE_WIDTH = 1280
        const val SURFACE_HEIGHT = 720
        private const val WALL_WIDTH = 1920
        private const val WALL_HEIGHT = 1080

        private const val HID_TOUCH = 4
        private const val HID_MOUSE = 1
        /**
         * Scale factors that turn touch ratios into RX coordinates.
         */
        private const val RX_WIDTH = 3840.0
        private const val RX_HEIGHT = 2160.0
        /**
         * Maximum number of points in one touch message.
         */
        private const val MAX_TOUCH_BATCH = 64

        // rgb = 0x00RRGGBB
        const val DEFAULT_BRUSH_COLOR = 0xEF963F

        /**
         * Touch action codes that callers pass to sendTouch and sendTouches.
         */
        const val ACTION_TOUCH_MOVE = 0x10
        const val ACTION_TOUCH_DOWN = 0x11
        const val ACTION_TOUCH_UP = 0x12
        private const val ACTION_MODE_VIRTUAL_CONTROL = 0x13
        private const val ACTION_MODE_ANNOTATOR = 0x14
        private const val ACTION_COMMAND_UNDO = 0x15
        private const val ACTION_COMMAND_CLEAR = 0x16
        private const val ACTION_COMMAND_DRAWING_COLOR_ASSIGN = 0x17
        private const val ACTION_COMMAND_MULTICAST_REMOTE_ERASER = 0x1C // 28
        private const val ACTION_COMMAND_PEER_DEVICE_ID_HASH_ASSIGN = 0x1D
    }
}
