/*
 * Closed set of login outcomes, so a when over them needs no else branch.
 */
package com.melvonex.garvodex.models

/**
 * Outcome of a login attempt.
 */
sealed interface LoginResult {
    data object Success : LoginResult

    data object DeviceNotFound : LoginResult

    data class Failed(val code: Int) : LoginResult

    data object InvalidAddress : LoginResult
}
