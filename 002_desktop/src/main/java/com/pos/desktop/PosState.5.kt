package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.OrderRow
import com.pos.core.data.OutletProfile
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Menu_item
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterType

class PosState(private val repo: PosRepository, private val demo: DemoMode) {
    companion object {
        /** The user's stored role, or [Role.CASHIER] when it cannot be read. */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    /** Waiting for a manager's PIN; gets the approver's name. */
    private var pendingApproval: ((String) -> Unit)? = null

    var orderRows by mutableStateOf<List<OrderRow>>(emptyList())
        private set

    /** Amount still due, per bill id. */
    var dueByBill by mutableStateOf<Map<Long, Long>>(emptyMap())
        private set

    private var todayLowStock by mutableIntStateOf(0)
    val lowStockCount: Int get() = todayLowStock

    var allCategories by mutableStateOf<List<Category>>(emptyList())
        private set

    var allMenuItems by mutableStateOf<List<Menu_item>>(emptyList())
        private set

    var allTables by mutableStateOf<List<Dining_table>>(emptyList())
        private set

    var menuSection by mutableStateOf(0)

    var allInventory by mutableStateOf<List<Inventory_item>>(emptyList())
        private set

    var allUsers by mutableStateOf<List<App_user>>(emptyList())
        private set

    fun completeOnboarding(
        profile: OutletProfile,
        ownerName: String,
        pin: String,
        askPinOnStart: Boolean = true,
    ) = try {
            // All checks run before any write, so bad input saves nothing; a failed require lands
            // in the catch below and is shown as a warning.
            require(profile.name.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidGstin(profile.gstin)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
            require(ownerName.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidPin(pin)) { Strings.PIN_INVALID }
            repo.addUser(ownerName, Role.OWNER, pin, ownerName.trim())
            repo.saveOutletProfile(profile, ownerName.trim())
            repo.putSetting("security.pin_on_start", askPinOnStart.toString())
            pinOnStartSetting = askPinOnStart
            setOutlet(repo.outletProfile())
            hasUsers = repo.hasUsers()
            loginUsers = repo.users()
            autoLoginOwner()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs whether onboarding succeeded or failed.
            refreshUnsynced()
        }

    /** Is there any login user other than the owner? */
    val hasStaff: Boolean get() = loginUsers.any { roleOf(it) != Role.OWNER }

    /**
     * Whether the login screen is shown on start: when the owner turned the
     * PIN on, or as soon as there is staff besides the owner.
     */
    val pinRequiredOnStart: Boolean get() = pinOnStartSetting || hasStaff

    /** Owner-only. */
    fun setPinOnStart(on: Boolean) = try {
        // A non-owner fails this check, which is caught below, so nothing is saved.
        check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
        repo.putSetting("security.pin_on_start", on.toString())
        pinOnStartSetting = on
        message = Strings.SAVED
        allCategories = repo.allCategories()
        allMenuItems = repo.allMenuItems()
        allTables = repo.allTables()
        allInventory = repo.allInventoryItems()
        // The full user list is loaded only for the owner role and above.
        if (role >= Role.OWNER) allUsers = repo.allUsers()
        loginUsers = repo.users()
        reloadMenu()
        reloadReports()
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
    } finally {
        refreshUnsynced()
    }

    /** Bumped whenever a setup choice is saved. */
    var setupVersion by mutableIntStateOf(0)
        private set

    val setupHidden: Boolean get() = repo.setting("setup.checklist_hidden") == "true"

    /** The outlet runs without tables (Pick Up / Delivery only). */
    val counterOnly: Boolean get() = repo.setting("setup.counter_only") == "true"

    /** The first-run checklist, each step read from the current data and settings. */
    fun setupSteps(): List<SetupStep> {
        // Null when the setting is missing or not a number; then every menu item counts toward the
        // menu step.
        val openItem = repo.setting("menu.open_item_id")?.toLongOrNull()
        // One role with a printer other than NONE is enough to complete the step.
        val printerConfigured = PrinterRole.entries
            .any { PrinterConfig.load(repo, it).type !=
                PrinterType.NONE }
        return listOf(
            SetupStep(
                "menu", Strings.SETUP_MENU,
                "Import your Excel menu (Petpooja export works) or add items one by one.",
                // the open item alone does not count as a menu
                menu.any { it.id != openItem },
            ),
            SetupStep(
                "seating", Strings.SETUP_SEATING,
                "Add tables floor by floor, or choose counter only (Pick Up / Delivery).",
                tables.isNotEmpty() || repo.setting("setup.counter_only") == "true",
            ),
            SetupStep(
                "printer", Strings.SETUP_PRINTER,
                "Thermal printer for bills and KOT (USB or network).", printerConfigured,
            ),
            SetupStep(
                "staff", Strings.SETUP_STAFF,
                "Cashier or manager with their own PIN. Skip if you bill yourself.",
                hasStaff || waiters.isNotEmpty() ||
                    repo.setting("setup.staff_skipped") == "true",
                true,
            ),
            SetupStep(
                "first_bill", Strings.SETUP_FIRST_BILL,
                "Pick Up \u2192 tap items \u2192 Settle & Save.",
                repo.hasPaidBills(),
            ),
        )
    }

    /** Stores a checklist choice and bumps [setupVersion]. */
    private fun saveSetupChoice(key: String) = try {
        repo.putSetting(key, "true")
        // Bumped only after the write succeeds. Settings are not Compose state, so this counter is
        // what tells the UI to read the checklist again.
        setupVersion += 1
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
    } finally {
        refreshUnsynced()
    }

    fun markCounterOnly() = saveSetupChoice("setup.counter_only")

    fun skipStaff() = saveSetupChoice("setup.staff_skipped")

    var highlightTarget by mutableStateOf<String?>(null)

    fun hideSetup() = saveSetupChoice("setup.checklist_hidden")

    private fun autoLoginOwner() {
        // Signs in only when nobody is signed in, no PIN is needed on start, and the owner is the
        // one and only login user; singleOrNull gives null for zero users or several.
        if (user == null && !pinRequiredOnStart) loginUsers.singleOrNull()
            ?.takeIf { roleOf(it) == Role.OWNER }?.let { startAs(it) }
    }

    fun login(userId: Long, pin: String): Boolean {
        val u = try {
            repo.login(userId, pin)
        } catch (e: Exception) {
            loginError = e.message ?: e.toString()
            return false
        }
        // A null user means the PIN did not match, while an exception means the lookup itself
        // failed; only the null case is tracked as a wrong PIN.
        if (u == null) {
            loginError = Strings.WRONG_PIN
            track("pin_wrong")
            return false
        }
        startAs(u)
        track("staff_login", "user_role" to roleOf(u).name)
        return true
    }

    private fun startAs(u: App_user) {
        loginError = null
        user = u
        message = null
        reloadMenu()
        reloadReports()
        refreshUnsynced()
        refreshSelfOrders()
        refreshAlerts()
        // The screen switches last, after the data for the new user has been reloaded.
        screen = homeScreen
    }

    fun logout() {
        user = null
        screen = Strings.TAB_BILLING
        message = null
        // A logged-out till must not keep showing an open bill.
        bill = null
        token = null
        customer = null
        payOpen = false
        // Drops any action still waiting for a PIN, so it cannot later run under the next user's
        // session.
        dismissApproval()
        refreshBill()
        loginUsers = repo.users()
    }

    // ─── approvals ───
    /**
     * A manager or above runs [action] straight away; anyone else is asked for
     * a manager's PIN first. [action] gets the name of whoever approved.
     */
    fun withApproval(title: String, action: (String) -> Unit) {
        // With nobody signed in, the action is dropped without asking for a PIN.
        val u = user ?: return
        if (roleOf(u) >= Role.MANAGER) {
            try {
                action(u.name)
            } catch (e: Exception) {
                warn(e.message ?: e.toString())
            } finally {
                refreshUnsynced()
            }
            return
        }
        // Only one action can wait at a time; a second request replaces the first.
        pendingApproval = action
        approvalError = null
        approvalTitle = title
    }

    fun submitApproval(pin: String) {
        val approver = repo.approve(pin, Role.MANAGER)
        // A wrong PIN keeps the pending action and title, so the dialog stays up and the PIN can
        // be tried again.
        if (approver == null) {
            approvalError = Strings.WRONG_PIN
            return
        }
        // The pending action is read before dismissApproval clears it; in the other order it would
        // always be null and the approved action would never run.
        val action = pendingApproval
        dismissApproval()
        if (action != null) try {
            action(approver.name)
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun dismissApproval() {
        pendingApproval = null
        approvalTitle = null
        approvalError = null
    }

    /** Billing stops once the demo has expired. */
    val billingBlocked: Boolean get() = demo.isExpired(demoToday())
    fun demoDaysLeft(): Long = demo.daysLeft(demoToday())
}
