package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val CompactWidth = 430.dp

// Below CompactWidth the header sits above the content; otherwise the brand panel
// takes the left part of the row and the content the rest.
@Composable
fun BrandSplit(
    background: Color,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints exposes the incoming maxWidth, so the layout is chosen from the space
    // actually given rather than the window size.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        // Exactly 430dp counts as wide and gets the row layout.
        if (maxWidth < CompactWidth) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BrandHeader()
                // The weight gives the content all height left after the header.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weights sum to 1; at 1000dp width the panel gets 420dp and the content
                // 580dp.
                BrandPanel(
                    modifier = Modifier
                        .weight(0.42f)
                        .fillMaxHeight(),
                )

                Box(
                    modifier = Modifier
                        .weight(0.58f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Each branch calls content() at its own place, so crossing the width
                    // threshold drops any state the content remembers.
                    content()
                }
            }
        }
    }
}
