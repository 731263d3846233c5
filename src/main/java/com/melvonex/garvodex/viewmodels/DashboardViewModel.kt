package com.melvonex.garvodex.viewmodels

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvonex.garvodex.models.CastEvent
import com.melvonex.garvodex.models.MirrorState
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.repository.RemoteDesktopRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Dashboard ViewModel.
 *
 * Observes [CastRepository] to produce [DashboardUiState].
 * Drives the two user flows:
 *   Start: tap mirror -> (projection ready?) startMirror
 *   Stop:  tap mirror -> stopMirror
 *
 * Projection lifecycle:
 *   Whenever a projection is needed, the ViewModel emits
 *   [DashboardEvent.RequestProjection].
 *   After the consent dialog, call [onProjectionResult].
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val cast: CastRepository,
    remoteDesktop: RemoteDesktopRepository,
) : ViewModel() {

    /** Dedupes pending projection requests until a consent result arrives. */
    private var projectionRequested: Boolean = false

    /** Last settled mirror switch state; held through the in-between mirror states. */
    private var settledMirroring: Boolean = false

    /** In-flight start/stop, exposed through [DashboardUiState]. */
    private val transition = MutableStateFlow<MirrorTransition?>(null)
    private var transitionTimeout: Job? = null

    /**
     * toUiState also updates settledMirroring, so this combine must stay the only caller after
     * construction. The initial value is computed synchronously, which makes the first state
     * available before the first emission.
     */
    val uiState: StateFlow<DashboardUiState> = combine(
        cast.session,
        transition,
        cast.projectionReady,
    ) { session, mirrorTransition, projectionReady ->
        toUiState(session, mirrorTransition, projectionReady)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        toUiState(cast.session.value, null, cast.projectionReady.value),
    )

    /**
     * With receiveAsFlow, each event reaches a single collector. Once the buffer is full, trySend
     * drops the event.
     */
    private val _events = Channel<DashboardEvent>(Channel.BUFFERED)
    val events: Flow<DashboardEvent> = _events.receiveAsFlow()

    init {
        remoteDesktop.configure()

        // Clear the optimistic transition once the service reports a settled
        // mirror state.
        viewModelScope.launch {
            cast.session
                .map { (it as? SessionState.Connected)?.mirror }
                .distinctUntilChanged()
                .collect { mirror ->
                    if (mirror != MirrorState.Starting && mirror != MirrorState.Stopping) {
                        // distinctUntilChanged lets the first value through. A disconnect (null)
                        // or Idle at startup therefore also clears any transition.
                        clearTransition()
                    }
                }
        }

        // Projection lost -> request re-consent when a moderated projection is needed.
        viewModelScope.launch {
            cast.events
                .filter { it == CastEvent.ProjectionLost }
                .collect {
                    if (cast.needsModeratedProjection) requestProjection()
                }
        }

        // Session became moderated -> make sure a projection is available.
        viewModelScope.launch {
            // Acts only on the false-to-true edge of isModerated.
            cast.session
                .map { (it as? SessionState.Connected)?.isModerated ?: false }
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    if (!cast.isProjectionReady) requestProjection()
                }
        }

        // Mirroring without a ready projection behind it -> request one.
        viewModelScope.launch {
            // Fires once each time mirroring without a ready projection begins, not on every
            // emission.
            combine(cast.session, cast.projectionReady) { session, ready ->
                (session as? SessionState.Connected)?.mirror == MirrorState.Mirroring && !ready
            }
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    requestProjection()
                }
        }

        // Asks for consent on creation. The flag stops the collectors above from sending a
        // duplicate request.
        if (!cast.isProjectionReady) requestProjection()
    }

    // -- User actions -----------------------------------------------------

    fun onMirrorButtonClick() {
        // Clicks are ignored while not connected.
        val connected = cast.session.value as? SessionState.Connected ?: return

        when (connected.mirror) {
            MirrorState.Mirroring,
            MirrorState.Suspended -> {
                // Suspended counts as active: tapping stops the mirror.
                showTransition(MirrorTransition.Stopping)
                cast.stopMirror()
            }

            MirrorState.Idle -> {
                if (!cast.isProjectionReady) {
                    requestProjection()
                } else {
                    showTransition(MirrorTransition.Starting)
                    cast.startMirror()
                }
            }

            MirrorState.Starting,
            MirrorState.Stopping -> _events.trySend(DashboardEvent.TransitionBusy)
        }
    }

    /**
     * Feeds the projection consent result into the repository;
     * a denial emits [DashboardEvent.ProjectionDenied].
     */
    fun onProjectionResult(resultCode: Int, data: Intent?) {
        // Reset before handling the result, so a later loss or denial can ask again.
        projectionRequested = false
        // A grant needs both RESULT_OK and non-null data. Anything else counts as a denial.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            cast.onProjectionGranted(resultCode, data)
        } else {
            _events.trySend(DashboardEvent.ProjectionDenied)
        }
    }

    override fun onCleared() {
        // Log out of the cast session when the ViewModel goes away.
        cast.logout()
    }

    // -- Internal ---------------------------------------------------------

    private fun requestProjection() {
        // Only onProjectionResult resets this flag. Until a result arrives, every later request is
        // ignored.
        if (projectionRequested) return
        projectionRequested = true
        _events.trySend(DashboardEvent.RequestProjection)
    }

    private fun showTransition(value: MirrorTransition) {
        transition.value = value
        // Cancel the previous timer so it cannot clear a newer transition or report a false
        // timeout.
        transitionTimeout?.cancel()
        transitionTimeout = viewModelScope.launch {
            delay(TRANSITION_TIMEOUT_MS)
            transition.value = null
            // Runs only if no settled mirror state cancelled the job within TRANSITION_TIMEOUT_MS.
            _events.send(DashboardEvent.TransitionTimeout)
        }
    }

    private fun clearTransition() {
        transitionTimeout?.cancel()
        transition.value = null
    }

    private fun toUiState(
        session: SessionState,
        transition: MirrorTransition?,
        projectionReady: Boolean,
    ): DashboardUiState {
        val connected = session as? SessionState.Connected
        val mirror = connected?.mirror ?: MirrorState.Idle

        // On once mirroring, off when idle; other states keep the last settled value.
        settledMirroring = when (mirror) {
            MirrorState.Mirroring -> true
            MirrorState.Idle -> false
            else -> settledMirroring
        }

        return DashboardUiState(
            isConnected = connected != null,
            deviceName = connected?.device?.name.orEmpty(),
            mirror = mirror,
            isCapturing = mirror == MirrorState.Mirroring && projectionReady,
            showsMirroring = settledMirroring,
            isModerated = connected?.isModerated ?: false,
            transition = transition,
        )
    }

    private companion object {
        /** Safety net for a transition that never settles. */
        const val TRANSITION_TIMEOUT_MS = 15_000L
    }
}
