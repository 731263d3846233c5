package com.melvonex.garvodex

import java.util.Collections
import nss.model.NSSServer
import nss.translator.PMPlayer.BelongingsRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.nss.engine.EngineStandIn
import stubs.nss.engine.ShadowPMPlayerAndroid

/** The session states NSSServer goes through, logging in to the receivers of stubs/receivers.txt. */
@RunWith(RobolectricTestRunner::class)
class NSSServerTest {
    private val server = NSSServer.GetDefaultNSSServer()

    /** Each ConnectStatusChanged as its [old, new]. */
    private val changes = Collections.synchronizedList(mutableListOf<List<Int>>()).also { list ->
        server.ConnectStatusChanged.AddHandler { _, args -> list += (args as List<*>).map { it as Int } }
    }

    @Test
    fun loginGoesFromOutThroughLoginProgressToIn() {
        val record = receiver("127.0.0.2", "")
        assertEquals(0, server.Login(record))
        assertEquals(listOf(listOf(OUT, LOGIN), listOf(LOGIN, IN)), changes)
        assertEquals(IN, server.ConnectStatus())
        assertSame(record, server.GetCurrentLoginRecord())
        assertEquals(listOf("Meeting Room"), EngineStandIn.sessionHandles().map(EngineStandIn::sessionReceiver))
    }

    @Test
    fun aFailedLoginGoesBackToOutWithTheEnginesCode() {
        assertEquals(ShadowPMPlayerAndroid.ERROR_AUTHENTICATION_FAILED, server.Login(receiver("127.0.0.3", "1234")))
        assertEquals(ShadowPMPlayerAndroid.ERROR_PEER_UNREACHABLE, server.Login(receiver("127.0.0.9", "")))
        assertEquals(listOf(listOf(OUT, LOGIN), listOf(LOGIN, OUT), listOf(OUT, LOGIN), listOf(LOGIN, OUT)), changes)
        assertNull(server.GetCurrentLoginRecord())
    }

    @Test
    fun logoutGoesThroughLogoutProgressToOutAndClosesTheSession() {
        assertEquals(0, server.Login(receiver("127.0.0.3", "4711")))
        changes.clear()
        server.Logout()
        awaitOut()
        assertEquals(listOf(listOf(IN, LOGOUT), listOf(LOGOUT, OUT)), changes)
        assertNull(server.GetCurrentLoginRecord())
        assertEquals(emptyList<Long>(), EngineStandIn.sessionHandles())
    }

    @Test
    fun theReceiverEndingTheSessionLogsOut() {
        assertEquals(0, server.Login(receiver("127.0.0.4", "")))
        changes.clear()
        EngineStandIn.receiverEndsSession()
        awaitOut()
        assertEquals(listOf(listOf(IN, LOGOUT), listOf(LOGOUT, OUT)), changes)
    }

    private fun receiver(address: String, loginCode: String) = BelongingsRecord().apply {
        setM_Address(address)
        setM_Password(loginCode)
    }

    private fun awaitOut() {
        repeat(500) {
            if (server.ConnectStatus() == OUT) return
            Thread.sleep(10)
        }
        throw AssertionError("still ${server.ConnectStatus()}")
    }

    private companion object {
        val OUT = NSSServer.ConnectionState.kNSSServer_Out.value
        val IN = NSSServer.ConnectionState.kNSSServer_In.value
        val LOGIN = NSSServer.ConnectionState.kNSSServer_LoginProgress.value
        val LOGOUT = NSSServer.ConnectionState.kNSSServer_LogoutProgress.value
    }
}
