/*
 * Defines a closed set of four payload-free dashboard signals; data objects compare equal by type.
 */
package com.melvonex.garvodex.viewmodels

sealed interface DashboardEvent {
    data object RequestProjection : DashboardEvent
    data object TransitionBusy : DashboardEvent
    data object TransitionTimeout : DashboardEvent
    data object ProjectionDenied : DashboardEvent
}
