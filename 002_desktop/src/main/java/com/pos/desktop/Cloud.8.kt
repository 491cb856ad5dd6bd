package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the welcome screen: a centred, scrollable column holding the
// login surface and the footer text.
@Composable
private fun WelcomeScreenBody(w: WelcomeState) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // fillMaxSize precedes verticalScroll, so the scroll viewport covers the whole window.
        // Content taller than the window, such as a long form, then scrolls instead of being
        // clipped.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The login and restore forms use a narrower card.
            val maxW = if (w.loginTab || w.restoring) 440.dp else 540.dp
            // widthIn comes before fillMaxWidth, so the card fills the column only up to maxW. In
            // narrow windows it shrinks to the column width minus the 24.dp side padding.
            Surface(
                modifier = Modifier.widthIn(max = maxW).fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                shadowElevation = 10.dp
            ) { WelcomeSurfaceContent(w) }
            Spacer(Modifier.height(24.dp))
            // The footer sits outside the card, so it scrolls with it.
            Text(
                "\u00A9 2026 Example POS  \u2022  example-pos.example  \u2022  Help: +00 00000 00000",
                color = Palette.muted, fontSize = 12.sp
            )
        }
    }
}
