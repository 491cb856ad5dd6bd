package com.pos.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.BringIntoViewRequester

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
