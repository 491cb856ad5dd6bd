package com.pos.desktop

import java.io.File

/**
 * Binds a DatabaseHost so that any File passed in goes to restore.
 */
private class DatabaseRestoreHandler(private val host: DatabaseHost) : (File) -> Unit {
    override fun invoke(file: File) {
        host.restore(file)
    }
}
