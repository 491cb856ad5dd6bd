package com.pos.desktop

import com.pos.core.data.ColumnKey
import com.pos.core.data.LedgerEntry
import com.pos.core.data.LedgerKind
import com.pos.core.data.Metric
import com.pos.core.data.PaymentMode
import com.pos.core.data.ReportId
import com.pos.core.data.Role
import java.math.BigDecimal
import kotlin.math.abs

/** All user-facing copy. */
object Strings {
    /**
     * The app name is also written out in many strings below, such as the AUTH_, CLOUD_ and QR_
     * texts. Changing it here does not change those.
     */
    const val APP_TITLE = "TableBaba"

    // Navigation
    const val TAB_BILLING = "Billing"
    const val TAB_BILLS = "Order history"
    const val TAB_KOT = "KOT view"
    const val TAB_TABLES = "Table view"
    const val TAB_INVENTORY = "Inventory"
    const val TAB_MENU = "Menu"
    const val TAB_REPORTS = "Reports"
    const val TAB_SETTINGS = "Settings"

    // Billing
    const val ALL = "All"
    const val SEARCH_HINT = "Search item or code (Enter adds first match)"
    const val DINE_IN = "Dine-in"
    const val TAKEAWAY = "Pick Up"
    const val DELIVERY = "Delivery"
    const val SWIGGY = "Swiggy"
    const val ZOMATO = "Zomato"
    const val PAID_ONLINE = "Paid online"
    const val ADVANCE_USED = "Advance"
    const val ONLINE_PRICE = "Online price ₹"
    const val ONLINE_PRICE_SHORT = "Online price"

    // Online orders (Swiggy / Zomato)
    const val ONLINE_ORDERS = "Swiggy / Zomato"
    const val ONLINE_ORDERS_NOTE =
        "Platform commission is taken off online sales in the Channel sales report. " +
            "Changes apply to orders settled from now on."
    const val SWIGGY_COMMISSION = "Swiggy commission %"
    const val ZOMATO_COMMISSION = "Zomato commission %"
    /**
     * The message states the limit in percent. commissionChip shows the same value from basis
     * points, where 100% is 10000.
     */
    const val COMMISSION_INVALID = "Commission must be 0 to 100"
    fun orderNoLabel(platform: String) = "$platform order no."
    fun orderNoRequired(platform: String) = "Enter the $platform order number"
    /**
     * This takes the same basis points as percentBp, so 1850 gives "Commission 18.5%".
     */
    fun commissionChip(bp: Long) = "Commission ${percentBp(bp)}"
    /**
     * bills is a count and paise goes through rupees(). Swiggy with 12 bills and 450000 paise
     * gives "Swiggy (12): ₹4,500.00".
     */
    fun channelLine(platform: String, bills: Long, paise: Long) = "$platform ($bills): ${rupees(paise)}"
    fun netAfterCommission(paise: Long) = "Net ${rupees(paise)}"
    const val SELECT_TABLE = "Select table"
    const val NEW_ORDER = "New order"
    const val CART_EMPTY = "Tap an item to start a bill"
    const val SENT = "KOT sent"
    const val SUBTOTAL = "Subtotal"
    const val DISCOUNT = "Discount"
    const val CGST = "CGST"
    const val SGST = "SGST"
    const val ROUND_OFF = "Round off"
    const val TOTAL = "Total"
    const val KOT = "KOT & Print"
    const val KOT_SAVE = "KOT"
    const val PRINT_BILL = "Print bill"
    const val PAY = "Save & Print (F12)"
    const val SAVE_PRINT = "Save & Print"
    const val PART = "Part"
    const val CANCEL_BILL = "Cancel bill"
    const val VOID = "Void"
    const val CASH = "Cash"
    const val UPI = "UPI"
    const val CARD = "Card"
    const val CLOSE = "Close"
    const val CONFIRM = "Confirm"
    const val REASON = "Reason (required)"
    const val CANCEL_TITLE = "Cancel this bill?"
    const val CANCEL_NOTE = "The bill stays on record as CANCELLED. Bills can never be deleted."
    const val VOID_TITLE = "Void item already sent to kitchen"
    fun addFor(paise: Long) = "Add  ${rupees(paise)}"
    fun optionsFor(name: String) = "Sizes & add-ons — $name"
    const val TAP_SIZE_TO_ADD = "(pick extras first, then tap a size to add)"
    const val ADD_ONS = "Add-ons"
    const val CANCEL = "Cancel"
    const val CHOOSE_SIZE = "Choose a size"
    fun plusPrice(paise: Long) = "+ ${rupees(paise)}"

    // Sizes & add-ons
    const val HAS_OPTIONS = " +"
    const val SIZES_AND_ADDONS = "Sizes & add-ons"
    const val SAVE_AND_ADD_SIZES = "Save & add sizes / add-ons"
    const val ADD_SIZE = "+ Size"
    const val SIZE_NAME_HINT = "Size (e.g. Small)"
    const val ROW_PRICE = "Price ₹"
    const val ROW_ONLINE_PRICE = "Online ₹"
    const val PRICE_OPTIONAL_WITH_SIZES =
        "Has sizes (Small / Medium / Large)? Leave the price empty and tap \"Save & add sizes\"."
    const val ADD_ADDON = "+ Add-on"
    const val OPTION_NAME = "Name"
    const val PAY_TITLE = "Collect payment"
    const val TODAY = "Today"
    const val YESTERDAY = "Yesterday"
    const val THIS_WEEK = "This week"
    const val THIS_MONTH = "This month"
    const val PREV_DAY = "◀ Previous day"
    const val NEXT_DAY = "Next day ▶"
    const val SALES = "Sales"
    const val CANCELLED = "Cancelled"
    const val ITEM = "Item"
    const val CODES = "Codes"
    const val QTY_SHORT = "Qty"
    const val ADDON_GROUP = "Add-on group"
    const val ADD_GROUP = "+ Group"
    const val MIN_SELECT = "Min"
    /**
     * "0 = any" is the same rule groupRule applies: a max of 0 sets no upper limit.
     */
    const val MAX_SELECT = "Max (0 = any)"
    /**
     * Branch order matters. The equal case must come before the range case, or min 3 / max 3 would
     * read "choose 3–3". A max of 0 means no upper limit. (3,3) gives "choose 3", (1,3) gives
     * "choose 1–3", (2,0) gives "choose at least 2", (0,2) gives "up to 2" and (0,0) gives
     * "optional".
     */
    fun groupRule(min: Long, max: Long): String = when {
        min > 0 && min == max -> "choose $min"
        min > 0 && max > 0 -> "choose $min–$max"
        min > 0 -> "choose at least $min"
        max > 0 -> "up to $max"
        else -> "optional"
    }
    fun pickAtLeast(min: Long, group: String) = "Select at least $min add-on(s) from \"$group\""
    fun pickAtMost(max: Long, group: String) = "You can select only $max add-on(s) from \"$group\""

    // Tables
    fun table(name: String) = "Table $name"

    // Food flow
    const val GUESTS = "Guests"
    const val WAITER = "Waiter"
    const val WAITERS = "Waiters"
    const val ADD_WAITER = "+ Waiter"
    const val NO_WAITER = "No waiter"
    const val COMMENT = "Comment"
    const val ORDER_COMMENT = "Comment on this order (printed on KOT)"
    const val ITEM_NOTE = "Special note for this item"
    /**
     * A List cannot be const, so these lists are plain val; the same goes for GATEWAYS and
     * QR_REJECT_REASONS. Entries appear in the order written.
     */
    val ITEM_NOTE_PRESETS = listOf("Extra Sugar", "Less Sugar", "Spicy", "Non Spicy", "Strong", "No Onion")
    const val HOW_MANY_GUESTS = "How many guests?"
    const val FOOD_READY = "Food Is Ready"
    const val OPEN_ITEM = "Open Item"
    const val OPEN_ITEM_HINT = "Any name & price"
    const val SETTLE_SAVE = "Settle & Save"
    const val CONFIGURATION = "Configuration"
    const val DAY_END = "Day End"
    const val CHECK_UPDATES = "Check for Updates"
    const val VIEW_ORDER = "View order"
    const val PAYMENT_TYPE = "Payment type"
    const val CUSTOMER_PAID = "Customer paid (₹)"
    const val OPEN_ITEM_NAME = "Item name *"
    const val KOT_NO = "KOT No."
    const val NO_PENDING_KOTS = "No KOT is pending in the kitchen"
    const val REFRESH = "Refresh"

    // Food-flow helpers
    fun billNo(no: Long) = "Order #$no"
    fun kotSent(no: Long) = "KOT #$no sent to kitchen"
    fun token(no: Long) = "Token #$no"
    fun paid(no: Long) = "Order #$no paid"
    fun paidWithChange(no: Long, changePaise: Long) =
        "Order #$no paid — return ${rupees(changePaise)}"

    fun cancelled(no: Long) = "Order #$no cancelled"
    fun approvalFor(what: String) = "Manager approval needed: $what"

    // Manager-PIN approval dialog
    const val APPROVAL_TITLE = "Manager approval needed"
    const val APPROVAL_NOTE = "Ask a manager or owner to enter their PIN."
    const val APPROVE_CANCEL = "Cancel bill"
    const val APPROVE_VOID = "Void sent item"
    const val APPROVE_DISCOUNT = "Give discount"
    const val NOT_ALLOWED = "Your role cannot do this"

    // Discounts (bill entry)
    const val DISCOUNT_TITLE = "Discount on this bill"
    const val FLAT = "Flat ₹"
    const val PERCENT = "Percent %"
    const val AMOUNT_RUPEES = "Amount (₹)"
    const val PERCENT_VALUE = "Percent"
    const val REMOVE_DISCOUNT = "Remove discount"
    const val DISCOUNT_TOO_BIG = "Discount cannot be more than the subtotal"
    /**
     * A zero or negative amount shows just the word, never "₹0.00".
     */
    fun discountLabel(paise: Long) = if (paise > 0) "Discount ${rupees(paise)}" else "Discount"

    // Payment
    const val ALL_CASH = "All cash"
    const val ALL_UPI = "All UPI"
    const val ALL_CARD = "All card"
    const val CASH_TENDERED = "Cash given by customer (₹)"
    const val CHANGE_TO_RETURN = "Return change"
    const val PAID_SO_FAR = "Entered"
    const val REMAINING = "Remaining"
    const val SETTLE = "Settle bill"
    fun payButton(totalPaise: Long) = "Save & Print (F12)  ${rupees(totalPaise)}"
    fun payTitle(totalPaise: Long) = "Collect payment  ${rupees(totalPaise)}"

    // Status bar
    const val UNSYNCED = "Unsynced"
    fun unsynced(n: Int) = "Unsynced: $n"
    fun backupDone(path: String) = "Backup saved: $path"
    fun exported(path: String) = "Report saved: $path"
    fun reprintSent(no: Long) = "Reprint sent for bill #$no"

    // Demo
    const val DEMO_ENDED = "Demo period ended — contact us to continue billing. Your bills, reports and stock stay available."
    /**
     * Zero and negative both read as the last day, so a negative count is never shown.
     */
    fun demoDaysLeft(days: Long) = if (days <= 0) "Demo — last day" else "Demo — $days days left"
    const val DEMO_PINS = "Demo PINs — Owner: 1234, Cashier: 1111"
    const val DEMO_OUTLET = "Demo Restaurant"
    const val DEMO_OWNER = "Owner"
    const val DEMO_CASHIER = "Cashier"

    // Chai Corner demo seed
    const val CHAI_DEMO_OUTLET = "Chai Corner"
    const val CHAI_DEMO_ADDRESS = "Shop 4, Main Market"
    const val CHAI_DEMO_PHONE = "9800000000"
    const val CHAI_DEMO_FOOTER = "Thank you! Phir aana chai pe :)"
    const val CHAI_CAT_SPECIAL = "Chai Corner Special"
    const val CHAI_CAT_CHAI = "Chai"
    const val CHAI_SIZE_SMALL = "Small"
    const val CHAI_SIZE_MEDIUM = "Medium"
    const val CHAI_SIZE_LARGE = "Large"
    const val CHAI_EXTRAS = "Extras"
    const val CHAI_WAITER_1 = "Raju"
    const val CHAI_WAITER_2 = "Sonu"
    const val CHAI_WAITER_3 = "Pinky"
    const val CHAI_NOTE_1 = "Kam meetha"
    const val CHAI_NOTE_2 = "Parcel alag alag pack karna"
    const val CHAI_NOTE_3 = "Jaldi chahiye"
    const val CHAI_AREA_INSIDE = "Inside"
    const val CHAI_AREA_OUTSIDE = "Outside seating"
    const val CHAI_PLATTER_GROUP = "Choose any 3 snacks"
    const val CHAI_ADDON_ADRAK = "Extra Adrak"
    const val CHAI_ADDON_ELAICHI = "Extra Elaichi"
    const val CHAI_ADDON_LESS_SUGAR = "Less Sugar"
    const val CHAI_ADDON_CHEESE = "Extra Cheese"
    const val CHAI_ADDON_BUTTER = "Extra Butter"
    const val CHAI_CAT_COFFEE = "Coffee & Cold"
    const val CHAI_CAT_SNACKS = "Snacks"
    const val CHAI_CAT_MAGGI = "Fast Food"
    const val CHAI_CAT_BREAKFAST = "Breakfast"
    const val CHAI_NOTE_OPENING = "opening count"
    const val CHAI_NOTE_PURCHASE = "morning purchase"
    const val CHAI_NOTE_SPOILED = "milk spoiled"
    const val CHAI_REASON_CANCEL = "customer left"

    // Menu management
    const val CATEGORIES = "Categories"
    const val ITEMS = "Items"
    const val TABLES = "Tables"
    const val ADD_CATEGORY = "+ Category"
    const val ADD_ITEM = "+ Item"
    const val ADD_TABLE = "+ Table"
    const val ADD_SEATING = "+ Add tables / floor"
    const val ADD_SEATING_TITLE = "Add tables"
    const val ADD_SEATING_NOTE =
        "Where do customers sit, and how many tables there? " +
            "Add one floor at a time (Ground floor, First floor, Outside…)."
    const val SEATING_AREA = "Floor / area name"
    const val SEATING_AREA_HINT = "e.g. Ground floor"
    const val SEATING_COUNT = "Number of tables"
    const val EDIT_TABLES = "Edit tables"
    const val NO_TABLES_TITLE = "No tables yet"
    const val NO_TABLES_NOTE =
        "Counter only? Use Pick Up / Delivery. " +
            "Have seating? Add your tables floor by floor."
    fun tablesPreview(from: String, to: String) = "Will add $from – $to"
    fun tablesAdded(n: Int, area: String) = "$n tables added to $area"
    fun tableCountRange(max: Int) = "Enter 1 to $max tables"
    const val AREA = "Floor / area"
    const val NO_AREA = "Tables"
    const val TABLE_RUNNING = "KOT sent"
    const val TABLE_PRINTED = "Bill printed"
    const val EDIT = "Edit"
    const val NAME = "Name *"
    const val SORT_NO = "Sort no."
    const val ACTIVE = "Active"
    const val INACTIVE = "Inactive"
    const val CODE = "Letter code (e.g. MC)"
    const val NUM_CODE = "Number code (e.g. 12)"
    const val CODE_STARTS_WITH_LETTER =
        "Start with a letter, like MC. Numbers only? Use Number code."
    const val CATEGORY = "Category"
    const val PRICE = "Price (₹) *"
    const val PRICE_COL = "Price"
    const val GST_RATE = "GST rate"
    const val PRICE_INCLUDES_TAX = "Price includes GST"
    const val VEG = "Veg"
    const val NON_VEG = "Non-veg"
    const val EGG = "Egg"
    const val RECIPE = "Recipe"
    const val RECIPE_NOTE = "Stock used per plate. It is deducted when a bill is settled."
    const val QTY_PER_PLATE = "Qty per plate"
    const val ADD_LINE = "Add"
    const val REMOVE = "Remove"
    const val NO_RECIPE = "No recipe yet — this item will not reduce stock."
    const val SEARCH_ITEMS = "Search items"
    fun recipeFor(name: String) = "Recipe — $name"

    // Edit dialog titles
    const val EDIT_CATEGORY = "Category"
    const val EDIT_ITEM = "Menu item"
    const val EDIT_TABLE = "Table"
    const val INVALID_NUMBER = "Enter a valid number"
    // Inventory
    const val INVENTORY_ITEMS = "Manage items"
    const val STOCK_VIEW = "Day stock"
    const val ADD_INVENTORY_ITEM = "+ Inventory item"
    const val NO_STOCK_ITEMS_TITLE = "No stock items yet"
    const val NO_STOCK_ITEMS_NOTE =
        "Add what you buy and count every day: milk, tea leaves, sugar, buns, cups… " +
            "Then record purchases and see yesterday's closing stock."
    const val ADD_FIRST_STOCK_ITEM = "+ Add stock item"
    const val NEW_STOCK_ITEM = "+ New stock item"
    const val NEW_STOCK_ITEM_TITLE = "New stock item"
    const val OPTION_STOCK_NOTE =
        "Each size / add-on can use its own stock: Small → 1 small kulhad, Cheese → 1 cheese slice."
    const val USES_STOCK = "Uses stock"
    const val TRACK_STOCK = "Track stock for this item (sold as it is)"
    const val TRACK_STOCK_NOTE =
        "Cigarette, cold drink, chips, water bottle: a stock item of the same name counts down 1 per sale."
    const val ITEM_STOCK_NOTE =
        "Stock taken out on every sale of this item, e.g. any Maggi → 1 Maggi packet. " +
            "Size-wise stock (small / large kulhad) is set in Sizes."
    const val ADD_STOCK_USE = "+ Add stock"
    const val PICK_STOCK = "Pick stock item"
    const val NO_STOCK_YET_ADD_IN_INVENTORY = "No stock items yet: add them in Inventory → Manage items."
    const val STOCK_ITEM = "Stock"
    const val NONE = "None"
    const val STOCK_NAME_HINT = "Stock name (e.g. Maggi packet)"
    const val PACK_TITLE = "Bought in packs? (optional)"
    const val PACK_NOTE =
        "Cigarettes come in a packet of 10: write packet and 10. Then buy in packets and sell one by one."
    const val PACK_NAME_HINT = "Pack name"
    fun packSizeLabel(unit: String) = "How many $unit in one pack"
    const val USED_IN_TITLE = "Used in"
    fun usedInNote(unit: String) =
        "Tick the menu items that use this stock. Each sale takes this much ($unit) out of it."
    fun perSale(unit: String) = "$unit per sale"
    const val SEARCH_MENU_ITEMS = "Search menu items"
    const val NO_MATCHING_ITEMS = "No matching items"
    fun moreItems(n: Int) = "+ $n more: search to find them"
    fun inPacks(pack: String) = "In $pack"
    fun inUnits(unit: String) = "In $unit"
    fun packEquals(qty: String, pack: String, total: String) = "$qty $pack = $total"
    const val UNIT_SHORT = "Unit"
    const val UNIT = "Unit (kg, l, pcs) *"
    const val LOW_STOCK_LEVEL = "Low-stock level"
    const val EDIT_INVENTORY_ITEM = "Inventory item"
    const val OPENING = "Opening"
    const val INWARD = "Purchase"
    const val CONSUMED = "Sold / used"
    const val WASTAGE = "Wastage"
    const val ADJUSTMENT = "Adjust"
    const val CLOSING = "Closing"
    const val LOW = "LOW"
    fun withUnit(label: String, unit: String) = "$label ($unit)"
    const val ADD_STOCK = "Add stock entry"
    const val PURCHASE = "Purchase"
    const val QTY = "Quantity"
    const val NOTE = "Note"
    const val SAVE = "Save"
    const val INVENTORY_NOTE =
        "Stock ledger never changes old entries — pick any date to see its opening and closing."

    // Reports
    const val FROM = "From (yyyy-mm-dd)"
    const val TO = "To (yyyy-mm-dd)"
    const val EXPORT_CSV = "Export CSV"
    const val NO_ROWS = "No data for this period"
    /**
     * The sample date is year-first to match the FROM and TO hints.
     */
    const val BAD_DATE = "Dates must look like 2026-10-20"
    const val SAVE_CSV = "Save report as CSV"
    const val REPRINT = "Reprint bill"
    const val DISMISS = "✕"
    const val WELCOME = "Welcome! Let's set up your restaurant"
    const val ONBOARDING_NOTE =
        "This is saved on this computer and printed on every bill. You can change it later in Settings."
    const val OUTLET_DETAILS = "Restaurant details"
    const val OUTLET_NAME = "Restaurant name *"
    const val ADDRESS = "Address"
    const val PHONE = "Phone"
    const val GSTIN = "GSTIN (optional)"
    const val FSSAI = "FSSAI licence no."
    const val BILL_FOOTER = "Bill footer (e.g. Thank you, visit again)"
    const val OWNER_ACCOUNT = "Owner login"
    const val OWNER_NAME = "Owner name *"
    /**
     * PIN and NEW_PIN take 4 to 6 digits and pair with PIN_INVALID. The PIN_4 setup below takes
     * exactly 4 and pairs with PIN_4_DIGITS.
     */
    const val PIN = "PIN (4–6 digits) *"
    const val CONFIRM_PIN = "Confirm PIN *"
    const val START = "Start billing"

    // 4-digit PIN setup
    const val SET_PIN_TITLE = "Set your PIN"
    const val SET_PIN_SUB = "4 digits. Keeps billing safe when staff use this computer."
    /**
     * This is exactly 4 digits, unlike the 4 to 6 of PIN and NEW_PIN; keep it paired with
     * PIN_4_DIGITS.
     */
    const val PIN_4 = "PIN (4 digits)"
    const val CONFIRM_PIN_4 = "Confirm PIN"
    const val PIN_4_DIGITS = "PIN must be 4 digits"
    const val GSTIN_INVALID = "GSTIN must be 15 characters like 27ABCDE1234F1Z5"
    const val NAME_REQUIRED = "Name is required"
    const val PIN_INVALID = "PIN must be 4 to 6 digits"
    const val PIN_MISMATCH = "PINs do not match"

    // Login screen
    const val WHO_ARE_YOU = "Who is using the POS?"
    const val ENTER_PIN = "Enter PIN"
    const val WRONG_PIN = "Wrong PIN, try again"
    const val LOGIN = "Login"
    const val BACK = "Back"
    const val LOGOUT = "Logout / switch user"
    const val CLEAR = "Clear"
    const val OK = "OK"
    const val BACKSPACE = "⌫"
    fun loggedInAs(name: String, role: Role) = "$name (${roleName(role)})"

    // Users screen
    const val USERS = "Staff"
    const val ADD_USER = "+ Add staff"
    const val STAFF_NOTE =
        "Owner, Manager and Cashier log in with a PIN. " +
            "Waiters don't log in; you assign them to tables and orders."
    const val ADD_WAITER_TITLE = "Add waiter"
    const val WAITER_FORM_NOTE =
        "Waiters don't need a PIN. Pick them on a table order with the Waiter button."
    const val WAITER_MOBILE = "Mobile number (optional)"
    const val WAITER_COMMENT = "Comment (optional), e.g. morning shift"
    const val MOBILE_10_DIGITS = "Enter a 10 digit mobile number"
    /**
     * Blank phone and note parts are filtered out, so no separator is doubled. "Waiter" and the
     * status are never blank and always appear. With no phone, the note "morning shift" and active
     * set, the result is "Waiter  •  morning shift  •  Active".
     */
    fun waiterLine(phone: String, note: String, active: Boolean) = listOf(
        "Waiter", phone, note, if (active) "Active" else "Inactive",
    ).filter { it.isNotBlank() }.joinToString("  •  ")
    const val ROLE = "Role"
    const val RESET_PIN = "Reset PIN"
    const val NEW_PIN = "New PIN (4–6 digits)"

    // Backup
    const val BACKUP_NOW = "Backup now"
    const val BACKUP = "Backup"
    const val BACKUP_NOTE =
        "A copy of all data is saved every day automatically. " +
            "Copy the backups folder to a pen drive weekly."
    const val SAVED = "Saved"
    const val SAVE_OUTLET = "Save restaurant details"
    const val EDIT_USER = "User"

    // Printing
    const val PRINTERS = "Printers"
    const val KOT_PRINTER = "Kitchen (KOT) printer"
    const val BILL_PRINTER = "Bill printer (counter)"
    const val PRINTER_NONE = "Off"
    const val PRINTER_NETWORK = "LAN / Wi-Fi"
    const val PRINTER_USB = "USB (installed in Windows)"
    const val PRINTER_IP = "Printer IP address"
    const val PORT = "Port"
    const val NO_PRINTERS = "No printers installed on this computer"
    const val PAPER_80 = "80 mm"
    const val PAPER_58 = "58 mm"
    const val CASH_DRAWER = "Open cash drawer"
    const val TEST_PRINT = "Save & test print"
    const val PRINT_DAY_CLOSE = "Print today's day-close"
    const val PRINTED = "Printed"
    const val PRINTER_OFF = "Printer is switched off in Settings"

    // Cloud sync
    const val CLOUD_SYNC = "Owner dashboard (cloud sync)"
    const val CLOUD_SYNC_NOTE =
        "Optional. Sends bills and stock to your online dashboard. " +
            "Billing works without internet; data is sent when it comes back."
    const val SERVER_URL = "Server address (e.g. https://pos.example.com)"
    const val OUTLET_ID = "Outlet ID"
    const val DEVICE_ID = "Device ID"
    const val DEVICE_KEY = "Device key"
    const val SYNC_NOW = "Sync now"
    const val SYNC_NOT_SET = "Cloud sync is not set up yet"
    fun syncOk(rows: Int) = "Synced $rows changes"
    fun syncFailed(reason: String) = "Sync failed ($reason) — will retry automatically"
    fun printFailed(reason: String) = "Printer problem: $reason — check the printer and use Reprint"

    // Toolbar + open-orders panel
    const val OPEN_ORDERS = "Open orders (tap to resume)"
    const val REPRINT_KOT = "Reprint KOT"
    const val MENU_DRAWER = "Open menu"
    const val NEW_ORDER_BUTTON = "New Order"
    const val BILL_NO_SEARCH = "Bill No"
    const val LIVE_VIEW = "Live view"
    const val HOLD_ORDERS = "Hold orders"
    const val DUE_ORDERS = "Due payment"
    const val LOW_STOCK_ALERTS = "Low stock"
    const val HELP = "Help"
    const val HELP_TITLE = "Help & support"
    const val HELP_TEXT = "Call or WhatsApp us for any problem with billing, printer or reports."
    const val SUPPORT_PHONE = "Support: 98000 00000"
    const val NO_HOLD_ORDERS = "No orders on hold"
    const val TABLES_FREE = "Free"
    const val ORDER_NOT_FOUND = "No order with this number"
    fun onHold(no: Long) = "Order #$no on hold"

    // Customers (name + mobile per order) + multi-payment due collection
    const val ADD_CUSTOMER = "Add customer"
    const val CUSTOMER = "Customer"
    const val CUSTOMER_PHONE = "Mobile *"
    const val CUSTOMER_NAME = "Name"
    const val CUSTOMER_NOTE = "Address"
    const val LOCALITY = "Locality"
    const val SAVED_CONTACTS = "Saved contacts"
    const val REMOVE_CUSTOMER = "Remove from order"
    /**
     * Customer mobiles accept 7 to 15 digits, while waiter and cloud mobiles ask for 10
     * (MOBILE_10_DIGITS, CLOUD_PHONE_INVALID). These strings only state the rules and enforce
     * nothing.
     */
    const val PHONE_INVALID = "Enter a mobile number (7 to 15 digits)"
    const val OTHER = "Other"
    const val DUE = "Due"
    const val ALL_OTHER = "All other"
    const val ALL_DUE = "Full due (udhaar)"
    const val DUE_NEEDS_CUSTOMER = "Add the customer (mobile number) to give due"
    const val COLLECT_DUE = "Collect due"
    const val SEARCH_ORDERS = "Search order no / Swiggy-Zomato no / mobile / name (all dates)"
    const val PLATFORM_ORDER_NO = "Swiggy/Zomato order no."
    const val COMMISSION = "Commission"
    const val STATUS = "Status"
    const val PAYMENT = "Payment"
    const val ORDER_TYPE = "Type"
    const val ORDERS = "Orders"
    const val DUE_PENDING = "Due pending"
    const val EXPORT_EXCEL = "Export Excel"
    const val NO_ORDERS = "No orders match these filters"
    const val ORDER_ID = "Order ID"
    const val DATE = "Date"
    const val TIME = "Time"
    const val TABLE = "Table"
    const val MOBILE = "Mobile"
    const val ITEMS_QTY = "Items"
    const val PAID_VIA = "Paid via"
    const val BY = "By"
    const val GST = "GST"
    const val DUE_GIVEN = "Due given"
    const val CANCEL_REASON = "Cancel reason"
    const val OPEN_ORDER = "Open"
    const val ORDER_DETAILS = "Order details"
    const val PAYMENTS = "Payments"
    const val EXCEL_SHEET = "Orders"
    const val YES = "Yes"
    const val NO = "No"

    // Short-code entry + favourites + size-as-add-on
    const val FAVOURITES = "★ Favourites"
    const val FAVOURITE = "Favourite (shows first on billing)"
    const val SHORT_CODE_HINT = "Short code + Enter"
    const val CODE_NOT_FOUND = "No item with this code"
    const val VARIATION = "Size / variation"

    // Customer details
    const val CUSTOMER_DETAILS = "Customer details"
    const val MORE_DETAILS = "Details"
    const val FAVOURITE_SHORT = "Favourite"
    const val CUSTOMER_HISTORY = "History"
    const val EMAIL = "Email"
    const val BIRTH_DATE = "Date of birth (yyyy-mm-dd)"
    const val ANNIVERSARY = "Anniversary (yyyy-mm-dd)"
    const val NO_UPDATES = "Do not send any update"
    const val MARK_FAVOURITE = "Mark as favourite"
    const val CUSTOMER_TAGS = "Customer tags"
    const val ADD_TAG = "Type a tag + Enter (e.g. Friends)"
    const val EMAIL_INVALID = "Email looks wrong"
    const val VISITS = "Visits"
    const val LAST_VISIT = "Last visit"
    const val NO_CUSTOMER_ORDERS = "No orders yet"

    fun minutes(n: Long) = "$n min"
    const val COMPLIMENTARY = "Complimentary"
    const val COMPLIMENTARY_REASON = "Why is it free? (e.g. owner's guest)"
    const val CHARGES = "Charges"
    const val DELIVERY_CHARGE = "Delivery charge (₹)"
    const val CONTAINER_CHARGE = "Packing / container charge (₹)"
    const val TIP = "Tip (₹)"
    const val WAIVE_OFF = "Waive off (₹)"
    const val WAIVE_NOTE = "Taking less than the bill needs a manager PIN"
    const val GATEWAY = "Paid through"
    val GATEWAYS = listOf("GPay", "PhonePe", "Paytm", "Amazon Pay", "BharatPe", "Zomato", "Swiggy")
    const val PAYMENT_NOTE = "Payment note / ref no."
    const val APPROVE_WAIVE = "Waive off part of the bill"
    const val APPROVE_COMPLIMENTARY = "Complimentary order"
    const val APPROVE_PAYMENT_CHANGE = "Change payment mode"
    const val ADD_ITEMS_FIRST = "Add an item first"
    const val DISCOUNT_SCOPE_ALL = "Whole bill"
    const val DISCOUNT_SCOPE_CATEGORY = "Category"
    const val DISCOUNT_SCOPE_ITEM = "Item"
    const val DISCOUNT_REASON = "Reason *"
    const val ADD_MORE = "+ Add more"
    const val MAX_DISCOUNT = "Max discount without manager (%)"
    const val CHANGE_MODE = "Change payment mode"
    const val SETTLED_BY = "Settled by"
    const val FROM_MODE = "From"
    const val TO_MODE = "To"
    const val MOVE_TABLE = "Move table"
    const val NO_FREE_TABLE = "No free table"
    const val CUSTOMER_GSTIN = "Customer GSTIN (B2B bill)"
    const val OPEN_PRICE = "Ask price at billing (MRP / open price)"
    const val ENTER_PRICE = "Enter price"
    // A choice without a single mode is a part payment.
    fun payChoiceName(c: PosState.PayChoice): String = c.mode?.let { paymentModeName(it) } ?: PART
    fun paymentChanged(no: Long) = "Payment mode changed on order #$no"
    fun tableMoved(name: String) = "Order moved to $name"

    // Customers tab + cash flow + day ends
    const val TAB_CUSTOMERS = "Customers"
    const val VISITS_COL = "Visits"
    const val SPENT = "Spent"
    const val LAST_VISIT_COL = "Last visit"
    const val SEARCH_CUSTOMERS = "Search name / mobile / tag"
    fun customerCount(n: Int) = if (n == 1) "1 customer" else "$n customers"
    const val TAB_CASH = "Cash flow"
    const val EXPENSE = "Expense"
    const val WITHDRAWAL = "Withdrawal"
    const val TOPUP = "Cash top-up"
    const val CASH_SALES = "Cash received"
    const val CASH_IN_DRAWER = "Cash that should be in the drawer"
    const val CASH_TODAY = "Today's cash entries"
    const val NO_CASH_ENTRIES = "No expenses, withdrawals or top-ups today"
    const val CLOSE_DAY = "Close day"
    const val COUNTED_CASH = "Cash counted in drawer (₹)"
    const val DAY_CLOSED = "Day closed"
    const val DAY_ALREADY_CLOSED = "Today is already closed"
    const val DAY_END_HISTORY = "Day End History"
    const val NO_DAY_ENDS = "No day closed yet"
    const val EXPORT_XLSX = "Export Excel"
    const val STARTED_BY = "Staff"
    /**
     * Zero counts as extra, so an exact drawer reads "Extra ₹0.00". A shortfall is negated so it
     * shows without a minus: -2500 gives "Short ₹25.00".
     */
    fun cashDifference(paise: Long) =
        if (paise >= 0) "Extra ${rupees(paise)}" else "Short ${rupees(-paise)}"
    /**
     * The when is exhaustive over CashEntryType and reuses the labels defined just above.
     */
    fun cashEntryType(t: com.pos.core.data.CashEntryType) = when (t) {
        com.pos.core.data.CashEntryType.EXPENSE -> EXPENSE
        com.pos.core.data.CashEntryType.WITHDRAWAL -> WITHDRAWAL
        com.pos.core.data.CashEntryType.TOPUP -> TOPUP
    }

    // KOT view (kitchen screen: pending KOTs, elapsed timers)
    const val NEW_KOT = "NEW KOT"
    // Order screen
    const val NO_ITEM_SELECTED = "No Item Selected"
    const val SELECT_FROM_MENU = "Please select an item from the menu on the left"
    const val ITEMS_COL = "ITEMS"
    const val QTY_COL = "QTY."
    const val PRICE_COL_CART = "PRICE"
    const val BILL_SUMMARY = "Bill summary"
    // Settlement
    const val RETURN_TO_CUSTOMER = "Return to customer"
    const val SETTLEMENT_AMOUNT = "Settlement amount (₹)"
    const val CALL_SUPPORT = "Call for Support"
    // Menu import (.xlsx + .csv)
    const val IMPORT_MENU = "Import menu"
    const val IMPORT_TEMPLATE = "Template"
    const val IMPORT = "Import"
    const val CHOOSE_MENU_FILE = "Choose the menu file (Excel .xlsx or .csv)"
    const val IMPORT_NOTE =
        "Items that already exist in the same category get the new price; nothing is duplicated."
    const val IMPORT_SKIPPED = "Rows that will be skipped"
    const val IMPORT_UNUSED = "Columns not used"
    const val TEMPLATE_SHEET = "Menu"
    fun importSummary(categories: Int, items: Int, sizes: Int) =
        "$categories categories, $items items, $sizes sizes"
    fun importMissing(cols: String) =
        "Could not find these columns: $cols. Rename them in the file " +
            "(e.g. 'Item Name', 'Price') and try again."
    fun importTitle(file: String) = "Import menu — $file"
    fun imported(cats: Int, created: Int, updated: Int, sizes: Int) =
        "Imported: $cats new categories, $created new items, $updated updated, $sizes sizes"
    fun skippedRow(line: Int, why: String) = "Row $line: $why"

    // Special prices per customer (khaata pricing)
    const val SPECIAL_PRICES = "Special prices for this customer"
    const val SPECIAL_PRICE = "Their price (₹)"
    const val ADD_PRICE = "Add"
    const val NO_SPECIAL_PRICES = "Pays menu prices"
    fun menuToSpecial(menu: Long, special: Long) =
        "${rupees(menu)} → ${rupees(special)}"

    // GST for all items
    const val GST_ALL_ITEMS = "GST for all items"
    fun gstAllConfirm(rate: String) =
        "Set GST $rate on every menu item? Items added to bills from now on use it."

    // Ledger (khaata: orders on credit, advances, payments, receipts)
    const val STATEMENT = "Statement"
    const val BILLED = "Billed"
    const val PAID = "Paid"
    const val COLLECT_ALL_DUE = "Collect all due"
    fun allDueCollected(paise: Long) = "${rupees(paise)} due collected"

    // GST mode
    const val GST_MODE = "GST on bills"
    const val GST_MODE_NOTE = "Applies to items added from now on."
    /**
     * The when is exhaustive over GstMode. The texts describe each mode to the user, so keep them
     * in step with how the mode is applied.
     */
    fun gstModeName(m: com.pos.core.data.GstMode) = when (m) {
        com.pos.core.data.GstMode.PER_ITEM -> "GST extra on menu price (5% added on the bill)"
        com.pos.core.data.GstMode.INCLUSIVE -> "Menu prices include GST (customer pays the menu price)"
        com.pos.core.data.GstMode.NONE -> "No GST (not registered / composition)"
    }
    fun gstExtra(base: Long, tax: Long) = "${rupees(base)} + GST ${rupees(tax)}"
    fun gstIncluded(tax: Long) = "incl. GST ${rupees(tax)}"

    // Filters bar
    const val DATE_RANGE = "Pick dates"
    const val SELECT = "Select"
    const val LAST_MONTH = "Last month"
    /**
     * No count is shown while no filter is set.
     */
    fun filtersLabel(n: Int) = if (n == 0) "Filters" else "Filters ($n)"
    const val FILTERS = "Filters"
    const val CLEAR_FILTERS = "Clear filters"
    const val DONE = "Done"

    // Cloud backup + guided first-run setup
    const val SETUP_TITLE = "Get your counter ready"
    const val SETUP_SUB = "A few steps and you are billing. Each one ticks itself when done."
    const val SETUP_HIDE = "Hide"
    fun setupProgress(done: Int, total: Int) = "$done of $total done"
    const val SETUP_MENU = "Add your menu"
    const val SETUP_MENU_NOTE = "Import your Excel menu (Petpooja export works) or add items one by one."
    const val SETUP_SEATING = "Tables & floors"
    const val SETUP_SEATING_NOTE = "Add tables floor by floor, or choose counter only (Pick Up / Delivery)."
    const val SETUP_PRINTER = "Connect your printer"
    const val SETUP_PRINTER_NOTE = "Thermal printer for bills and KOT (USB or network)."
    const val SETUP_STAFF = "Add staff (optional)"
    const val SETUP_STAFF_NOTE = "Cashier or manager with their own PIN. Skip if you bill yourself."
    const val SETUP_FIRST_BILL = "Make your first bill"
    const val SETUP_FIRST_BILL_NOTE = "Pick Up → tap items → Settle & Save."
    const val SETUP_GO_MENU = "Open menu"
    const val SETUP_ADD_TABLES = "Add tables"
    const val SETUP_COUNTER_ONLY = "Counter only"
    const val SETUP_GO_PRINTER = "Printer settings"
    const val SETUP_GO_STAFF = "Add staff"
    const val SETUP_SKIP = "Skip"
    const val SETUP_GO_BILL = "Start billing"
    // PIN first-run experience
    const val PIN_EXPLAIN =
        "Your PIN keeps billing safe when staff use this computer. " +
            "You will need it for cancels, discounts and settings."
    const val PIN_ON_START = "Ask for PIN when the app opens"
    const val PIN_ON_START_NOTE =
        "Off: the app opens straight into billing as you. " +
            "Turn on if others use this computer."
    const val PIN_ON_START_STAFF =
        "Always on, because staff use this computer. Each person logs in with their own PIN."
    const val LOGIN_AND_PIN = "Login & PIN"
    const val SIGN_OUT_TITLE = "Log out of outlet"
    const val SIGN_OUT_NOTE =
        "This computer leaves the outlet account and shows Login / Register. " +
            "Your data stays on this computer and in the cloud backup; log in again any time."
    const val SIGN_IN_OTHER = "Log in / Register an outlet account"
    const val SIGN_IN_OTHER_NOTE =
        "Shows the Login / Register screen. Logging in to an account with a backup " +
            "replaces this computer's data with that account's data (the old file is kept as a copy)."
    const val CONTINUE = "Continue"
    fun signOutOutlet(outlet: String, refId: String) = "Log out of $outlet ($refId)"
    /**
     * Together with BRAND_BABA this spells APP_TITLE, so a rename must change both halves as well.
     */
    const val BRAND_TABLE = "Table"
    const val BRAND_BABA = "Baba"
    const val AUTH_TAGLINE = "Billing for chai shops, cafes and restaurants"
    const val AUTH_HEADLINE = "Billing that keeps up with your rush"
    const val AUTH_POINT_FAST = "Bill and KOT in 3 clicks"
    const val AUTH_POINT_OFFLINE = "Works without internet"
    const val AUTH_POINT_BACKUP = "Cloud backup: log in on any PC, get everything back"
    const val AUTH_POINT_ONLINE = "Swiggy / Zomato orders with commission reports"
    const val AUTH_SUPPORT_LINE = "Help on call / WhatsApp: +91 98000 00000"
    const val AUTH_LOGIN_TITLE = "Welcome back"
    const val AUTH_LOGIN_SUB = "Log in to your outlet. Your menu, bills and customers come back on this computer."
    const val AUTH_REGISTER_TITLE = "Create your outlet account"
    const val AUTH_REGISTER_SUB = "15-day free trial  •  Works without internet  •  Cloud backup"
    const val AUTH_FORGOT = "Forgot password? Call / WhatsApp +91 98000 00000"
    const val AUTH_NEW_HERE = "New to TableBaba?"
    const val AUTH_HAVE_ACCOUNT = "Already registered?"
    const val AUTH_CONFIRM_SHORT = "Confirm"
    const val AUTH_SHOW = "Show password"
    const val AUTH_HIDE = "Hide password"
    const val AUTH_FOOTER = "© 2026 TableBaba  •  pos-vendor.example  •  Help: +91 98000 00000"
    const val CLOUD_WELCOME = "Welcome to TableBaba"
    const val CLOUD_WELCOME_NOTE =
        "Billing works even without internet. Your data is backed up to your " +
            "TableBaba account, so a new computer gets everything back with one login."
    const val CLOUD_REGISTER = "Register outlet"
    const val CLOUD_LOGIN = "Login"
    const val CLOUD_LOGIN_ID = "Email, mobile or Ref ID"
    const val CLOUD_PASSWORD = "Password"
    const val CLOUD_PASSWORD_CONFIRM = "Confirm password"
    const val CLOUD_EMAIL = "Email"
    const val CLOUD_CITY = "City"
    const val CLOUD_MOBILE = "Mobile number"
    const val CLOUD_CREATE = "Create account"
    const val CLOUD_TRY_DEMO = "Try demo (offline)"
    const val CLOUD_TRY_DEMO_NOTE = "Sample chai shop with menu and orders. No account needed."
    const val CLOUD_CONTINUE_OFFLINE = "Continue without account"
    const val CLOUD_PLEASE_WAIT = "Please wait…"
    const val CLOUD_RESTORING = "Restoring your data…"
    const val CLOUD_RESTORING_NOTE =
        "Downloading your menu, customers, stock and bills from your TableBaba account. " +
            "Keep the internet on."
    const val CLOUD_RESTORED = "Your data is back. Log in with your PIN."
    const val CLOUD_REQUIRED = "Required"
    const val CLOUD_PHONE_INVALID = "Enter a 10-digit mobile number"
    const val CLOUD_EMAIL_INVALID = "Enter a valid email"
    const val CLOUD_PASSWORD_SHORT = "At least 6 characters"
    const val CLOUD_PASSWORD_MISMATCH = "Passwords do not match"
    const val CLOUD_NO_INTERNET = "No internet. Check the connection and try again."
    const val CLOUD_BAD_CREDENTIALS = "Wrong login or password."
    const val CLOUD_DISABLED = "This account is disabled. Contact TableBaba support."
    const val CLOUD_ALREADY_REGISTERED = "This mobile or email already has an account. Use Login instead."
    const val CLOUD_INVALID_DEVICE = "This computer was logged out. Log in again."
    const val CLOUD_NO_BACKUP = "No backup found for this account yet."
    const val CLOUD_SERVER_ERROR = "TableBaba server problem. Try again in a few minutes."
    const val CLOUD_SECTION = "TableBaba account"
    const val CLOUD_NOT_CONNECTED = "Not connected. Data is only on this computer."
    const val CLOUD_CONNECT = "Connect account"
    const val CLOUD_BACKUP_NOW = "Back up now"
    const val CLOUD_LOGOUT = "Logout from cloud"
    const val CLOUD_LOGOUT_CONFIRM =
        "This computer stops backing up to your TableBaba account. " +
            "Bills and data stay on this computer."
    const val CLOUD_LOGGED_OUT = "Logged out from TableBaba cloud. Data stays on this computer."
    const val CLOUD_BACKED_UP = "Backed up to your TableBaba account"
    const val CLOUD_NEVER = "never"
    fun cloudRefId(ref: String) = "Ref ID: $ref"
    fun cloudOutlet(name: String) = "Outlet: $name"
    fun cloudLastBackup(at: String) = "Last cloud backup: $at"
    const val CLOUD_DISABLED_TITLE = "Account disabled"
    const val CLOUD_DISABLED_NOTE =
        "Billing is paused for this outlet. Contact TableBaba support to activate it again."
    const val CLOUD_CHECK_AGAIN = "Check again"
    const val CLOUD_CONNECT_NOTE =
        "Logging in here keeps the data on this computer and starts backing it up."
    /**
     * INVALID_INPUT shows the server's own message when one came back, and the generic server
     * error when it did not. Every other error maps to a fixed text. There is no else, so a new
     * CloudError value must be mapped here.
     */
    fun cloudError(e: com.pos.core.cloud.CloudError, serverText: String?): String = when (e) {
        com.pos.core.cloud.CloudError.NO_INTERNET -> CLOUD_NO_INTERNET
        com.pos.core.cloud.CloudError.BAD_CREDENTIALS -> CLOUD_BAD_CREDENTIALS
        com.pos.core.cloud.CloudError.DISABLED -> CLOUD_DISABLED
        com.pos.core.cloud.CloudError.ALREADY_REGISTERED -> CLOUD_ALREADY_REGISTERED
        com.pos.core.cloud.CloudError.INVALID_INPUT -> serverText ?: CLOUD_SERVER_ERROR
        com.pos.core.cloud.CloudError.INVALID_DEVICE -> CLOUD_INVALID_DEVICE
        com.pos.core.cloud.CloudError.NO_BACKUP -> CLOUD_NO_BACKUP
        com.pos.core.cloud.CloudError.SERVER -> CLOUD_SERVER_ERROR
        com.pos.core.cloud.CloudError.QR_NOT_ALLOWED -> QR_NOT_ALLOWED
    }

    // QR self-ordering: guests order from their own phone at the table; the order
    // arrives in the cashier's live view and is released to the kitchen on accept.
    const val QR_ORDERS = "QR orders"
    const val QR_SETUP = "QR ordering"
    const val QR_SETUP_TITLE = "Order from the phone (QR)"
    const val QR_SETUP_NOTE =
        "Every table gets its own QR code. Guests scan it, see your menu and order; " +
            "the order appears here on that table. The outside QR is for guests in a car " +
            "or standing outside."
    const val QR_SWITCH = "Guests can order by scanning the QR"
    const val QR_SWITCH_NOTE = "Turn off any time; the QR codes stay the same."
    const val QR_NEEDS_ACCOUNT =
        "Log in to your TableBaba account first (Settings), then turn on QR ordering."
    const val QR_ON = "QR ordering is on. Print the QR codes and put them on the tables."
    const val QR_OFF = "QR ordering is off. Guests see “order with the staff”."
    const val QR_WAITING_LINKS = "Getting your QR codes… (needs internet)"
    const val QR_SAVE = "Download all QR"
    const val QR_DOWNLOAD = "Download QR"
    const val QR_OPEN_ORDER = "Outside / car"
    const val QR_OPEN_ROW_NOTE = "Guest gives car number, colour or where they are"
    const val QR_CARD_SCAN = "Scan to see the menu & order"
    const val QR_CARD_FOOTER = "Powered by TableBaba"
    const val QR_FOLDER = "TableBaba QR codes"
    const val QR_NEW_TITLE = "New orders from QR"
    const val QR_ACCEPT = "Accept & send KOT"
    const val QR_REJECT = "Reject"
    const val QR_REJECT_TITLE = "Reject this order?"
    const val QR_REJECT_NOTE = "The guest sees this reason on their phone."
    const val QR_REJECT_REASON = "Reason"
    val QR_REJECT_REASONS = listOf(
        "Item not available", "Kitchen is closed", "Too busy right now", "Please order at the counter",
    )
    const val QR_CODES_TAB = "QR codes"
    const val QR_GUESTS_EMPTY = "No one has ordered by QR yet."
    const val QR_NEW_GUEST = "New"
    const val QR_FIRST_ORDER = "First order"
    const val QR_NOT_ALLOWED = "QR ordering is not active for your account. Call TableBaba to activate it."
    const val QR_BADGE = "QR"
    fun qrGuestsTab(n: Int) = "QR customers ($n)"
    /**
     * n is a Long, so it is compared with 1L. Only exactly one takes the singular, so 0 reads "0
     * QR orders".
     */
    fun qrOrderCount(n: Long) = if (n == 1L) "1 QR order" else "$n QR orders"
    fun newSelfOrders(n: Int) =
        if (n == 1) "New order from QR" else "$n new orders from QR"
    fun selfOrderAccepted(place: String) = "QR order accepted · $place · KOT sent"
    fun selfOrderRejected(place: String) = "QR order rejected · $place"
    /**
     * Names are joined with ", ". An empty list leaves the sentence ending right after the colon.
     */
    fun selfOrderSkipped(names: List<String>) =
        "QR order accepted, but these are no longer on the menu: ${names.joinToString(", ")}"
    fun qrSaved(n: Int, folder: String) = "$n QR codes saved in $folder"
    fun qrDownloaded(title: String, path: String) = "$title QR saved: $path"

    /**
     * With a blank phone only the name shows.
     */
    fun guestLine(name: String, phone: String) =
        if (phone.isBlank()) name else "$name · $phone"

    fun qtyTimes(qty: Long, name: String) = "$qty × $name"

    // Due payments
    const val DUE_PAYMENTS_TITLE = "Due payments"
    const val NO_DUE = "No one owes you money right now."
    const val NO_DUE_CUSTOMER = "Nothing due from this customer."
    fun dueSince(phone: String, since: String) = "$phone · due since $since"
    /**
     * The amount is exact to the paisa. "customer" is singular only when people is 1.
     */
    fun totalDue(paise: Long, people: Int) =
        "Total due: ${rupees(paise)} from $people ${if (people == 1) "customer" else "customers"}"

    // Khata page
    const val DUE_TAB = "Due & payment"
    const val KHATA = "Khata"
    const val UDHAAR = "Udhaar"
    const val UDHAAR_TOTAL = "Total udhaar"
    const val RECEIVED = "Received"
    const val DUE_NOW = "Due now"
    const val ADVANCE = "Advance"
    const val BALANCE = "Balance"
    const val DETAILS = "Details"
    const val SELECT_ALL = "Select all"
    const val RECEIVE_PAYMENT = "Receive payment"
    const val TAKE_ADVANCE = "Take advance"
    fun advanceWithUs(paise: Long) = "Advance ${rupees(paise)}"
    fun oldDue(paise: Long) = "Old due ${rupees(paise)}"
    fun advanceTitle(name: String) = "Take advance · $name"
    fun advanceHintDue(duePaise: Long) =
        "Old due ${rupees(duePaise)} is cleared first; the rest is kept as advance."
    fun khataTitle(name: String) = "$name · Khata"
    fun noDueWithAdvance(paise: Long) = "Nothing due. ${rupees(paise)} advance is with you."
    /**
     * A positive balance is money the customer owes, and a negative balance is advance held for
     * them. The advance is shown without its minus, so -5000 gives "₹50.00 adv.". Zero reads
     * "Settled".
     */
    fun balanceLabel(paise: Long) = when {
        paise > 0 -> "${rupees(paise)} due"
        paise < 0 -> "${rupees(-paise)} adv."
        else -> "Settled"
    }
    const val ALL_CLEAR = "Everything will be paid."
    fun promised(day: String) = "Will pay $day"
    fun promiseDue(day: String) = "Promised $day · follow up"
    fun promisedOn(day: String) = "Promised to pay on $day"
    fun receiveButton(paise: Long) = "Receive ${rupees(paise)}"
    const val PAY_REST_ON = "When will they pay the rest? (optional)"
    const val PROMISE_DATE = "Pay-by date"
    /**
     * This hint is day-first, unlike FROM, TO, BIRTH_DATE and ANNIVERSARY, which are year-first.
     */
    const val DATE_HINT = "dd-mm-yyyy"
    const val NOTE_OPTIONAL = "Note (optional)"
    const val NO_KHATA = "No udhaar or payments yet."
    const val NOTIFICATIONS = "Notifications"
    const val NO_NOTIFICATIONS =
        "All caught up. Payment reminders, birthdays and low stock show here."

    // Notifications
    const val PROMISED_TODAY = "Promised to pay today"
    const val OPEN_INVENTORY = "Open inventory"
    fun paymentDueNotice(name: String, paise: Long) = "$name · ${rupees(paise)} due"
    fun birthdayNotice(name: String) = "$name's birthday today"
    fun anniversaryNotice(name: String) = "$name's anniversary today"
    fun lowStockNotice(n: Int) = if (n == 1) "1 item is low on stock" else "$n items are low on stock"
    const val FILTER_CUSTOMER = "Customer"
    const val FILTER_CUSTOMER_HINT = "Customer: type name or mobile"
    const val ANY_CUSTOMER = "All customers"
    /**
     * null stands for no customer filter and shows ANY_CUSTOMER.
     */
    fun customerFilterLabel(name: String?) = name ?: ANY_CUSTOMER
    const val CLEAR_SELECTION = "Clear"
    const val COLLECT_PAYMENT = "Collect payment"
    const val ONE_CUSTOMER_ONLY = "Pick orders of one customer to collect together"
    const val OPEN_KHATA = "Khata ›"
    const val ADD_PHOTO = "Add photo"
    const val CHANGE_PHOTO = "Change photo"
    const val NO_PHOTO = "No photo"
    const val CHOOSE_PHOTO = "Choose a photo of the item"
    const val NOT_A_PICTURE = "That file is not a photo. Pick a JPG or PNG picture."
    const val ADVANCE_HINT = "Advance is used on their next udhaar order by itself."
    /**
     * The received amount always comes first; the other parts appear only when they apply. 50000
     * received with 20000 still due and no advance or promise gives "₹500.00 received · ₹200.00
     * still due".
     */
    fun receiptDone(paise: Long, duePaise: Long, advancePaise: Long, promise: java.time.LocalDate?): String {
        val parts = mutableListOf("${rupees(paise)} received")
        if (duePaise > 0) parts.add("${rupees(duePaise)} still due")
        if (advancePaise > 0) parts.add("${rupees(advancePaise)} kept as advance")
        if (promise != null) parts.add("reminder on ${dayLabel(promise)}")
        return parts.joinToString(" · ")
    }
    fun reminderOn(day: String) = "You will get a reminder on $day"
    fun inDays(days: Long) = "In $days days"
    fun receiveTitle(name: String) = "Receive payment · $name"
    fun selectedOrders(n: Int) = if (n == 1) "1 order selected" else "$n orders selected"
    fun dueOnChosen(paise: Long) = "Due on the chosen orders: ${rupees(paise)}"
    fun keptAsAdvance(paise: Long) = "${rupees(paise)} extra will be kept as advance"
    fun stillDueAfter(paise: Long) = "${rupees(paise)} will still be due"
    /**
     * With a blank name only the phone shows, and there is no dangling separator.
     */
    fun customerLabel(name: String, phone: String): String =
        if (name.isBlank()) phone else "$name • $phone"

    // Due collection + KOT reprint
    fun collectDueTitle(no: Long, duePaise: Long) =
        "Collect due — Order #$no (${rupees(duePaise)} due)"

    fun dueCollected(no: Long, paise: Long) = "${rupees(paise)} due collected on order #$no"
    fun kotReprintSent(billNo: Long) = "KOT reprint sent for bill #$billNo"
    const val MM_SS = "MM:SS"
    fun elapsed(ms: Long): String {
        // Integer division drops any partial second. A negative span is clamped to 0 and shows
        // "00:00".
        val total = (ms / 1000).coerceAtLeast(0)
        // Minutes do not roll over into hours, so 3,725,000 ms gives "62:05". %02d only pads to
        // two digits; a larger count simply widens. The formatting uses the default locale.
        return "%02d:%02d".format(total / 60, total % 60)
    }
    fun kotHeader(no: Long, time: String) = "KOT - $no   Time - $time"

    // Printed bill
    const val HOLD = "Hold"
    fun billPrinted(no: Long) = "Bill printed for order #$no"

    // Bill summary panel
    fun biller(name: String) = "$name (biller)"

    // Customer suggestions
    fun suggestion(phone: String, name: String, address: String): String =
        listOf(phone, name, address).filter { it.isNotBlank() }.joinToString(" - ")

    fun noteLine(note: String) = "[Note] $note"

    // Settings: configuration, day end and about
    fun refId(id: String) = "Ref ID : $id"
    fun version(v: String) = "Version : $v"
    fun billerName(name: String) = "Biller Name : $name"
    fun updateStatus(v: String) =
        "You are on version $v. When a new version is ready, we will send you the installer."
    fun dayEndTitle(date: String) = "Day End — $date"
    /**
     * The total is in paise and goes through rupees(), so it always carries two decimals.
     */
    fun settleFor(table: String, totalPaise: Long) =
        "Settle & Save for – $table [${rupees(totalPaise)}]"

    /**
     * A null table leaves an empty slot between two spaces, giving "#12  ₹250.00".
     */
    fun openOrder(billNo: Long, table: String?, totalPaise: Long): String =
        "#$billNo ${table ?: ""} ${rupees(totalPaise)}"

    fun orderCount(n: Int): String = if (n == 1) "1 order" else "$n orders"

    /**
     * The when is exhaustive over ReportId, so a report added without a title here fails to
     * compile.
     */
    fun reportTitle(id: ReportId): String = when (id) {
        ReportId.SUMMARY -> "Summary"
        ReportId.ITEM_SALES -> "Item-wise sales"
        ReportId.CATEGORY_SALES -> "Category-wise sales"
        ReportId.PAYMENT_MODES -> "Payment modes"
        ReportId.ORDER_TYPES -> "Order types"
        ReportId.HOURLY_SALES -> "Hourly sales"
        ReportId.DAY_WISE_SALES -> "Day-wise sales"
        ReportId.TABLE_SALES -> "Table-wise sales"
        ReportId.CASHIER_SALES -> "Cashier-wise sales"
        ReportId.WAITER_SALES -> "Waiter-wise sales"
        ReportId.TIPS -> "Tips"
        ReportId.GST -> "GST by rate"
        ReportId.DISCOUNTS -> "Discounts"
        ReportId.CANCELLED_BILLS -> "Cancelled bills"
        ReportId.VOID_ITEMS -> "Voided items"
        ReportId.KOTS -> "KOT register"
        ReportId.TOP_ITEMS -> "Top 10 items"
        ReportId.STOCK -> "Stock movement"
        ReportId.LOW_STOCK -> "Low stock"
        ReportId.PURCHASES -> "Purchases"
        ReportId.WASTAGE -> "Wastage"
        ReportId.AUDIT_LOG -> "Audit log"
        ReportId.CHANNEL_SALES -> "Channel sales (Swiggy / Zomato)"
    }

    /**
     * The when is exhaustive over ColumnKey, so every new column needs a header here.
     */
    fun columnTitle(key: ColumnKey): String = when (key) {
        ColumnKey.METRIC -> "Metric"
        ColumnKey.VALUE -> "Value"
        ColumnKey.ITEM -> "Item"
        ColumnKey.CATEGORY -> "Category"
        ColumnKey.QTY -> "Qty"
        ColumnKey.AMOUNT -> "Amount"
        ColumnKey.BILLS -> "Bills"
        ColumnKey.MODE -> "Mode"
        ColumnKey.ORDER_TYPE -> "Order type"
        ColumnKey.HOUR -> "Hour"
        ColumnKey.DATE -> "Date"
        ColumnKey.TABLE -> "Table"
        ColumnKey.USER -> "User"
        ColumnKey.TAX_RATE -> "GST rate"
        ColumnKey.TAXABLE -> "Taxable"
        ColumnKey.CGST -> "CGST"
        ColumnKey.SGST -> "SGST"
        ColumnKey.TAX -> "Total tax"
        ColumnKey.BILL_NO -> "Bill no."
        ColumnKey.TIME -> "Time"
        ColumnKey.REASON -> "Reason"
        ColumnKey.KOT_NO -> "KOT no."
        ColumnKey.UNIT -> "Unit"
        ColumnKey.OPENING -> "Opening"
        ColumnKey.INWARD -> "In"
        ColumnKey.CONSUMED -> "Used"
        ColumnKey.WASTAGE -> "Wastage"
        ColumnKey.ADJUSTMENT -> "Adjust"
        ColumnKey.CLOSING -> "Closing"
        ColumnKey.LOW_LEVEL -> "Low level"
        ColumnKey.NOTE -> "Note"
        ColumnKey.ACTION -> "Action"
        ColumnKey.DETAIL -> "Detail"
        ColumnKey.DISCOUNT -> "Discount"
        ColumnKey.TOTAL -> "Total"
        ColumnKey.STATUS -> "Status"
        ColumnKey.WAITER -> "Waiter"
        ColumnKey.COVERS -> "Guests"
        ColumnKey.COMMISSION -> "Commission"
        ColumnKey.NET -> "Net"
    }

    /**
     * The when is exhaustive over Metric, so every new metric needs a title here.
     */
    fun metricTitle(m: Metric): String = when (m) {
        Metric.BILLS -> "Paid bills"
        Metric.GROSS_SALES -> "Gross sales"
        Metric.DISCOUNT -> "Discount"
        Metric.TAXABLE -> "Taxable value"
        Metric.TAX -> "GST collected"
        Metric.ROUND_OFF -> "Round off"
        Metric.NET_SALES -> "Net sales"
        Metric.AVG_BILL -> "Average bill"
        Metric.CANCELLED_BILLS -> "Cancelled bills"
        Metric.CANCELLED_AMOUNT -> "Cancelled amount"
        Metric.GUESTS -> "Guests (covers)"
        Metric.CHARGES -> "Delivery & packing charges"
        Metric.TIPS -> "Tips"
        Metric.WAIVED -> "Waived off"
        Metric.COMPLIMENTARY -> "Complimentary orders"
    }

    /**
     * The labels match CASH, UPI, CARD, OTHER, DUE, PAID_ONLINE and ADVANCE_USED above. The when
     * is exhaustive, so a new PaymentMode needs a name here.
     */
    fun paymentModeName(mode: PaymentMode): String = when (mode) {
        PaymentMode.CASH -> "Cash"
        PaymentMode.UPI -> "UPI"
        PaymentMode.CARD -> "Card"
        PaymentMode.OTHER -> "Other"
        PaymentMode.DUE -> "Due"
        PaymentMode.ONLINE -> "Paid online"
        PaymentMode.ADVANCE -> "Advance"
    }
    /**
     * The keys are stored order-type names. The labels repeat DINE_IN, TAKEAWAY, DELIVERY, SWIGGY
     * and ZOMATO above, so change them together. An unknown type is shown as-is instead of
     * failing.
     */
    fun orderTypeName(type: String): String = when (type) {
        "DINE_IN" -> "Dine-in"
        "TAKEAWAY" -> "Pick Up"
        "DELIVERY" -> "Delivery"
        "SWIGGY" -> "Swiggy"
        "ZOMATO" -> "Zomato"
        else -> type
    }

    /** "Swiggy #175320": the aggregator's own id when present, else the type name. */
    fun orderLabel(type: String, aggregatorOrderId: String): String =
        if (aggregatorOrderId.isBlank()) orderTypeName(type) else "${orderTypeName(type)} #$aggregatorOrderId"

    /**
     * These are the same labels as orderStatusName below, keyed by string instead of OrderStatus;
     * keep the two in step. An unknown status passes through unchanged.
     */
    fun statusName(status: String): String = when (status) {
        "OPEN" -> "Open"
        "PAID" -> "Paid"
        "DUE" -> "Due"
        "CANCELLED" -> "Cancelled"
        else -> status
    }
    fun roleName(role: Role): String = when (role) {
        Role.OWNER -> "Owner"
        Role.MANAGER -> "Manager"
        Role.CASHIER -> "Cashier"
    }

    /**
     * Adding 50 before the integer division rounds positive amounts to the nearest rupee, with
     * halves going up. 12349 paise gives "₹123" and 12350 gives "₹124". No paise are shown.
     */
    fun rupeesShort(paise: Long): String = "₹" + indianGroup((paise + 50) / 100) // no paise

    /**
     * This uses the same thousandths as qtyNumber, so qty(1500, "kg") gives "1.5 kg".
     */
    fun qty(milli: Long, unit: String): String = "${qtyNumber(milli)} $unit"

    /** Plain number for the quantity column. */
    fun qtyNumber(milli: Long): String {
        // Quantities are held in thousandths of a unit. 1500 gives "1.5", 250 gives "0.25", 5
        // gives "0.005" and 1234500 gives "12,34,5.5"? No: 1234500 gives "1,234.5", since only the
        // whole part 1234 is grouped.
        val v = abs(milli)
        val whole = v / 1000
        // Padding to three places before trimming keeps the leading zeros of the fraction, so 5
        // becomes "005" and 50 becomes "05". Trimming the trailing zeros drops the fraction
        // entirely for whole numbers, so 2000 gives "2", not "2.000".
        val frac = (v % 1000).toString().padStart(3, '0').trimEnd('0')
        // The sign comes from the original value, not the whole part, so -500 still prints "-0.5"
        // even though its whole part is 0.
        val sign = if (milli < 0) "-" else ""
        return sign + indianGroup(whole) + if (frac.isEmpty()) "" else ".$frac"
    }

    /**
     * Amounts are whole paise, and the result always has exactly two decimals. -12345 gives
     * "-₹123.45", 5 gives "₹0.05" and 1234567 gives "₹12,345.67".
     */
    fun rupees(paise: Long): String {
        val v = abs(paise)
        val rupees = v / 100
        // Padding keeps single-digit paise at two places, so 105 paise reads "₹1.05" and not
        // "₹1.5".
        val p = (v % 100).toString().padStart(2, '0')
        // The minus sign goes before the rupee symbol, and indianGroup only ever receives the
        // non-negative rupee part.
        return (if (paise < 0) "-₹" else "₹") + indianGroup(rupees) + "." + p
    }

    /**
     * This groups digits only and adds no decimals: 1234567 gives "12,34,567".
     */
    fun count(n: Long): String = indianGroup(n)

    /**
     * bp is hundredths of a percent, and valueOf(bp, 2) moves the point two places. 500 gives
     * "5%", 250 gives "2.5%" and 1850 gives "18.5%". stripTrailingZeros on its own turns 1000 into
     * 1E+1; toPlainString writes it as "10".
     */
    fun percentBp(bp: Long): String =
        BigDecimal.valueOf(bp, 2).stripTrailingZeros().toPlainString() + "%"

    fun excelSaved(path: String) = "Excel saved on Desktop: $path"
    /**
     * This is the enum counterpart of statusName. It has no else, so a new OrderStatus must be
     * named here.
     */
    fun orderStatusName(status: com.pos.core.data.OrderStatus) = when (status) {
        com.pos.core.data.OrderStatus.OPEN -> "Open"
        com.pos.core.data.OrderStatus.PAID -> "Paid"
        com.pos.core.data.OrderStatus.DUE -> "Due"
        com.pos.core.data.OrderStatus.CANCELLED -> "Cancelled"
    }

    fun sortLabel(sort: Long) = "#$sort"
    fun gstChip(bp: Long) = percentBp(bp) // basis points: 500 -> "5%"

    /**
     * This uses the rounded whole-rupee form, so 12350 paise shows as "Due ₹124".
     */
    fun dueBadge(paise: Long) = "Due ${rupeesShort(paise)}"

    // Whole-customer khaata settlement
    fun ordersList(nos: List<Long>) = nos.joinToString(", ") { "#$it" }

    /**
     * This when has no else, so a new LedgerKind will not compile until it gets a title here.
     */
    fun ledgerTitle(e: LedgerEntry): String = when (e.kind) {
        LedgerKind.UDHAAR -> "Order ${ordersList(e.billNos)} on udhaar"
        // When there is no mode, the title ends at the separator, giving "Received · ". COLLECTED
        // behaves the same way.
        LedgerKind.RECEIVED -> "Received · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        LedgerKind.COLLECTED ->
            "Collected for ${ordersList(e.billNos)} · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        // The note of an advance-used entry holds the amount in paise.
        LedgerKind.ADVANCE_USED ->
            "Advance ${rupees(e.note.toLongOrNull() ?: 0L)} used on ${ordersList(e.billNos)}"
    }

    /**
     * Each part is dropped when it does not apply, so the result can be an empty string. Paid bill
     * numbers and the note appear only for RECEIVED entries; an advance kept appears for any kind.
     * A RECEIVED entry for bills 12 and 15 with 5000 paise kept gives "Paid #12, #15 · ₹50.00 kept
     * as advance".
     */
    fun ledgerDetail(e: LedgerEntry): String = listOfNotNull(
        e.billNos.takeIf { e.kind == LedgerKind.RECEIVED && it.isNotEmpty() }?.let { "Paid ${ordersList(it)}" },
        e.advanceKeptPaise.takeIf { it > 0 }?.let { "${rupees(it)} kept as advance" },
        e.note.takeIf { e.kind == LedgerKind.RECEIVED && it.isNotBlank() },
    ).joinToString(" · ")

    /** Indian digit grouping: 12,34,567 */
    fun indianGroup(n: Long): String {
        // The sign is taken off first and put back at the end, so the grouping only ever sees
        // digits. Up to three digits need no comma: 999 gives "999" and -42 gives "-42".
        val neg = n < 0
        val s = abs(n).toString()
        if (s.length <= 3) return (if (neg) "-" else "") + s
        // The last three digits form one group, and everything before them is grouped in twos. For
        // 1234567 the tail is "567" and the head is "1234".
        val tail = s.takeLast(3)
        val head = s.dropLast(3)
        // Reversing, chunking by two and reversing back groups the head from the right, so any odd
        // leftover digit lands at the front. "1234" becomes "12,34" and "12345" becomes "1,23,45".
        // With the tail added, 1234567 gives "12,34,567".
        val parts = head.reversed().chunked(2).joinToString(",").reversed()
        return (if (neg) "-" else "") + parts + "," + tail
    }
}
