/*
 * Builds a throwaway shop for one test: the temp folder holds the database opened through
 * DatabaseHost, and startSession builds a session on it with demo mode off. onboard and signIn
 * then drive the session's state as the screens would.
 */
package com.pos.desktop

import com.pos.core.cloud.CloudClient
import com.pos.core.data.OutletProfile
import java.io.File
import java.nio.file.Files

/**
 * One test's shop: a temp folder named from [dirPrefix], its database, and the session [startSession]
 * builds on them. No cloud runs here: the client points at a closed local port. Close it after each test.
 */
class TestSession(dirPrefix: String) : AutoCloseable {
    val dir: File = Files.createTempDirectory(dirPrefix).toFile()
    val host = DatabaseHost(File(dir, "pos.db"))
    private val session = startSession(host, dir, DemoMode.OFF, CloudClient("http://127.0.0.1:9"), onSignedOut = {})
    val state = session.state
    val repo get() = host.repo

    /** Onboards [outlet] with its owner [owner] and [pin]. */
    fun onboard(outlet: OutletProfile, owner: String, pin: String, askPinOnStart: Boolean) =
        state.completeOnboarding(outlet, owner, pin, askPinOnStart)

    /** Signs in the user named [name] with [pin]; whether the PIN was taken. */
    fun signIn(name: String, pin: String): Boolean = state.login(state.loginUsers.single { it.name == name }.id, pin)

    /**
     * The session is closed before the database driver it uses, and the folder is deleted last,
     * once the database file is no longer open.
     */
    override fun close() {
        session.close()
        host.driver.close()
        dir.deleteRecursively()
    }
}
