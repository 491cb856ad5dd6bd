package com.pos.core.data

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.pos.core.db.App_user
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

    /** Credits the loyalty points a settled bill earns its customer. */
    private fun earnLoyalty(billId: Long) {
    }

    // endregion

    // region cash book and day close
    // endregion

    // region stock, recipes, vendors

    /** Takes a settled bill's recipe quantities out of stock. */
    private fun useStock(billId: Long, actor: String) {
    }

    // endregion

    // region self orders
    // endregion
}
