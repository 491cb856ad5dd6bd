package com.pos.desktop

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Properties

/**
 * A demo build carries a `demo.properties` resource on the classpath. When it
 * sets `demo=true`, the install is a demo that expires on `expiresOn`; a
 * missing or unreadable date makes it expired at once.
 */
data class DemoMode(val enabled: Boolean, val expiresOn: LocalDate?) {

    /** Whole days until it expires; zero or negative once it has. */
    fun daysLeft(today: LocalDate): Long =
        expiresOn?.let { ChronoUnit.DAYS.between(today, it) } ?: Long.MAX_VALUE

    /**
     * Expires on the date itself: today equal to expiresOn counts as expired. A disabled mode
     * never expires.
     */
    fun isExpired(today: LocalDate): Boolean =
        enabled && expiresOn != null && !today.isBefore(expiresOn)

    companion object {
        /** Not a demo. */
        val OFF = DemoMode(false, null)

        const val RESOURCE = "/demo.properties"

        fun from(props: Properties): DemoMode {
            // Only the exact text "true" after trimming enables demo mode; "TRUE" or "yes" leave
            // it off.
            if (props.getProperty("demo")?.trim() != "true") return OFF
            val expires = props.getProperty("expiresOn")?.trim()?.let {
                runCatching { LocalDate.parse(it) }.getOrNull()
            }
            // A missing or unparseable date becomes LocalDate.MIN, so isExpired is true for every
            // today.
            return DemoMode(true, expires ?: LocalDate.MIN)
        }

        /** Read from wherever the app's resources are packaged. */
        fun fromClasspath(): DemoMode {
            // No resource means not a demo build.
            val stream = DemoMode::class.java.getResourceAsStream(RESOURCE) ?: return OFF
            return stream.use { from(Properties().apply { load(it) }) }
        }
    }
}
