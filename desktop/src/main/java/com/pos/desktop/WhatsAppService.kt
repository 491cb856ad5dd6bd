/*
 * Runs WhatsApp sending for an outlet on a single daemon thread. start schedules round() 5 s after
 * it is called and then 15 s after each round ends. connect, checkAgain, disconnect and wake hand
 * their work to that same thread, so browser and queue calls run one at a time. A round queues
 * scheduled items, re-reads the link while not logged in, and then asks Campaigns to send one
 * message. linkState is written by both the UI thread and the worker, hence @Volatile. Every
 * change is reported through changed() on the UI thread.
 */
package com.pos.desktop

import com.pos.core.data.Campaigns
import com.pos.core.data.SendOutcome
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends the WhatsApp queue of [campaigns] through [link] from the one PC marked as the sender
 * ([isSender]/[setSender], a setting shared by the outlet's counters). Everything that touches the browser
 * or the queue runs on one background thread; [Campaigns.sendNext] keeps the hours, gaps and daily cap.
 * [onChanged] runs on the UI thread after the link or the queue changed.
 */
class WhatsAppService(
    val campaigns: Campaigns,
    private val link: WhatsAppLink,
    private val isSender: () -> Boolean,
    private val setSender: (Boolean) -> Unit,
) : AutoCloseable {

    /**
     * The default does nothing, so changes reported before a caller sets this are not seen.
     */
    var onChanged: () -> Unit = {}

    /** What WhatsApp Web showed last (loading, a QR to scan, or logged in); null until it has been asked. */
    @Volatile
    var linkState: LinkState? = null
        private set

    /** This PC is the one that sends. */
    val isSenderPc: Boolean get() = isSender()

    val connected: Boolean get() = linkState == LinkState.LoggedIn

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "whatsapp").apply { isDaemon = true }
    }

    /** Starts the regular round (queue today's repeats and wishes, send the next message). */
    fun start(): WhatsAppService {
        // With a fixed delay, a slow send pushes the next round back instead of piling rounds up.
        worker.scheduleWithFixedDelay({ round() }, FIRST_ROUND_MS, ROUND_MS, TimeUnit.MILLISECONDS)
        return this
    }

    /** Makes this PC the sender and opens WhatsApp Web, whose QR the shop's phone then scans. */
    fun connect() {
        setSender(true)
        linkState = LinkState.Loading
        changed()
        // A failed connect is ignored, but check still runs and records whatever state the link
        // reports.
        background { runCatching { link.connect() }; check() }
    }

    /** Asks WhatsApp Web again, e.g. after the QR was scanned. */
    fun checkAgain() = background { check() }

    /** This PC stops sending; the browser closes. */
    fun disconnect() {
        setSender(false)
        linkState = null
        changed()
        background { runCatching { link.close() } }
    }

    /** Runs a round now, e.g. right after an offer was queued. */
    fun wake() = background { round() }

    override fun close() {
        worker.shutdownNow()
        runCatching { link.close() }
    }

    private fun background(task: () -> Unit) {
        // execute throws after close shuts the worker down. The runCatching turns late clicks into
        // no-ops.
        runCatching { worker.execute(task) }
    }

    private fun check() {
        // Any failure reading the link counts as Loading, which keeps the next rounds checking
        // again.
        linkState = runCatching { link.linkState() }.getOrDefault(LinkState.Loading)
        changed()
    }

    private fun round() {
        // Every PC runs the schedule, but only the sender does any work.
        if (!isSender()) return
        try {
            campaigns.queueScheduled()
            // While not linked the QR is fetched again, as WhatsApp replaces it every few seconds.
            if (linkState != LinkState.LoggedIn) check()
            if (linkState != LinkState.LoggedIn) return
            // A null outcome changes nothing on screen. NOT_LOGGED_IN re-reads the link state, and
            // any other outcome refreshes the UI.
            when (campaigns.sendNext(link)) {
                null -> Unit
                SendOutcome.NOT_LOGGED_IN -> check()
                else -> changed()
            }
        } catch (e: Exception) {
            // A failed round is tried again on the next one.
        }
    }

    private fun changed() = runOnUi { onChanged() }

    private companion object {
        const val FIRST_ROUND_MS = 5_000L
        const val ROUND_MS = 15_000L
    }
}
