/*
 * Tests the Campaigns message queue against a settable clock: who gets an offer, how placeholders
 * are filled, and when sendNext may send. Each test builds its own TestDb starting on day 1 at
 * 11:00, a Campaigns that reads t.now, and a RecordingSender whose outcome the test switches
 * between calls. Messages are read straight from the wa_message table as status:error strings.
 */
package com.pos.core.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.random.Random

/** Remembers what it was asked to send and answers with [outcome]. */
private class RecordingSender(var outcome: SendOutcome = SendOutcome.SENT) : MessageSender {
    /**
     * Each send is kept as a phone and text pair, whatever outcome is returned.
     */
    val sent = mutableListOf<Pair<String, String>>()
    override fun send(phone: String, text: String): SendOutcome = outcome.also { sent += phone to text }
}

class CampaignsTest {
    /** [day] counts from 1 June 2026, a Monday. */
    private fun at(day: Long, hour: Int) =
        LocalDateTime.of(2026, 6, 1, hour, 0).plusDays(day - 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private val t = TestDb(at(1, 11))
    private val wa = Campaigns(t.db, t.repo) { t.now }
    private val sender = RecordingSender()

    private fun customer(phone: String, name: String, birth: String? = null) = t.db.insert(
        "INSERT INTO customer(phone, name, birth_date, created_at) VALUES (?, ?, ?, ?)", phone, name, birth, at(1, 9),
    )

    private fun statuses() = t.db.list<com.pos.core.db.Wa_message>("SELECT * FROM wa_message ORDER BY id").map { "${it.status}:${it.error}" }

    @Test
    fun `an offer reaches the audience but not a stopped number, and goes out filled in`() {
        t.repo.putSetting("outlet.name", "Chai Point")
        customer("9800000001", "Asha")
        customer("9800000002", "Bala")
        customer("12345", "Landline")
        // The spaced number with its country prefix is accepted as a stop, while a short one is
        // refused.
        wa.stop("+91 98000 00002", "Owner")
        assertEquals("Enter a 10 digit mobile number.", assertThrows<IllegalArgumentException> { wa.stop("98000", "Owner") }.message)

        // Only one message is queued, since one number is stopped and the five-digit one is not a
        // mobile. It goes to the number with 91 in front, placeholders filled and a stop line
        // added.
        assertEquals(1, wa.startCampaign("Hi {name}, 20% off at {outlet}!", Audience.ALL, 0, "Owner"))
        assertEquals(SendOutcome.SENT, wa.sendNext(sender))
        assertEquals(listOf("919800000001" to "Hi Asha, 20% off at Chai Point!\n\nReply STOP to stop offers"), sender.sent)
        assertEquals(listOf("SENT:"), statuses())
    }

    @Test
    fun `messages keep to the hours, the gap and the day's limit, and record how they ended`() {
        customer("9800000001", "Asha")
        customer("9800000002", "Bala")
        customer("9800000003", "Chetan")
        wa.startCampaign("Offer", Audience.ALL, 0, "Owner")
        // At 20:00 nothing is sent; back at 11:00 the next message goes.
        t.now = at(1, 20)
        assertNull(wa.sendNext(sender))
        t.now = at(1, 11)
        sender.outcome = SendOutcome.BAD_NUMBER
        // Random(1) makes any random choice repeat from run to run. Right after a send the next
        // call returns null until the clock moves on, and 90 seconds is enough.
        assertEquals(SendOutcome.BAD_NUMBER, wa.sendNext(sender, Random(1)))
        assertNull(wa.sendNext(sender))
        t.now += 90_000
        // The stopped number's queued message is marked FAILED with the error stopped and the next
        // one is tried; NOT_LOGGED_IN leaves that message QUEUED.
        wa.stop("9800000002", "Owner")
        sender.outcome = SendOutcome.NOT_LOGGED_IN
        assertEquals(SendOutcome.NOT_LOGGED_IN, wa.sendNext(sender))
        assertEquals(listOf("FAILED:BAD_NUMBER", "FAILED:stopped", "QUEUED:"), statuses())

        // DAILY_LIMIT sent rows today block further sends until the next day.
        repeat(Campaigns.DAILY_LIMIT) {
            t.db.execute("INSERT INTO wa_message(phone, text, status, created_at, sent_at) VALUES ('91', 'x', 'SENT', ?, ?)", t.now, t.now)
        }
        t.now += 90_000
        assertNull(wa.sendNext(sender))
        t.now = at(2, 10)
        sender.outcome = SendOutcome.SENT
        assertEquals(SendOutcome.SENT, wa.sendNext(sender))
    }

    @Test
    fun `repeats and birthday wishes are queued on their day, once`() {
        // The birthday falls on day 2; the other customer's only visit is on day 35.
        customer("9800000001", "Asha", birth = "1990-06-02")
        val bala = customer("9800000002", "Bala")
        t.db.execute(
            "INSERT INTO bill(bill_no, order_type, customer_id, status, created_by, created_at) VALUES (1, 'TAKEAWAY', ?, 'PAID', 'x', ?)",
            bala, at(35, 10),
        )
        t.now = at(40, 11)
        // On day 40 a visit five days earlier counts as visited within 30 days, and a customer
        // with no visits counts as not seen.
        assertEquals(listOf("Bala"), wa.audience(Audience.VISITED_30_DAYS).map { it.name })
        assertEquals(listOf("Asha"), wa.audience(Audience.NOT_SEEN_30_DAYS).map { it.name })

        t.now = at(1, 11)
        // The campaign queues two messages but holds them back for queueScheduled: day 1 releases
        // none, day 2 releases them with one birthday wish, and a second call that day adds
        // nothing.
        assertEquals(2, wa.startCampaign("Tuesday special", Audience.ALL, 2, "Owner"))
        wa.saveWishes(wa.wishes().copy(enabled = true, birthdayText = "Happy birthday {name}"), "Owner")
        assertEquals(0, wa.queueScheduled())
        t.now = at(2, 11)
        assertEquals(3, wa.queueScheduled())
        assertEquals(0, wa.queueScheduled())
        assertEquals(1, t.db.long("SELECT COUNT(*) FROM wa_message WHERE text = 'Happy birthday Asha'"))
    }
}
