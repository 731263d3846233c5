package com.melvonex.garvodex.viewmodels

/**
 * 스캔 영역의 경계(좌/상/우/하).
 */
data class ScanBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
