package com.melvonex.garvodex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melvonex.garvodex.repository.AppPreferences
import com.melvonex.garvodex.viewmodels.QrLoginCode
import com.melvonex.garvodex.viewmodels.QrScanStatus
import com.melvonex.garvodex.viewmodels.QrScannerViewModel
import com.melvonex.garvodex.viewmodels.ScanBox
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeoutOrNull
import nss.model.NSSConfigParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.display.ShadowComposedSurfaceView
import stubs.vision.ShadowCameraSource

/**
 * Logging in by QR code from the started app: the device list's QR button, the camera permission,
 * and QR pictures made here with zxing held in front of the camera stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowComposedSurfaceView::class])
class QrLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: MainActivity

    @After
    fun takeThePictureAway() {
        System.clearProperty(ShadowCameraSource.PROPERTY)
    }

    @Test
    fun onceTheCameraIsAllowedItReadsTheCodeInFrontOfItAndSaysWhenItIsNoLoginCode() {
        // The picture is in place before launch, so the camera shows it as soon as it is allowed.
        holdUp("hello")
        startOnDeviceList()
        openScanner()
        // The hint is already on screen while the camera request is still unanswered.
        compose.onNodeWithText(text(R.string.qr_scan_hint)).assertIsDisplayed()
        // The request the scanner opens names the camera alone, not the start-up permissions.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissionRequest(granted = true))
        await { ShadowToast.getTextOfLatestToast() == "Agree camera permission" }
        // "hello" is plain text, so the scanner reports it as no login code with the scanned text
        // put into the message.
        awaitText(activity.getString(R.string.qr_scan_not_login_code, "hello"))
    }

    @Test
    fun refusingTheCameraToastsAndTheNextVisitExplainsWhyAndAsksAgain() {
        startOnDeviceList()
        openScanner()
        answerPermissionRequest(granted = false)
        await { ShadowToast.getTextOfLatestToast() == "Reject camera permission" }
        // Android now has the app explain itself before asking again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Leaving and reopening the scanner makes it check the permission again, this time with
        // the rationale flag set.
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        awaitText(text(R.string.device_list_title))
        openScanner()
        // With the rationale flag set, the explanation comes first and no request is open until OK
        // is pressed.
        awaitText(text(R.string.permission_qr_camera_denied))
        compose.onNodeWithText(text(R.string.ok)).performClick()
        compose.waitForIdle()
        // After OK the scanner asks again, once more for the camera alone.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissionRequest(granted = true))
        await { ShadowToast.getTextOfLatestToast() == "Agree camera permission" }
    }

    @Test
    fun withoutTheOverlayPermissionTheQrIconOnlyAsksForIt() {
        startOnDeviceList()
        // The overlay permission is withdrawn after start-up, so only the QR icon's own check sees
        // it.
        ShadowSettings.setCanDrawOverlays(false)
        openScanner()
        // The icon only toasts the overlay message, and the scanner screen never opens.
        assertEquals(text(R.string.over_top_permission), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(text(R.string.qr_scan_hint)).assertDoesNotExist()
    }

    @Test
    fun theCodeOfAReceiverLogsInAndSavesItAsFavourite() {
        holdUp("""{"rx_device":{"ip_address":"127.0.0.3","login_code":"4711"}}""")
        startOnDeviceList(cameraAllowed = true)
        openScanner()
        awaitText(text(R.string.mirror_btn))
        compose.onNodeWithText("Lab Display").assertIsDisplayed()
        // A fresh AppPreferences loaded from storage shows that the favourite was written out, not
        // just kept in the running app.
        val stored = AppPreferences(activity.application).apply { load(NSSConfigParser(activity.application)) }
        assertTrue(stored.favorites.orEmpty().contains("127.0.0.3"))
    }

    @Test
    fun aCodeWhoseAddressIsNoIpAddressToastsSoOnTheDeviceList() {
        holdUp("""{"rx_device":{"ip_address":"300.1.2.3","login_code":"1"}}""")
        startOnDeviceList(cameraAllowed = true)
        openScanner()
        await { ShadowToast.getTextOfLatestToast() == "300.1.2.3 is not IP address." }
        awaitText(text(R.string.device_list_title))
    }

    @Test
    fun aCodeOfAnAddressWithoutReceiverToastsNotFound() {
        holdUp("""{"rx_device":{"ip_address":"127.0.0.9","login_code":"1"}}""")
        startOnDeviceList(cameraAllowed = true)
        openScanner()
        await { ShadowToast.getTextOfLatestToast() == "Not found any Rx for 127.0.0.9" }
    }

    @Test
    fun theCloseIconLeavesTheScanner() {
        // No picture is set, so the scanner only waits until it is closed.
        startOnDeviceList(cameraAllowed = true)
        openScanner()
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        awaitText(text(R.string.device_list_title))
        // The hint no longer exists anywhere in the tree after the back action.
        assertTrue(compose.onAllNodesWithText(text(R.string.qr_scan_hint)).fetchSemanticsNodes().isEmpty())
    }

    // --- the rules of a scanned code ----------------------------------------------------------------

    @Test
    fun onlyJsonWithAnRxDeviceAddressAndLoginCodeIsALoginCode() {
        // Each text lacks one part of a login code: it is not JSON, is an empty object, is an
        // array, has rx_device as a string, has no login_code, or has its keys outside rx_device.
        val notLoginCodes = listOf(
            "hello", "{}", "[1]", """{"rx_device":"127.0.0.3"}""",
            """{"rx_device":{"ip_address":"127.0.0.3"}}""", """{"ip_address":"127.0.0.3","login_code":"1"}""",
        )
        notLoginCodes.forEach { raw ->
            assertEquals(raw, QrScanStatus.NotLoginCode(raw), scan(QrScannerViewModel(), raw).uiState.value.status)
        }
        // Numbers are taken as text and other keys are ignored.
        val code = scan(QrScannerViewModel(), """{"v":2,"rx_device":{"ip_address":"127.0.0.3","login_code":4711}}""")
        assertEquals(QrScanStatus.LoginCode("127.0.0.3", "4711"), code.uiState.value.status)
    }

    @Test
    fun onlyTheFirstLoginCodeIsDeliveredAndFramesWithoutCodeKeepTheStatus() = runTest {
        val scanner = scan(QrScannerViewModel(), """{"rx_device":{"ip_address":"127.0.0.3","login_code":"1"}}""")
        // The scanned flow delivers the first code as a QrLoginCode.
        assertEquals(QrLoginCode("127.0.0.3", "1"), scanner.scanned.first())
        scan(scanner, """{"rx_device":{"ip_address":"127.0.0.4","login_code":"2"}}""")
        assertEquals(QrScanStatus.LoginCode("127.0.0.4", "2"), scanner.uiState.value.status)
        // The second code still changes the status, but scanned stays silent, so first() times out
        // and yields null.
        assertNull(withTimeoutOrNull(1_000) { scanner.scanned.first() })
        // A frame with no detections and no text.
        scanner.onDetections(emptyList(), 0, 0, null)
        assertEquals(QrScanStatus.LoginCode("127.0.0.4", "2"), scanner.uiState.value.status)
        // Such a frame clears the boxes but leaves the last status in place.
        assertTrue(scanner.uiState.value.boxes.isEmpty())
    }

    // --- as the user does it ---------------------------------------------------------------------

    /** Puts a QR code of [text], made with zxing, in front of the camera. */
    private fun holdUp(text: String) {
        // A 240×240 matrix of modules; each set module becomes a black pixel and each clear one a
        // white pixel.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xffffff)
        }
        // The rule's temporary folder deletes the file after the test.
        val picture = folder.newFile("qr.png")
        ImageIO.write(image, "png", picture)
        System.setProperty(ShadowCameraSource.PROPERTY, picture.path)
    }

    /** Starts the app, lets the launch screen pass and closes the remote-control guide it offers. */
    private fun startOnDeviceList(cameraAllowed: Boolean = false) {
        // The user allowed the camera at an earlier visit.
        if (cameraAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = launchApp()
        compose.mainClock.advanceTimeBy(1500)
        answerPermissionRequest(granted = true) // the microphone and notifications, asked at start
        // The same textless close control under the guide's title as on the dashboard path.
        compose.onNode(hasClickAction() and hasParent(hasText(text(R.string.remote_control_setting_title))) and NO_TEXT)
            .performClick()
        ShadowSettings.setCanDrawOverlays(true)
        compose.waitForIdle()
    }

    /** The QR icon at the end of the address field. */
    private fun openScanner() {
        // The QR icon is the textless clickable node whose parent carries the address field's
        // label.
        compose.onNode(hasClickAction() and hasParent(hasText(text(R.string.enter_IP_Address))) and NO_TEXT).performClick()
        compose.waitForIdle()
    }

    /**
     * Answers the system's permission screen that the app opened last, as the user does there;
     * returns the permissions it asked for.
     */
    private fun answerPermissionRequest(granted: Boolean): List<String> {
        compose.waitForIdle()
        // Drains every started-for-result intent and keeps the last permission request among them;
        // with none, last throws NoSuchElementException.
        val screen = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val permissions = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granted before the result is delivered, so later permission checks match the answer.
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val result = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { answer })
        // The result code is OK even for a refusal; the refusal is carried in the results array,
        // one entry per requested permission.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result)
        return permissions.toList()
    }

    private fun scan(scanner: QrScannerViewModel, raw: String) =
        scanner.apply { onDetections(listOf(ScanBox(1f, 1f, 9f, 9f)), 10, 10, raw) }

    private fun awaitText(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the app's threads, the main looper and the frames run until [done] holds. */
    private fun await(done: () -> Boolean) = compose.waitUntil(timeoutMillis = 5_000) {
        compose.waitForIdle()
        done()
    }

    private fun text(id: Int) = activity.getString(id)

    private companion object {
        // Matches only nodes without any text, such as icon buttons.
        val NO_TEXT = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    }
}
