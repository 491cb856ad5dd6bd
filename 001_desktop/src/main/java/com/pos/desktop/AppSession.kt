package com.pos.desktop

/**
 * Сессия приложения: состояние и ресурсы (`stop`), которые освобождаются в [close].
 */
internal class AppSession(
    val state: PosState,
    private val stop: List<AutoCloseable>,
    private val cloud: CloudSession,
) {
    fun close() {
        // Бэкап выполняется ДО закрытия ресурсов; ошибки закрытия отдельных ресурсов игнорируются.
        cloud.backupOnClose()
        // Each close runs in its own runCatching, so one failing resource never stops the rest
        // closing.
        stop.forEach { runCatching { it.close() } }
    }
}
