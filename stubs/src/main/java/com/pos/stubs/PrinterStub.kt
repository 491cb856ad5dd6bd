/*
 * A daemon thread reads each connection to its end, drops empty or failed reads, writes the file,
 * then queues the bytes for nextJob; close ends the loop.
 */
package com.pos.stubs

// STAND-IN for an ESC/POS network receipt or kitchen printer (the real one, a thermal printer on the LAN taking raw
// TCP on port 9100, can't be had here). Every connection is one print job: the bytes received until the sender
// closes are written unchanged to a file of their own in [dir], job-0001.prn, job-0002.prn, … (numbered from 1 in
// each run, overwriting older files of the same name). Jobs are taken one at a time, like a printer; only this
// computer can connect.

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class PrinterStub(port: Int = 9100, val dir: File) : AutoCloseable {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()
    private var count = 0
    val port: Int get() = server.localPort

    init {
        dir.mkdirs()
        thread(isDaemon = true, name = "printer-stand-in") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                val bytes = try {
                    socket.use { it.soTimeout = 10_000; it.getInputStream().readBytes() }
                } catch (e: IOException) {
                    continue
                }
                if (bytes.isEmpty()) continue
                File(dir, "job-%04d.prn".format(++count)).writeBytes(bytes)
                jobs.put(bytes)
            }
        }
    }

    /** The next job received (after its file is written), waiting up to [timeoutMs]; null if none came. */
    fun nextJob(timeoutMs: Long = 5_000): ByteArray? = jobs.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}
