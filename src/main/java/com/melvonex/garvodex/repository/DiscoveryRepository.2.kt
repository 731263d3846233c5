package com.melvonex.garvodex.repository

import nss.translator.PMPlayer.BelongingsRecord

/**
 * True when bit 0 of the record's attribute flags is clear; such a receiver is treated as needing a Login Code.
 */
val BelongingsRecord.needsLoginCode: Boolean get() = m_Attr() and 0x01 == 0
