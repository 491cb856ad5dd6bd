package com.pos.desktop

/**
 * Demo/time-limited build switch, driven by a demo.properties file on the classpath
 * (demo=true, expiresOn=YYYY-MM-DD).
 */
data class DemoMode(val enabled: Boolean, val expiresOn: java.time.LocalDate?) {
    /**
     * The count is zero or negative from the expiry day on.
     */
    fun daysLeft(today: java.time.LocalDate): Long =
        expiresOn?.let { java.time.temporal.ChronoUnit.DAYS.between(today, it) } ?: Long.MAX_VALUE
    /**
     * The expiry day itself counts as expired. A disabled mode never expires.
     */
    fun isExpired(today: java.time.LocalDate): Boolean =
        enabled && expiresOn != null && !today.isBefore(expiresOn)

    companion object {
        const val RESOURCE = "/demo.properties"
        val OFF = DemoMode(false, null)

        fun from(props: java.util.Properties): DemoMode {
            // Only the trimmed value "true" enables demo mode.
            if (props.getProperty("demo")?.trim() != "true") return OFF
            val exp = props.getProperty("expiresOn")?.trim()
                ?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
            // Unparseable/missing date → treat as already expired (fail closed, not open).
            return DemoMode(true, exp ?: java.time.LocalDate.MIN)
        }

        fun fromClasspath(): DemoMode {
            // Without the resource the build runs without demo limits.
            val res = DemoMode::class.java.getResourceAsStream(RESOURCE) ?: return OFF
            return res.use { java.util.Properties().apply { load(it) }.let(::from) }
        }
    }
}
