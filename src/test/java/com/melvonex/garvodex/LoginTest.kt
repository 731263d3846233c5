/*
 * Drives logins from the device list of the launched app to the receivers of the receivers file.
 * It covers tapping a row, typing an address, entering login codes, starring favourites,
 * disconnecting and the receiver ending the session. Each UI test starts with startOnDeviceList,
 * then acts through Compose nodes and waits with await, which polls until a condition holds or
 * five seconds pass. The default NSSServer's status changes are recorded in changes, and
 * EngineStandIn's session handles show which receiver holds a session. loginErrorMessage is
 * checked apart from the UI, as a table from error codes to messages.
 */
package com.melvonex.garvodex

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melvonex.garvodex.repository.AppPreferences
import com.melvonex.garvodex.repository.DiscoveryRepository
import com.melvonex.garvodex.repository.SettingsRepository
import com.melvonex.garvodex.ui.devicelist.loginErrorMessage
import java.util.Collections
import nss.model.NSSConfigParser
import nss.model.NSSServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.nss.engine.EngineStandIn

/** Logging in from the device list of the started app to the receivers of stubs/receivers.txt. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by startOnDeviceList; text(), keepsScreenOn() and the code dialog checks need it, so
     * every UI test must call that first.
     */
    private lateinit var activity: MainActivity

    /** Each ConnectStatusChanged of the session as its [old, new]. */
    private val changes = Collections.synchronizedList(mutableListOf<List<Int>>()).also { list ->
        NSSServer.GetDefaultNSSServer().ConnectStatusChanged.AddHandler { _, args -> list += (args as List<*>).map { it as Int } }
    }

    @Test
    fun tappingAReceiverWithoutLoginCodeOpensItsDashboard() {
        startOnDeviceList()
        compose.onNodeWithText("Meeting Room").performClick()
        awaitDashboard("Meeting Room")
        // A login without a code makes two changes: Out to LoginProgress, then LoginProgress to
        // In.
        assertEquals(listOf(listOf(OUT, LOGIN), listOf(LOGIN, IN)), changes)
        // Exactly one session is open, and it belongs to Meeting Room.
        assertEquals(listOf("Meeting Room"), EngineStandIn.sessionHandles().map(EngineStandIn::sessionReceiver))
    }

    @Test
    fun tappingAReceiverWithLoginCodeAsksForItAndTheRightCodeOpensTheDashboard() {
        startOnDeviceList()
        compose.onNodeWithText("Lab Display").performClick()
        codeDialogFor("Lab Display").assertIsDisplayed()
        // 4711 is the code this test treats as right for Lab Display, while 1234 in the next test
        // must fail.
        enter("4711", R.string.ok)
        awaitDashboard("Lab Display")
    }

    @Test
    fun aWrongLoginCodeShowsLoginFailedWithTheMessageOfItsErrorCode() {
        startOnDeviceList()
        compose.onNodeWithText("Lab Display").performClick()
        enter("1234", R.string.ok)
        awaitText(text(R.string.kpmserrormessage_authenticationfailed_warning))
        compose.onNodeWithText(text(R.string.warning)).assertIsDisplayed()
        // The second change is awaited before the list is compared, since the message can be on
        // screen first. The result is Out to LoginProgress, then back to Out.
        await { changes.size == 2 }
        assertEquals(listOf(listOf(OUT, LOGIN), listOf(LOGIN, OUT)), changes)
    }

    @Test
    fun withoutTheOverlayPermissionATapOnlyAsksForIt() {
        startOnDeviceList(overlayAllowed = false)
        compose.onNodeWithText("Meeting Room").performClick()
        compose.waitForIdle()
        // The tap only shows the permission toast; no session handle exists yet.
        assertEquals(text(R.string.over_top_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(EngineStandIn.sessionHandles().isEmpty())
        // The user allows it in the system settings and taps again.
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Meeting Room").performClick()
        awaitDashboard("Meeting Room")
    }

    @Test
    fun theAddressOfAReceiverThatNeedsACodeAsksForItThenOpensTheDashboard() {
        startOnDeviceList()
        openAddressDialog()
        enter("127.0.0.3", R.string.connect)
        awaitText(text(R.string.please_enter_the_login_code))
        codeDialogFor("Lab Display").assertIsDisplayed()
        enter("4711", R.string.ok)
        awaitDashboard("Lab Display")
    }

    @Test
    fun theAddressOfAReceiverWithoutCodeOpensTheDashboard() {
        startOnDeviceList()
        openAddressDialog()
        enter("127.0.0.4", R.string.connect)
        awaitDashboard("Lobby Screen")
    }

    @Test
    fun aValidAddressWithoutReceiverToastsNotFound() {
        startOnDeviceList()
        openAddressDialog()
        enter("127.0.0.9", R.string.connect)
        // The expected toast is the not-found string, formatted with the typed address.
        val message = activity.getString(R.string.oncollab_not_found, "127.0.0.9")
        await { ShadowToast.getTextOfLatestToast() == message }
    }

    @Test
    fun anInvalidAddressToastsInvalidAddress() {
        startOnDeviceList()
        openAddressDialog()
        // 300 lies outside an IPv4 octet's 0-255 range.
        enter("300.1.2.3", R.string.connect)
        await { ShadowToast.getTextOfLatestToast() == text(R.string.invalid_ip_address) }
    }

    @Test
    fun theStarTogglesAFavouriteThatIsListedFirst() {
        startOnDeviceList()
        // Before any favourite is set, name order puts Lab Display above Meeting Room.
        assertEquals("Lab Display", topmost("Lab Display", "Meeting Room"))
        star("Meeting Room").performClick()
        await { topmost("Lab Display", "Meeting Room") == "Meeting Room" }
        // A second tap on the same star removes the favourite, and name order comes back.
        star("Meeting Room").performClick()
        await { topmost("Lab Display", "Meeting Room") == "Lab Display" }
    }

    @Test
    fun aFavouriteSurvivesARestart() {
        startOnDeviceList()
        star("Meeting Room").performClick()
        // The tap must be fully processed before a new AppPreferences reads what was stored.
        compose.waitForIdle()
        // A new process reads the stored preferences afresh.
        val preferences = AppPreferences(activity.application).apply { load(NSSConfigParser(activity.application)) }
        val discovery = DiscoveryRepository(activity.application, SettingsRepository(preferences))
        discovery.startDiscovery()
        // The file's three receivers must all be found before the first one is read.
        await { discovery.devices.value.size == 3 }
        val first = discovery.devices.value.first()
        assertEquals("Meeting Room", first.name)
        assertTrue(first.isFavorite)
        discovery.stopDiscovery()
    }

    @Test
    fun disconnectLogsOutAndShowsTheDeviceListAgain() {
        startOnDeviceList()
        compose.onNodeWithText("Meeting Room").performClick()
        awaitDashboard("Meeting Room")
        disconnectButton("Meeting Room").performClick()
        awaitDeviceList()
        await { NSSServer.GetDefaultNSSServer().ConnectStatus() == OUT }
        // The first two changes are the login; the disconnect adds In to LogoutProgress, then
        // LogoutProgress to Out.
        assertEquals(listOf(listOf(IN, LOGOUT), listOf(LOGOUT, OUT)), changes.drop(2))
        assertTrue(EngineStandIn.sessionHandles().isEmpty())
    }

    @Test
    fun theDashboardLeavesByItselfWhenTheReceiverEndsTheSession() {
        startOnDeviceList()
        compose.onNodeWithText("Meeting Room").performClick()
        awaitDashboard("Meeting Room")
        // The assertion requires receiverEndsSession to report true; the app must then leave the
        // dashboard without any tap.
        assertTrue(EngineStandIn.receiverEndsSession())
        awaitDeviceList()
        await { NSSServer.GetDefaultNSSServer().ConnectStatus() == OUT }
        // The same two logout changes follow as for a disconnect tap.
        assertEquals(listOf(listOf(IN, LOGOUT), listOf(LOGOUT, OUT)), changes.drop(2))
    }

    @Test
    fun theScreenIsKeptOnOnlyWhileConnected() {
        startOnDeviceList()
        // On the device list, before any login, the window must not hold the flag.
        assertFalse(keepsScreenOn())
        compose.onNodeWithText("Meeting Room").performClick()
        awaitDashboard("Meeting Room")
        assertTrue(keepsScreenOn())
        disconnectButton("Meeting Room").performClick()
        // Polled until the flag clears after the disconnect.
        await { !keepsScreenOn() }
    }

    @Test
    fun eachLoginErrorCodeHasItsMessageAndOthersTheDefault() {
        // Each code listed here maps to its own message; codes without an entry, including 0, 9,
        // 10, 13, 14, 16 and a negative one, must get the default message.
        val messages = mapOf(
            1 to R.string.kpmserrormessage_featurenotsupport_warning,
            2 to R.string.kpmserrormessage_peerunreachable_warning,
            3 to R.string.kpmserrormessage_peernotaccept_warning,
            4 to R.string.kpmserrormessage_authenticationfailed_warning,
            5 to R.string.kpmserrormessage_command_handlernotfound_warning,
            6 to R.string.kpmserrormessage_command_parseerror_warning,
            7 to R.string.kpmserrormessage_other_error_warning,
            8 to R.string.kpmserrormessage_peernotaccept_maxclient_warning,
            11 to R.string.kpmserrormessage_peernotaccept_joinerexist_warning,
            12 to R.string.kpmserrormessage_peernotaccept_notcompatible_warning,
            15 to R.string.kpmserrormessage_peernotaccept_notallow_warning,
        )
        // Compares string resource ids, not the texts.
        messages.forEach { (code, message) -> assertEquals("code $code", message, loginErrorMessage(code)) }
        listOf(0, 9, 10, 13, 14, 16, -7).forEach {
            assertEquals("code $it", R.string.kpmserrormessage_default_warning, loginErrorMessage(it))
        }
    }

    // --- as the user does it ---------------------------------------------------------------------

    /** Starts the app, lets the launch screen pass and closes the remote-control guide it offers. */
    private fun startOnDeviceList(overlayAllowed: Boolean = true) {
        activity = launchApp()
        compose.mainClock.advanceTimeBy(1500)
        // The guide dialog is found by its title and closed by its clickable child that has no
        // text.
        closeButton(text(R.string.remote_control_setting_title)).performClick()
        // The app opened the system's overlay page at start; the user allowed it there.
        ShadowSettings.setCanDrawOverlays(overlayAllowed)
        compose.waitForIdle()
    }

    private fun openAddressDialog() {
        compose.onNodeWithText(text(R.string.enter_IP_Address)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.search_ip)).assertIsDisplayed()
    }

    /** Types into the dialog's field and taps its button. */
    private fun enter(typed: String, button: Int) {
        // Assumes the open dialog has a single text field; onNode fails when more than one node
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        // AvaButton shows its text in capitals.
        compose.onNode(hasText(text(button), ignoreCase = true) and hasClickAction()).performClick()
    }

    private fun awaitDashboard(name: String) {
        // The dashboard is recognised by the mirror button's text, then by the receiver's name and
        // the In status of the default server.
        awaitText(text(R.string.mirror_btn))
        compose.onNodeWithText(name).assertIsDisplayed()
        assertEquals(IN, NSSServer.GetDefaultNSSServer().ConnectStatus())
    }

    private fun awaitDeviceList() {
        // First waits for the mirror text to vanish, so a dashboard still on screen cannot pass
        // for the list.
        await { !exists(hasText(text(R.string.mirror_btn))) }
        awaitText(text(R.string.device_list_title))
    }

    private fun awaitText(text: String) = await { exists(hasText(text)) }

    /** Lets the app's threads, the main looper and the frames run until [done] holds. */
    private fun await(done: () -> Boolean) = compose.waitUntil(timeoutMillis = TIMEOUT_MS) {
        // Each poll first lets the app settle; waitUntil fails once TIMEOUT_MS have passed.
        compose.waitForIdle()
        done()
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** The one of [names] listed highest. */
    private fun topmost(vararg names: String) =
        names.minBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }

    private fun codeDialogFor(name: String) =
        compose.onNode(hasText(name) and hasText(text(R.string.please_enter_the_login_code)))

    /** The star icon in the row of [name]. */
    private fun star(name: String) = compose.onNode(hasClickAction() and hasParent(hasText(name)) and NO_TEXT)

    /** The close icon of the dialog titled [title]. */
    private fun closeButton(title: String) = compose.onNode(hasClickAction() and hasParent(hasText(title)) and NO_TEXT)

    /** The dashboard's disconnect icon, beside the receiver's name. */
    private fun disconnectButton(name: String) = compose.onNode(hasClickAction() and hasAnySibling(hasText(name)) and NO_TEXT)

    private fun keepsScreenOn() =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun text(id: Int) = activity.getString(id)

    private companion object {
        const val TIMEOUT_MS = 5_000L
        // The Int values the status handler passes, used to compare the recorded [old, new] pairs.
        val OUT = NSSServer.ConnectionState.kNSSServer_Out.value
        val IN = NSSServer.ConnectionState.kNSSServer_In.value
        val LOGIN = NSSServer.ConnectionState.kNSSServer_LoginProgress.value
        val LOGOUT = NSSServer.ConnectionState.kNSSServer_LogoutProgress.value
        // Matches nodes that carry no Text property, such as the icon buttons.
        val NO_TEXT = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    }
}
