package com.pos.core.data

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Cash_entry
import com.pos.core.db.Customer
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.Customer_ledger
import com.pos.core.db.Day_end
import com.pos.core.db.PosDatabase
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Everything the till reads and writes. Mutations validate first and throw IllegalArgumentException or
 * IllegalStateException with a message fit for a toast; each one runs in a transaction and leaves an audit row.
 * `actor` is the acting user's display name.
 */
class PosRepository(val db: PosDatabase, private val clock: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        /** Opens (creating on first use) the SQLite file at [path] in WAL mode, with the schema in place. */
        fun openDriver(path: String): SqlDriver {
            val driver = JdbcSqliteDriver("jdbc:sqlite:$path")
            driver.executeQuery(null, "PRAGMA journal_mode=WAL", { c -> c.next(); app.cash.sqldelight.db.QueryResult.Unit }, 0)
            val version = PosDatabase(driver).long("PRAGMA user_version") ?: 0L
            if (version == 0L) {
                PosDatabase.Schema.create(driver)
            } else if (version < PosDatabase.Schema.version) {
                PosDatabase.Schema.migrate(driver, version, PosDatabase.Schema.version)
            }
            driver.execute(null, "PRAGMA user_version = ${PosDatabase.Schema.version}", 0)
            return driver
        }

        /** Writes a consistent copy of the live database to `dir/pos-<day>.db`, replacing one of the same day. */
        fun backup(driver: SqlDriver, dir: File, day: LocalDate): File {
            dir.mkdirs()
            val target = File(dir, "pos-$day.db")
            val tmp = File(dir, "pos-$day.db.tmp")
            tmp.delete()
            driver.execute(null, "VACUUM INTO ?", 1) { bindString(0, tmp.absolutePath) }
            check(tmp.exists()) { "Backup could not be written to ${dir.path}" }
            target.delete()
            check(tmp.renameTo(target)) { "Backup could not be written to ${target.path}" }
            return target
        }

        /** A typed phone number reduced to its digits. */
        fun normalizePhone(phone: String): String = phone.filter { it.isDigit() }

        private fun hashPin(pin: String, salt: String): String =
            MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray())
                .joinToString("") { "%02x".format(it) }

        private fun newPinHash(pin: String): String {
            val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            return "$salt$${hashPin(pin, salt)}"
        }

        private fun pinMatches(pin: String, stored: String): Boolean {
            val salt = stored.substringBefore('$')
            return MessageDigest.isEqual(hashPin(pin, salt).toByteArray(), stored.substringAfter('$').toByteArray())
        }

        private fun requireValidPin(pin: String) = require(pin.length in 4..6 && pin.all { it.isDigit() }) {
            "PIN must be 4 to 6 digits"
        }
    }

    private fun now(): Long = clock()

    /** Writes one audit row; called inside the mutation's transaction. */
    private fun audit(actor: String, action: String, detail: String = "", authorisedBy: String? = null) {
        db.execute(
            "INSERT INTO audit_log(at, actor, action, detail, authorised_by) VALUES (?, ?, ?, ?, ?)",
            now(), actor, action, detail, authorisedBy,
        )
    }

    // region settings, outlet, GST mode, commission

    fun setting(key: String): String? = db.string("SELECT value FROM setting WHERE key = ?", key)

    fun putSetting(key: String, value: String) {
        db.execute("INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)", key, value)
    }

    fun outletProfile(): OutletProfile = OutletProfile(
        name = setting("outlet.name").orEmpty(),
        address = setting("outlet.address").orEmpty(),
        phone = setting("outlet.phone").orEmpty(),
        gstin = setting("outlet.gstin").orEmpty(),
        fssai = setting("outlet.fssai").orEmpty(),
        footer = setting("outlet.footer").orEmpty(),
    )

    fun saveOutletProfile(profile: OutletProfile, actor: String) {
        require(profile.name.isNotBlank()) { "Outlet name is required" }
        db.transaction {
            putSetting("outlet.name", profile.name.trim())
            putSetting("outlet.address", profile.address.trim())
            putSetting("outlet.phone", profile.phone.trim())
            putSetting("outlet.gstin", profile.gstin.trim().uppercase())
            putSetting("outlet.fssai", profile.fssai.trim())
            putSetting("outlet.footer", profile.footer.trim())
            audit(actor, "OUTLET_SAVED", profile.name.trim())
        }
    }

    /** True when this database holds anything worth setting aside: users, an outlet, a menu or bills. */
    fun hasOutletData(): Boolean = hasUsers() || outletProfile().name.isNotBlank() ||
        (db.long("SELECT COUNT(*) FROM menu_item") ?: 0L) > 0 || (db.long("SELECT COUNT(*) FROM bill") ?: 0L) > 0

    fun gstMode(): GstMode = setting("gst.mode")?.let { m -> GstMode.entries.firstOrNull { it.name == m } } ?: GstMode.PER_ITEM

    fun setGstMode(mode: GstMode, actor: String) = db.transaction {
        putSetting("gst.mode", mode.name)
        audit(actor, "GST_MODE", mode.name)
    }

    /** The platform commission for an online order type in basis points; 0 for the others or when unset. */
    fun commissionBp(type: OrderType): Long =
        if (!type.isOnline()) 0L else setting("commission.${type.name}")?.toLongOrNull() ?: 0L

    fun setCommissionBp(type: OrderType, bp: Long, actor: String) {
        require(type.isOnline()) { "Commission applies to online orders only" }
        require(bp in 0..10_000) { "Commission must be 0 to 100" }
        db.transaction {
            putSetting("commission.${type.name}", bp.toString())
            audit(actor, "COMMISSION", "${type.name} $bp")
        }
    }

    // endregion

    // region users, PINs, approval

    fun hasUsers(): Boolean = (db.long("SELECT COUNT(*) FROM app_user WHERE active = 1") ?: 0L) > 0

    /** Active users, for the sign-in list. */
    fun users(): List<App_user> = db.list("SELECT * FROM app_user WHERE active = 1 ORDER BY id")

    fun allUsers(): List<App_user> = db.list("SELECT * FROM app_user ORDER BY id")

    private fun user(id: Long): App_user = db.one("SELECT * FROM app_user WHERE id = ?", id)
        ?: throw IllegalArgumentException("User not found")

    private fun requireUnusedPin(pin: String, exceptId: Long) = require(
        users().none { it.id != exceptId && pinMatches(pin, it.pin_hash) },
    ) { "That PIN is already used by another user" }

    fun addUser(name: String, role: Role, pin: String, actor: String): Long {
        require(name.isNotBlank()) { "Name is required" }
        requireValidPin(pin)
        requireUnusedPin(pin, -1)
        return db.transactionWithResult {
            val id = db.insert(
                "INSERT INTO app_user(name, role, pin_hash, active, max_discount_bp, created_at) VALUES (?, ?, ?, 1, 0, ?)",
                name.trim(), role.name, newPinHash(pin), now(),
            )
            audit(actor, "USER_ADDED", "${name.trim()} (${role.name})")
            id
        }
    }

    private fun isLastOwner(u: App_user): Boolean = u.role == Role.OWNER.name && u.active == 1L &&
        users().count { it.role == Role.OWNER.name } == 1

    fun updateUser(userId: Long, name: String, role: Role, active: Boolean, actor: String) {
        require(name.isNotBlank()) { "Name is required" }
        val u = user(userId)
        check(!(isLastOwner(u) && (role != Role.OWNER || !active))) { "Keep at least one active owner" }
        db.transaction {
            db.execute(
                "UPDATE app_user SET name = ?, role = ?, active = ? WHERE id = ?",
                name.trim(), role.name, active, userId,
            )
            audit(actor, "USER_UPDATED", "${name.trim()} (${role.name}${if (active) "" else ", off"})")
        }
    }

    fun changePin(userId: Long, pin: String, actor: String) {
        requireValidPin(pin)
        requireUnusedPin(pin, userId)
        val u = user(userId)
        db.transaction {
            db.execute("UPDATE app_user SET pin_hash = ? WHERE id = ?", newPinHash(pin), userId)
            audit(actor, "PIN_CHANGED", u.name)
        }
    }

    fun setUserMaxDiscount(userId: Long, bp: Long, actor: String) {
        require(bp in 0..10_000) { "Max discount must be 0 to 100%" }
        val u = user(userId)
        db.transaction {
            db.execute("UPDATE app_user SET max_discount_bp = ? WHERE id = ?", bp, userId)
            audit(actor, "MAX_DISCOUNT", "${u.name} $bp")
        }
    }

    /** The discount a user may give without a manager: a cashier's own ceiling, everything for managers and owners. */
    fun maxDiscountBp(u: App_user): Long =
        if (runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER) >= Role.MANAGER) 10_000L
        else db.long("SELECT max_discount_bp FROM app_user WHERE id = ?", u.id) ?: u.max_discount_bp

    /** The user when [pin] is theirs and they are active; null for a wrong PIN. */
    fun login(userId: Long, pin: String): App_user? =
        db.one<App_user>("SELECT * FROM app_user WHERE id = ? AND active = 1", userId)?.takeIf { pinMatches(pin, it.pin_hash) }

    /** The active user with this PIN whose role is at least [minRole]; null otherwise. */
    fun approve(pin: String, minRole: Role): App_user? = users().firstOrNull {
        runCatching { Role.valueOf(it.role) }.getOrDefault(Role.CASHIER) >= minRole && pinMatches(pin, it.pin_hash)
    }

    // endregion

    // region clock and days

    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate()

    /** The same database seen through another clock (used to write back-dated demo data). */
    fun withClock(clock: () -> Long): PosRepository = PosRepository(db, clock)

    /** [start of day, start of next day) in epoch ms. */
    fun dayRange(day: LocalDate): Pair<Long, Long> {
        val zone = ZoneId.systemDefault()
        return day.atStartOfDay(zone).toInstant().toEpochMilli() to day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** The time to stamp an entry made for [date]: now for today, the day's last millisecond otherwise. */
    fun entryTime(date: LocalDate): Long = if (date == today()) now() else dayRange(date).second - 1

    // endregion

    // region menu
    // endregion

    // region tables and waiters
    // endregion

    // region bills, KOTs, discounts, settlement
    // endregion

    // region customers, dues, loyalty

    fun customer(id: Long): Customer? = db.one("SELECT * FROM customer WHERE id = ?", id)

    fun customerByPhone(phone: String): Customer? =
        normalizePhone(phone).takeIf { it.isNotEmpty() }?.let { db.one("SELECT * FROM customer WHERE phone = ?", it) }

    /** Up to 20 customers whose phone holds the typed digits or whose name holds the text. */
    fun searchCustomers(text: String): List<Customer> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        val digits = normalizePhone(t)
        return db.list(
            "SELECT * FROM customer WHERE (? <> '' AND phone LIKE '%' || ? || '%') OR name LIKE '%' || ? || '%' ORDER BY name, id LIMIT 20",
            digits, digits, t,
        )
    }

    /** Saves a customer by phone: an existing one keeps the old name, note and locality where the new ones are blank. */
    fun saveCustomer(phone: String, name: String, note: String, actor: String, locality: String = ""): Long {
        val p = normalizePhone(phone)
        require(p.length in 7..15) { "Enter a mobile number (7 to 15 digits)" }
        return db.transactionWithResult {
            val old = customerByPhone(p)
            val id = if (old == null) {
                db.insert(
                    "INSERT INTO customer(phone, name, note, locality, created_at) VALUES (?, ?, ?, ?, ?)",
                    p, name.trim(), note.trim(), locality.trim(), now(),
                )
            } else {
                db.execute(
                    "UPDATE customer SET name = ?, note = ?, locality = ? WHERE id = ?",
                    name.trim().ifEmpty { old.name }, note.trim().ifEmpty { old.note },
                    locality.trim().ifEmpty { old.locality }, old.id,
                )
                old.id
            }
            audit(actor, "CUSTOMER_SAVED", "$p ${name.trim()}".trim())
            id
        }
    }

    fun customerDetails(customer: Customer): CustomerDetails = CustomerDetails(
        email = customer.email,
        birthDate = customer.birth_date.orEmpty(),
        anniversary = customer.anniversary.orEmpty(),
        tags = customer.tags.split(',').map { it.trim() }.filter { it.isNotEmpty() },
        favorite = customer.favorite == 1L,
        noUpdates = customer.no_updates == 1L,
    )

    fun saveCustomerDetails(customerId: Long, details: CustomerDetails, actor: String) {
        val c = khataCustomer(customerId)
        val email = details.email.trim()
        require(email.isEmpty() || Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) { "Email looks wrong" }
        fun day(text: String): String? = text.trim().ifEmpty { null }?.also {
            require(runCatching { LocalDate.parse(it) }.isSuccess) { "Enter dates as yyyy-mm-dd" }
        }
        val tags = details.tags.map { it.replace(",", " ").trim() }.filter { it.isNotEmpty() }.distinct()
        db.transaction {
            db.execute(
                "UPDATE customer SET email = ?, birth_date = ?, anniversary = ?, tags = ?, favorite = ?, no_updates = ? WHERE id = ?",
                email, day(details.birthDate), day(details.anniversary), tags.joinToString(", "),
                details.favorite, details.noUpdates, customerId,
            )
            audit(actor, "CUSTOMER_DETAILS", c.phone)
        }
    }

    /** Sets the GSTIN printed on the customer's B2B bills; blank clears it. */
    fun setCustomerGstin(customerId: Long, gstin: String, actor: String) {
        val c = khataCustomer(customerId)
        val g = gstin.trim().uppercase().ifEmpty { null }
        require(g == null || Regex("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][0-9A-Z]Z[0-9A-Z]").matches(g)) {
            "GSTIN must be 15 characters like 27ABCDE1234F1Z5"
        }
        db.transaction {
            db.execute("UPDATE customer SET gstin = ? WHERE id = ?", g, customerId)
            audit(actor, "CUSTOMER_GSTIN", "${c.phone} ${g.orEmpty()}".trim())
        }
    }

    /** Every customer with visits, spend, payments, due and advance; the latest visitors first. */
    fun customerSummaries(): List<CustomerSummaries> = db.list(
        """SELECT c.id, c.name, c.phone, c.tags, '',
             (SELECT COUNT(*) FROM bill b WHERE b.customer_id = c.id AND b.status IN ('PAID', 'DUE')),
             (SELECT COALESCE(SUM(b.total_paise), 0) FROM bill b WHERE b.customer_id = c.id AND b.status IN ('PAID', 'DUE')),
             (SELECT COALESCE(SUM(p.amount_paise), 0) FROM payment p JOIN bill b ON b.id = p.bill_id
               WHERE b.customer_id = c.id AND b.status IN ('PAID', 'DUE')),
             (SELECT COALESCE(SUM($khataDueSql), 0) FROM bill b WHERE b.customer_id = c.id AND b.status = 'DUE'),
             $khataAdvanceSql,
             (SELECT COALESCE(MAX(b.created_at), 0) FROM bill b WHERE b.customer_id = c.id AND b.status IN ('PAID', 'DUE')) AS last
           FROM customer c ORDER BY last DESC, c.name, c.id""",
    )

    fun customerHistory(customerId: Long): CustomerHistory =
        CustomerHistory(db.list("SELECT * FROM bill WHERE customer_id = ? ORDER BY created_at DESC, id DESC", customerId))

    /** The customer's settled bills made in [from]..[to]: items bought, billed, paid and still due. */
    fun customerStatement(customerId: Long, from: LocalDate, to: LocalDate): CustomerStatement {
        val start = dayRange(from).first
        val end = dayRange(to).second
        val bills = db.list<Bill>(
            "SELECT * FROM bill WHERE customer_id = ? AND status IN ('PAID', 'DUE') AND created_at >= ? AND created_at < ? " +
                "ORDER BY created_at DESC, id DESC",
            customerId, start, end,
        )
        val items = db.list<StatementItem>(
            """SELECT i.name_snapshot, SUM(i.qty), SUM(i.qty * i.price_paise) AS amount FROM bill_item i JOIN bill b ON b.id = i.bill_id
               WHERE b.customer_id = ? AND b.status IN ('PAID', 'DUE') AND b.created_at >= ? AND b.created_at < ?
                 AND i.void_reason IS NULL
               GROUP BY i.name_snapshot ORDER BY amount DESC, i.name_snapshot""",
            customerId, start, end,
        )
        val paid = bills.sumOf { khataPaidOn(it.id) }
        return CustomerStatement(
            items, bills, bills.sumOf { it.total_paise }, paid,
            bills.sumOf { it.total_paise - it.waived_paise } - paid,
        )
    }

    fun customerAccount(customerId: Long): CustomerAccount {
        val bills = khataDueBills(customerId)
        return CustomerAccount(
            khataCustomer(customerId), bills.sumOf { it.duePaise }, advanceBalance(customerId), bills,
            khataPromise(customerId),
        )
    }

    /** The customer's khata, oldest entry first, each with the balance after it. */
    fun ledger(customerId: Long): List<LedgerEntry> {
        var balance = 0L
        return db.list<Customer_ledger>(
            "SELECT * FROM customer_ledger WHERE customer_id = ? ORDER BY created_at, id", customerId,
        ).map { r ->
            val kind = LedgerKind.valueOf(r.kind)
            balance += if (kind == LedgerKind.UDHAAR || kind == LedgerKind.ADVANCE_USED) r.amount_paise else -r.amount_paise
            LedgerEntry(
                r.id, r.created_at, kind, r.amount_paise, r.mode?.let { m -> PaymentMode.entries.firstOrNull { it.name == m } },
                r.bill_nos.split(',').mapNotNull { it.trim().toLongOrNull() }, r.note, r.advance_kept_paise,
                r.promise_date?.let(LocalDate::parse), r.created_by, balance,
            )
        }
    }

    /** What the customer owes on their DUE bills. */
    fun customerDue(customerId: Long): Long =
        db.long("SELECT COALESCE(SUM($khataDueSql), 0) FROM bill b WHERE b.customer_id = ? AND b.status = 'DUE'", customerId) ?: 0L

    /** Advance kept from receipts less the advance used on bills. */
    fun advanceBalance(customerId: Long): Long =
        db.long("SELECT $khataAdvanceSql FROM customer c WHERE c.id = ?", customerId) ?: 0L

    /** Customers who owe money, the oldest due first. */
    fun customersWithDue(): List<CustomerAccount> =
        db.longs("SELECT DISTINCT customer_id FROM bill WHERE status = 'DUE' AND customer_id IS NOT NULL")
            .map { customerAccount(it) }.filter { it.duePaise > 0 }.sortedBy { it.dueSince }

    /**
     * Takes money from a customer: it pays the chosen bills first, then the other due bills oldest first, and the rest
     * is kept as advance. [promiseDate] (when they will pay the rest) is kept only while some due remains.
     */
    fun receivePayment(
        customerId: Long, amountPaise: Long, mode: PaymentMode, actor: String,
        billIds: List<Long>? = null, note: String = "", promiseDate: LocalDate? = null,
    ): ReceiptResult {
        require(amountPaise > 0) { "Enter an amount" }
        require(mode != PaymentMode.DUE && mode != PaymentMode.ADVANCE) { "Pick how the money was paid" }
        val c = khataCustomer(customerId)
        val chosen = billIds.orEmpty().toSet()
        require(chosen.all { db.long("SELECT customer_id FROM bill WHERE id = ?", it) == customerId }) {
            "Pick orders of one customer to collect together"
        }
        val bills = khataDueBills(customerId).sortedBy { if (it.bill.id in chosen) 0 else 1 }
        return db.transactionWithResult {
            var left = amountPaise
            val paidNos = mutableListOf<Long>()
            for ((bill, due) in bills) {
                if (left == 0L) break
                val pay = minOf(left, due)
                db.execute(
                    "INSERT INTO payment(bill_id, customer_id, mode, amount_paise, note, created_by, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    bill.id, customerId, mode.name, pay, note.trim(), actor, now(),
                )
                db.execute(
                    "UPDATE bill SET status = ?, synced_at = NULL WHERE id = ?",
                    if (pay == due) OrderStatus.PAID.name else OrderStatus.DUE.name, bill.id,
                )
                paidNos += bill.bill_no
                left -= pay
            }
            val dueAfter = customerDue(customerId)
            db.execute(
                "INSERT INTO customer_ledger(customer_id, kind, amount_paise, mode, bill_nos, note, advance_kept_paise, promise_date, created_by, created_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                customerId, LedgerKind.RECEIVED.name, amountPaise, mode.name, paidNos.joinToString(","), note.trim(), left,
                promiseDate?.takeIf { dueAfter > 0 }?.toString(), actor, now(),
            )
            audit(actor, "PAYMENT_RECEIVED", "${c.phone} $amountPaise ${mode.name}")
            ReceiptResult(dueAfter, left)
        }
    }

    /** Customers whose pay-by date has come and who still owe. */
    fun paymentReminders(): List<PaymentReminder> =
        db.longs("SELECT DISTINCT customer_id FROM bill WHERE status = 'DUE' AND customer_id IS NOT NULL").mapNotNull { id ->
            val promise = khataPromise(id)?.takeIf { !it.isAfter(today()) } ?: return@mapNotNull null
            val due = customerDue(id).takeIf { it > 0 } ?: return@mapNotNull null
            PaymentReminder(khataCustomer(id), due, promise)
        }.sortedBy { it.promiseDate }

    /** Customers whose birthday or anniversary is today. */
    fun customerDays(): List<Pair<Customer, CustomerDay>> {
        val md = today().toString().substring(5)
        return db.list<Customer>("SELECT * FROM customer WHERE substr(birth_date, 6) = ? ORDER BY name", md)
            .map { it to CustomerDay.BIRTHDAY } +
            db.list<Customer>("SELECT * FROM customer WHERE substr(anniversary, 6) = ? ORDER BY name", md)
                .map { it to CustomerDay.ANNIVERSARY }
    }

    fun customerPrices(customerId: Long): List<CustomerPrice> = db.list(
        """SELECT m.id, m.name, m.price_paise, cp.price_paise FROM customer_price cp JOIN menu_item m ON m.id = cp.menu_item_id
           WHERE cp.customer_id = ? ORDER BY m.name""",
        customerId,
    )

    fun setCustomerPrice(customerId: Long, menuItemId: Long, pricePaise: Long, actor: String) {
        require(pricePaise >= 0) { "Enter a price" }
        val c = khataCustomer(customerId)
        val item = db.string("SELECT name FROM menu_item WHERE id = ?", menuItemId)
            ?: throw IllegalArgumentException("Item not found")
        db.transaction {
            db.execute(
                "INSERT OR REPLACE INTO customer_price(customer_id, menu_item_id, price_paise) VALUES (?, ?, ?)",
                customerId, menuItemId, pricePaise,
            )
            audit(actor, "CUSTOMER_PRICE", "${c.phone} $item $pricePaise")
        }
    }

    fun removeCustomerPrice(customerId: Long, menuItemId: Long, actor: String) = db.transaction {
        db.execute("DELETE FROM customer_price WHERE customer_id = ? AND menu_item_id = ?", customerId, menuItemId)
        audit(actor, "CUSTOMER_PRICE_REMOVED", "$customerId $menuItemId")
    }

    fun loyalty(): Loyalty = Loyalty(
        setting("loyalty.earn_per_100")?.toLongOrNull() ?: 0L,
        setting("loyalty.point_paise")?.toLongOrNull() ?: 100L,
    )

    fun setLoyalty(earnPer100: Long, pointPaise: Long, actor: String) {
        require(earnPer100 in 0..9_999) { "Points per ₹100 must be 0 to 9999" }
        require(pointPaise > 0) { "Enter the value of a point" }
        db.transaction {
            putSetting("loyalty.earn_per_100", earnPer100.toString())
            putSetting("loyalty.point_paise", pointPaise.toString())
            audit(actor, "LOYALTY", "$earnPer100 per 100, point $pointPaise")
        }
    }

    /** Points earned on paid bills less points used (a cancelled bill gives its points back). */
    fun loyaltyPoints(customerId: Long): Long =
        db.long("SELECT COALESCE(SUM(points), 0) FROM loyalty_entry WHERE customer_id = ?", customerId) ?: 0L

    /** Puts [points] of the bill's customer on the open bill; their value comes off the bill's total. */
    fun redeemPoints(billId: Long, points: Long, actor: String) {
        require(points > 0) { "Enter the points to use" }
        val b = db.one<Bill>("SELECT * FROM bill WHERE id = ?", billId) ?: throw IllegalArgumentException("Bill not found")
        check(b.status == OrderStatus.OPEN.name) { "This bill is already closed" }
        val customerId = b.customer_id ?: throw IllegalStateException("Add the customer to use points")
        val balance = loyaltyPoints(customerId)
        require(points <= balance) { "Only $balance points available" }
        require((b.points_used + points) * loyalty().pointPaise <= b.subtotal_paise - b.discount_paise) {
            "Points are worth more than the bill"
        }
        db.transaction {
            db.execute("UPDATE bill SET points_used = points_used + ? WHERE id = ?", points, billId)
            db.execute(
                "INSERT INTO loyalty_entry(customer_id, bill_id, points, created_at) VALUES (?, ?, ?, ?)",
                customerId, billId, -points, now(),
            )
            audit(actor, "POINTS_USED", "#${b.bill_no} $points")
        }
    }

    /** Credits the loyalty points a settled bill earns its customer. */
    private fun earnLoyalty(billId: Long) {
        val rate = loyalty().earnPer100
        val customerId = db.long("SELECT customer_id FROM bill WHERE id = ?", billId)
        if (rate <= 0 || customerId == null) return
        val points = khataPaidOn(billId) * rate / 10_000
        if (points > 0) {
            db.execute(
                "INSERT INTO loyalty_entry(customer_id, bill_id, points, created_at) VALUES (?, ?, ?, ?)",
                customerId, billId, points, now(),
            )
        }
    }

    /** SQL for the due of bill `b`: its total less waived and paid. */
    private val khataDueSql =
        "(b.total_paise - b.waived_paise - COALESCE((SELECT SUM(p.amount_paise) FROM payment p WHERE p.bill_id = b.id), 0))"

    /** SQL for the advance held for customer `c`. */
    private val khataAdvanceSql =
        "(SELECT COALESCE(SUM(l.advance_kept_paise), 0) - COALESCE(SUM(CASE WHEN l.kind = 'ADVANCE_USED' THEN l.amount_paise END), 0) " +
            "FROM customer_ledger l WHERE l.customer_id = c.id)"

    private fun khataCustomer(id: Long): Customer = customer(id) ?: throw IllegalArgumentException("Customer not found")

    private fun khataPaidOn(billId: Long): Long =
        db.long("SELECT COALESCE(SUM(amount_paise), 0) FROM payment WHERE bill_id = ?", billId) ?: 0L

    /** The customer's DUE bills, oldest first, with what is owed on each. */
    private fun khataDueBills(customerId: Long): List<DueBill> =
        db.list<Bill>("SELECT * FROM bill WHERE customer_id = ? AND status = 'DUE' ORDER BY created_at, id", customerId)
            .map { DueBill(it, it.total_paise - it.waived_paise - khataPaidOn(it.id)) }

    /** The pay-by date given with the customer's latest receipt, if any. */
    private fun khataPromise(customerId: Long): LocalDate? = db.string(
        "SELECT promise_date FROM customer_ledger WHERE customer_id = ? AND kind = 'RECEIVED' ORDER BY created_at DESC, id DESC LIMIT 1",
        customerId,
    )?.let(LocalDate::parse)

    // endregion

    // region cash book and day close

    /** The day's drawer cash: CASH payments on bills, cash kept as advance, top-ups, expenses and withdrawals. */
    fun cashSummary(date: LocalDate): CashSummary {
        val (start, end) = dayRange(date)
        val sales = (db.long(
            "SELECT COALESCE(SUM(amount_paise), 0) FROM payment WHERE mode = 'CASH' AND created_at >= ? AND created_at < ?", start, end,
        ) ?: 0L) + (db.long(
            "SELECT COALESCE(SUM(advance_kept_paise), 0) FROM customer_ledger WHERE kind = 'RECEIVED' AND mode = 'CASH' " +
                "AND created_at >= ? AND created_at < ?",
            start, end,
        ) ?: 0L)
        fun entries(type: CashEntryType) = db.long(
            "SELECT COALESCE(SUM(amount_paise), 0) FROM cash_entry WHERE type = ? AND created_at >= ? AND created_at < ?",
            type.name, start, end,
        ) ?: 0L
        return CashSummary(sales, entries(CashEntryType.TOPUP), entries(CashEntryType.EXPENSE), entries(CashEntryType.WITHDRAWAL))
    }

    fun cashEntries(date: LocalDate): List<Cash_entry> {
        val (start, end) = dayRange(date)
        return db.list("SELECT * FROM cash_entry WHERE created_at >= ? AND created_at < ? ORDER BY created_at, id", start, end)
    }

    fun addCashEntry(type: CashEntryType, amountPaise: Long, note: String, actor: String) {
        require(amountPaise > 0) { "Enter an amount" }
        require(type != CashEntryType.EXPENSE || note.isNotBlank()) { "An expense needs a note saying what the money was spent on" }
        db.transaction {
            db.execute(
                "INSERT INTO cash_entry(type, amount_paise, note, created_by, created_at) VALUES (?, ?, ?, ?, ?)",
                type.name, amountPaise, note.trim(), actor, now(),
            )
            audit(actor, "CASH_${type.name}", "$amountPaise ${note.trim()}".trim())
        }
    }

    fun dayEnd(date: LocalDate): Day_end? = db.one("SELECT * FROM day_end WHERE day = ?", date.toString())

    /** Closes the business day with the drawer cash expected and, when counted, the cash found. */
    fun closeDay(date: LocalDate, countedPaise: Long?, note: String, actor: String) {
        check(dayEnd(date) == null) { "Today is already closed" }
        require(countedPaise == null || countedPaise >= 0) { "Counted cash cannot be negative" }
        val expected = cashSummary(date).expectedPaise
        db.transaction {
            db.execute(
                "INSERT INTO day_end(day, expected_paise, counted_paise, note, closed_by, closed_at) VALUES (?, ?, ?, ?, ?, ?)",
                date.toString(), expected, countedPaise, note.trim(), actor, now(),
            )
            audit(actor, "DAY_CLOSED", "$date expected $expected" + (countedPaise?.let { " counted $it" } ?: ""))
        }
    }

    fun dayEndHistory(): List<Day_end> = db.list("SELECT * FROM day_end ORDER BY day DESC")

    /** Settled bills per order channel made in [from]..[to], each bill's commission at its settle-time rate taken off. */
    fun channelTotals(from: LocalDate, to: LocalDate): List<ChannelTotal> = db.list<ChannelTotal>(
        """SELECT order_type, COUNT(*), SUM(total_paise), SUM(total_paise * commission_bp / 10000) FROM bill
           WHERE status IN ('PAID', 'DUE') AND created_at >= ? AND created_at < ? GROUP BY order_type""",
        dayRange(from).first, dayRange(to).second,
    ).sortedBy { t -> OrderType.of(t.orderType)?.ordinal ?: Int.MAX_VALUE }

    // endregion

    // region stock, recipes, vendors

    /** Takes a settled bill's recipe quantities out of stock. */
    private fun useStock(billId: Long, actor: String) {
    }

    // endregion

    // region self orders
    // endregion
}
