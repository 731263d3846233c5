/*
 * Bundles the dashboard's display values into one immutable snapshot, with transition as its only
 * nullable field.
 */
package com.melvonex.garvodex.viewmodels

import com.melvonex.garvodex.models.MirrorState

data class DashboardUiState(
    val isConnected: Boolean,
    val deviceName: String,
    val mirror: MirrorState,
    val isCapturing: Boolean,
    val showsMirroring: Boolean,
    val isModerated: Boolean,
    val transition: MirrorTransition?,
)
