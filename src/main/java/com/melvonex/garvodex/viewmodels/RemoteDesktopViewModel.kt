package com.melvonex.garvodex.viewmodels

import android.content.Context
import android.view.SurfaceHolder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvonex.garvodex.models.AnnotatingMode
import com.melvonex.garvodex.models.MirrorState
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.repository.RemoteDesktopRepository
import com.melvonex.garvodex.ui.annotation.AnnotationState
import com.melvonex.garvodex.ui.annotation.AnnotationToolbarState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * 원격 데스크탑 화면의 ViewModel.
 *
 * - 생성 시 [RemoteDesktopRepository.start] 를 부르고, [onCleared] 에서 [RemoteDesktopRepository.stop] 한다.
 * - Surface 생성/해제를 [RemoteDesktopRepository.onSurfaceCreated] / [RemoteDesktopRepository.onSurfaceDestroyed] 로 위임한다.
 * - 주석 상태·UI 플래그(잠금 + 팔레트/확인 대화상자 표시)를 Compose 가 관찰하도록 노출한다.
 * - 콜라보 스팟 / AvaNote 브러시 색은 각각 따로 보관한다.
 */
@HiltViewModel
class RemoteDesktopViewModel @Inject constructor(
    private val remote: RemoteDesktopRepository,
    cast: CastRepository,
) : ViewModel() {

    /** 콜라보 스팟 브러시 색. */
    private var collabSpotColor by mutableIntStateOf(RemoteDesktopRepository.DEFAULT_BRUSH_COLOR)
        private set

    /** AvaNote 브러시 색 — 모드마다 색을 따로 기억한다. */
    private var avaNoteColor by mutableIntStateOf(RemoteDesktopRepository.DEFAULT_BRUSH_COLOR)

    /** 데스크탑에서 받은 브러시 색. */
    var rxColor by mutableIntStateOf(RemoteDesktopRepository.DEFAULT_BRUSH_COLOR)
        internal set

    /** 그리는 동안 true — Compose 가 관찰해 버튼 상태에 반영한다. */
    var isLocked by mutableStateOf(false)
        private set

    /** 색 팔레트 표시 여부. */
    var isPaletteVisible by mutableStateOf(false)
        private set

    /** 전체 지우기 확인 대화상자 표시 여부. */
    var isClearConfirmVisible by mutableStateOf(false)
        private set

    /** 주석 캔버스 상태. 획 이벤트는 콜라보 스팟 모드일 때 데스크탑으로도 보낸다. */
    val annotation: AnnotationState = AnnotationState(RemoteDesktopRepository.DEFAULT_BRUSH_COLOR).apply {
        autoFade = true  // 자동 페이드를 켠 채로 시작
        listener = object : AnnotationState.Listener {
            override fun onStrokeStart(x: Float, y: Float) = sendStroke(x, y, RemoteDesktopRepository.ACTION_TOUCH_DOWN)
            override fun onStrokeMove(points: FloatArray) {
                // 콜라보 스팟 모드에서만 획 경로를 데스크탑으로 보낸다.
                if (isCollabSpot) remote.sendTouches(points, RemoteDesktopRepository.ACTION_TOUCH_MOVE)
            }
            override fun onStrokeEnd(x: Float, y: Float) = sendStroke(x, y, RemoteDesktopRepository.ACTION_TOUCH_UP)
            override fun onDrawingChanged(drawing: Boolean) {
                isLocked = drawing
                // 그리기 시작하면 열려 있던 팔레트를 닫는다.
                if (drawing) isPaletteVisible = false
            }
        }
    }

    /** 브러시/지우개/모드 툴바 상태. */
    val toolbar: AnnotationToolbarState = AnnotationToolbarState(object : AnnotationToolbarState.Listener {
        override fun onBrushEnabledChanged(enabled: Boolean) {
            annotation.enableBrush(enabled)
            // 브러시를 켜면 현재 모드의 색을 캔버스에 적용하고, 콜라보 스팟이면 주석 모드를 데스크탑에도 알린다.
            if (enabled) {
                // The canvas takes the stored color of the current mode, so switching modes and
                // re-enabling the brush brings back that mode's color.
                annotation.setColor(brushColor)
                if (isCollabSpot) remote.setAnnotationMode(true)
            } else if (isCollabSpot) remote.setAnnotationMode(false)
        }
        override fun onEraserChanged(enabled: Boolean) {
            annotation.eraserEnabled = enabled
            // 콜라보 스팟이면 지우개 상태도 데스크탑에 전달한다.
            if (isCollabSpot) remote.setEraser(enabled)
        }
        override fun onAnnotatingModeChanged(mode: AnnotatingMode) {
            if (mode == AnnotatingMode.CollabSpot) {
                // Order matters: the AvaNote lines must be saved before clear wipes the canvas, or
                // the saved note would be empty.
                annotation.saveNote()       // 떠나는 AvaNote 선을 보관
                annotation.clear()
                annotation.autoFade = true
            } else {
                annotation.clear()
                // Restore comes after clear so the restored AvaNote lines are not wiped along with
                // the collab spot strokes.
                annotation.restoreNote()    // 보관한 AvaNote 선을 복원
                annotation.autoFade = false
            }
        }
    })

    /**
     * A buffered channel keeps events sent while nothing collects, and receiveAsFlow hands each
     * event to only one collector.
     */
    private val _events = Channel<RemoteDesktopEvent>(Channel.BUFFERED)
    val events: Flow<RemoteDesktopEvent> = _events.receiveAsFlow()

    /** 현재 모드가 콜라보 스팟이면 true. */
    private val isCollabSpot: Boolean
        get() = toolbar.annotatingMode == AnnotatingMode.CollabSpot

    /** 현재 모드의 브러시 색. */
    val brushColor: Int
        get() = if (isCollabSpot) collabSpotColor else avaNoteColor

    /** 브러시 버튼 탭 — [AnnotationToolbarState.selectBrush] 가 true 를 돌려주면 팔레트 표시를 토글한다. */
    fun onBrushClick() {
        // The palette toggles only when selectBrush returns true; otherwise its visibility is left
        // as is.
        if (toolbar.selectBrush()) isPaletteVisible = !isPaletteVisible
    }

    /** 팔레트만 닫는다. */
    fun dismissPalette() {
        isPaletteVisible = false
    }

    /** 팔레트 색 탭 — 색을 현재 모드에 저장·적용하고, 콜라보 스팟이면 데스크탑에도 전달한다. */
    fun onColorSelected(color: Int) {
        isPaletteVisible = false
        // The color is stored for the current mode before it is applied, so brushColor returns it
        // on the next brush enable.
        if (isCollabSpot) collabSpotColor = color else avaNoteColor = color
        annotation.setColor(color)
        if (isCollabSpot) remote.assignColor(color)
    }

    /** 로컬 되돌리기 후, 콜라보 스팟 모드면 데스크탑에도 되돌리기를 전달한다. */
    fun onUndo() {
        annotation.undo()
        if (isCollabSpot) remote.undo()
    }

    /** CLEAR 버튼 탭 — 바로 지우지 않고 확인 대화상자부터 띄운다. */
    fun onClearClick() {
        isPaletteVisible = false
        isClearConfirmVisible = true
    }

    /** 확인 대화상자를 지우지 않고 닫는다. */
    fun dismissClearConfirm() {
        isClearConfirmVisible = false
    }

    /** 로컬 전체 지우기 후, 콜라보 스팟 모드면 데스크탑에도 전체 지우기를 전달한다. */
    fun onClear() {
        // The dialog closes first, then local clear runs, then the desktop is told only in collab
        // spot mode.
        isClearConfirmVisible = false
        annotation.clear()
        if (isCollabSpot) remote.clear()
    }

    /** 화면을 벗어날 때 리포지토리를 멈춘다. */
    override fun onCleared() {
        remote.stop()
    }

    /** 콜라보 스팟 모드일 때만 터치를 데스크탑으로 보낸다. */
    private fun sendStroke(x: Float, y: Float, action: Int) {
        if (isCollabSpot) remote.sendTouch(x, y, action)
    }

    /** 디코드 Surface 를 1280×720 으로 리포지토리에 넘긴다. */
    fun onSurfaceCreated(holder: SurfaceHolder, context: Context) {
        remote.onSurfaceCreated(holder, RemoteDesktopRepository.SURFACE_WIDTH, RemoteDesktopRepository.SURFACE_HEIGHT, context)
    }

    /** 디코드 Surface 해제를 리포지토리에 알린다. */
    fun onSurfaceDestroyed(holder: SurfaceHolder) {
        remote.onSurfaceDestroyed(holder)
    }

    init {
        // 시작 실패 신호를 일회성 이벤트로 화면에 넘긴다.
        viewModelScope.launch {
            remote.startFailed.collect { _events.send(RemoteDesktopEvent.StartFailed) }
        }
        // 데스크탑에서 받은 브러시 색을 수신 색과 콜라보 스팟 색에 반영한다.
        viewModelScope.launch {
            remote.rxBrushColor.filterNotNull().collect { color ->
                rxColor = color
                // Only the stored collab spot color changes here, not annotation.color, so a
                // received color reaches the canvas the next time the brush is enabled in collab
                // spot mode.
                collabSpotColor = color
            }
        }
        // 캐스트 세션이 끊기면 Disconnected, 미러링이 새로 시작되면 MirrorStarted 를 보낸다.
        viewModelScope.launch {
            // Seeded from the session's current value so that a session already mirroring when
            // this view model starts does not raise MirrorStarted; only a change into Mirroring
            // does.
            var wasMirroring = (cast.session.value as? SessionState.Connected)?.mirror
            cast.session.collect { state ->
                val mirror = (state as? SessionState.Connected)?.mirror
                // Every non-Connected state sends Disconnected, including repeats and an initial
                // disconnected state, since nothing here filters duplicates.
                if (state !is SessionState.Connected) {
                    _events.send(RemoteDesktopEvent.Disconnected)
                } else if (mirror == MirrorState.Mirroring &&
                    wasMirroring != MirrorState.Mirroring) {
                    _events.send(RemoteDesktopEvent.MirrorStarted)
                }
                wasMirroring = mirror
            }
        }
        // Called last in init, after the collectors above are launched, and balanced by stop in
        // onCleared.
        remote.start()
    }
}
