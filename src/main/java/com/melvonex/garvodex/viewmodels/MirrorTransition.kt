package com.melvonex.garvodex.viewmodels

/** Kind of mirroring transition in progress. */
enum class MirrorTransition { Starting, Stopping }
