package com.pos.core.data

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.pos.core.db.Addon
import com.pos.core.db.Addon_group
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_discount
import com.pos.core.db.Bill_item
import com.pos.core.db.Cash_entry
import com.pos.core.db.Category
import com.pos.core.db.Customer
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.Customer_ledger
import com.pos.core.db.Day_end
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Kot
import com.pos.core.db.Menu_item
import com.pos.core.db.Menu_variant
import com.pos.core.db.Option_recipe_line
import com.pos.core.db.Payment
import com.pos.core.db.PosDatabase
import com.pos.core.db.RecipeLinesWithNames
import com.pos.core.db.Recipe_line
import com.pos.core.db.Vendor
import com.pos.core.db.VendorPurchases
import com.pos.core.db.Vendor_payment
import com.pos.core.db.Waiter
import com.pos.core.domain.BillTotals
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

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

    /** Active categories in display order (sort number, then name). */
    fun categories(): List<Category> =
        db.list("SELECT * FROM category WHERE active = 1 ORDER BY sort_order, name COLLATE NOCASE")

    fun allCategories(): List<Category> = db.list("SELECT * FROM category ORDER BY sort_order, name COLLATE NOCASE")

    fun addCategory(name: String, sortOrder: Long, actor: String = "Owner"): Long {
        requireCategoryName(name, -1)
        return db.transactionWithResult {
            val id = insertCategory(name.trim(), sortOrder)
            audit(actor, "CATEGORY_ADDED", name.trim())
            id
        }
    }

    fun updateCategory(id: Long, name: String, sortOrder: Long, active: Boolean, actor: String) {
        requireCategoryName(name, id)
        require(db.long("SELECT id FROM category WHERE id = ?", id) != null) { "Category not found" }
        db.transaction {
            db.execute(
                "UPDATE category SET name = ?, sort_order = ?, active = ? WHERE id = ?", name.trim(), sortOrder, active, id,
            )
            audit(actor, "CATEGORY_UPDATED", "${name.trim()}${if (active) "" else ", off"}")
        }
    }

    private fun requireCategoryName(name: String, exceptId: Long) {
        require(name.isNotBlank()) { "Name is required" }
        require(allCategories().none { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }) {
            "A category named ${name.trim()} already exists"
        }
    }

    private fun insertCategory(name: String, sortOrder: Long): Long =
        db.insert("INSERT INTO category(name, sort_order) VALUES (?, ?)", name, sortOrder)

    /** Items on sale: active and in an active category, in menu order. The hidden open item has no category. */
    fun menuItems(): List<Menu_item> = db.list(
        "SELECT m.* FROM menu_item m JOIN category c ON c.id = m.category_id WHERE m.active = 1 AND c.active = 1 " +
            "ORDER BY c.sort_order, c.name COLLATE NOCASE, m.sort_order, m.name COLLATE NOCASE",
    )

    /** Every item for the menu editor, the inactive ones too, but not the hidden open item. */
    fun allMenuItems(): List<Menu_item> =
        db.list("SELECT * FROM menu_item WHERE category_id <> 0 ORDER BY sort_order, name COLLATE NOCASE")

    /** Adds an active item; its HSN and active flag go through [updateMenuItem], open price through [setOpenPrice]. */
    fun addMenuItem(
        categoryId: Long, name: String, pricePaise: Long, taxRateBp: Long, priceIncludesTax: Boolean,
        foodType: String = "VEG", code: String? = null, actor: String = "Owner", numCode: String? = null,
        fav: Boolean = false, online: Long? = null,
    ): Long {
        val item = checkedItem(
            newItem(categoryId, name).copy(
                price_paise = pricePaise, online_price_paise = online, tax_rate_bp = taxRateBp,
                price_includes_tax = if (priceIncludesTax) 1 else 0, food_type = foodType, short_code = code,
                num_code = numCode, is_favorite = if (fav) 1 else 0,
            ),
        )
        return db.transactionWithResult {
            val id = insertItem(item)
            audit(actor, "ITEM_ADDED", "${item.name} ${item.price_paise}")
            id
        }
    }

    /** Saves the editable fields of row `item.id`; open price, photo and stock tracking have their own calls. */
    fun updateMenuItem(item: Menu_item, actor: String) {
        menuItem(item.id)
        val checked = checkedItem(item)
        db.transaction {
            writeItem(checked)
            audit(actor, "ITEM_UPDATED", "${checked.name} ${checked.price_paise}${if (checked.active == 1L) "" else ", off"}")
        }
    }

    fun setOpenPrice(itemId: Long, open: Boolean, actor: String) = setItemField(itemId, "open_price", open, actor, "OPEN_PRICE")

    /** Attaches an [ImageStore] photo name to the item, or detaches it with null. */
    fun setItemImage(itemId: Long, image: String?, actor: String) = setItemField(itemId, "image", image, actor, "ITEM_PHOTO")

    /** One GST rate for every item; lines already on bills keep theirs. */
    fun setAllItemsGst(rateBp: Long, actor: String) {
        require(rateBp in 0..10_000) { "GST must be 0 to 100%" }
        db.transaction {
            db.execute("UPDATE menu_item SET tax_rate_bp = ?", rateBp)
            audit(actor, "GST_ALL_ITEMS", rateBp.toString())
        }
    }

    /** The item on sale whose letter code (any case) or number code is exactly [code]. */
    fun findByCode(code: String): Menu_item? {
        val c = code.trim().uppercase()
        if (c.isEmpty()) return null
        return db.one(
            "SELECT * FROM menu_item WHERE active = 1 AND category_id IN (SELECT id FROM category WHERE active = 1) " +
                "AND (UPPER(short_code) = ? OR num_code = ?) ORDER BY id",
            c, c,
        )
    }

    /** Ids of the items that have sizes or add-ons. */
    fun itemsWithOptions(): Set<Long> =
        db.longs("SELECT menu_item_id FROM menu_variant UNION SELECT menu_item_id FROM addon_group").toSet()

    fun options(menuItemId: Long): MenuOptions = MenuOptions(
        db.list("SELECT * FROM menu_variant WHERE menu_item_id = ? ORDER BY sort_order, id", menuItemId),
        db.list(
            "SELECT a.* FROM addon a JOIN addon_group g ON g.id = a.group_id WHERE g.menu_item_id = ? " +
                "ORDER BY g.sort_order, g.id, a.sort_order, a.id",
            menuItemId,
        ),
        db.list("SELECT * FROM addon_group WHERE menu_item_id = ? ORDER BY sort_order, id", menuItemId),
    )

    /**
     * Replaces the item's sizes and add-on groups with these, with each option's stock use (option_recipe_line,
     * option_kind VARIANT or ADDON). Options and groups that keep their name keep their id.
     */
    fun saveOptions(menuItemId: Long, sizes: List<OptionInput>, addons: List<AddonGroupInput>, actor: String) {
        val item = menuItem(menuItemId)
        checkOptions(sizes, "size")
        requireUnique(addons.map { it.name })
        addons.forEach { g ->
            val name = g.name.trim()
            require(name.isNotEmpty()) { "Name every add-on group" }
            require(g.addons.isNotEmpty()) { "Add at least one add-on to $name" }
            require(g.min >= 0 && g.max >= 0 && (g.max == 0L || g.min <= g.max)) { "$name: Min can't be more than Max" }
            require(g.min <= g.addons.size) { "$name has only ${g.addons.size} add-ons to choose ${g.min} from" }
            checkOptions(g.addons, "add-on")
        }
        val old = options(menuItemId)
        db.transaction {
            saveOptionRows("VARIANT", menuItemId, old.variants.associate { it.name.lowercase() to it.id }, sizes, true)
            val oldGroups = old.groups.associate { it.name.lowercase() to it.id }
            val kept = addons.mapIndexed { i, g ->
                val gid = oldGroups[g.name.trim().lowercase()]?.also {
                    db.execute(
                        "UPDATE addon_group SET name = ?, min_select = ?, max_select = ?, sort_order = ? WHERE id = ?",
                        g.name.trim(), g.min, g.max, i, it,
                    )
                } ?: db.insert(
                    "INSERT INTO addon_group(menu_item_id, name, min_select, max_select, sort_order) VALUES (?, ?, ?, ?, ?)",
                    menuItemId, g.name.trim(), g.min, g.max, i,
                )
                saveOptionRows("ADDON", gid, groupAddons(old, gid), g.addons, true)
                gid
            }
            old.groups.filter { it.id !in kept }.forEach { g ->
                saveOptionRows("ADDON", g.id, groupAddons(old, g.id), emptyList(), true)
                db.execute("DELETE FROM addon_group WHERE id = ?", g.id)
            }
            audit(actor, "OPTIONS_SAVED", "${item.name}: ${sizes.size} sizes, ${addons.size} add-on groups")
        }
    }

    /** Photo names the menu uses, so a till can fetch the ones it lacks. */
    fun menuImages(): List<String> = db.query(
        "SELECT DISTINCT image FROM menu_item WHERE image IS NOT NULL ORDER BY image", emptyArray(),
    ) { it.getString(0)!! }

    /**
     * Saves a previewed menu sheet in one go: missing categories are created; an item already in the same category
     * (same name, any case) is updated, the sheet's empty cells keeping its values; rows that share an item and
     * name a variation become its sizes (its add-ons and stock uses stay).
     */
    fun importMenu(rows: List<ImportRow>, actor: String): MenuImportResult {
        require(rows.isNotEmpty()) { "Nothing to import" }
        return db.transactionWithResult {
            val categories = allCategories().associateTo(HashMap()) { it.name.lowercase() to it.id }
            var nextSort = (allCategories().maxOfOrNull { it.sort_order } ?: 0) + 1
            val items = allMenuItems().associateBy { it.category_id to it.name.lowercase() }
            var categoriesCreated = 0
            var created = 0
            var sizes = 0
            val ids = ArrayList<Pair<String, Long>>()
            rows.groupBy { it.category.trim().lowercase() to it.name.trim().lowercase() }.forEach { (key, group) ->
                val catId = categories.getOrPut(key.first) {
                    categoriesCreated++
                    insertCategory(group.first().category.trim(), nextSort++)
                }
                val plain = group.firstOrNull { it.variation == null }
                val sized = group.filter { it.variation != null }
                val old = items[catId to key.second]
                val base = old ?: newItem(catId, group.first().name)
                val item = checkedItem(
                    base.copy(
                        price_paise = plain?.pricePaise ?: sized.minOf { it.pricePaise },
                        online_price_paise = (
                            if (plain != null) plain.onlinePricePaise else sized.mapNotNull { it.onlinePricePaise }.minOrNull()
                            ) ?: base.online_price_paise,
                        tax_rate_bp = group.firstNotNullOfOrNull { it.taxRateBp } ?: base.tax_rate_bp,
                        food_type = group.firstNotNullOfOrNull { it.foodType } ?: base.food_type,
                        short_code = group.firstNotNullOfOrNull { it.shortCode } ?: base.short_code,
                        num_code = group.firstNotNullOfOrNull { it.numCode } ?: base.num_code,
                        hsn = group.firstNotNullOfOrNull { it.hsn } ?: base.hsn,
                    ),
                )
                val id = old?.id?.also { writeItem(item) } ?: insertItem(item).also { created++ }
                if (sized.isNotEmpty()) {
                    val oldSizes = options(id).variants.associate { it.name.lowercase() to it.id }
                    val inputs = sized.map { OptionInput(it.variation!!, it.pricePaise, it.onlinePricePaise) }
                    saveOptionRows("VARIANT", id, oldSizes, inputs, false)
                    sizes += sized.size
                }
                ids += item.name to id
            }
            val updated = ids.size - created
            audit(actor, "MENU_IMPORTED", "$categoriesCreated new categories, $created new items, $updated updated, $sizes sizes")
            MenuImportResult(categoriesCreated, created, updated, sizes, ids)
        }
    }

    /** The hidden open-price row that "Open Item" bill lines point to; made on first use (setting `menu.open_item_id`). */
    internal fun openItemId(): Long =
        setting("menu.open_item_id")?.toLongOrNull()?.takeIf { db.long("SELECT id FROM menu_item WHERE id = ?", it) != null }
            ?: db.transactionWithResult {
                val id = db.insert(
                    "INSERT INTO menu_item(category_id, name, price_paise, open_price, active) VALUES (0, 'Open Item', 0, 1, 0)",
                )
                putSetting("menu.open_item_id", id.toString())
                id
            }

    /** An active, open-price-off item with no prices, codes or tax yet. */
    private fun newItem(categoryId: Long, name: String) =
        Menu_item(0, categoryId, name, 0, null, 0, 0, "VEG", null, null, "", 0, 0, null, 0, 1, 0)

    private fun menuItem(id: Long): Menu_item =
        db.one("SELECT * FROM menu_item WHERE id = ?", id) ?: throw IllegalArgumentException("Item not found")

    /** [item] checked and tidied: trimmed name, codes upper-cased or null, food type as VEG, NON_VEG or EGG. */
    private fun checkedItem(item: Menu_item): Menu_item {
        require(item.name.isNotBlank()) { "Name is required" }
        require(db.long("SELECT id FROM category WHERE id = ?", item.category_id) != null) { "Pick a category" }
        require(item.price_paise >= 0 && (item.online_price_paise ?: 0) >= 0) { "Price can't be negative" }
        require(item.tax_rate_bp in 0..10_000) { "GST must be 0 to 100%" }
        val food = MenuImport.foodType(item.food_type) ?: throw IllegalArgumentException("Pick veg, non-veg or egg")
        val short = item.short_code?.trim()?.uppercase()?.ifEmpty { null }
        val num = item.num_code?.trim()?.ifEmpty { null }
        MenuImport.checkCodes(short, num)
        listOfNotNull(short, num).forEach { code ->
            val other = db.string(
                "SELECT name FROM menu_item WHERE id <> ? AND (UPPER(short_code) = ? OR num_code = ?)", item.id, code, code,
            )
            require(other == null) { "Code $code is already used by $other" }
        }
        return item.copy(name = item.name.trim(), food_type = food, short_code = short, num_code = num, hsn = item.hsn.trim())
    }

    private fun insertItem(i: Menu_item): Long = db.insert(
        "INSERT INTO menu_item(category_id, name, price_paise, online_price_paise, tax_rate_bp, price_includes_tax, " +
            "food_type, short_code, num_code, hsn, is_favorite, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        i.category_id, i.name, i.price_paise, i.online_price_paise, i.tax_rate_bp, i.price_includes_tax,
        i.food_type, i.short_code, i.num_code, i.hsn, i.is_favorite, i.active,
    )

    private fun writeItem(i: Menu_item) {
        db.execute(
            "UPDATE menu_item SET category_id = ?, name = ?, price_paise = ?, online_price_paise = ?, tax_rate_bp = ?, " +
                "price_includes_tax = ?, food_type = ?, short_code = ?, num_code = ?, hsn = ?, is_favorite = ?, active = ? " +
                "WHERE id = ?",
            i.category_id, i.name, i.price_paise, i.online_price_paise, i.tax_rate_bp, i.price_includes_tax,
            i.food_type, i.short_code, i.num_code, i.hsn, i.is_favorite, i.active, i.id,
        )
    }

    private fun setItemField(itemId: Long, column: String, value: Any?, actor: String, action: String) {
        val item = menuItem(itemId)
        db.transaction {
            db.execute("UPDATE menu_item SET $column = ? WHERE id = ?", value, itemId)
            audit(actor, action, "${item.name}: ${value ?: "none"}")
        }
    }

    private fun checkOptions(options: List<OptionInput>, what: String) {
        options.forEach { o ->
            require(o.name.isNotBlank()) { "Name every $what" }
            require(o.pricePaise >= 0 && (o.onlinePricePaise ?: 0) >= 0) { "Price can't be negative" }
            o.uses.forEach { u ->
                require(u.qtyMilli > 0) { "${o.name.trim()}: stock used must be more than 0" }
                require(db.long("SELECT id FROM inventory_item WHERE id = ?", u.inventoryItemId) != null) {
                    "Stock item not found"
                }
            }
        }
        requireUnique(options.map { it.name })
    }

    private fun requireUnique(names: List<String>) {
        val twice = names.groupBy { it.trim().lowercase() }.values.firstOrNull { it.size > 1 } ?: return
        throw IllegalArgumentException("${twice.first().trim()} is listed twice")
    }

    private fun groupAddons(o: MenuOptions, groupId: Long) =
        o.addons.filter { it.group_id == groupId }.associate { it.name.lowercase() to it.id }

    /**
     * Writes [inputs] as the options under [parentId] (an item's sizes, or a group's add-ons): an option whose name
     * is in [old] keeps that id; the [old] ones not written are removed. Stock uses are replaced when [withUses].
     */
    private fun saveOptionRows(
        kind: String, parentId: Long, old: Map<String, Long>, inputs: List<OptionInput>, withUses: Boolean,
    ) {
        val (table, parent) = if (kind == "VARIANT") "menu_variant" to "menu_item_id" else "addon" to "group_id"
        val kept = inputs.mapIndexed { i, o ->
            val id = old[o.name.trim().lowercase()]?.also {
                db.execute(
                    "UPDATE $table SET name = ?, price_paise = ?, online_price_paise = ?, sort_order = ? WHERE id = ?",
                    o.name.trim(), o.pricePaise, o.onlinePricePaise, i, it,
                )
            } ?: db.insert(
                "INSERT INTO $table($parent, name, price_paise, online_price_paise, sort_order) VALUES (?, ?, ?, ?, ?)",
                parentId, o.name.trim(), o.pricePaise, o.onlinePricePaise, i,
            )
            if (withUses) {
                db.execute("DELETE FROM option_recipe_line WHERE option_kind = ? AND option_id = ?", kind, id)
                o.uses.forEach { u ->
                    db.execute(
                        "INSERT INTO option_recipe_line(option_kind, option_id, inventory_item_id, qty_milli) VALUES (?, ?, ?, ?)",
                        kind, id, u.inventoryItemId, u.qtyMilli,
                    )
                }
            }
            id
        }
        (old.values - kept.toSet()).forEach { id ->
            db.execute("DELETE FROM $table WHERE id = ?", id)
            db.execute("DELETE FROM option_recipe_line WHERE option_kind = ? AND option_id = ?", kind, id)
        }
    }

    // endregion

    // region tables and waiters

    /** Floor-view order: by area, then by name with numbers in number order (T2 before T10). */
    private val tableOrder = compareBy<Dining_table>(
        { it.area.lowercase() },
        { it.name.trimEnd { c -> c.isDigit() }.lowercase() },
        { it.name.takeLastWhile { c -> c.isDigit() }.toLongOrNull() ?: -1L },
        { it.name },
    )

    fun tables(): List<Dining_table> = allTables().filter { it.active == 1L }

    fun allTables(): List<Dining_table> = db.list<Dining_table>("SELECT * FROM dining_table").sortedWith(tableOrder)

    fun addTable(name: String, actor: String = "Owner", area: String = ""): Long {
        requireTableName(name, -1)
        return db.transactionWithResult {
            val id = db.insert("INSERT INTO dining_table(name, area) VALUES (?, ?)", name.trim(), area.trim())
            audit(actor, "TABLE_ADDED", "${name.trim()} ${area.trim()}".trim())
            id
        }
    }

    /** Renames, moves or switches a table on/off; a null [area] keeps the current one. */
    fun updateTable(id: Long, name: String, active: Boolean, actor: String, area: String? = null) {
        requireTableName(name, id)
        val table = db.one<Dining_table>("SELECT * FROM dining_table WHERE id = ?", id)
            ?: throw IllegalArgumentException("Table not found")
        check(active || db.long("SELECT id FROM bill WHERE table_id = ? AND status = 'OPEN'", id) == null) {
            "${table.name} has an open order. Settle or move it first."
        }
        db.transaction {
            db.execute(
                "UPDATE dining_table SET name = ?, area = ?, active = ? WHERE id = ?",
                name.trim(), area?.trim() ?: table.area, active, id,
            )
            audit(actor, "TABLE_UPDATED", "${name.trim()}${if (active) "" else ", off"}")
        }
    }

    private fun requireTableName(name: String, exceptId: Long) {
        require(name.isNotBlank()) { "Name is required" }
        require(allTables().none { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }) {
            "Table ${name.trim()} already exists"
        }
    }

    fun waiters(): List<Waiter> = db.list("SELECT * FROM waiter WHERE active = 1 ORDER BY name COLLATE NOCASE")

    fun allWaiters(): List<Waiter> = db.list("SELECT * FROM waiter ORDER BY name COLLATE NOCASE")

    fun addWaiter(name: String, phone: String, actor: String, note: String = ""): Long {
        val digits = checkedWaiterPhone(name, phone, note)
        return db.transactionWithResult {
            val id = db.insert("INSERT INTO waiter(name, phone, note) VALUES (?, ?, ?)", name.trim(), digits, note.trim())
            audit(actor, "WAITER_ADDED", name.trim())
            id
        }
    }

    fun updateWaiter(id: Long, name: String, phone: String, active: Boolean, actor: String, note: String) {
        val digits = checkedWaiterPhone(name, phone, note)
        require(db.long("SELECT id FROM waiter WHERE id = ?", id) != null) { "Waiter not found" }
        db.transaction {
            db.execute(
                "UPDATE waiter SET name = ?, phone = ?, note = ?, active = ? WHERE id = ?",
                name.trim(), digits, note.trim(), active, id,
            )
            audit(actor, "WAITER_UPDATED", "${name.trim()}${if (active) "" else ", off"}")
        }
    }

    /** Checks a waiter's details; returns the phone as digits (empty or 10). */
    private fun checkedWaiterPhone(name: String, phone: String, note: String): String {
        require(name.isNotBlank()) { "Name is required" }
        val digits = normalizePhone(phone)
        require(digits.isEmpty() || digits.length == 10) { "Enter a 10 digit mobile number" }
        require(note.trim().length <= 200) { "Keep the comment to 200 characters" }
        return digits
    }

    // endregion

    // region bills, KOTs, discounts, settlement

    /** The bill, which must exist and still be open. */
    private fun openBill(id: Long): Bill {
        val b = bill(id) ?: throw IllegalArgumentException("Order not found")
        check(b.status == OrderStatus.OPEN.name) { "This order is already closed" }
        return b
    }

    private fun line(id: Long): Bill_item = billItem(id) ?: throw IllegalArgumentException("Item not found on the bill")

    /** Runs [block] on the open bill in a transaction, refreshes its stored totals and writes one audit row. */
    private fun changeBill(
        billId: Long, actor: String, action: String, detail: String = "", authorisedBy: String? = null,
        block: (Bill) -> Unit,
    ) = db.transaction {
        val b = openBill(billId)
        block(b)
        refreshBill(billId)
        audit(actor, action, "#${b.bill_no} $detail".trim(), authorisedBy)
    }

    /** The totals lines of a bill's live lines, with each line's category. */
    private fun totalsLines(billId: Long): List<BillTotals.Line> = db.query(
        "SELECT i.price_paise * i.qty, i.tax_rate_bp, i.price_includes_tax, i.menu_item_id, m.category_id " +
            "FROM bill_item i LEFT JOIN menu_item m ON m.id = i.menu_item_id " +
            "WHERE i.bill_id = ? AND i.void_reason IS NULL ORDER BY i.id",
        arrayOf(billId),
    ) { BillTotals.Line(it.getLong(0)!!, it.getLong(1)!!, it.getLong(2) == 1L, it.getLong(3), it.getLong(4)) }

    private fun Bill_discount.input() =
        DiscountInput(DiscountScope.valueOf(scope), target_id, percent == 1L, value, reason)

    private fun totalsOf(b: Bill): BillTotals = BillTotals.of(
        totalsLines(b.id), billDiscounts(b.id).map { it.input() },
        b.points_used * (setting("loyalty.point_paise")?.toLongOrNull() ?: 100L),
        b.delivery_paise, b.container_paise, b.complimentary == 1L,
    )

    /** Stores an open bill's totals and its discounts' current amounts (capped when the bill shrank). */
    private fun refreshBill(billId: Long) {
        val b = bill(billId) ?: return
        val discounts = billDiscounts(billId)
        BillTotals.discountAmounts(totalsLines(billId), discounts.map { it.input() }, strict = false).forEachIndexed { i, amount ->
            db.execute("UPDATE bill_discount SET amount_paise = ? WHERE id = ?", amount, discounts[i].id)
        }
        val t = totalsOf(b)
        db.execute(
            "UPDATE bill SET subtotal_paise = ?, discount_paise = ?, tax_paise = ?, round_off_paise = ?, total_paise = ? " +
                "WHERE id = ?",
            t.subtotalPaise, t.discountPaise, t.taxPaise, t.roundOffPaise, t.totalPaise, billId,
        )
    }

    private fun requireFreeTable(tableId: Long) {
        require((db.long("SELECT active FROM dining_table WHERE id = ?", tableId) ?: 0L) == 1L) { "Select table" }
        check(openBillForTable(tableId) == null) { "This table already has an open order" }
    }

    fun createBill(type: OrderType, tableId: Long?, actor: String): Long {
        require((type == OrderType.DINE_IN) == (tableId != null)) {
            if (tableId == null) "Select table" else "Only dine-in orders have a table"
        }
        return db.transactionWithResult {
            tableId?.let(::requireFreeTable)
            val no = (db.long("SELECT MAX(bill_no) FROM bill") ?: 0L) + 1
            val id = db.insert(
                "INSERT INTO bill(bill_no, order_type, table_id, created_by, created_at) VALUES (?, ?, ?, ?, ?)",
                no, type.name, tableId, actor, now(),
            )
            audit(actor, "BILL_CREATED", "#$no ${type.name}")
            id
        }
    }

    fun bill(id: Long): Bill? = db.one("SELECT * FROM bill WHERE id = ?", id)

    /** Every line in entry order, voided ones included. */
    fun billItems(billId: Long): List<Bill_item> = db.list("SELECT * FROM bill_item WHERE bill_id = ? ORDER BY id", billId)

    fun billItem(id: Long): Bill_item? = db.one("SELECT * FROM bill_item WHERE id = ?", id)

    fun openBills(): List<Bill> = db.list("SELECT * FROM bill WHERE status = 'OPEN' ORDER BY created_at, id")

    fun openBillForTable(tableId: Long): Bill? = db.one("SELECT * FROM bill WHERE status = 'OPEN' AND table_id = ?", tableId)

    fun totals(billId: Long): BillTotals = bill(billId)?.let(::totalsOf) ?: BillTotals.EMPTY

    /**
     * The unit price of an item on this bill: the chosen size's price, else the customer's special price, else the
     * menu price (online prices for Swiggy/Zomato), plus the add-ons.
     */
    private fun unitPrice(b: Bill, item: Menu_item, variant: Menu_variant?, addons: List<Addon>): Long {
        val online = OrderType.of(b.order_type)?.isOnline() == true
        val special = b.customer_id?.takeIf { !online && variant == null }?.let {
            db.long("SELECT price_paise FROM customer_price WHERE customer_id = ? AND menu_item_id = ?", it, item.id)
        }
        val base = when {
            variant != null -> if (online) variant.online_price_paise ?: variant.price_paise else variant.price_paise
            special != null -> special
            online -> item.online_price_paise ?: item.price_paise
            else -> item.price_paise
        }
        return base + addons.sumOf { if (online) it.online_price_paise ?: it.price_paise else it.price_paise }
    }

    /** Adds [qty] to an identical unsent line, or inserts a new one; returns the line id. */
    private fun putLine(
        billId: Long, itemId: Long, name: String, qty: Long, price: Long, taxBp: Long, inclusive: Boolean,
        variantId: Long?, addonIds: String,
    ): Long {
        val same = db.long(
            "SELECT id FROM bill_item WHERE bill_id = ? AND menu_item_id = ? AND name_snapshot = ? AND price_paise = ? " +
                "AND tax_rate_bp = ? AND price_includes_tax = ? AND variant_id IS ? AND addon_ids = ? " +
                "AND kot_id IS NULL AND void_reason IS NULL AND note = ''",
            billId, itemId, name, price, taxBp, inclusive, variantId, addonIds,
        )
        if (same != null) {
            db.execute("UPDATE bill_item SET qty = qty + ? WHERE id = ?", qty, same)
            return same
        }
        return db.insert(
            "INSERT INTO bill_item(bill_id, menu_item_id, name_snapshot, qty, price_paise, tax_rate_bp, price_includes_tax, " +
                "variant_id, addon_ids, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            billId, itemId, name, qty, price, taxBp, inclusive, variantId, addonIds, now(),
        )
    }

    /**
     * Adds a menu item, with a size and add-ons checked against the item's groups. [pricePaise] is the price typed
     * for an open-price item. The GST mode of now is kept on the line. Audited under the bill's creator.
     */
    fun addItem(
        billId: Long, menuItemId: Long, qty: Long = 1, variantId: Long? = null, addonIds: List<Long> = emptyList(),
        pricePaise: Long? = null,
    ): Long {
        require(qty >= 1) { "Quantity must be at least 1" }
        require(pricePaise == null || pricePaise > 0) { "Enter a price" }
        val item = db.one<Menu_item>("SELECT * FROM menu_item WHERE id = ? AND active = 1", menuItemId)
            ?: throw IllegalArgumentException("This item is not on the menu")
        require(item.open_price == 0L || pricePaise != null) { "Enter a price" }
        val variants = db.list<Menu_variant>("SELECT * FROM menu_variant WHERE menu_item_id = ?", item.id)
        val variant = variantId?.let { id ->
            variants.firstOrNull { it.id == id } ?: throw IllegalArgumentException("That size is not offered with ${item.name}")
        }
        require(variants.isEmpty() || variant != null) { "Choose a size" }
        val groups = db.list<Addon_group>("SELECT * FROM addon_group WHERE menu_item_id = ? ORDER BY sort_order, id", item.id)
        val addons = addonIds.distinct().map { id ->
            db.one<Addon>("SELECT * FROM addon WHERE id = ?", id)?.takeIf { a -> groups.any { it.id == a.group_id } }
                ?: throw IllegalArgumentException("That add-on is not offered with ${item.name}")
        }.sortedBy { it.id }
        groups.forEach { g ->
            val n = addons.count { it.group_id == g.id }.toLong()
            require(n >= g.min_select) { "Select at least ${g.min_select} add-on(s) from \"${g.name}\"" }
            require(g.max_select == 0L || n <= g.max_select) { "You can select only ${g.max_select} add-on(s) from \"${g.name}\"" }
        }
        val name = item.name + (variant?.let { " (${it.name})" } ?: "") +
            (if (addons.isEmpty()) "" else " + " + addons.joinToString(", ") { it.name })
        val mode = gstMode()
        return db.transactionWithResult {
            val b = openBill(billId)
            val id = putLine(
                billId, item.id, name, qty, pricePaise ?: unitPrice(b, item, variant, addons),
                if (mode == GstMode.NONE) 0 else item.tax_rate_bp,
                mode == GstMode.INCLUSIVE || (mode == GstMode.PER_ITEM && item.price_includes_tax == 1L),
                variant?.id, addons.joinToString(",") { it.id.toString() },
            )
            refreshBill(billId)
            audit(b.created_by, "ITEM_ADDED", "#${b.bill_no} $qty x $name")
            id
        }
    }

    /** The hidden, switched-off open-price menu row that free-text lines point to; made on first use. */
    /** A free-text line with any name and price, without GST. */
    fun addOpenItem(billId: Long, name: String, pricePaise: Long, actor: String) {
        require(name.isNotBlank()) { "Enter the item name" }
        require(pricePaise > 0) { "Enter a price" }
        changeBill(billId, actor, "ITEM_ADDED", "1 x ${name.trim()}") {
            putLine(billId, openItemId(), name.trim(), 1, pricePaise, 0, false, null, "")
        }
    }

    /**
     * Sets a line's quantity; 0 removes an unsent line. A line already sent to the kitchen only grows (the extra goes
     * out as a new line on the next KOT); taking it back is a void.
     */
    fun changeQty(lineId: Long, newQty: Long, actor: String) {
        require(newQty >= 0) { "Quantity cannot be negative" }
        val l = line(lineId)
        check(l.void_reason == null) { "This item is voided" }
        changeBill(l.bill_id, actor, "QTY_CHANGED", "${l.name_snapshot} ${l.qty} -> $newQty") {
            when {
                l.kot_id == null && newQty == 0L -> db.execute("DELETE FROM bill_item WHERE id = ?", lineId)
                l.kot_id == null -> db.execute("UPDATE bill_item SET qty = ? WHERE id = ?", newQty, lineId)
                newQty < l.qty -> throw IllegalStateException("Void item already sent to kitchen")
                newQty > l.qty -> putLine(
                    l.bill_id, l.menu_item_id!!, l.name_snapshot, newQty - l.qty, l.price_paise, l.tax_rate_bp,
                    l.price_includes_tax == 1L, l.variant_id, l.addon_ids,
                )
            }
        }
    }

    fun setItemNote(lineId: Long, note: String, actor: String) {
        val l = line(lineId)
        changeBill(l.bill_id, actor, "ITEM_NOTE", "${l.name_snapshot}: ${note.trim()}") {
            db.execute("UPDATE bill_item SET note = ? WHERE id = ?", note.trim(), lineId)
        }
    }

    fun setNote(billId: Long, note: String, actor: String) = changeBill(billId, actor, "BILL_NOTE", note.trim()) {
        db.execute("UPDATE bill SET note = ? WHERE id = ?", note.trim(), billId)
    }

    fun setCovers(billId: Long, covers: Long, actor: String) {
        require(covers >= 0) { "Guests cannot be negative" }
        changeBill(billId, actor, "COVERS", covers.toString()) {
            db.execute("UPDATE bill SET covers = ? WHERE id = ?", covers, billId)
        }
    }

    fun setWaiter(billId: Long, waiterId: Long?, actor: String) = changeBill(billId, actor, "WAITER", "${waiterId ?: ""}") {
        require(waiterId == null || db.long("SELECT id FROM waiter WHERE id = ?", waiterId) != null) { "Waiter not found" }
        db.execute("UPDATE bill SET waiter_id = ? WHERE id = ?", waiterId, billId)
    }

    /** Sets the bill's lines to the prices of now (customer's special price, online price); typed prices stay. */
    private fun repriceBill(billId: Long) {
        val b = bill(billId) ?: return
        billItems(billId).filter { it.void_reason == null && it.menu_item_id != null }.forEach { l ->
            val item = db.one<Menu_item>("SELECT * FROM menu_item WHERE id = ? AND open_price = 0", l.menu_item_id) ?: return@forEach
            val variant = l.variant_id?.let { db.one<Menu_variant>("SELECT * FROM menu_variant WHERE id = ?", it) ?: return@forEach }
            val addons = l.addon_ids.split(',').filter { it.isNotEmpty() }
                .map { db.one<Addon>("SELECT * FROM addon WHERE id = ?", it.toLong()) ?: return@forEach }
            db.execute("UPDATE bill_item SET price_paise = ? WHERE id = ?", unitPrice(b, item, variant, addons), l.id)
        }
    }

    /** Links (or with null unlinks) the customer and reprices the lines for their special prices. */
    fun setBillCustomer(billId: Long, customerId: Long?, actor: String) =
        changeBill(billId, actor, "BILL_CUSTOMER", customerId?.toString().orEmpty()) {
            require(customerId == null || db.long("SELECT id FROM customer WHERE id = ?", customerId) != null) { "Customer not found" }
            db.execute("UPDATE bill SET customer_id = ? WHERE id = ?", customerId, billId)
            repriceBill(billId)
        }

    /** Retypes a bill without a table (e.g. Takeaway to Swiggy) and reprices it for online or counter prices. */
    fun setOrderType(billId: Long, type: OrderType, actor: String) = changeBill(billId, actor, "ORDER_TYPE", type.name) { b ->
        check(b.table_id == null && type != OrderType.DINE_IN) { "A table order cannot change its type" }
        db.execute("UPDATE bill SET order_type = ? WHERE id = ?", type.name, billId)
        repriceBill(billId)
    }

    fun setAggregatorOrderId(billId: Long, orderId: String, actor: String) =
        changeBill(billId, actor, "AGGREGATOR_ID", orderId.trim()) {
            db.execute("UPDATE bill SET aggregator_order_id = ? WHERE id = ?", orderId.trim(), billId)
        }

    fun setCharges(billId: Long, deliveryPaise: Long, containerPaise: Long, actor: String) {
        require(deliveryPaise >= 0 && containerPaise >= 0) { "Charges cannot be negative" }
        changeBill(billId, actor, "CHARGES", "$deliveryPaise $containerPaise") {
            db.execute("UPDATE bill SET delivery_paise = ?, container_paise = ? WHERE id = ?", deliveryPaise, containerPaise, billId)
        }
    }

    fun setComplimentary(billId: Long, on: Boolean, reason: String, actor: String, authorisedBy: String) {
        require(!on || reason.isNotBlank()) { "Enter a reason" }
        changeBill(billId, actor, if (on) "COMPLIMENTARY" else "COMPLIMENTARY_OFF", reason.trim(), authorisedBy) {
            db.execute(
                "UPDATE bill SET complimentary = ?, complimentary_reason = ? WHERE id = ?", on, reason.trim().takeIf { on }, billId,
            )
        }
    }

    fun moveTable(billId: Long, toTableId: Long, actor: String) = changeBill(billId, actor, "TABLE_MOVED", "$toTableId") { b ->
        check(b.table_id != null) { "Only a dine-in order can move table" }
        requireFreeTable(toTableId)
        db.execute("UPDATE bill SET table_id = ? WHERE id = ?", toTableId, billId)
    }

    fun markBillPrinted(billId: Long, actor: String) = changeBill(billId, actor, "BILL_PRINTED") {
        db.execute("UPDATE bill SET printed_at = ? WHERE id = ?", now(), billId)
    }

    /** Cancels an open bill; it stays on record. Loyalty points it used go back to the customer. */
    fun cancelBill(billId: Long, reason: String, actor: String) {
        require(reason.isNotBlank()) { "Enter a reason" }
        changeBill(billId, actor, "BILL_CANCELLED", reason.trim()) { b ->
            db.execute(
                "UPDATE bill SET status = 'CANCELLED', cancel_reason = ?, cancelled_by = ?, synced_at = NULL WHERE id = ?",
                reason.trim(), actor, billId,
            )
            if (b.points_used > 0 && b.customer_id != null) db.execute(
                "INSERT INTO loyalty_entry(customer_id, bill_id, points, created_at) VALUES (?, ?, ?, ?)",
                b.customer_id, billId, b.points_used, now(),
            )
        }
    }

    /** Sends the unsent lines to the kitchen as one ticket; returns its number (running per day), or null when nothing is new. */
    fun sendKot(billId: Long, actor: String): Long? = db.transactionWithResult {
        val b = openBill(billId)
        val unsent = db.longs(
            "SELECT id FROM bill_item WHERE bill_id = ? AND kot_id IS NULL AND void_reason IS NULL AND qty > 0", billId,
        )
        if (unsent.isEmpty()) return@transactionWithResult null
        val (from, to) = dayRange(today())
        val no = (db.long("SELECT MAX(kot_no) FROM kot WHERE created_at >= ? AND created_at < ?", from, to) ?: 0L) + 1
        val kotId = db.insert("INSERT INTO kot(bill_id, kot_no, created_by, created_at) VALUES (?, ?, ?, ?)", billId, no, actor, now())
        unsent.forEach { db.execute("UPDATE bill_item SET kot_id = ? WHERE id = ?", kotId, it) }
        audit(actor, "KOT_SENT", "#${b.bill_no} KOT $no")
        no
    }

    private val liveKot = "EXISTS (SELECT 1 FROM bill_item i WHERE i.kot_id = k.id AND i.void_reason IS NULL)"

    /** Every ticket of the bill, oldest first (voided lines still group under theirs). */
    fun kots(billId: Long): List<Kot> = db.list("SELECT * FROM kot WHERE bill_id = ? ORDER BY id", billId)

    /** The numbers of the bill's tickets that still have a live line. */
    fun kotNumbers(billId: Long): List<Long> = db.longs("SELECT kot_no FROM kot k WHERE bill_id = ? AND $liveKot ORDER BY id", billId)

    /** Tickets the kitchen has not marked ready, of bills not cancelled, oldest first. */
    fun pendingKots(): List<KotCard> = db.list<Kot>(
        "SELECT k.* FROM kot k JOIN bill b ON b.id = k.bill_id WHERE k.ready_at IS NULL AND b.status <> 'CANCELLED' " +
            "AND $liveKot ORDER BY k.created_at, k.id",
    ).map { k ->
        val b = bill(k.bill_id)!!
        KotCard(
            k.id, k.kot_no, b.id, b.bill_no, b.order_type,
            b.table_id?.let { db.string("SELECT name FROM dining_table WHERE id = ?", it) }, k.created_at, k.created_by, b.note,
            db.list("SELECT * FROM bill_item WHERE kot_id = ? AND void_reason IS NULL ORDER BY id", k.id),
        )
    }

    fun markKotReady(kotId: Long, actor: String) = db.transaction {
        val k = db.one<Kot>("SELECT * FROM kot WHERE id = ?", kotId) ?: throw IllegalArgumentException("KOT not found")
        db.execute("UPDATE kot SET ready_at = ? WHERE id = ? AND ready_at IS NULL", now(), kotId)
        audit(actor, "KOT_READY", "KOT ${k.kot_no}")
    }

    /** Lines already in the kitchen and not voided. */
    fun sentItems(billId: Long): List<Bill_item> =
        db.list("SELECT * FROM bill_item WHERE bill_id = ? AND kot_id IS NOT NULL AND void_reason IS NULL ORDER BY id", billId)

    /** Voids a line already sent to the kitchen (approved by [authorisedBy]); it then counts nowhere. */
    fun voidItem(lineId: Long, reason: String, actor: String, authorisedBy: String) {
        require(reason.isNotBlank()) { "Enter a reason" }
        val l = line(lineId)
        check(l.void_reason == null) { "This item is voided" }
        check(l.kot_id != null) { "This item is not sent yet; change its quantity instead" }
        changeBill(l.bill_id, actor, "ITEM_VOIDED", "${l.qty} x ${l.name_snapshot}: ${reason.trim()}", authorisedBy) {
            db.execute("UPDATE bill_item SET void_reason = ?, voided_by = ? WHERE id = ?", reason.trim(), actor, lineId)
        }
    }

    /** What the discount set would take off the bill now; nothing is saved. Throws for an invalid set. */
    fun previewDiscount(billId: Long, inputs: List<DiscountInput>): Long =
        BillTotals.discountAmounts(totalsLines(openBill(billId).id), inputs).sum()

    /** Replaces the bill's discounts with [inputs] (empty removes them). The user's ceiling is checked by the caller. */
    fun applyDiscounts(billId: Long, inputs: List<DiscountInput>, actor: String, authorisedBy: String) {
        val amounts = BillTotals.discountAmounts(totalsLines(openBill(billId).id), inputs)
        changeBill(billId, actor, "DISCOUNT", amounts.sum().toString(), authorisedBy) {
            db.execute("DELETE FROM bill_discount WHERE bill_id = ?", billId)
            inputs.zip(amounts).forEach { (d, amount) ->
                db.execute(
                    "INSERT INTO bill_discount(bill_id, scope, target_id, percent, value, amount_paise, reason, authorised_by, " +
                        "created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    billId, d.scope.name, d.target.takeIf { d.scope != DiscountScope.ALL }, d.percent, d.value, amount,
                    d.reason.trim(), authorisedBy, now(),
                )
            }
        }
    }

    fun billDiscounts(billId: Long): List<Bill_discount> = db.list("SELECT * FROM bill_discount WHERE bill_id = ? ORDER BY id", billId)

    /** A flat whole-bill discount in paise, replacing any other; 0 removes it. */
    fun setDiscount(billId: Long, paise: Long, actor: String, authorisedBy: String = actor) {
        require(paise >= 0) { BillTotals.TOO_BIG }
        applyDiscounts(
            billId, if (paise == 0L) emptyList() else listOf(DiscountInput(DiscountScope.ALL, null, false, paise, "Bill discount")),
            actor, authorisedBy,
        )
    }

    /** Paid so far on a bill: the sum of its payment rows. */
    private fun paidOn(billId: Long): Long = db.long("SELECT COALESCE(SUM(amount_paise), 0) FROM payment WHERE bill_id = ?", billId)!!

    private fun dueOn(b: Bill): Long = b.total_paise - b.waived_paise - paidOn(b.id)

    private fun ledgerRow(b: Bill, kind: LedgerKind, amount: Long, mode: PaymentMode?, note: String, actor: String) = db.execute(
        "INSERT INTO customer_ledger(customer_id, kind, amount_paise, mode, bill_nos, note, created_by, created_at) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        b.customer_id, kind.name, amount, mode?.name, b.bill_no.toString(), note, actor, now(),
    )

    private fun pay(b: Bill, mode: PaymentMode, amount: Long, gateway: String?, note: String, actor: String) = db.execute(
        "INSERT INTO payment(bill_id, customer_id, mode, amount_paise, gateway, note, created_by, created_at) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        b.id, b.customer_id, mode.name, amount, gateway, note, actor, now(),
    )

    /** Sets PAID or DUE from what is still owed on a settled bill, and marks it for sync. */
    private fun restatus(billId: Long) {
        val b = bill(billId)!!
        db.execute("UPDATE bill SET status = ?, synced_at = NULL WHERE id = ?", if (dueOn(b) > 0) "DUE" else "PAID", billId)
    }

    /**
     * Closes an open bill. [payments] hold what each mode received (the tip included, taken out of the non-advance
     * modes); a DUE entry, if any, must equal what is left. Whatever is not paid or waived goes on the customer's
     * account, using up any advance they hold first.
     */
    fun settle(
        billId: Long, payments: Map<PaymentMode, Long>, settledBy: String, tipPaise: Long = 0, waivedPaise: Long = 0,
        gateway: String = "", note: String = "",
    ) = db.transaction {
        val b = openBill(billId)
        check(billItems(billId).any { it.void_reason == null }) { "Add an item first" }
        require(payments.values.all { it >= 0 } && tipPaise >= 0 && waivedPaise >= 0) { "Amounts cannot be negative" }
        refreshBill(billId)
        val total = bill(billId)!!.total_paise
        val received = payments.filterKeys { it != PaymentMode.DUE && it != PaymentMode.ADVANCE }.toMutableMap()
        var tip = tipPaise
        received.keys.forEach { m -> minOf(tip, received[m]!!).let { received[m] = received[m]!! - it; tip -= it } }
        require(tip == 0L) { "The payment does not cover the tip" }
        val advance = payments[PaymentMode.ADVANCE] ?: 0L
        var due = total - waivedPaise - received.values.sum() - advance
        require(due >= 0) { "Payment is more than the bill" }
        payments[PaymentMode.DUE]?.let { require(it == due) { "Payments do not add up to the bill" } }
        require((due == 0L && advance == 0L) || b.customer_id != null) { "Add the customer (mobile number) to give due" }
        val held = b.customer_id?.let(::advanceBalance)?.coerceAtLeast(0) ?: 0L
        require(advance <= held) { "That is more than the advance held" }
        val advanceUsed = advance + minOf(held - advance, due)
        due -= advanceUsed - advance
        db.execute(
            "UPDATE bill SET tip_paise = ?, waived_paise = ?, gateway = ?, payment_note = ?, commission_bp = ?, settled_at = ?, " +
                "settled_by = ? WHERE id = ?",
            tipPaise, waivedPaise, gateway.ifBlank { null }, note, commissionBp(OrderType.of(b.order_type) ?: OrderType.TAKEAWAY),
            now(), settledBy, billId,
        )
        received.filterValues { it > 0 }.forEach { (m, amount) ->
            pay(b, m, amount, gateway.ifBlank { null }.takeIf { m != PaymentMode.CASH }, note, settledBy)
        }
        if (advanceUsed > 0) {
            pay(b, PaymentMode.ADVANCE, advanceUsed, null, note, settledBy)
            ledgerRow(b, LedgerKind.ADVANCE_USED, advanceUsed, null, advanceUsed.toString(), settledBy)
        }
        if (due > 0) ledgerRow(b, LedgerKind.UDHAAR, due, null, note, settledBy)
        restatus(billId)
        earnLoyalty(billId)
        useStock(billId, settledBy)
        audit(settledBy, "BILL_SETTLED", "#${b.bill_no} $total " + payments.keys.joinToString("+"))
    }

    /** Takes [paise] of a settled bill's payments in [mode] off, newest first. */
    private fun unpay(billId: Long, mode: PaymentMode, paise: Long) {
        var left = paise
        db.list<Payment>("SELECT * FROM payment WHERE bill_id = ? AND mode = ? ORDER BY id DESC", billId, mode.name).forEach { p ->
            val take = minOf(left, p.amount_paise)
            if (take == p.amount_paise) db.execute("DELETE FROM payment WHERE id = ?", p.id)
            else db.execute("UPDATE payment SET amount_paise = amount_paise - ? WHERE id = ?", take, p.id)
            left -= take
        }
    }

    /** Moves part of a settled bill's payment to another mode; into or out of DUE changes what the customer owes. */
    fun changePaymentMode(
        billId: Long, from: PaymentMode, to: PaymentMode, amountPaise: Long, actor: String, gateway: String? = null,
        authorisedBy: String,
    ) = db.transaction {
        val b = bill(billId) ?: throw IllegalArgumentException("Order not found")
        check(b.status == "PAID" || b.status == "DUE") { "Only a settled order's payment can be changed" }
        require(from != to && from != PaymentMode.ADVANCE && to != PaymentMode.ADVANCE) { "Pick two different payment modes" }
        require(amountPaise > 0) { "Enter an amount" }
        if (from == PaymentMode.DUE) {
            require(amountPaise <= dueOn(b)) { "That is more than the due" }
            pay(b, to, amountPaise, gateway, "", actor)
            ledgerRow(b, LedgerKind.COLLECTED, amountPaise, to, "", actor)
        } else {
            val inFrom = db.long(
                "SELECT COALESCE(SUM(amount_paise), 0) FROM payment WHERE bill_id = ? AND mode = ?", billId, from.name,
            )!!
            require(amountPaise <= inFrom) { "That is more than was paid by ${from.name}" }
            unpay(billId, from, amountPaise)
            if (to == PaymentMode.DUE) {
                require(b.customer_id != null) { "Add the customer (mobile number) to give due" }
                ledgerRow(b, LedgerKind.UDHAAR, amountPaise, null, "", actor)
            } else {
                pay(b, to, amountPaise, gateway, "", actor)
            }
        }
        restatus(billId)
        audit(actor, "PAYMENT_MODE_CHANGED", "#${b.bill_no} ${from.name} -> ${to.name} $amountPaise", authorisedBy)
    }

    /** Takes a payment against one bill's due; the bill is PAID once nothing is owed. */
    fun collectDue(billId: Long, mode: PaymentMode, paise: Long, actor: String) = db.transaction {
        val b = bill(billId) ?: throw IllegalArgumentException("Order not found")
        check(b.status == OrderStatus.DUE.name) { "This order has no due" }
        require(mode != PaymentMode.DUE && mode != PaymentMode.ADVANCE) { "Pick how the due was paid" }
        require(paise > 0 && paise <= dueOn(b)) { "Enter an amount up to the due" }
        pay(b, mode, paise, null, "", actor)
        ledgerRow(b, LedgerKind.COLLECTED, paise, mode, "", actor)
        restatus(billId)
        audit(actor, "DUE_COLLECTED", "#${b.bill_no} $paise ${mode.name}")
    }

    /**
     * Bills created from [from] to [to] (business days, inclusive), newest first. A non-blank [search] looks at all
     * dates for the bill number, the Swiggy/Zomato number, the customer's name or (4 digits or more) mobile.
     */
    fun orders(from: LocalDate, to: LocalDate, search: String = ""): List<OrderRow> {
        val text = search.trim()
        val digits = normalizePhone(text).takeIf { it.length >= 4 }.orEmpty()
        val where = if (text.isEmpty()) "b.created_at >= ? AND b.created_at < ?" else
            "(CAST(b.bill_no AS TEXT) = ? OR b.aggregator_order_id LIKE ? OR c.name LIKE ? OR (? <> '' AND c.phone LIKE ?))"
        val args: Array<Any?> = if (text.isEmpty()) arrayOf(dayRange(from).first, dayRange(to).second)
        else arrayOf(text, "%$text%", "%$text%", digits, "%$digits%")
        val join = "bill b LEFT JOIN customer c ON c.id = b.customer_id WHERE $where"
        val bills = db.list<Bill>("SELECT b.* FROM $join ORDER BY b.created_at DESC, b.id DESC", *args)
        val payments = db.list<Payment>("SELECT p.* FROM payment p JOIN $join AND p.bill_id = b.id ORDER BY p.id", *args).groupBy { it.bill_id }
        val customers = db.list<Customer>("SELECT DISTINCT c.* FROM $join AND c.id IS NOT NULL", *args).associateBy { it.id }
        return bills.map { b ->
            val paid = payments[b.id].orEmpty()
            val due = if (b.status == OrderStatus.DUE.name) b.total_paise - b.waived_paise - paid.sumOf { it.amount_paise } else 0L
            OrderRow(b, OrderStatus.valueOf(b.status), paid, due, b.customer_id?.let(customers::get))
        }
    }

    /** Bill id to what is still owed on it, for every bill with a due. */
    fun outstandingDue(): Map<Long, Long> = db.query(
        "SELECT b.id, b.total_paise - b.waived_paise - COALESCE((SELECT SUM(amount_paise) FROM payment p WHERE p.bill_id = b.id), 0) " +
            "FROM bill b WHERE b.status = 'DUE'", emptyArray(),
    ) { it.getLong(0)!! to it.getLong(1)!! }.filter { it.second > 0 }.toMap()

    /** Every bill created on [date], whatever its status. */
    fun billsForDay(date: LocalDate): List<Bill> {
        val (from, to) = dayRange(date)
        return db.list("SELECT * FROM bill WHERE created_at >= ? AND created_at < ? ORDER BY created_at, id", from, to)
    }

    fun hasPaidBills(): Boolean = (db.long("SELECT COUNT(*) FROM bill WHERE status IN ('PAID', 'DUE')") ?: 0L) > 0

    /** Closed bills the sync client has not pushed yet. */
    fun unsyncedCount(): Long = db.long("SELECT COUNT(*) FROM bill WHERE status <> 'OPEN' AND synced_at IS NULL") ?: 0L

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
        val paid = bills.sumOf { paidOn(it.id) }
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
        changeBill(billId, actor, "POINTS_USED", points.toString()) { b ->
            val customerId = b.customer_id ?: throw IllegalStateException("Add the customer to use points")
            val balance = loyaltyPoints(customerId)
            require(points <= balance) { "Only $balance points available" }
            require(points * loyalty().pointPaise <= b.subtotal_paise - b.discount_paise) { "Points are worth more than the bill" }
            db.execute("UPDATE bill SET points_used = points_used + ? WHERE id = ?", points, billId)
            db.execute(
                "INSERT INTO loyalty_entry(customer_id, bill_id, points, created_at) VALUES (?, ?, ?, ?)",
                customerId, billId, -points, now(),
            )
        }
    }

    /** Credits the loyalty points a settled bill earns its customer. */
    private fun earnLoyalty(billId: Long) {
        val rate = loyalty().earnPer100
        val customerId = db.long("SELECT customer_id FROM bill WHERE id = ?", billId)
        if (rate <= 0 || customerId == null) return
        val points = paidOn(billId) * rate / 10_000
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

    /** The customer's DUE bills, oldest first, with what is owed on each. */
    private fun khataDueBills(customerId: Long): List<DueBill> =
        db.list<Bill>("SELECT * FROM bill WHERE customer_id = ? AND status = 'DUE' ORDER BY created_at, id", customerId)
            .map { DueBill(it, dueOn(it)) }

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

    /** Stock items, inactive ones included. */
    fun allInventoryItems(): List<Inventory_item> = db.list("SELECT * FROM inventory_item ORDER BY name COLLATE NOCASE")

    private fun stockItem(id: Long): Inventory_item = db.one("SELECT * FROM inventory_item WHERE id = ?", id)
        ?: throw IllegalArgumentException("Stock item not found")

    private fun requireStockFields(name: String, unit: String, lowMilli: Long, exceptId: Long) {
        require(name.isNotBlank()) { "Name is required" }
        require(unit.isNotBlank()) { "Unit is required" }
        require(lowMilli >= 0) { "Low-stock level can't be negative" }
        val same = db.long("SELECT COUNT(*) FROM inventory_item WHERE lower(name) = lower(?) AND id <> ?", name.trim(), exceptId)
        require(same == 0L) { "A stock item with this name already exists" }
    }

    fun addInventoryItem(name: String, unit: String, lowMilli: Long, actor: String = "Owner"): Long {
        requireStockFields(name, unit, lowMilli, -1)
        return db.transactionWithResult {
            val id = db.insert(
                "INSERT INTO inventory_item(name, unit, low_milli) VALUES (?, ?, ?)", name.trim(), unit.trim(), lowMilli,
            )
            audit(actor, "STOCK_ITEM_ADDED", "${name.trim()} (${unit.trim()})")
            id
        }
    }

    fun updateInventoryItem(id: Long, name: String, unit: String, lowMilli: Long, active: Boolean, actor: String) {
        stockItem(id)
        requireStockFields(name, unit, lowMilli, id)
        db.transaction {
            db.execute(
                "UPDATE inventory_item SET name = ?, unit = ?, low_milli = ?, active = ? WHERE id = ?",
                name.trim(), unit.trim(), lowMilli, active, id,
            )
            audit(actor, "STOCK_ITEM_UPDATED", "${name.trim()} (${unit.trim()}${if (active) "" else ", off"})")
        }
    }

    /** The pack the item is bought in (e.g. crate of 24 000 = 24 bottles); a blank name or size 0 means none. */
    fun setInventoryPack(id: Long, packName: String, packSizeMilli: Long, actor: String) {
        require(packSizeMilli >= 0) { "Pack size can't be negative" }
        val item = stockItem(id)
        val none = packName.isBlank() || packSizeMilli == 0L
        val name = if (none) null else packName.trim()
        val size = if (none) null else packSizeMilli
        if (item.pack_name == name && item.pack_size_milli == size) return
        db.transaction {
            db.execute("UPDATE inventory_item SET pack_name = ?, pack_size_milli = ? WHERE id = ?", name, size, id)
            audit(actor, "STOCK_PACK", "${item.name}: ${name ?: "no pack"}${size?.let { " = $it" } ?: ""}")
        }
    }

    /** Menu item id → quantity of this stock item each sale takes. */
    fun usedIn(inventoryItemId: Long): Map<Long, Long> =
        db.list<Recipe_line>("SELECT * FROM recipe_line WHERE inventory_item_id = ?", inventoryItemId)
            .associate { it.menu_item_id to it.qty_milli }

    /** Makes the recipe lines using this stock item exactly [usedIn] (entries of 0 or less are removed). */
    fun setUsedIn(inventoryItemId: Long, usedIn: Map<Long, Long>, actor: String) {
        val item = stockItem(inventoryItemId)
        val keep = usedIn.filterValues { it > 0 }
        db.transaction {
            usedIn(inventoryItemId).keys.filter { it !in keep }.forEach {
                db.execute("DELETE FROM recipe_line WHERE menu_item_id = ? AND inventory_item_id = ?", it, inventoryItemId)
            }
            keep.forEach { (menuItemId, qty) ->
                db.execute(
                    "INSERT OR REPLACE INTO recipe_line(menu_item_id, inventory_item_id, qty_milli) VALUES (?, ?, ?)",
                    menuItemId, inventoryItemId, qty,
                )
            }
            audit(actor, "STOCK_USED_IN", "${item.name}: ${keep.size} menu items")
        }
    }

    fun recipe(menuItemId: Long): List<RecipeLinesWithNames> = db.list(
        "SELECT r.menu_item_id, r.inventory_item_id, r.qty_milli, i.name, i.unit FROM recipe_line r " +
            "JOIN inventory_item i ON i.id = r.inventory_item_id WHERE r.menu_item_id = ? ORDER BY i.name COLLATE NOCASE",
        menuItemId,
    )

    fun recipeLines(menuItemId: Long): List<Recipe_line> =
        db.list("SELECT * FROM recipe_line WHERE menu_item_id = ?", menuItemId)

    private fun stockMenuName(menuItemId: Long): String =
        db.string("SELECT name FROM menu_item WHERE id = ?", menuItemId) ?: throw IllegalArgumentException("Menu item not found")

    /** Adds or changes one recipe line: [qtyMilli] of the stock item per plate sold. */
    fun setRecipe(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long, actor: String = "Owner") {
        require(qtyMilli > 0) { "Enter a quantity" }
        val dish = stockMenuName(menuItemId)
        val item = stockItem(inventoryItemId)
        db.transaction {
            db.execute(
                "INSERT OR REPLACE INTO recipe_line(menu_item_id, inventory_item_id, qty_milli) VALUES (?, ?, ?)",
                menuItemId, inventoryItemId, qtyMilli,
            )
            audit(actor, "RECIPE_SET", "$dish: ${item.name} $qtyMilli")
        }
    }

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long, actor: String) = db.transaction {
        val gone = db.execute(
            "DELETE FROM recipe_line WHERE menu_item_id = ? AND inventory_item_id = ?", menuItemId, inventoryItemId,
        )
        if (gone > 0) audit(actor, "RECIPE_REMOVED", "${stockMenuName(menuItemId)}: ${stockItem(inventoryItemId).name}")
    }

    /** The stock used by the item's sizes and add-ons. */
    fun optionRecipes(menuItemId: Long): List<Option_recipe_line> = db.list(
        "SELECT * FROM option_recipe_line WHERE " +
            "(option_kind = 'VARIANT' AND option_id IN (SELECT id FROM menu_variant WHERE menu_item_id = ?)) OR " +
            "(option_kind = 'ADDON' AND option_id IN " +
            "(SELECT a.id FROM addon a JOIN addon_group g ON g.id = a.group_id WHERE g.menu_item_id = ?)) ORDER BY id",
        menuItemId, menuItemId,
    )

    /** For an item sold as it is: the stock item of the same name that counts down 1 per sale, or null. */
    fun trackedStockFor(menuItemId: Long): Inventory_item? = db.one(
        "SELECT i.* FROM inventory_item i JOIN menu_item m ON lower(i.name) = lower(m.name) " +
            "WHERE m.id = ? AND m.track_stock = 1 ORDER BY i.id",
        menuItemId,
    )

    /** On: ties the item to a stock item of its name (made in pcs if missing) at 1 per sale. Off: unties it, keeping the stock. */
    fun setTrackStock(menuItemId: Long, on: Boolean, actor: String) {
        val dish = stockMenuName(menuItemId)
        db.transaction {
            if (on) {
                val stockId = db.long("SELECT id FROM inventory_item WHERE lower(name) = lower(?) ORDER BY id", dish)
                    ?: db.insert("INSERT INTO inventory_item(name, unit) VALUES (?, 'pcs')", dish)
                db.execute("UPDATE inventory_item SET active = 1 WHERE id = ?", stockId)
                db.execute(
                    "INSERT OR REPLACE INTO recipe_line(menu_item_id, inventory_item_id, qty_milli) VALUES (?, ?, 1000)",
                    menuItemId, stockId,
                )
            } else {
                trackedStockFor(menuItemId)?.let {
                    db.execute("DELETE FROM recipe_line WHERE menu_item_id = ? AND inventory_item_id = ?", menuItemId, it.id)
                }
            }
            db.execute("UPDATE menu_item SET track_stock = ? WHERE id = ?", on, menuItemId)
            audit(actor, "TRACK_STOCK", "$dish ${if (on) "on" else "off"}")
        }
    }

    private fun addStockEntry(
        itemId: Long, type: StockEntryType, qtyMilli: Long, note: String?, actor: String, at: Long,
        unitCostPaise: Long = 0, vendorId: Long? = null, billId: Long? = null, source: String? = null,
    ) = db.execute(
        "INSERT INTO stock_entry(inventory_item_id, type, qty_milli, unit_cost_paise, vendor_id, bill_id, source, note, " +
            "created_by, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        itemId, type.name, qtyMilli, unitCostPaise, vendorId, billId, source, note, actor, at,
    )

    /** Sets the level to [countedMilli] at [at] with an entry of the difference from the books; returns that difference. */
    private fun setStockLevel(
        item: Inventory_item, type: StockEntryType, countedMilli: Long, note: String?, actor: String, at: Long,
    ): Long {
        require(countedMilli >= 0) { "Count can't be negative" }
        return db.transactionWithResult {
            val diff = countedMilli - stockAt(item.id, at)
            addStockEntry(item.id, type, diff, note, actor, at)
            audit(actor, "STOCK_${type.name}", "${item.name} $countedMilli (${if (diff > 0) "+" else ""}$diff)")
            diff
        }
    }

    /**
     * Appends one ledger entry at [at]. A purchase adds and wastage or a sale takes out whatever sign is typed; an
     * adjustment keeps its sign; an opening or a count sets the level (stored as the difference from the books).
     */
    fun recordStock(itemId: Long, type: StockEntryType, qtyMilli: Long, note: String?, actor: String, at: Long = now()) {
        val item = stockItem(itemId)
        if (type == StockEntryType.OPENING || type == StockEntryType.COUNT) {
            setStockLevel(item, type, qtyMilli, note, actor, at)
            return
        }
        require(qtyMilli != 0L) { "Enter a quantity" }
        val signed = when (type) {
            StockEntryType.PURCHASE -> abs(qtyMilli)
            StockEntryType.WASTAGE, StockEntryType.SALE -> -abs(qtyMilli)
            else -> qtyMilli
        }
        db.transaction {
            addStockEntry(itemId, type, signed, note, actor, at)
            audit(actor, "STOCK_${type.name}", "${item.name} $signed")
        }
    }

    /** A purchase at [unitCostPaise] per unit; with a vendor, qty × rate adds to what is owed them. */
    fun recordPurchase(
        itemId: Long, qtyMilli: Long, unitCostPaise: Long, vendorId: Long?, note: String?, actor: String, at: Long,
    ) {
        require(qtyMilli > 0) { "Enter a quantity" }
        require(unitCostPaise >= 0) { "Rate can't be negative" }
        val item = stockItem(itemId)
        val vendor = vendorId?.let { vendorRow(it) }
        db.transaction {
            addStockEntry(itemId, StockEntryType.PURCHASE, qtyMilli, note, actor, at, unitCostPaise, vendorId)
            audit(actor, "STOCK_PURCHASE", "${item.name} $qtyMilli @ $unitCostPaise${vendor?.let { " from ${it.name}" } ?: ""}")
        }
    }

    /** Records a physical count; returns counted − books (negative = missing). */
    fun recordCount(itemId: Long, countedMilli: Long, actor: String, at: Long): Long =
        setStockLevel(stockItem(itemId), StockEntryType.COUNT, countedMilli, null, actor, at)

    /** Stock on the books at [at] (entries up to and including it). */
    fun stockAt(itemId: Long, at: Long): Long =
        db.long("SELECT COALESCE(SUM(qty_milli), 0) FROM stock_entry WHERE inventory_item_id = ? AND at <= ?", itemId, at) ?: 0L

    /** One row per active stock item for [date]; low when a low level is set and the closing is at or below it. */
    fun stockForDay(date: LocalDate): List<StockDayRow> {
        val (start, end) = dayRange(date)
        val sums = db.query(
            "SELECT inventory_item_id, SUM(CASE WHEN at < ? THEN qty_milli ELSE 0 END), " +
                "SUM(CASE WHEN at >= ? AND type = 'PURCHASE' THEN qty_milli ELSE 0 END), " +
                "-SUM(CASE WHEN at >= ? AND type = 'SALE' THEN qty_milli ELSE 0 END), " +
                "-SUM(CASE WHEN at >= ? AND type = 'WASTAGE' THEN qty_milli ELSE 0 END), " +
                "SUM(CASE WHEN at >= ? AND type IN ('ADJUSTMENT', 'COUNT', 'OPENING') THEN qty_milli ELSE 0 END) " +
                "FROM stock_entry WHERE at < ? GROUP BY inventory_item_id",
            arrayOf(start, start, start, start, start, end),
        ) { c -> c.getLong(0)!! to LongArray(5) { c.getLong(it + 1) ?: 0L } }.toMap()
        return allInventoryItems().filter { it.active == 1L }.map { item ->
            val (opening, inward, consumed, wastage, adjustment) = sums[item.id] ?: LongArray(5)
            val closing = opening + inward - consumed - wastage + adjustment
            StockDayRow(item, opening, inward, consumed, wastage, adjustment, closing, item.low_milli > 0 && closing <= item.low_milli)
        }
    }

    private fun vendorRow(id: Long): Vendor =
        db.one("SELECT * FROM vendor WHERE id = ?", id) ?: throw IllegalArgumentException("Vendor not found")

    /** Every vendor (active first) with purchased = Σ qty × rate of their purchases, paid, and due = purchased − paid. */
    fun vendorTotals(): List<VendorTotal> =
        db.list<Vendor>("SELECT * FROM vendor ORDER BY active DESC, name COLLATE NOCASE").map { v ->
            val bought = db.long(
                "SELECT COALESCE(SUM((qty_milli * unit_cost_paise + 500) / 1000), 0) FROM stock_entry " +
                    "WHERE vendor_id = ? AND type = 'PURCHASE'", v.id,
            ) ?: 0L
            val paid = db.long("SELECT COALESCE(SUM(amount_paise), 0) FROM vendor_payment WHERE vendor_id = ?", v.id) ?: 0L
            VendorTotal(v, bought, paid, bought - paid)
        }

    /** Adds a vendor when [id] is null, else changes it. */
    fun saveVendor(id: Long?, name: String, phone: String, active: Boolean, actor: String) {
        require(name.isNotBlank()) { "Vendor name is required" }
        id?.let { vendorRow(it) }
        db.transaction {
            if (id == null) {
                db.insert("INSERT INTO vendor(name, phone, active) VALUES (?, ?, ?)", name.trim(), phone.trim(), active)
            } else {
                db.execute("UPDATE vendor SET name = ?, phone = ?, active = ? WHERE id = ?", name.trim(), phone.trim(), active, id)
            }
            audit(actor, if (id == null) "VENDOR_ADDED" else "VENDOR_UPDATED", name.trim())
        }
    }

    fun payVendor(vendorId: Long, amountPaise: Long, mode: PaymentMode, note: String, actor: String) {
        require(amountPaise > 0) { "Enter an amount" }
        require(mode != PaymentMode.DUE && mode != PaymentMode.ADVANCE) { "Choose how you paid" }
        val v = vendorRow(vendorId)
        db.transaction {
            db.execute(
                "INSERT INTO vendor_payment(vendor_id, amount_paise, mode, note, created_by, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                vendorId, amountPaise, mode.name, note.trim(), actor, now(),
            )
            audit(actor, "VENDOR_PAID", "${v.name} $amountPaise ${mode.name}")
        }
    }

    /** The vendor's purchases, newest first; amount = qty × rate. */
    fun vendorPurchases(vendorId: Long): List<VendorPurchases> = db.list(
        "SELECT e.id, e.at, i.name, i.unit, e.qty_milli, e.unit_cost_paise, (e.qty_milli * e.unit_cost_paise + 500) / 1000, " +
            "e.note FROM stock_entry e JOIN inventory_item i ON i.id = e.inventory_item_id " +
            "WHERE e.vendor_id = ? AND e.type = 'PURCHASE' ORDER BY e.at DESC, e.id DESC",
        vendorId,
    )

    fun vendorPayments(vendorId: Long): List<Vendor_payment> =
        db.list("SELECT * FROM vendor_payment WHERE vendor_id = ? ORDER BY created_at DESC, id DESC", vendorId)

    /**
     * Takes each imported line's recipe × qty out of stock on [date], tagged with [source]. One import per day.
     */
    fun recordOutsideSales(date: LocalDate, lines: List<SalesLine>, source: String, actor: String): OutsideSalesResult {
        require(lines.isNotEmpty()) { "No item in this file is on your menu" }
        val marker = "stock.sales_import.$date"
        check(setting(marker) == null) { "Sales for $date are already imported" }
        val at = entryTime(date)
        return db.transactionWithResult {
            val withoutRecipe = ArrayList<String>()
            for (line in lines) {
                val recipe = recipeLines(line.menuItemId)
                if (recipe.isEmpty()) withoutRecipe += line.name
                recipe.forEach {
                    val qty = -it.qty_milli * line.qty
                    addStockEntry(it.inventory_item_id, StockEntryType.SALE, qty, line.name, actor, at, source = source)
                }
            }
            putSetting(marker, source)
            audit(actor, "OUTSIDE_SALES", "$date $source: ${lines.size} items")
            OutsideSalesResult(lines.size, withoutRecipe)
        }
    }

    private fun optionUses(kind: String, ids: List<Long>): List<Pair<Long, Long>> = ids.flatMap { id ->
        db.list<Option_recipe_line>("SELECT * FROM option_recipe_line WHERE option_kind = ? AND option_id = ?", kind, id)
            .map { it.inventory_item_id to it.qty_milli }
    }

    /**
     * Takes a settled bill's stock out: for each line not voided, qty × (its recipe, its size's and its add-ons'
     * stock). Internal so tests can run it on a bill written by hand.
     */
    internal fun useStock(billId: Long, actor: String) {
        val used = LinkedHashMap<Long, Long>()
        val lines = db.list<Bill_item>(
            "SELECT * FROM bill_item WHERE bill_id = ? AND void_reason IS NULL AND menu_item_id IS NOT NULL", billId,
        )
        for (line in lines) {
            val uses = recipeLines(line.menu_item_id!!).map { it.inventory_item_id to it.qty_milli } +
                optionUses("VARIANT", listOfNotNull(line.variant_id)) +
                optionUses("ADDON", line.addon_ids.split(',').mapNotNull { it.trim().toLongOrNull() })
            uses.forEach { (item, qty) -> used[item] = (used[item] ?: 0L) + qty * line.qty }
        }
        val at = now()
        used.forEach { (item, qty) ->
            if (qty != 0L) addStockEntry(item, StockEntryType.SALE, -qty, null, actor, at, billId = billId)
        }
    }

    // endregion

    // region self orders

    private fun selfOrderLines(id: Long): List<com.pos.core.db.Self_order_line> =
        db.list("SELECT * FROM self_order_line WHERE self_order_id = ? ORDER BY id", id)

    private fun pendingSelfOrder(remoteId: String): com.pos.core.db.Self_order {
        val o = db.one<com.pos.core.db.Self_order>("SELECT * FROM self_order WHERE remote_id = ?", remoteId)
            ?: throw IllegalArgumentException("QR order not found")
        check(o.status == "NEW") { "This QR order was already handled" }
        return o
    }

    /** QR orders waiting to be accepted or rejected, oldest first. */
    fun newSelfOrders(): List<SelfOrderView> =
        db.list<com.pos.core.db.Self_order>("SELECT * FROM self_order WHERE status = 'NEW' ORDER BY created_at, id")
            .map { SelfOrderView(it, selfOrderLines(it.id)) }

    /** Stores the guest orders not seen before (by remote id); returns how many were new. */
    fun saveSelfOrders(orders: List<com.pos.core.cloud.QrOrder>): Int = db.transactionWithResult {
        orders.count { o ->
            val added = db.execute(
                "INSERT OR IGNORE INTO self_order(remote_id, table_id, customer_name, phone, car_number, car_colour, spot, note, " +
                    "total_paise, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                o.remoteId, o.tableId, o.customerName.trim(), localPhone(o.phone), o.carNumber.trim(), o.carColour.trim(),
                o.spot.trim(), o.note.trim(), o.totalPaise, o.createdAt,
            ) == 1L
            if (added) {
                val id = db.long("SELECT id FROM self_order WHERE remote_id = ?", o.remoteId)
                o.lines.forEach { l ->
                    db.execute(
                        "INSERT INTO self_order_line(self_order_id, menu_item_id, name, qty, price_paise, variant_id, addon_ids, note) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        id, l.menuItemId, l.name, l.qty, l.pricePaise, l.variantId, l.addonIds.joinToString(","), l.note.trim(),
                    )
                }
            }
            added
        }
    }

    private val com.pos.core.db.Self_order_line.addons: List<Long>
        get() = addon_ids.split(',').mapNotNull { it.trim().toLongOrNull() }

    /** The line's item, size and add-ons are all still sold (open-price items are not offered by QR). */
    private fun stillOnMenu(l: com.pos.core.db.Self_order_line): Boolean {
        val item = l.menu_item_id ?: return false
        if (db.long("SELECT COUNT(*) FROM menu_item WHERE id = ? AND active = 1 AND open_price = 0", item) != 1L) return false
        val sizes = db.longs("SELECT id FROM menu_variant WHERE menu_item_id = ?", item)
        if (if (l.variant_id == null) sizes.isNotEmpty() else l.variant_id !in sizes) return false
        val addons = db.longs("SELECT a.id FROM addon a JOIN addon_group g ON g.id = a.group_id WHERE g.menu_item_id = ?", item)
        return l.addons.all { it in addons }
    }

    /**
     * Puts a guest's order on a bill: on their table (its open bill, else a new dine-in bill), or a takeaway with the
     * car and spot in the note; the guest becomes the bill's customer. Lines no longer on the menu are skipped and
     * named. The caller sends the KOT.
     */
    fun acceptSelfOrder(remoteId: String, actor: String): AcceptedSelfOrder = db.transactionWithResult {
        val o = pendingSelfOrder(remoteId)
        val (lines, gone) = selfOrderLines(o.id).partition(::stillOnMenu)
        check(lines.isNotEmpty()) { "None of these items are on the menu any more" }
        val tableId = o.table_id?.takeIf { db.long("SELECT active FROM dining_table WHERE id = ?", it) == 1L }
        val billId = tableId?.let { openBillForTable(it)?.id }
            ?: createBill(if (tableId == null) OrderType.TAKEAWAY else OrderType.DINE_IN, tableId, actor)
        if (o.phone.length in 7..15 && bill(billId)?.customer_id == null) {
            setBillCustomer(billId, customerByPhone(o.phone)?.id ?: saveCustomer(o.phone, o.customer_name, "", actor), actor)
        }
        val extra = listOf(o.car_number, o.car_colour, o.spot, o.note).filter { it.isNotBlank() }
        if (extra.isNotEmpty()) setNote(billId, (listOf(bill(billId)!!.note).filter { it.isNotBlank() } + extra).joinToString(" · "), actor)
        lines.forEach { l ->
            val lineId = addItem(billId, l.menu_item_id!!, l.qty, l.variant_id, l.addons)
            if (l.note.isNotBlank()) setItemNote(lineId, l.note, actor)
        }
        db.execute("UPDATE self_order SET status = 'ACCEPTED', bill_id = ?, reported = 0 WHERE id = ?", billId, o.id)
        audit(actor, "QR_ACCEPTED", "$remoteId -> #${bill(billId)!!.bill_no}")
        AcceptedSelfOrder(billId, gone.map { it.name })
    }

    /** Turns a guest's order down; the guest sees [reason]. */
    fun rejectSelfOrder(remoteId: String, reason: String, actor: String) {
        require(reason.isNotBlank()) { "Enter a reason" }
        db.transaction {
            pendingSelfOrder(remoteId)
            db.execute("UPDATE self_order SET status = 'REJECTED', reason = ?, reported = 0 WHERE remote_id = ?", reason.trim(), remoteId)
            audit(actor, "QR_REJECTED", "$remoteId: ${reason.trim()}")
        }
    }

    /** Accepted or rejected orders whose verdict the cloud has not been told yet. */
    fun unreportedSelfOrders(): List<com.pos.core.db.Self_order> =
        db.list("SELECT * FROM self_order WHERE status IN ('ACCEPTED', 'REJECTED') AND reported = 0 ORDER BY id")

    fun markSelfOrderReported(remoteId: String) {
        db.execute("UPDATE self_order SET reported = 1 WHERE remote_id = ?", remoteId)
    }

    /** Closes still-new orders another counter handled; nothing is reported for them. */
    fun closeSelfOrders(remoteIds: List<String>, reason: String) = db.transaction {
        remoteIds.forEach {
            db.execute("UPDATE self_order SET status = 'CLOSED', reason = ?, reported = 1 WHERE remote_id = ? AND status = 'NEW'", reason, it)
        }
    }

    /** One row per guest phone: name, first order, what their accepted orders came to and how many orders they sent. */
    fun qrCustomers(): List<com.pos.core.db.QrCustomers> = db.list(
        "SELECT MIN(id), MAX(NULLIF(customer_name, '')), phone, MIN(created_at), " +
            "TOTAL(CASE WHEN status = 'ACCEPTED' THEN total_paise END), COUNT(*) FROM self_order WHERE phone <> '' " +
            "GROUP BY phone ORDER BY MAX(created_at) DESC",
    )

    // endregion
}
