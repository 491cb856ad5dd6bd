/*
 * Queues WhatsApp offers and birthday or anniversary wishes, then sends them one at a time through
 * a MessageSender. startCampaign saves an offer and queues it to an audience. queueScheduled,
 * called repeatedly, queues each day's weekly repeats and wishes at most once a day. sendNext,
 * also called repeatedly, sends the oldest queued message when the hour, the daily cap and the gap
 * since the last send allow. Shared state lives in the database: the wa_message queue, the wa_stop
 * list, and settings for the wishes and the next allowed send time. Times come from the injected
 * clock in the system time zone.
 */
package com.pos.core.data

import com.pos.core.db.Customer
import com.pos.core.db.PosDatabase
import com.pos.core.db.Wa_campaign
import com.pos.core.db.Wa_message
import com.pos.core.db.Wa_stop
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random

/** Sends one WhatsApp message to [phone] (country code and number, digits only). */
interface MessageSender {
    /**
     * The outcome decides the message's new status in sendNext.
     */
    fun send(phone: String, text: String): SendOutcome
}

/** A phone's digits without the 91 country code or a leading 0 on a mobile number, the way the till keeps customers. */
internal fun localPhone(phone: String): String = PosRepository.normalizePhone(phone).let { d ->
    if ((d.length == 12 && d.startsWith("91")) || (d.length == 11 && d.startsWith("0"))) d.takeLast(10) else d
}

/** Birthday and anniversary wishes: whether they go out by themselves, and their texts ({name}, {outlet} filled in). */
data class Wishes(val enabled: Boolean, val birthdayText: String, val anniversaryText: String)

/**
 * WhatsApp offers and greetings to the shop's customers. Messages wait in a queue (QUEUED, then SENT or FAILED with
 * error "BAD_NUMBER", "stopped" or "") and go out one at a time through a [MessageSender]: 10 am to 8 pm, 30–90 seconds
 * apart, at most 40 a day. Numbers on the stop list and customers who want no updates get nothing.
 * Phones are kept as WhatsApp takes them: a 10-digit mobile gets the 91 country code.
 */
class Campaigns(
    private val db: PosDatabase,
    private val repo: PosRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * These limits govern sendNext and the audience queries.
     */
    companion object {
        const val STOP_LINE = "Reply STOP to stop offers"
        const val DAILY_LIMIT = 40
        /**
         * This is hours 10 through 19, so sending stops at 20:00.
         */
        private val HOURS = 10 until 20
        private const val MIN_GAP_MS = 30_000L
        private const val MAX_GAP_MS = 90_000L
        private const val DAY_MS = 86_400_000L
        private const val BAD_PHONE = "Enter a 10 digit mobile number."
    }

    /**
     * "Today" follows the injected clock in the system time zone, which lets tests fix the day.
     */
    private fun today(): LocalDate = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * Uses the same clock, so audit times match message times.
     */
    private fun audit(actor: String, action: String, detail: String) = db.execute(
        "INSERT INTO audit_log(at, actor, action, detail) VALUES (?, ?, ?, ?)", clock(), actor, action, detail,
    )

    /**
     * Examples: "9876543210" becomes "919876543210". A number already carrying a country code is
     * not 10 digits and is left as normalised.
     */
    private fun waPhone(phone: String): String = PosRepository.normalizePhone(phone).let { if (it.length == 10) "91$it" else it }

    /**
     * The stop list is read whole into memory, so lookups are set membership.
     */
    private fun stopped(): Set<String> = db.list<Wa_stop>("SELECT * FROM wa_stop").map { it.phone }.toSet()

    /**
     * A blank name becomes "there", so "Hi {name}" reads "Hi there".
     */
    private fun fill(text: String, name: String) =
        text.replace("{name}", name.trim().ifBlank { "there" }).replace("{outlet}", repo.outletProfile().name)

    /** Customers an offer to [audience] reaches: reachable on WhatsApp, not stopped, not opted out of updates. */
    fun audience(audience: Audience): List<Customer> {
        // A customer's last visit is their newest bill that was not cancelled.
        val lastVisit = "(SELECT MAX(created_at) FROM bill WHERE customer_id = c.id AND status <> 'CANCELLED')"
        val where = when (audience) {
            // Every branch binds exactly one parameter, the 30-day cutoff. ALL uses it in a
            // condition that is always true, so the same argument list fits every audience.
            Audience.ALL -> "? IS NOT NULL"
            Audience.VISITED_30_DAYS -> "$lastVisit >= ?"
            // Customers who have never been billed are judged by when they were added, so a new
            // customer is not "not seen".
            Audience.NOT_SEEN_30_DAYS -> "COALESCE($lastVisit, c.created_at) < ?"
        }
        val stop = stopped()
        // The SQL picks by audience. The phone filter then keeps only 11 to 15 digit WhatsApp
        // numbers not on the stop list. A 9-digit number becomes no longer than 9 digits and is
        // dropped.
        return db.list<Customer>("SELECT * FROM customer c WHERE c.no_updates = 0 AND $where ORDER BY c.id", clock() - 30 * DAY_MS)
            .filter { waPhone(it.phone).let { p -> p.length in 11..15 && p !in stop } }
    }

    /**
     * One row is inserted per customer. The count returned is the list size, so an empty audience
     * queues nothing and returns 0.
     */
    private fun queue(campaignId: Long?, customers: List<Customer>, text: (Customer) -> String): Int {
        customers.forEach {
            db.execute(
                "INSERT INTO wa_message(campaign_id, phone, text, created_at) VALUES (?, ?, ?, ?)",
                campaignId, waPhone(it.phone), text(it), clock(),
            )
        }
        return customers.size
    }

    /**
     * Offers always end with the stop line. Wishes, queued through queue directly, do not.
     */
    private fun queueCampaign(c: Wa_campaign): Int =
        queue(c.id, audience(Audience.valueOf(c.audience))) { fill(c.message, it.name) + "\n\n" + STOP_LINE }

    /**
     * Saves an offer and queues it now to everyone in [audience]; [weekday] 1..7 (Monday..Sunday) repeats it every such
     * day through [queueScheduled], 0 sends it once. Returns how many messages were queued.
     */
    fun startCampaign(message: String, audience: Audience, weekday: Int, actor: String): Int {
        // These checks run before the transaction, so nothing is written on bad input.
        require(message.isNotBlank()) { "Type the message" }
        require(weekday in 0..7) { "Pick a day" }
        // The campaign row, its audit entry and all its queued messages commit together, or none
        // do.
        return db.transactionWithResult {
            val id = db.insert(
                "INSERT INTO wa_campaign(message, audience, weekday, created_at) VALUES (?, ?, ?, ?)",
                message.trim(), audience.name, weekday, clock(),
            )
            audit(actor, "WA_CAMPAIGN", "${audience.name}: ${message.trim().take(60)}")
            // The campaign is rebuilt in memory from the inserted values and queued straight away,
            // without reading it back.
            queueCampaign(Wa_campaign(id, message.trim(), audience.name, weekday.toLong(), 0, 1))
        }
    }

    /** Newest first. */
    fun campaigns(): List<Wa_campaign> = db.list("SELECT * FROM wa_campaign ORDER BY id DESC")

    /** Queues today's repeats and, when wishes are on, today's birthday and anniversary wishes; once a day each. */
    fun queueScheduled(): Int = db.transactionWithResult {
        // The day and its start come from the same clock, so the checks below compare against one
        // day.
        val day = today()
        val dayStart = repo.dayRange(day).first
        // A campaign is skipped when it already has a message created since the start of today. A
        // second call on the same day queues nothing more.
        val repeats = db.list<Wa_campaign>(
            "SELECT * FROM wa_campaign c WHERE active = 1 AND weekday = ? AND NOT EXISTS " +
                "(SELECT 1 FROM wa_message WHERE campaign_id = c.id AND created_at >= ?)", day.dayOfWeek.value, dayStart,
        ).sumOf { queueCampaign(it) }
        // When wishes are off, only the repeats are queued.
        val w = wishes()
        if (!w.enabled) return@transactionWithResult repeats
        // Wishes follow the same reach rules as offers: reachable, not stopped and not opted out.
        val reach = audience(Audience.ALL).map { it.id }.toSet()
        // substr(column, -5) takes the mm-dd of a yyyy-mm-dd date, so the birth year does not
        // matter. Customers with a blank date never match.
        repeats + listOf("birth_date" to w.birthdayText, "anniversary" to w.anniversaryText).sumOf { (column, text) ->
            val due = db.list<Customer>("SELECT * FROM customer WHERE substr($column, -5) = ? ORDER BY id", day.toString().takeLast(5))
                .filter { c ->
                    c.id in reach && db.long(
                        "SELECT COUNT(*) FROM wa_message WHERE campaign_id IS NULL AND phone = ? AND text = ? AND created_at >= ?",
                        waPhone(c.phone), fill(text, c.name), dayStart,
                    ) == 0L
                }
            // Wishes have no campaign id, which is what the check above looks for.
            queue(null, due) { fill(text, it.name) }
        }
    }

    /**
     * Wishes are on only when the setting is exactly "1". A missing text setting falls back to the
     * default greeting.
     */
    fun wishes() = Wishes(
        repo.setting("wa.wishes") == "1",
        repo.setting("wa.birthday_text") ?: "Happy birthday {name}! Warm wishes from all of us at {outlet}.",
        repo.setting("wa.anniversary_text") ?: "Happy anniversary {name}! Warm wishes from all of us at {outlet}.",
    )

    /**
     * Both texts must be non-blank. All three settings and the audit entry are written together.
     */
    fun saveWishes(wishes: Wishes, actor: String) {
        require(wishes.birthdayText.isNotBlank() && wishes.anniversaryText.isNotBlank()) { "Type the message" }
        db.transaction {
            repo.putSetting("wa.wishes", if (wishes.enabled) "1" else "0")
            repo.putSetting("wa.birthday_text", wishes.birthdayText.trim())
            repo.putSetting("wa.anniversary_text", wishes.anniversaryText.trim())
            audit(actor, "WA_WISHES", if (wishes.enabled) "on" else "off")
        }
    }

    /** Puts a number that replied STOP on the stop list: no more offers or wishes to it. */
    fun stop(phone: String, actor: String) {
        // Strips the 91 prefix or a leading 0, so "+91 98765 43210" and "098765 43210" both reach
        // the 10-digit check.
        val mobile = localPhone(phone)
        require(mobile.length == 10) { BAD_PHONE }
        db.transaction {
            // The number is stored in the 91-prefixed form that queued messages use, so sendNext's
            // lookup matches. Stopping the same number again only refreshes its time.
            db.execute("INSERT OR REPLACE INTO wa_stop(phone, at) VALUES (?, ?)", waPhone(mobile), clock())
            audit(actor, "WA_STOP", mobile)
        }
    }

    /**
     * The most recently stopped numbers come first.
     */
    fun stopList(): List<Wa_stop> = db.list("SELECT * FROM wa_stop ORDER BY at DESC")

    /** The messages of the last 7 days, newest first. */
    fun recentMessages(): List<Wa_message> =
        db.list("SELECT * FROM wa_message WHERE created_at >= ? ORDER BY id DESC", repo.dayRange(today().minusDays(6)).first)

    /**
     * Sends the oldest queued message when the rules allow one now; returns its outcome, or null when nothing was sent
     * (outside hours, the day's 40 reached, too soon after the last, or nothing queued). A number stopped after queueing is
     * skipped as FAILED "stopped"; NOT_LOGGED_IN leaves the message queued.
     */
    fun sendNext(sender: MessageSender, random: Random = Random.Default): SendOutcome? {
        // One clock reading serves both the hour check and the gap check.
        val now = clock()
        if (Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).hour !in HOURS) return null
        // wa.next_at is the earliest time the next send is allowed. Missing or unreadable means
        // "now".
        if (now < (repo.setting("wa.next_at")?.toLongOrNull() ?: 0L)) return null
        // This counts messages sent since the start of today, whatever day they were queued.
        val sent = db.long("SELECT COUNT(*) FROM wa_message WHERE status = 'SENT' AND sent_at >= ?", repo.dayRange(today()).first)
        if ((sent ?: 0L) >= DAILY_LIMIT) return null
        val stop = stopped()
        // The loop marks stopped numbers FAILED and moves on. It ends with a send, or with null
        // once nothing is queued.
        while (true) {
            val m = db.one<Wa_message>("SELECT * FROM wa_message WHERE status = 'QUEUED' ORDER BY id LIMIT 1") ?: return null
            if (m.phone in stop) {
                db.execute("UPDATE wa_message SET status = 'FAILED', error = 'stopped' WHERE id = ?", m.id)
                continue
            }
            val outcome = sender.send(m.phone, m.text)
            when (outcome) {
                SendOutcome.SENT -> db.execute("UPDATE wa_message SET status = 'SENT', sent_at = ? WHERE id = ?", clock(), m.id)
                SendOutcome.BAD_NUMBER -> db.execute("UPDATE wa_message SET status = 'FAILED', error = 'BAD_NUMBER' WHERE id = ?", m.id)
                SendOutcome.FAILED -> db.execute("UPDATE wa_message SET status = 'FAILED' WHERE id = ?", m.id)
                // The message stays QUEUED and will be retried, but the gap below still applies
                // before the next try.
                SendOutcome.NOT_LOGGED_IN -> Unit
            }
            // nextLong's upper bound is exclusive, so adding 1 makes the gap 30 to 90 seconds
            // inclusive. The gap is set after every send attempt, whatever the outcome.
            repo.putSetting("wa.next_at", (clock() + random.nextLong(MIN_GAP_MS, MAX_GAP_MS + 1)).toString())
            return outcome
        }
    }
}
