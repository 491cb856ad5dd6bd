package com.pos.desktop

/** A configured, started app: the state to render, what to close on exit, and a best-effort cloud backup. */
class AppSession(
    val state: PosState,
    private val stop: List<AutoCloseable>,
    private val cloud: CloudSession,
) {
    fun close() {
        // The backup runs before anything in the stop list is closed. A failed close is swallowed
        // so the remaining ones still close.
        cloud.backupOnClose()
        // Each close runs in its own runCatching, so one failing resource never stops the rest
        // closing.
        stop.forEach { runCatching { it.close() } }
    }
}
