package com.pos.stubs

// Starts the stand-ins on localhost for a local run of the till: the cloud account server on 8787 (the
// default of POS_CLOUD_URL) and the sync server on 8788 (type http://localhost:8788 as the sync server
// address in Settings). Ports can be changed with the arguments: [cloud port] [sync port].

fun main(args: Array<String>) {
    val cloud = CloudStandIn(args.getOrNull(0)?.toInt() ?: 8787)
    val sync = SyncStandIn(args.getOrNull(1)?.toInt() ?: 8788)
    println("Cloud stand-in: ${cloud.url}")
    println("Sync stand-in:  ${sync.url}")
    println("Press Ctrl+C to stop.")
    Thread.currentThread().join()
}
