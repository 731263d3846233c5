/*
 * Builds a scrollable help page from resources: a centered bold title, a numbered list of steps,
 * then a back button. The steps list feeds a loop that turns each string into a row with its
 * number and text. Spacing comes from dimension resources, except the button's fixed size.
 * Navigation is left to the caller through the onBack callback.
 */
package com.melvonex.garvodex.ui.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.AvaButton
import com.melvonex.garvodex.ui.components.textSizeResource

/**
 * The only state this composable keeps is the scroll position; pressing back just calls onBack, so
 * the caller decides where that leads.
 */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // Colors from theme
    val textColor = MaterialTheme.colorScheme.onBackground

    // The strings are read during composition because stringResource is itself composable. The
    // list order sets the displayed numbering, so adding a resource here adds a numbered row with
    // no other change.
    val steps = listOf(
        stringResource(R.string.help_not_found_item_1),
        stringResource(R.string.help_not_found_item_2),
        stringResource(R.string.help_not_found_item_3),
        stringResource(R.string.help_not_found_item_4)
    )

    // Remembering the scroll state keeps the scroll position across recompositions. Scrolling lets
    // long text on small screens still reach the back button at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title
        Text(
            text = stringResource(R.string.help_not_found_title),
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dimensionResource(R.dimen.margin_large),
                    top = dimensionResource(R.dimen.margin_large),
                    end = dimensionResource(R.dimen.margin_large),
                    bottom = 0.dp
                ),
            color = textColor,
            fontSize = textSizeResource(R.dimen.txt_large),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // Steps
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dimensionResource(R.dimen.margin_large),
                    top = dimensionResource(R.dimen.margin_xlarge),
                    end = dimensionResource(R.dimen.margin_large),
                    bottom = 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The first row gets no top padding, so the gap above it is only the step column's
            // margin_xlarge. Later rows are separated by margin_large: index 0 adds 0dp, while
            // index 2 adds margin_large.
            steps.forEachIndexed { index, step ->
                Row(
                    modifier = Modifier.padding(
                        top = if (index == 0) 0.dp else dimensionResource(R.dimen.margin_large)
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // forEachIndexed is zero-based, so the label adds one: index 0 shows "1." and
                    // index 3 shows "4.".
                    Text(
                        text = "${index + 1}.",
                        modifier = Modifier.padding(end = dimensionResource(R.dimen.margin_small)),
                        color = textColor,
                        fontSize = textSizeResource(R.dimen.txt_normal)
                    )
                    // A weight of 1f gives the step text all the row width left after the number
                    // label. Long steps then wrap beside their number instead of running past the
                    // screen edge.
                    Text(
                        text = step,
                        modifier = Modifier.weight(1f),
                        color = textColor,
                        fontSize = textSizeResource(R.dimen.txt_normal)
                    )
                }
            }
        }

        // Back Button
        AvaButton(
            text = stringResource(R.string.back),
            onClick = onBack,
            modifier = Modifier
                .padding(vertical = dimensionResource(R.dimen.margin_xlarge))
                .size(
                    width = 110.dp,
                    height = 45.dp
                )
        )
    }
}
