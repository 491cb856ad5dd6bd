package com.pos.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TimeAgoTest {
    @Test
    fun `reads minutes, hours and days, never negative`() {
        val now = 10 * 86_400_000L
        assertEquals("just now", timeAgo(now + 5_000, now))
        assertEquals("5 min ago", timeAgo(now - 5 * 60_000 - 59_000, now))
        assertEquals("2 h ago", timeAgo(now - 150 * 60_000, now))
        assertEquals("3 d ago", timeAgo(now - 3 * 86_400_000L, now))
    }
}
