package com.pos.desktop

import androidx.compose.runtime.mutableStateOf
import com.pos.core.data.ImageStore
import com.pos.core.data.ImportPreview
import com.pos.core.data.MenuImport
import com.pos.core.data.OrderStatus
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import java.io.File
import java.time.LocalDate

// This excerpt is one part of the class PosState. It covers the menu import and
// template export, the GST update, the customer history and the order history filters.
// Members used here but declared in other parts of the class:
//   private var loginUsers: List<App_user>
//   val actor: String
//   val role: Role
//   fun can(min: Role): Boolean
//   val bill: Bill?
//   var customer: Customer? (private set)
//   var customerDialogOpen: Boolean
//   var message: String?
//   fun warn(s: String, s1: String? = null, map: Map<String, String>? = null, z: Boolean = false)
//   var screen: String
//   var historyFrom: LocalDate (private set)
//   var historyTo: LocalDate (private set)
//   var historySearch: String (private set)
//   var statusFilter: OrderStatus? (private set)
//   var paymentFilter: PaymentMode? (private set)
//   var typeFilter: OrderType? (private set)
//   val customerFilter: Customer?
//   var selectedOrders: Set<Long>
//   var orderRows: List<OrderRow> (private set)
//   var dueByBill: Map<Long, Long> (private set)
//   private var allCategories: List<Category>
//   private var allMenuItems: List<Menu_item>
//   private var allTables: List<Dining_table>
//   private var allInventory: List<Inventory_item>
//   private var allUsers: List<App_user>
//   fun reloadMenu()
//   fun refreshAlerts()
//   private fun reloadReports()
//   private fun refreshBill()
//   fun refreshUnsynced()
class PosState(
    private val repo: PosRepository,
    /** Where exports are written. */
    private val exportDir: () -> File,
    /** Null when there is no cloud session. */
    private val cloud: CloudSession?,
    private val images: ImageStore,
) {
    // ---- menu import --------------------------------------------------------
    private val importPreviewState = mutableStateOf<ImportPreview?>(null)
    /**
     * Backed by Compose state so the preview dialog recomposes when this changes.
     */
    var importPreview: ImportPreview?
        get() = importPreviewState.value
        set(v) { importPreviewState.value = v }

    private val importFileNameState = mutableStateOf("")
    var importFileName: String
        get() = importFileNameState.value
        set(v) { importFileNameState.value = v }

    /**
     * Keyed by photoKey. Kept as a plain field because the UI doesn't display it.
     */
    private var importPhotos: Map<String, File> = emptyMap()

    /** Read the chosen workbook and show the preview (nothing is saved yet). */
    fun previewImport(file: File) {
        try {
            val table = MenuImport.readTable(file)
            importPreview = MenuImport.preview(table)
            importFileName = file.name
            // Product photos named after the items, in the same folder as the sheet.
            importPhotos = MenuImport.photosNextTo(file)
        } catch (e: Exception) {
            // Some exceptions carry no message, so their string form is shown instead.
            warn(e.message ?: e.toString())
        } finally {
            // Runs whether the preview succeeded or failed.
            refreshUnsynced()
        }
    }

    /** Save the previewed menu, attach the matching photos and reload the menu data. */
    fun confirmImport() {
        try {
            // A failed check throws with NOT_ALLOWED as the message, which the catch below shows
            // through warn.
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // With no preview there is nothing to import, but the reload below still runs.
            importPreview?.let { preview ->
                val r = repo.importMenu(preview.rows, actor)
                // Cleared only once importMenu has returned, so a failed import keeps the preview
                // for another try.
                importPreview = null
                var photos = 0
                // Photos are matched through photoKey of the item name; items without a matching
                // file keep their current image.
                r.itemIds.forEach { (name, id) ->
                    val file = importPhotos[MenuImport.photoKey(name)] ?: return@forEach
                    // A photo that can't be copied is skipped, not fatal.
                    val saved = runCatching { images.import(file) }.getOrNull() ?: return@forEach
                    repo.setItemImage(id, saved, actor)
                    // Without a cloud session the photo is saved locally only.
                    cloud?.queueImage(saved)
                    photos++
                }
                message = Strings.imported(r.categoriesCreated, r.itemsCreated, r.itemsUpdated, r.sizesSaved) +
                    (if (photos > 0) " " + Strings.importedPhotos(photos) else "")
            }
            // Reload everything a menu change touches.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The full user list is loaded for owners only.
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

    /** Write a fill-in workbook (headers + example rows) to the export folder. */
    fun saveMenuTemplate() {
        try {
            val dir = exportDir().apply { mkdirs() }
            val t = Strings.TEMPLATE_SHEET
            val header = listOf("Item Name", "Category", "Price", "Short Code",
                "Number Code", "Veg/Non-Veg", "GST %", "Variation", "Online Price")
            // Null cells are written empty, as in the Large row's online price and the
            // single-price items' variation.
            val rows = listOf(
                // One item with several sizes — consecutive rows share the name.
                listOf<Any?>("Masala Chai", "Chai", 20L, "MC", "1", "Veg", 0L, "Small", 30L),
                listOf<Any?>("Masala Chai", "Chai", 30L, "MC", "1", "Veg", 0L, "Medium", 40L),
                listOf<Any?>("Masala Chai", "Chai", 40L, "MC", "1", "Veg", 0L, "Large", null),
                // A plain single-price item.
                listOf<Any?>("Samosa", "Snacks", 15L, "SM", "2", "Veg", 0L, null, 25L),
                listOf<Any?>("Egg Roll", "Snacks", 50L, "ER", "3", "Egg", 0L, null, null),
            )
            // If the plain name is taken, the first free numbered name is used, e.g.
            // "Menu_import_template (1).xlsx", then "(2)". The sequence is unbounded, so first
            // always finds a name.
            val file = java.io.File(dir, "Menu_import_template.xlsx")
                // Never overwrite an earlier template.
                .let { f -> if (!f.exists()) f else generateSequence(1) { it + 1 }
                    .map { n -> java.io.File(dir, "Menu_import_template ($n).xlsx") }
                    .first { !it.exists() } }
            OrdersExcel.writeXlsx(file, t, header, rows)
            message = Strings.excelSaved(file.absolutePath)
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Bulk GST: stamp one rate onto every menu item. */
    fun setAllItemsGst(rateBp: Long) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            repo.setAllItemsGst(rateBp, actor)
            message = Strings.SAVED
            // Reload everything a menu change touches.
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

    /** History of the current customer; null without a customer or when it can't be loaded. */
    fun customerHistory(): com.pos.core.data.CustomerHistory? =
        customer?.let { runCatching { repo.customerHistory(it.id) }.getOrNull() }

    /** Drop the customer from the open bill. */
    fun removeCustomer() {
        try {
            bill?.let { repo.setBillCustomer(it.id, null, actor) }
            // The customer is cleared locally even when no bill is open; the repository is updated
            // only when there is one.
            customer = null; customerDialogOpen = false; refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Every filter change reloads the list straight away.
     */
    fun setHistoryRange(from: LocalDate, to: LocalDate) { historyFrom = from; historyTo = to; reloadOrders() }
    fun searchHistory(text: String) { historySearch = text; reloadOrders() }
    fun filterStatus(status: OrderStatus?) { statusFilter = status; reloadOrders() }
    fun filterPayment(mode: PaymentMode?) { paymentFilter = mode; reloadOrders() }
    fun filterType(type: OrderType?) { typeFilter = type; reloadOrders() }

    /**
     * Only the date range and search text go to the query; status, type, payment and customer are
     * filtered here in memory. A null filter matches every row. Type is compared by enum name
     * against the stored string, and the payment filter matches an order if any one of its
     * payments uses that mode.
     */
    fun reloadOrders() {
        try {
            orderRows = repo.orders(historyFrom, historyTo, historySearch).filter {
                (statusFilter?.let { s -> it.status == s } ?: true) &&
                    (typeFilter?.let { t -> it.order.order_type == t.name } ?: true) &&
                    (paymentFilter?.let { m -> it.payments.any { p -> p.mode == m.name } } ?: true) &&
                    (customerFilter?.let { c -> it.order.customer_id == c.id } ?: true)
            }
            // Keep only selected orders that are still listed and still due.
            selectedOrders = selectedOrders
                .filter { id -> orderRows.any { it.order.id == id && it.duePaise > 0 } }
                .toSet()
            // Loaded without the filters, so it covers every bill with money still owed.
            dueByBill = repo.outstandingDue()
            refreshAlerts()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Show the orders still due over the last five years. */
    fun showDueOrders() {
        // Search, payment and type are reset, but customerFilter is not, so a selected customer
        // still narrows the due list.
        historySearch = ""
        historyFrom = repo.today().minusYears(5); historyTo = repo.today()
        statusFilter = OrderStatus.DUE
        paymentFilter = null; typeFilter = null
        screen = Strings.TAB_BILLS
        reloadOrders()
    }

    companion object {
        /** The user's role; an unknown role name falls back to cashier. */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }
}
