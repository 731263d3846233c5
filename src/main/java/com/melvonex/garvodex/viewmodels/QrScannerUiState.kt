package com.melvonex.garvodex.viewmodels

/**
 * Latest state of the scanner: scan status, code outlines and the size of the analysed frame.
 */
data class QrScannerUiState(
  val status: QrScanStatus = QrScanStatus.Scanning,
  val boxes: List<ScanBox> = emptyList(),
  val frameWidth: Int = 0,
  val frameHeight: Int = 0,
)
