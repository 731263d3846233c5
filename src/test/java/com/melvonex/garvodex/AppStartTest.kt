/*
 * Launches the app and lets 1.5 s of the Compose clock pass. It then checks that the device list
 * title and the address entry are shown, and that no startup crash report was written.
 */
package com.melvonex.garvodex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsWithoutFailedStepsAndShowsTheDeviceList() {
        val app = launchApp()
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText(app.getString(R.string.device_list_title)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.enter_IP_Address)).assertIsDisplayed()
        // Looks in the external files folder when there is one, else in internal files. The check
        // passes when the file is missing or empty, and on failure the file's text becomes the
        // assertion message.
        val crashFile = File(app.getExternalFilesDir(null) ?: app.filesDir, "startup_crash.txt")
        assertFalse(crashFile.takeIf { it.exists() }?.readText().orEmpty(), crashFile.exists() && crashFile.length() > 0)
    }
}
