package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pos.core.data.AddonGroupInput
import com.pos.core.data.OptionInput
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Dining_table
import com.pos.core.db.Menu_item
import com.pos.core.db.Waiter

@Composable
fun rememberPosState(): PosState = remember { PosState() }

class PosState {
    private val repo: PosRepository

    var maintPreEodSummary by mutableStateOf("")
    var maintEodDone by mutableStateOf("")

    var tipsAllocate by mutableStateOf(true)
    var tipsShift by mutableStateOf(false)

    var maintResult by mutableStateOf("")

    var maintWipeArmed by mutableStateOf(false)

    var maintWipeResult by mutableStateOf("")

    var editingMenuItemId by mutableStateOf<Long?>(null)
    var mmItemModal by mutableStateOf(false)

    var mmCatModal by mutableStateOf(false)

    var setupTab by mutableStateOf(0)

    var setupTablesGen by mutableStateOf(0)
    var tableSearch by mutableStateOf("")
    var tableSeatsFilter by mutableStateOf(0)
    var tableAreaFilter by mutableStateOf(0)

    var tblModal by mutableStateOf(false)

    var draftTableArea by mutableStateOf("")
    var savedAreas by mutableStateOf<List<String>?>(null)

    var tblGenTick by mutableStateOf(0)

    var setupWaitersGen by mutableStateOf(0)

    var wModal by mutableStateOf(false)
    var kotLabel: String
        private set
    var sheetStart by mutableStateOf("")
    var sheetEnd by mutableStateOf("")
    var kdsBoardRoute by mutableStateOf<String?>(null)
        private set
    var pminPass by mutableStateOf("")
    var pminProd by mutableStateOf(false)
    var pminNew by mutableStateOf("")
    var pminRepeat by mutableStateOf("")
    var pminPerturb by mutableStateOf(false)

    var swFilter by mutableStateOf("")

    var loginUsers by mutableStateOf(emptyList<App_user>())
        private set
    var custPage by mutableStateOf(0)
        private set
    var filterStatus by mutableStateOf<String?>(null)
    var selectedUserId by mutableStateOf<Long?>(null)
    var orderFilter by mutableStateOf("")
        private set
    var invGen by mutableStateOf(0)
    var lastAddedInventoryId by mutableStateOf<Long?>(null)
    var backDateDayMs by mutableStateOf<Long?>(null)
    var resumableThisOpen by mutableStateOf<BillDetail?>(null)
    var ownerInvUsingPin by mutableStateOf(false)
        private set
    var lastCompletedBillId by mutableStateOf<Long?>(null)
    var kdsRefreshTick by mutableStateOf(0)
        private set

    var stationLabel by mutableStateOf("")
        private set
    var stationLabelEdit by mutableStateOf("")
        private set

    private var allWaiters by mutableStateOf(emptyList<Waiter>())
    fun saveMenuItem(existing: Menu_item?, edited: Menu_item) {
        try {
            // error() throws, so a caller without manager rights lands in the catch, gets a
            // warning and nothing is saved.
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (edited.name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            if (existing == null) {
                // A blank short or numeric code is stored as null, not as an empty string.
                val newId = repo.addMenuItem(
                    edited.category_id, edited.name.trim(), edited.price_paise,
                    edited.tax_rate_bp, edited.price_includes_tax == 1L,
                    edited.food_type, edited.short_code?.trim()?.takeIf { it.isNotBlank() }, actor, edited.num_code?.trim()?.takeIf { it.isNotBlank() },
                    edited.is_favorite == 1L,
                    edited.online_price_paise
                )
                // addMenuItem takes no active flag or HSN, so a second update on the new id
                // applies them when they differ from a plain active item.
                if (edited.active != 1L || edited.hsn.isNotBlank()) {
                    repo.updateMenuItem(edited.copy(id = newId), actor)
                }
                // open_price is applied only through setOpenPrice; for an existing item it is
                // written only when it changed.
                if (edited.open_price == 1L) repo.setOpenPrice(newId, true, actor)
            } else {
                repo.updateMenuItem(edited.copy(id = existing.id), actor)
                if (edited.open_price != existing.open_price) {
                    repo.setOpenPrice(existing.id, edited.open_price == 1L, actor)
                }
            }
            rememberItemGst(edited.tax_rate_bp)
            // Every cached list is reloaded after a save so the screens show the stored rows;
            // users are only refetched for owners.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs even when the save failed, so the unsynced count stays current after a partial
            // write.
            refreshUnsynced()
        }
    }
    fun saveOptions(menuItemId: Long, variants: List<OptionInput>, groups: List<AddonGroupInput>) {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            repo.saveOptions(menuItemId, variants, groups, actor)
            val item = repo.allMenuItems().firstOrNull { it.id == menuItemId }
            // A zero base price with variants present takes the cheapest variant's dine price,
            // e.g. variants 12000 and 9000 give 9000. The online price is kept if already set,
            // else the lowest variant online price, or null when no variant has one. The
            // isNotEmpty check keeps minOf off an empty list.
            if (item != null && item.price_paise == 0L && variants.isNotEmpty()) {
                val minDine = variants.minOf { it.pricePaise }
                val minOnline = variants.mapNotNull { it.onlinePricePaise }.minOrNull()
                repo.updateMenuItem(item.copy(
                    price_paise = minDine, online_price_paise = item.online_price_paise ?: minOnline
                ), actor)
            }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * The default keeps the existing note when the caller does not pass one.
     */
    fun saveWaiter(existing: Waiter?, name: String, phone: String, active: Boolean, note: String = existing?.note ?: "") {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            if (existing == null) {
                val newId = repo.addWaiter(name, phone, actor, note)
                // addWaiter takes no active flag, so an inactive waiter is created first and then
                // switched off.
                if (!active) repo.updateWaiter(newId, name, phone, false, actor, note)
            } else {
                repo.updateWaiter(existing.id, name, phone, active, actor, note)
            }
            allWaiters = repo.allWaiters()
            // Bumped so observers of setupVersion redraw after a waiter change.
            setupVersion += 1
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }
    /**
     * The default keeps the existing area when the caller does not pass one.
     */
    fun saveTable(existing: Dining_table?, name: String, active: Boolean, area: String = existing?.area ?: "") {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (existing == null) {
                val clean = name.trim()
                if (clean.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
                val newId = repo.addTable(clean, actor, area)
                // addTable takes no active flag, so an inactive table is created first and then
                // switched off.
                if (!active) repo.updateTable(newId, name, false, actor)
            } else repo.updateTable(existing.id, name, active, actor, area)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }
    fun addTables(area: String, count: Int, prefix: String): List<String> {
        var added = emptyList<String>()
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            // Accepts 1 to 100 tables per call; anything else is reported through warn and nothing
            // is added.
            if (count !in 1..100) throw IllegalArgumentException(Strings.tableCountRange(100))
            // A blank prefix falls back to "T".
            val px = prefix.trim().ifBlank { "T" }
            val taken = repo.allTables().map { it.name.trim().uppercase() }.toSet()
            // Continue numbering after the highest existing "<prefix><number>" table
            var n = (repo.allTables().mapNotNull { t ->
                val nm = t.name.trim()
                if (nm.startsWith(px)) nm.removePrefix(px).toIntOrNull() else null
            }.maxOrNull() ?: 0) + 1
            // Generation is endless and take(count) stops it. Names are checked against existing
            // ones without regard to case, so a clash is skipped rather than reused. Example:
            // tables T1, T3 and t5 give n = 4 because "t5" does not start with "T", then T5 is
            // skipped as taken, so count 2 yields T4 and T6.
            val names = generateSequence { n++ }
                .map { "$px$it" }
                .filter { it.uppercase() !in taken }
                .take(count).toList()
            names.forEach { repo.addTable(it, actor, area.trim()) }
            // added is set only after every insert succeeds, so any failure returns an empty list.
            added = names
            val label = area.trim().ifBlank { Strings.NO_AREA }
            message = Strings.tablesAdded(names.size, label)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
        return added
    }
}
