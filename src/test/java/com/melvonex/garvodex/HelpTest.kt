/*
 * Opens the help screen from the device list and checks its title and the four numbered steps,
 * each with its "n." label and its string. It then checks that the back button, whose text is
 * upper case, returns to the device list.
 */
package com.melvonex.garvodex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun helpIconShowsTheNumberedStepsAndBackReturnsToTheDeviceList() {
        val app = launchApp()
        // The remote-control guide is marked answered before the clock advances, whereas LoginTest
        // closes that guide's dialog with its close icon.
        app.preferences.remoteControlGuideAnswered = true
        compose.mainClock.advanceTimeBy(1500)
        // This relies on the first clickable node in the tree being the help icon; a clickable
        // node placed before it would make this tap hit something else.
        compose.onAllNodes(hasClickAction())[0].performClick() // the help icon, left of the title
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(app.getString(R.string.help_not_found_title)).assertIsDisplayed()
        // Step i is paired with the label "i+1.", so the first item must show "1." and the fourth
        // "4.".
        listOf(
            R.string.help_not_found_item_1, R.string.help_not_found_item_2,
            R.string.help_not_found_item_3, R.string.help_not_found_item_4,
        ).forEachIndexed { i, step ->
            compose.onNodeWithText("${i + 1}.").assertIsDisplayed()
            compose.onNodeWithText(app.getString(step)).assertIsDisplayed()
        }
        // The back button is matched by its text in upper case, the form the button shows it in.
        compose.onNodeWithText(app.getString(R.string.back).uppercase()).performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(app.getString(R.string.device_list_title)).assertIsDisplayed()
    }
}
