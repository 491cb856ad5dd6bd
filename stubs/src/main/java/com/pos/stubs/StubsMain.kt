/*
 * Starts the servers in order, then joins its own thread, which never ends, so they keep serving
 * until the process is killed.
 */
package com.pos.stubs

import java.io.File
import java.net.BindException

// Starts the stand-ins on localhost for a local run of the till: the cloud account server on 8787 (the
// default of POS_CLOUD_URL), the sync server on 8788 (type http://localhost:8788 as the sync server
// address in Settings) and a network receipt printer on 9100, or 9101 when 9100 is taken (in Settings →
// Printers choose LAN / Wi-Fi, IP 127.0.0.1 and that port); its jobs land in ./printer-jobs; and a WhatsApp Web page
// on 8789 (start the till with POS_WHATSAPP_URL=http://localhost:8789).
// Ports can be changed with the arguments: [cloud port] [sync port] [printer port] [WhatsApp port].

fun main(args: Array<String>) {
    val cloud = CloudStandIn(args.getOrNull(0)?.toInt() ?: 8787)
    val sync = SyncStandIn(args.getOrNull(1)?.toInt() ?: 8788)
    val jobs = File("printer-jobs")
    val printer = args.getOrNull(2)?.let { PrinterStub(it.toInt(), jobs) }
        ?: try { PrinterStub(9100, jobs) } catch (e: BindException) { PrinterStub(9101, jobs) }
    println("Cloud stand-in: ${cloud.url}")
    println("Sync stand-in:  ${sync.url}")
    println("Printer stand-in: 127.0.0.1:${printer.port}, jobs written to ${jobs.absolutePath}")
    val whatsApp = WhatsAppStandIn(args.getOrNull(3)?.toInt() ?: 8789)
    println("WhatsApp Web stand-in: ${whatsApp.url} (link it: curl -X POST ${whatsApp.url}/admin/link)")
    println("Press Ctrl+C to stop.")
    Thread.currentThread().join()
}
