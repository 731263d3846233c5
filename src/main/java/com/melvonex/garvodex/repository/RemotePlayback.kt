package com.melvonex.garvodex.repository

import nss.model.PMSystem
import nss.translator.PMPlayer.BelongingsRecord
import nss.translator.PMPlayer.PMPlaybackController
import nss.utils.ParameterHelper

/**
 * Plays a receiver's stream through the player of the default [PMSystem] and keeps the playback
 * controller of the last successful connect until [stop].
 */
object RemotePlayback {

    private var controller: PMPlaybackController? = null

    /** Connects to [record] with [option]; blocks until the player answers. 0 means success. */
    fun play(record: BelongingsRecord, option: String): Int {
        val out = ParameterHelper.Out<PMPlaybackController>()
        val ret = PMSystem.GetDefaultPMSystem().m_PMPlayer.Connect(record, option, out)
        if (ret == 0) synchronized(this) { controller = out.get() }
        return ret
    }

    /** Disconnects the held controller; does nothing when none is held. */
    fun stop() {
        val pbc = synchronized(this) { controller.also { controller = null } } ?: return
        PMSystem.GetDefaultPMSystem().m_PMPlayer.Disconnect(pbc)
    }
}
