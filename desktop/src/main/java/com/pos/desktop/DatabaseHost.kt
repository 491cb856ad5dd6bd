package com.pos.desktop

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.cloud.CloudClient
import com.pos.core.data.PosRepository
import com.pos.core.db.PosDatabase
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Lets the database be swapped under a running app - a backup restore, or
 * starting fresh for a new register - without a restart. After a swap the
 * host opens a new connection, so call sites re-read [repo].
 */
class DatabaseHost(private val dbFile: File) {
    var driver: SqlDriver; private set
    var db: PosDatabase; private set
    var repo: PosRepository; private set

    init {
        driver = PosRepository.openDriver(dbFile.path)
        db = PosDatabase(driver)
        repo = PosRepository(db)
    }

    /** Swap [downloaded] in as the live database, then reopen it. */
    fun restore(downloaded: File) {
        // Closed first so no open connection holds the file while it is replaced.
        driver.close()
        try {
            CloudClient.replaceDatabase(dbFile, downloaded)
        } finally {
            // Runs even if the replace throws, so the host always ends with an open driver; the
            // exception still propagates.
            reopen()
        }
    }

    /**
     * Set the data aside and open a blank database. The data is moved, never
     * deleted. Returns where it was kept.
     */
    fun startFresh(now: LocalDateTime = LocalDateTime.now()): File {
        driver.close()
        // The name has minute resolution, so a later call in the same minute gets a numbered name
        // and never overwrites data parked before.
        val stamp = dbFile.path + KEEP_SUFFIX + DateTimeFormatter.ofPattern(KEEP_TIME).format(now)
        var parked = File(stamp)
        var n = 1
        while (parked.exists()) parked = File("$stamp-${n++}")
        try {
            // SQLite keeps side files next to the main file; moving them with it keeps the parked
            // copy whole.
            for (suffix in listOf("", "-wal", "-shm")) {
                val main = File(dbFile.path + suffix)
                // Side files that do not exist are skipped.
                if (main.exists()) {
                    Files.move(main.toPath(), File(parked.path + suffix).toPath(),
                        StandardCopyOption.REPLACE_EXISTING)
                }
            }
        } finally {
            // Open the database again whatever happens.
            reopen()
        }
        return parked
    }

    private fun reopen() {
        driver = PosRepository.openDriver(dbFile.path)
        db = PosDatabase(driver)
        repo = PosRepository(db)
    }

    companion object {
        /** Appended to the file name of data set aside. */
        const val KEEP_SUFFIX = ".before-register-"
        private const val KEEP_TIME = "yyyyMMdd-HHmm"
    }
}
