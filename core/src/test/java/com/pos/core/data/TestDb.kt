package com.pos.core.data

import com.pos.core.db.PosDatabase
import java.io.File
import java.nio.file.Files

/** A repository on a new database file in a temporary folder, with a clock the test moves. */
class TestDb(start: Long = 1_780_000_000_000L) {
    val dir: File = Files.createTempDirectory("pos-test").toFile()
    val driver = PosRepository.openDriver(File(dir, "pos.db").path)
    val db = PosDatabase(driver)
    var now = start
    val repo = PosRepository(db) { now }
}
