package com.pos.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pulse animation for the highlighted target: brings it into view, blinks it
// twice, fades out, and clears the highlight if it is still this target.
private suspend fun highlightPulse(
    state: PosState,
    target: String,
    requester: BringIntoViewRequester,
    pulse: Animatable<Float, AnimationVector1D>,
) {
    // A target no longer highlighted is not scrolled to or animated.
    if (state.highlightTarget != target) return
    requester.bringIntoView()
    repeat(2) {
        pulse.animateTo(1f, tween(durationMillis = 350))
        pulse.animateTo(0.3f, tween(durationMillis = 350))
    }
    pulse.animateTo(0f, tween(durationMillis = 700))
    // Checked again because the highlight may have moved to another target during the 2100 ms
    // animation (2 × 700 + 700); a newer target is left alone.
    if (state.highlightTarget == target) state.highlightTarget = null
}

/**
 * Outlines the element in the brand colour while [key] is the highlighted target: it is scrolled
 * into view and pulses, then the highlight clears (see highlightPulse).
 */
@Composable
fun Modifier.highlightWhen(state: PosState, key: String): Modifier {
    val requester = remember { BringIntoViewRequester() }
    val pulse = remember { Animatable(0f) }
    val target = state.highlightTarget
    LaunchedEffect(target) { if (target == key) highlightPulse(state, key, requester, pulse) }
    return bringIntoViewRequester(requester)
        .border(3.dp, Palette.Brand.copy(alpha = pulse.value), RoundedCornerShape(12.dp))
}

/** The same, for callers that pass the modifier first. */
@JvmName("highlightWhenOf")
@Composable
fun highlightWhen(modifier: Modifier, state: PosState, key: String): Modifier = modifier.highlightWhen(state, key)
