package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.MenuImport
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Report
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.data.Role
import com.pos.core.data.SalesImport
import com.pos.core.data.SalesImportPreview
import com.pos.core.db.App_user
import com.pos.core.db.Category
import com.pos.core.db.Menu_item
import com.pos.core.db.Vendor
import com.pos.core.db.VendorPurchases
import com.pos.core.db.Vendor_payment
import java.io.File
import java.time.LocalDate

class PosState(
    private val repo: PosRepository,
    private val reports: ReportService,
) {
    /**
     * Role.valueOf throws on a name that matches no constant; runCatching turns that into CASHIER
     * instead of failing the caller.
     */
    companion object {
        /** The user's role; unknown role names fall back to cashier. */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    /** Save (add, when id = null) a supplier. */
    fun saveVendor(id: Long?, name: String, phone: String, active: Boolean) {
        try {
            // The permission check throws inside the try, so a refused user gets the same warning
            // path as a failed write, and unsynced state is still refreshed.
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            repo.saveVendor(id, name, phone, active, actor)
            vendorRows = repo.vendorTotals()
            message = Strings.SAVED
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The comparison follows the declaration order of Role, so every role declared at or
            // after OWNER also reloads the user list.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // This runs after success, refusal and failure alike.
            refreshUnsynced()
        }
    }

    /** Record a supplier payment. */
    fun payVendor(vendor: Vendor, amountPaise: Long, mode: PaymentMode, note: String) {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            repo.payVendor(vendor.id, amountPaise, mode, note, actor)
            vendorRows = repo.vendorTotals()
            message = Strings.vendorPaid(vendor.name, Strings.rupees(amountPaise))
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

    /** Purchases from [vendorId]; empty when they can't be read. */
    fun vendorPurchases(vendorId: Long): List<VendorPurchases> = runCatching { repo.vendorPurchases(vendorId) }
        .getOrDefault(emptyList())

    /** Payment history for [vendorId]; empty when it can't be read. */
    fun vendorPayments(vendorId: Long): List<Vendor_payment> = runCatching { repo.vendorPayments(vendorId) }
        .getOrDefault(emptyList())

    /** The previewed outside-sales import, null = none. */
    var salesImport: SalesImportPreview? by mutableStateOf(null)

    /** The previewed import file's name. */
    var salesImportFile: String by mutableStateOf("")

    /**
     * Read the chosen table and lay it against the menu: nothing is written
     * here, the preview is recorded by [confirmSalesImport].
     */
    fun previewSalesImport(file: File) {
        try {
            // Nothing is assigned when reading or matching throws, so a failed preview leaves the
            // earlier preview and file name in place.
            salesImport = SalesImport.preview(
                MenuImport.readTable(file),
                repo.menuItems(),
                { itemId -> repo.recipeLines(itemId) },
            )
            // This is set only after the preview succeeded, so the name always belongs to the
            // preview shown.
            salesImportFile = file.name
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Record the previewed import as outside sales for [reportDate]. */
    fun confirmSalesImport() {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            val preview = salesImport
            // With no preview, nothing is recorded, but the lists below still reload.
            if (preview != null) {
                val result = repo.recordOutsideSales(
                    reportDate, preview.lines, Strings.SALES_SOURCE, actor,
                )
                // The preview is cleared only after recording returns, so a failed write keeps it
                // available for another confirm.
                salesImport = null
                reloadReports()
                message = Strings.salesImported(result.lines, result.withoutRecipe.size)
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
     * A failed build is reported as a warning and returns null rather than throwing to the screen.
     */
    fun report(id: ReportId, from: LocalDate, to: LocalDate): Report? = try {
        reports.build(id, from, to)
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
        null
    }

    fun notify(text: String) { message = text }

    /** Reload the management lists. */
    fun reloadManagement() {
        try {
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            allWaiters = repo.allWaiters()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun saveCategory(existing: Category?, name: String, sortOrder: Long, active: Boolean) {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            if (existing == null) {
                // Only a new category must have a non-blank name; updates pass the name through
                // unchecked.
                if (name.trim().isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
                val id = repo.addCategory(name.trim(), sortOrder, actor)
                // The add call takes no active flag, so an inactive category is first inserted and
                // then switched off by an update.
                if (!active) repo.updateCategory(id, name, sortOrder, false, actor)
            } else {
                repo.updateCategory(existing.id, name, sortOrder, active, actor)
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

    /** The GST rate of the last created dish, a soft default for the next one. */
    val lastItemGstBp: Long
        get() = repo.setting("menu.last_item_gst_bp")?.toLongOrNull() ?: 0L

    private fun rememberItemGst(bp: Long) = repo.putSetting("menu.last_item_gst_bp", bp.toString())

    fun createMenuItem(edited: Menu_item): Menu_item? {
        var created: Menu_item? = null
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            // A blank name is refused before anything is inserted, so no partial dish is left
            // behind.
            if (edited.name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            val id = repo.addMenuItem(
                edited.category_id,
                edited.name.trim(),
                edited.price_paise,
                edited.tax_rate_bp,
                edited.price_includes_tax == 1L,
                edited.food_type,
                edited.short_code?.trim()?.ifBlank { null },
                actor,
                edited.num_code?.trim()?.ifBlank { null },
                edited.is_favorite == 1L,
                edited.online_price_paise,
            )
            // Fields the insert doesn't take (inactive, HSN) go through an update.
            if (edited.active != 1L || edited.hsn.isNotBlank()) {
                // The copy carries the new id, so the update targets the row just inserted.
                repo.updateMenuItem(edited.copy(id = id), actor)
            }
            // Open price is set through its own call, after the insert and any update.
            if (edited.open_price == 1L) repo.setOpenPrice(id, true, actor)
            // The rate is remembered only once the insert and follow-up updates succeeded.
            rememberItemGst(edited.tax_rate_bp)
            // The dish is read back before the lists reload. It stays null when any step throws,
            // and callers then see null as the result.
            created = repo.allMenuItems().firstOrNull { it.id == id }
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
        return created
    }

}
