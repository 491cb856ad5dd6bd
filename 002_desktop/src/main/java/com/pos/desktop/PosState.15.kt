package com.pos.desktop

import com.pos.core.data.OutletProfile
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Inventory_item
import com.pos.core.db.Option_recipe_line
import com.pos.core.db.RecipeLinesWithNames

// PosState: recipe lines, inventory stock, outlet profile and user saves, each guarded by a role check.
// Members used here but declared in the rest of the class:
//   var loginUsers: List<App_user> (private set)
//   var outlet: OutletProfile (private set)
//   val actor: String
//   val role: Role
//   fun can(min: Role): Boolean
//   var message: String?
//   fun warn(s: String, s1: String? = null, map: Map<*, *>? = null, z: Boolean = false)
//   var allCategories: List<Category> (private set)
//   var allMenuItems: List<Menu_item> (private set)
//   var allTables: List<Dining_table> (private set)
//   var allInventory: List<Inventory_item> (private set)
//   var allUsers: List<App_user> (private set)
//   fun reloadMenu()
//   fun add(item: Menu_item)
//   fun addTables(area: String, count: Int, prefix: String): List<String>
//   private fun reloadReports()
//   fun refreshUnsynced()
class PosState(private val repo: PosRepository) {

    companion object {
        /**
         * A stored role string that is not a Role constant makes valueOf throw; it maps to CASHIER
         * here instead of failing.
         */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    /**
     * A repository failure is reported through warn and returns an empty list, so callers cannot
     * tell "no lines" from "load failed".
     */
    fun recipe(menuItemId: Long): List<RecipeLinesWithNames> = try {
        repo.recipe(menuItemId)
    } catch (e: Exception) {
        warn(e.message ?: e.toString()); emptyList()
    }

    fun setRecipeLine(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long) {
        try {
            // check throws IllegalStateException before any write; the catch below turns it into a
            // warning.
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Zero or negative quantities are rejected; a line is dropped through
            // removeRecipeLine, not by setting 0.
            require(qtyMilli > 0) { Strings.INVALID_NUMBER }
            repo.setRecipe(menuItemId, inventoryItemId, qtyMilli, actor)
            // After the write, every cached list is reloaded so all screens see the same data.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // Only OWNER and above reload allUsers; lower roles keep the list they already had.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs on every attempt, including rejected ones, so the unsynced count is always
            // refreshed.
            refreshUnsynced()
        }
    }

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            repo.removeRecipeLine(menuItemId, inventoryItemId, actor)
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

    // ---- Inventory (create / edit an item) -----------------------------------------

    /**
     * Creates a new item or edits an existing one. Returns the item's id once it is saved,
     * or null if it was rejected (the reason is surfaced by [warn]).
     */
    fun saveInventoryItem(
        existing: Inventory_item?,
        name: String,
        unit: String,
        lowMilli: Long,
        active: Boolean,
        packName: String = existing?.pack_name ?: "",
        packSizeMilli: Long = existing?.pack_size_milli ?: 0L,
        usedIn: Map<Long, Long>? = null,
    ): Long? {
        // Stays null on any rejection or failed write. It is set before the reloads, so a failing
        // reload still returns the id alongside a warning.
        var saved: Long? = null
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Whitespace-only input counts as blank.
            require(name.isNotBlank() && unit.isNotBlank()) { Strings.NAME_REQUIRED }
            val id = if (existing == null) {
                val newId = repo.addInventoryItem(name.trim(), unit.trim(), lowMilli, actor)
                // addInventoryItem takes no active flag, so an inactive item is created first and
                // then switched off with a second write.
                if (!active) repo.updateInventoryItem(newId, name, unit, lowMilli, false, actor)
                newId
            } else {
                repo.updateInventoryItem(existing.id, name, unit, lowMilli, active, actor)
                existing.id
            }
            // Packaging rides along with name/unit/low and is always written.
            // "Used in" recipe lines are applied only when the caller included them.
            repo.setInventoryPack(id, packName, packSizeMilli, actor)
            // Only null skips this call; an empty map is still passed to setUsedIn.
            if (usedIn != null) repo.setUsedIn(id, usedIn, actor)
            saved = id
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
        return saved
    }

    // ---- Menu-item availability & optional stock -----------------------------------

    fun usedIn(inventoryItemId: Long): Map<Long, Long> =
        runCatching { repo.usedIn(inventoryItemId) }.getOrDefault(emptyMap())

    /**
     * Failures give an empty list with no warning, unlike recipe().
     */
    fun optionStock(menuItemId: Long): List<Option_recipe_line> =
        runCatching { repo.optionRecipes(menuItemId) }.getOrDefault(emptyList())

    /** The stock item directly tied to [menuItemId]'s count, or null if it isn't tracked. */
    fun trackedStockFor(menuItemId: Long): Inventory_item? =
        runCatching { repo.trackedStockFor(menuItemId) }.getOrNull()

    /** Turns per-piece stock tracking for [menuItemId] on or off. */
    fun setTrackStock(menuItemId: Long, on: Boolean) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            repo.setTrackStock(menuItemId, on, actor)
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
     * Saves a product's whole optional stock list in one go: the lines in [lines] are
     * upserted (qty > 0) as recipe lines, and any other ingredient line the menu item had
     * is removed, except the line of its tracked per-piece stock item.
     */
    fun saveItemStock(menuItemId: Long, lines: Map<Long, Long>) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Read before the removals so the tracked item's line is excluded from them.
            val tracked = repo.trackedStockFor(menuItemId)?.id
            // Removals run before the upserts. Any key present in lines is never removed here.
            repo.recipe(menuItemId).map { it.inventory_item_id }
                .filter { it != tracked && it !in lines.keys }
                .forEach { repo.removeRecipeLine(menuItemId, it, actor) }
            // Keys with qty 0 or less are skipped here and were spared above, so an existing line
            // keeps its old quantity. For example, {5 to 0} leaves item 5's line unchanged.
            lines.filterValues { it > 0 }
                .forEach { (inv, qty) -> repo.setRecipe(menuItemId, inv, qty, actor) }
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

    // ---- Outlet (owner-only) -------------------------------------------------------

    fun saveOutlet(profile: OutletProfile) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            require(profile.name.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidGstin(profile.gstin)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
            repo.saveOutletProfile(profile, actor)
            // Re-read from the repository instead of assigning profile, so outlet holds what was
            // actually stored.
            outlet = repo.outletProfile()
            message = Strings.SAVED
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
     * The role parameter shadows the signed-in user's role property.
     */
    fun addUser(name: String, role: Role, pin: String) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            require(isValidPin(pin)) { Strings.PIN_INVALID }
            repo.addUser(name, role, pin, actor)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The signed-in user's role, not the new user's.
            if (this.role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

}
