/*
 * Turns the gap between two epoch-millisecond times into whole minutes, rounded down, and names it
 * in the largest unit reached: a gap of 150 minutes reads as 2 h ago.
 */
package com.pos.core.util

/** "just now", "5 min ago", "2 h ago", "3 d ago"; a time in the future reads as just now. */
fun timeAgo(thenMillis: Long, nowMillis: Long): String {
    val minutes = (nowMillis - thenMillis).coerceAtLeast(0) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> "${minutes / (24 * 60)} d ago"
    }
}
