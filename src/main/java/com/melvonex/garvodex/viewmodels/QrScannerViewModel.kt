package com.melvonex.garvodex.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the QR scanner's UI state: [onDetections] receives the detected code outlines, the frame
 * size and the decoded payload, if any.
 *
 * A decoded login code is delivered once through [scanned].
 */
@HiltViewModel
class QrScannerViewModel @Inject constructor() : ViewModel() {

  private val _uiState = MutableStateFlow(QrScannerUiState())
  val uiState: StateFlow<QrScannerUiState> = _uiState.asStateFlow()

  // CONFLATED: if the consumer lags, only the newest scan survives.
  private val _scanned = Channel<QrLoginCode>(Channel.CONFLATED)
  val scanned: Flow<QrLoginCode> = _scanned.receiveAsFlow()

  // Guard so only the first valid code is delivered.
  private val delivered = AtomicBoolean(false)

  /**
   * Called whenever a frame yields geometry and/or a decoded payload.
   *
   * @param boxes        every code location in the frame ([ScanBox])
   * @param frameWidth   width of the analysed frame
   * @param frameHeight  height of the analysed frame
   * @param rawValue     the decoded payload, or null when none decoded this frame (the boxes still update)
   */
  fun onDetections(boxes: List<ScanBox>, frameWidth: Int, frameHeight: Int, rawValue: String?) {
    // Geometry is written before the payload check, so outlines follow the frame even when nothing
    // decodes; the status is left unchanged.
    _uiState.update { it.copy(boxes = boxes, frameWidth = frameWidth, frameHeight = frameHeight) }

    val raw = rawValue ?: return
    // The payload carries a login code, so only its length is logged.
    Log.d(TAG, "RawString received (length=${raw.length})")

    val code = parse(raw)
    if (code == null) {
      // A non-matching payload replaces any earlier LoginCode status shown.
      _uiState.update { it.copy(status = QrScanStatus.NotLoginCode(raw)) }
      return
    }

    _uiState.update { it.copy(status = QrScanStatus.LoginCode(code.ip, code.loginCode)) }

    // First valid code wins; subsequent frames are ignored.
    if (delivered.compareAndSet(false, true)) {
      // The flag is never reset, so at most one code is sent during this ViewModel's life; later
      // valid codes only update the status.
      _scanned.trySend(code)
    }
  }

  /**
   * Expects {"rx_device":{"ip_address":…,"login_code":…}}; non-JSON text or a missing key throws
   * JSONException and yields null.
   */
  private fun parse(raw: String): QrLoginCode? {
    return try {
      val jsonObj = JSONObject(raw)
      val inner = jsonObj.getJSONObject("rx_device")
      QrLoginCode(
        ip = inner.getString("ip_address"),
        loginCode = inner.getString("login_code"),
      )
    } catch (e: JSONException) {
      Log.d(TAG, "JsonObj fail.$e")
      null
    }
  }

  private companion object {
    const val TAG = "QRCodeScanner"
  }
}
