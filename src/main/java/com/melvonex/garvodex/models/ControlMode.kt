/*
 * Lists the two control modes, FingerPointer and Brush, as enum constants.
 */
package com.melvonex.garvodex.models

enum class ControlMode { FingerPointer, Brush }
