/*
 * Holds the text the desktop screens show, plus small formatters that turn stored integers into
 * display strings. Text comes in two kinds. Const vals are fixed English at compile time. Get()
 * properties and functions that call hi read Lang.hindi on every call, so they follow a language
 * switch the next time a screen reads them. Money arrives as paise, quantities as thousandths of a
 * unit (milli) and rates as basis points; rupees, qty and percentBp convert them, all grouping
 * digits through indianGroup. The enum-to-label functions use when without else, so a new enum
 * constant will not compile until it gets a label.
 */
package com.pos.desktop

import com.pos.core.data.Audience
import com.pos.core.data.CashEntryType
import com.pos.core.data.ColumnKey
import com.pos.core.data.GstMode
import com.pos.core.data.LedgerEntry
import com.pos.core.data.LedgerKind
import com.pos.core.data.Metric
import com.pos.core.data.OrderStatus
import com.pos.core.data.PaymentMode
import com.pos.core.data.ReportId
import com.pos.core.data.Role
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.math.abs

/** English/Hindi picker for labels. */
internal fun hi(en: String, hindi: String): String = if (Lang.hindi) hindi else en

/** All user-facing copy. */
object Strings {
    // All text shown to the user.

    // Language
    const val LANGUAGE = "Language / भाषा"
    /**
     * Const entries are compile-time English. They never pass through hi, so they read the same
     * whether Lang.hindi is on or off. Move an entry to the get() = hi(...) form further down if
     * it must follow the language.
     */
    const val LANGUAGE_NOTE =
        "Hindi is for the staff screens (billing, tables, KOT, settle). " +
            "Owner screens stay in English for now."
    const val LANGUAGE_EN = "English"
    /**
     * Kept as a Devanagari constant, so the Hindi choice carries the same label in both languages.
     */
    const val LANGUAGE_HI = "हिन्दी"

    // Loyalty programme
    const val LOYALTY = "Loyalty points"
    /**
     * Literals joined with + still form a constant expression, which const requires; a call to hi
     * here would not compile. The sentence only describes the setting: changing it does not change
     * how points work.
     */
    const val LOYALTY_NOTE =
        "Customers earn points on paid bills and use them as a discount on a later bill. " +
            "Points per ₹100 = 0 switches it off."
    const val LOYALTY_EARN = "Points per ₹100"
    const val LOYALTY_VALUE = "1 point = ₹"
    const val USE_POINTS = "Use points"
    const val SAVE_LOYALTY = "Save loyalty"

    // Brand
    const val APP_TITLE = "TableBaba"

    // Online orders
    const val SWIGGY = "Swiggy"
    const val ZOMATO = "Zomato"
    const val ONLINE_ORDERS = "Swiggy / Zomato"
    const val ONLINE_ORDERS_NOTE =
        "Platform commission is taken off online sales in the Channel sales report. " +
            "Changes apply to orders settled from now on."

    // Tax / payments
    const val CGST = "CGST"
    const val SGST = "SGST"
    const val KOT_SAVE = "KOT"

    // Void
    const val CANCEL_NOTE = "The bill stays on record as CANCELLED. Bills can never be deleted."
    const val VOID_TITLE = "Void item already sent to kitchen"

    // Vendors
    const val VENDORS_NOTE =
        "Purchases with a rate and a vendor add to what you owe them. Pay here to bring it down."
    const val NO_VENDORS = "No vendors yet. Add the shops and suppliers you buy from."

    // Item-wise sales import; matched items take their recipe stock out
    const val CHOOSE_SALES_FILE = "Choose the item-wise sales file"
    const val SALES_IMPORT_NOTE =
        "From another billing software (e.g. Petpooja's item-wise report). " +
            "Each matched item's recipe takes its stock out on this day. One import per day."
    const val SALES_UNMATCHED = "Not on your TableBaba menu (skipped)"
    const val SALES_NO_COLUMNS = "This file needs an item name column and a quantity column."

    // Dated inventory
    const val INVENTORY_NOTE =
        "Stock ledger never changes old entries — pick any date to see its opening and closing."
    /**
     * A bare symbol used as a close control. It reads the same in both languages, so it stays a
     * constant.
     */
    const val DISMISS = "✕"

    // Setup wizard
    const val WELCOME = "Welcome! Let's set up your restaurant"
    const val ONBOARDING_NOTE =
        "This is saved on this computer and printed on every bill. You can change it later in Settings."

    // Printing
    const val BILL_FOOTER = "Bill footer (e.g. Thank you, visit again)"
    const val BILL_BRAND = "Print \"Billing: posbilling.example\" at the end of bills"

    // Discount / waive PIN step and the keypad
    const val SET_PIN_SUB = "4 digits. Keeps billing safe when staff use this computer."
    const val GSTIN_INVALID = "GSTIN must be 15 characters like 27ABCDE1234F1Z5"
    const val OK = "OK"
    const val BACKSPACE = "⌫"
    const val APPROVAL_NOTE = "Ask a manager or owner to enter their PIN."
    const val DISCOUNT_TOO_BIG = "Discount cannot be more than the subtotal"

    // Demo mode
    const val DEMO_ENDED = "Demo period ended — contact us to continue billing. " +
        "Your bills, reports and stock stay available."
    const val DEMO_PINS = "Demo PINs — Owner: 1234, Cashier: 1111"
    const val DEMO_OUTLET = "Demo Restaurant"
    const val DEMO_OWNER = "Owner"
    const val DEMO_CASHIER = "Cashier"

    // Chai shop demo outlet
    const val CHAI_DEMO_OUTLET = "Chai Corner"
    const val CHAI_DEMO_ADDRESS = "Shop 4, Main Market"
    const val CHAI_DEMO_PHONE = "9800000000"
    const val CHAI_DEMO_FOOTER = "Thank you! Phir aana chai pe :)"

    // Chai shop demo names
    const val CHAI_CAT_SPECIAL = "Chai Corner Special"
    /**
     * Names seeded into the sample chai shop. Because they are constants, the demo's categories,
     * sizes, waiters and areas keep the same names when the language is switched.
     */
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

    const val ADD_SEATING_NOTE =
        "Where do customers sit, and how many tables there? " +
            "Add one floor at a time (Ground floor, First floor, Outside…)."
    const val NO_TABLES_NOTE =
        "Counter only? Use Pick Up / Delivery. " +
            "Have seating? Add your tables floor by floor."

    // Item codes
    const val CODE_STARTS_WITH_LETTER =
        "Start with a letter, like MC. Numbers only? Use Number code."

    // The recipe. It lists the stock items that get used up when this item is sold
    const val RECIPE_NOTE =
        "Stock used per plate. It is deducted when a bill is settled."
    const val NO_RECIPE = "No recipe yet — this item will not reduce stock."

    const val NO_STOCK_ITEMS_NOTE =
        "Add what you buy and count every day: milk, tea leaves, sugar, buns, cups… " +
            "Then record purchases and see yesterday's closing stock."

    // Option stock
    const val OPTION_STOCK_NOTE =
        "Each size / add-on can use its own stock: Small → 1 small kulhad, Cheese → 1 cheese slice."

    // A plain item counted directly like a packet kept on the shelf
    const val TRACK_STOCK = "Track stock for this item (sold as it is)"
    const val TRACK_STOCK_NOTE =
        "Cigarette, cold drink, chips, water bottle: a stock item of the same name counts down 1 per sale."

    // What a sale takes from stock for plain (non-recipe) items
    const val ITEM_STOCK_NOTE =
        "Stock taken out on every sale of this item, e.g. any Maggi → 1 Maggi packet. " +
            "Size-wise stock (small / large kulhad) is set in Sizes."
    const val NO_STOCK_YET_ADD_IN_INVENTORY =
        "No stock items yet: add them in Inventory → Manage items."
    const val STOCK_NAME_HINT = "Stock name (e.g. Maggi packet)"

    // Pack conversion for cigarettes (10 in a packet)
    const val PACK_NOTE =
        "Cigarettes come in a packet of 10: write packet and 10. Then buy in packets and sell one by one."
    const val BAD_DATE = "Dates must look like 2026-10-20"

    // Staff logins vs waiters and comments
    const val STAFF_NOTE =
        "Owner, Manager and Cashier log in with a PIN. Waiters don't log in; you assign them to tables and orders."
    const val WAITER_FORM_NOTE =
        "Waiters don't need a PIN. Pick them on a table order with the Waiter button."
    const val WAITER_COMMENT = "Comment (optional), e.g. morning shift"
    const val MOBILE_10_DIGITS = "Enter a 10 digit mobile number"

    // Backups
    const val BACKUP_NOTE =
        "A copy of all data is saved every day automatically. " +
            "Copy the backups folder to a pen drive weekly."

    // Receipt printer
    const val PRINTER_NETWORK = "LAN / Wi-Fi"
    const val NO_PRINTERS = "No printers installed on this computer"
    const val PAPER_80 = "80 mm"
    const val PAPER_58 = "58 mm"
    const val PRINTER_OFF = "Printer is switched off in Settings"

    const val PRINTER_HELP_NOTE =
        "Any thermal (ESC/POS) printer works: TVS, Epson, Retsol, Everycom and others."
    /**
     * Being const, these LAN steps stay English inside PRINTER_HELP_BODY, even when the section
     * title above them comes from hi in Hindi. The \n breaks are part of the string, so the four
     * steps only show on separate lines where the text widget honours newlines.
     */
    const val PRINTER_HELP_LAN =
        "1. Connect the printer to your router with a LAN cable (or set up its Wi-Fi).\n" +
            "2. Hold the FEED button while switching it on. The slip that prints shows its IP address, like 192.168.1.100.\n" +
            "3. This computer must be on the same router / Wi-Fi.\n" +
            "4. Here choose \"LAN / Wi-Fi\", type the IP address and keep port 9100."

    // Cloud sync
    const val CLOUD_SYNC_NOTE =
        "Optional. Sends bills and stock to your online dashboard. " +
            "Billing works without internet; data is sent when it comes back."
    const val SERVER_URL = "Server address (e.g. https://pos.example.com)"

    // Help
    const val HELP_TEXT = "Call or WhatsApp us for any problem with billing, printer or reports."
    /**
     * Two phone rules appear in this object: this message allows 7 to 15 digits, while
     * MOBILE_10_DIGITS, CLOUD_PHONE_INVALID and WA_BAD_PHONE ask for exactly 10. Show the one that
     * matches the check that actually rejected the input.
     */
    const val PHONE_INVALID = "Enter a mobile number (7 to 15 digits)"
    // Customer due and order search
    const val DUE_NEEDS_CUSTOMER = "Add the customer (mobile number) to give due"
    const val SEARCH_ORDERS = "Search order no / Swiggy-Zomato no / mobile / name (all dates)"
    const val NO_ORDERS = "No orders match these filters"

    // Menu item fields
    const val GST = "GST"
    const val FAVOURITE = "Favourite (shows first on billing)"
    /**
     * The leading space matters when this is appended to a name: "Tea" + HAS_OPTIONS gives "Tea
     * +".
     */
    const val HAS_OPTIONS = " +"
    const val PRICE_OPTIONAL_WITH_SIZES =
        "Has sizes (Small / Medium / Large)? Leave the price empty and tap \"Save & add sizes\"."
    const val ADD_TAG = "Type a tag + Enter (e.g. Friends)"
    const val ORDER_COMMENT = "Comment on this order (printed on KOT)"
    /**
     * A plain list built once, when Strings is first used. Its entries are English only and do not
     * change with Lang.hindi. Entries keep the order written here.
     */
    val ITEM_NOTE_PRESETS = listOf("Extra Sugar", "Less Sugar", "Spicy", "Non Spicy", "Strong", "No Onion")

    // KOT screen
    const val NO_PENDING_KOTS = "No KOT is pending in the kitchen"
    /**
     * Placeholder in the same two-field shape that elapsed produces: 125000 ms gives 02:05.
     */
    const val MM_SS = "MM:SS"

    // Settle screen
    const val COMPLIMENTARY_REASON = "Why is it free? (e.g. owner's guest)"
    const val CONTAINER_CHARGE = "Packing / container charge (₹)"
    const val WAIVE_NOTE = "Taking less than the bill needs a manager PIN"

    // Settings fields
    const val MAX_DISCOUNT = "Max discount without manager (%)"
    const val OPEN_PRICE = "Ask price at billing (MRP / open price)"

    // Day close
    const val CASH_IN_DRAWER = "Cash that should be in the drawer"
    const val NO_CASH_ENTRIES = "No expenses, withdrawals or top-ups today"

    // Menu import
    const val CHOOSE_MENU_FILE = "Choose the menu file (Excel .xlsx or .csv)"
    const val IMPORT_NOTE = "Items that already exist in the same category get the new price; " +
        "nothing is duplicated."
    const val SPECIAL_PRICES = "Special prices for this customer"
    const val GST_MODE_NOTE = "Applies to items added from now on."

    // Quick setup checklist
    const val SETUP_SUB =
        "A few steps and you are billing. Each one ticks itself when done."
    const val SETUP_MENU_NOTE =
        "Import your Excel menu (Petpooja export works) or add items one by one."
    const val SETUP_SEATING_NOTE =
        "Add tables floor by floor, or choose counter only (Pick Up / Delivery)."
    const val SETUP_PRINTER_NOTE = "Thermal printer for bills and KOT (USB or network)."
    const val SETUP_STAFF_NOTE = "Cashier or manager with their own PIN. Skip if you bill yourself."
    const val SETUP_FIRST_BILL_NOTE = "Pick Up → tap items → Settle & Save."

    // Security (PIN on startup) and log out
    const val PIN_EXPLAIN =
        "Your PIN keeps billing safe when staff use this computer. " +
            "You will need it for cancels, discounts and settings."
    const val PIN_ON_START = "Ask for PIN when the app opens"
    const val PIN_ON_START_NOTE =
        "Off: the app opens straight into billing as you. " +
            "Turn on if others use this computer."
    const val PIN_ON_START_STAFF =
        "Always on, because staff use this computer. Each person logs in with their own PIN."
    const val SIGN_OUT_NOTE =
        "This computer leaves the outlet account and shows Login / Register. " +
            "Your data stays on this computer and in the cloud backup; log in again any time."
    const val SIGN_IN_OTHER = "Log in / Register an outlet account"
    const val SIGN_IN_OTHER_NOTE =
        "Shows the Login / Register screen. Logging in to an account with a backup " +
            "replaces this computer's data with that account's data (the old file is kept as a copy)."

    // Cloud login / register screen
    const val BRAND_TABLE = "Table"
    const val BRAND_BABA = "Baba"
    const val AUTH_TAGLINE = "Billing for chai shops, cafes and restaurants"
    const val AUTH_HEADLINE = "Billing that keeps up with your rush"
    const val AUTH_POINT_BACKUP = "Cloud backup: log in on any PC, get everything back"
    const val AUTH_POINT_ONLINE = "Swiggy / Zomato orders with commission reports"
    const val AUTH_SUPPORT_LINE = "Help on call / WhatsApp: +91 90000 00000"
    const val AUTH_LOGIN_SUB = "Log in to your outlet. Your menu, bills and customers come back on this computer."
    const val AUTH_REGISTER_SUB = "30-day free trial  •  Works without internet  •  Cloud backup"
    const val AUTH_FORGOT = "Forgot password? Call / WhatsApp +91 90000 00000"
    const val AUTH_FOOTER = "© 2026 TableBaba  •  posbilling.example  •  Help: +91 90000 00000"

    // Cloud account and backup
    const val CLOUD_WELCOME_NOTE =
        "Billing works even without internet. Your data is backed up to your TableBaba " +
            "account, so a new computer gets everything back with one login."
    const val CLOUD_TRY_DEMO_NOTE = "Sample chai shop with menu and orders. No account needed."
    const val CLOUD_RESTORING_NOTE =
        "Downloading your menu, customers, stock and bills from your TableBaba account. " +
            "Keep the internet on."
    const val CLOUD_RESTORED = "Your data is back. Log in with your PIN."
    const val CLOUD_PHONE_INVALID = "Enter a 10-digit mobile number"
    const val CLOUD_NO_INTERNET = "No internet. Check the connection and try again."
    /**
     * The CLOUD_* error sentences in this block are the values cloudError maps each CloudError to.
     * Changing one here changes what the login and sync screens show for that error.
     */
    const val CLOUD_DISABLED = "This account is disabled. Contact TableBaba support."
    const val CLOUD_ALREADY_REGISTERED = "This mobile or email already has an account. Use Login instead."
    const val CLOUD_INVALID_DEVICE = "This computer was logged out. Log in again."
    const val CLOUD_NO_BACKUP = "No backup found for this account yet."
    const val CLOUD_SERVER_ERROR = "TableBaba server problem. Try again in a few minutes."
    const val CLOUD_NOT_CONNECTED = "Not connected. Data is only on this computer."
    const val CLOUD_LOGOUT_CONFIRM =
        "This computer stops backing up to your TableBaba account. " +
            "Bills and data stay on this computer."
    const val CLOUD_LOGGED_OUT = "Logged out from TableBaba cloud. Data stays on this computer."
    const val CLOUD_BACKED_UP = "Backed up to your TableBaba account"
    const val CLOUD_DISABLED_NOTE =
        "Billing is paused for this outlet. Contact TableBaba support to activate it again."
    const val CLOUD_CONNECT_NOTE =
        "Logging in here keeps the data on this computer and starts backing it up."

    // QR ordering (guest scans a table QR on their phone)
    const val QR_SETUP_NOTE =
        "Every table gets its own QR code. Guests scan it, see your menu and order; " +
            "the order appears here on that table. The outside QR is for guests in a car " +
            "or standing outside."
    const val QR_SWITCH = "Guests can order by scanning the QR"
    const val QR_CLOSED_ELSEWHERE = "Handled on another counter"
    const val QR_SWITCH_NOTE =
        "Turn off any time; the QR codes stay the same."
    const val QR_NEEDS_ACCOUNT =
        "Log in to your TableBaba account first (Settings), then turn on QR ordering."
    const val QR_ON = "QR ordering is on. Print the QR codes and put them on the tables."
    const val QR_OFF = "QR ordering is off. Guests see “order with the staff”."
    const val QR_WAITING_LINKS = "Getting your QR codes… (needs internet)"
    const val QR_OPEN_ROW_NOTE = "Guest gives car number, colour or where they are"
    const val QR_CARD_FOOTER = "Powered by TableBaba"
    const val QR_REJECT_NOTE = "The guest sees this reason on their phone."
    const val QR_BADGE = "QR"
    /**
     * cloudError also returns this text for CloudError.QR_NOT_ALLOWED, so the server's refusal and
     * this notice read the same.
     */
    const val QR_NOT_ALLOWED =
        "QR ordering is not active for your account. Call TableBaba to activate it."
    const val QR_GUESTS_EMPTY = "No one has ordered by QR yet."

    // Customer due (udhaar)
    const val NO_DUE = "No one owes you money right now."
    const val NO_DUE_CUSTOMER = "Nothing due from this customer."
    const val PAY_REST_ON = "When will they pay the rest? (optional)"
    /**
     * Asks for a day-first date, while BIRTH_DATE, ANNIVERSARY, FROM and TO ask for year-first.
     * These labels only describe the expected order; they do not parse anything.
     */
    const val DATE_HINT = "dd-mm-yyyy"

    // Notifications
    const val NO_NOTIFICATIONS =
        "All caught up. Payment reminders, birthdays and low stock show here."
    // Order filters
    const val FILTER_CUSTOMER_HINT = "Customer: type name or mobile"
    const val ONE_CUSTOMER_ONLY = "Pick orders of one customer to collect together"

    // Upload an actual photo as the menu picture.
    const val NOT_A_PICTURE = "That file is not a photo. Pick a JPG or PNG picture."

    // Customer account (advance money).
    const val ADVANCE_HINT = "Advance is used on their next udhaar order by itself."

    // Members declared elsewhere in this object and used here:
    //   fun orderTypeName(type: String): String
    //   fun rupees(paise: Long): String
    //   fun qty(milli: Long, unit: String): String
    //   fun percentBp(bp: Long): String

    // ---- Loyalty points ----

    /** "★ 120 points (₹…)": the balance and its money value. */
    fun loyaltyBalance(points: Long, pointPaise: Long) =
        "★ $points points (${rupees(points * pointPaise)})"

    /** Line for points redeemed on the bill. */
    fun pointsUsed(points: Long) = "$points points used"

    // ---- Third-party food aggregators (Swiggy, Zomato, …) ----

    /** The payment gateways offered for an online order. */
    val GATEWAYS = listOf(
        "GPay", "PhonePe", "Paytm", "Amazon Pay", "BharatPe", "Zomato", "Swiggy",
    )

    /** Preset reasons for rejecting a QR order. */
    val QR_REJECT_REASONS = listOf(
        "Item not available", "Kitchen is closed", "Too busy right now", "Please order at the counter",
    )

    // ---- Top tabs ----
    val TAB_BILLING get() = hi("Billing", "बिलिंग")
    /**
     * From here on, each val X get() = hi(...) runs hi on every read, so text read again after
     * Lang.hindi flips comes out in the other language. Writing val X = hi(...) without get()
     * would freeze the text at whatever Lang.hindi held when Strings was first touched.
     */
    val TAB_BILLS get() = hi("Order history", "ऑर्डर हिस्ट्री")
    val TAB_KOT get() = hi("KOT view", "KOT व्यू")
    val TAB_TABLES get() = hi("Table view", "टेबल व्यू")
    val TAB_INVENTORY get() = hi("Inventory", "इन्वेंटरी")
    val TAB_MENU get() = hi("Menu", "मेनू")
    val TAB_REPORTS get() = hi("Reports", "रिपोर्ट")
    val TAB_SETTINGS get() = hi("Settings", "सेटिंग्स")

    // ---- Billing screen ----
    val ALL get() = hi("All", "सभी")
    val SEARCH_HINT get() = hi("Search item or code (Enter adds first match)", "आइटम या कोड खोजें (Enter से पहला जुड़ेगा)")
    val DINE_IN get() = hi("Dine-in", "डाइन-इन")
    /**
     * The key is TAKEAWAY but the text is "Pick Up". orderTypeName returns this for the raw type
     * "TAKEAWAY", so bills of that type show "Pick Up" in lists.
     */
    val TAKEAWAY get() = hi("Pick Up", "पिक अप")
    val DELIVERY get() = hi("Delivery", "डिलीवरी")
    val PAID_ONLINE get() = hi("Paid online", "ऑनलाइन भुगतान")
    val ADVANCE_USED get() = hi("Advance", "एडवांस")
    val ONLINE_PRICE get() = hi("Online price ₹", "ऑनलाइन दाम ₹")
    val ONLINE_PRICE_SHORT get() = hi("Online price", "ऑनलाइन दाम")
    /**
     * Commission is typed as a percent, and COMMISSION_INVALID gives the accepted range of 0 to
     * 100. commissionChip shows stored basis points instead: 1850 bp prints as "Commission 18.5%".
     */
    val SWIGGY_COMMISSION get() = hi("Swiggy commission %", "Swiggy कमीशन %")
    val ZOMATO_COMMISSION get() = hi("Zomato commission %", "Zomato कमीशन %")
    val COMMISSION_INVALID get() = hi("Commission must be 0 to 100", "कमीशन 0 से 100 के बीच हो")

    /** "Swiggy order no." — label for the aggregator order-number field. */
    fun orderNoLabel(platform: String) = "$platform order no."

    /** Error shown when the aggregator order number is blank. */
    fun orderNoRequired(platform: String) = "Enter the $platform order number"

    /** Commission chip text; [bp] is in basis points. */
    fun commissionChip(bp: Long) = "Commission ${percentBp(bp)}"

    /** "Swiggy #4521", or just the type name when there is no aggregator order id. */
    fun orderLabel(type: String, aggregatorOrderId: String) =
        if (aggregatorOrderId.isBlank()) orderTypeName(type) else "${orderTypeName(type)} #$aggregatorOrderId"

    /**
     * Formats one channel line from a platform name, a bill count and paise: channelLine("Online",
     * 3, 123450) gives "Online (3): ₹1,234.50".
     */
    fun channelLine(platform: String, bills: Long, paise: Long) =
        "$platform ($bills): ${rupees(paise)}"

    /** "Net <amount>" — the amount left after commission. */
    fun netAfterCommission(paise: Long) = "Net ${rupees(paise)}"
    val SELECT_TABLE get() = hi("Select table", "टेबल चुनें")
    val NEW_ORDER get() = hi("New order", "नया ऑर्डर")
    val CART_EMPTY get() = hi("Tap an item to start a bill", "बिल शुरू करने के लिए आइटम दबाएँ")
    val SENT get() = hi("KOT sent", "KOT भेजा गया")
    val SUBTOTAL get() = hi("Subtotal", "उप-योग")
    val DISCOUNT get() = hi("Discount", "छूट")
    val ROUND_OFF get() = hi("Round off", "राउंड ऑफ")
    val TOTAL get() = hi("Total", "कुल")
    val KOT get() = hi("KOT & Print", "KOT और प्रिंट")
    val PRINT_BILL get() = hi("Print bill", "बिल प्रिंट")
    /**
     * Carries its keyboard hint in the label itself. payButton appends two spaces and the total to
     * it, e.g. "Save & Print (F12)  ₹250.00".
     */
    val PAY get() = hi("Save & Print (F12)", "सेव और प्रिंट (F12)")
    val SAVE_PRINT get() = hi("Save & Print", "सेव और प्रिंट")

    /** The part-payment button label. */
    val PART get() = hi("Part", "आंशिक")
    /**
     * The same text as APPROVE_CANCEL, but a separate key, so the button and the approval line can
     * be reworded independently.
     */
    val CANCEL_BILL get() = hi("Cancel bill", "बिल रद्द करें")
    val VOID get() = hi("Void", "रद्द")
    val CASH get() = hi("Cash", "कैश")
    val CARD get() = hi("Card", "कार्ड")
    val CLOSE get() = hi("Close", "बंद करें")
    val CONFIRM get() = hi("Confirm", "पक्का करें")
    val REASON get() = hi("Reason (required)", "कारण (ज़रूरी)")
    val CANCEL_TITLE get() = hi("Cancel this bill?", "यह बिल रद्द करें?")
    val PAY_TITLE get() = hi("Collect payment", "पैसे लें")

    // ---- Reports ----
    val TODAY get() = hi("Today", "आज")
    val YESTERDAY get() = hi("Yesterday", "कल")
    val THIS_WEEK get() = hi("This week", "इस हफ़्ते")
    val THIS_MONTH get() = hi("This month", "इस महीने")
    /**
     * The arrows are part of the text in both languages, so they point the same way whatever
     * language is on.
     */
    val PREV_DAY get() = hi("◀ Previous day", "◀ पिछला दिन")
    val NEXT_DAY get() = hi("Next day ▶", "अगला दिन ▶")
    val SALES get() = hi("Sales", "बिक्री")
    val CANCELLED get() = hi("Cancelled", "रद्द")
    val ORDER_CANCELLED get() = hi("Order cancelled", "ऑर्डर रद्द हुआ")

    // ---- Inventory screen ----
    val ITEM get() = hi("Item", "आइटम")
    /**
     * Screen labels for the stock columns. Report tables use columnTitle instead, which has its
     * own English-only words for the same ideas: "In" for INWARD and "Used" for CONSUMED.
     */
    val OPENING get() = hi("Opening", "शुरुआती")
    val INWARD get() = hi("Purchase", "खरीद")
    val CONSUMED get() = hi("Sold / used", "बिका / इस्तेमाल")
    val WASTAGE get() = hi("Wastage", "बर्बादी")
    val ADJUSTMENT get() = hi("Adjust", "सुधार")
    val CLOSING get() = hi("Closing", "बचा हुआ")
    /**
     * Kept short because it is a flag word next to a stock figure rather than a sentence.
     */
    val LOW get() = hi("LOW", "कम")
    val ADD_STOCK get() = hi("Add stock entry", "स्टॉक एंट्री जोड़ें")
    val PURCHASE get() = hi("Purchase", "खरीद")
    val COUNT get() = hi("Count", "गिनती")
    val COUNT_DIFF get() = hi("Count diff", "गिनती में फ़र्क")
    val COUNTED get() = hi("Counted", "गिना गया")

    // ---- Vendors ----
    val VENDOR get() = hi("Vendor", "सप्लायर")
    val NO_VENDOR get() = hi("No vendor", "कोई सप्लायर नहीं")
    val VENDORS get() = hi("Vendors", "सप्लायर")
    val ADD_VENDOR get() = hi("Add vendor", "सप्लायर जोड़ें")
    val EDIT_VENDOR get() = hi("Edit vendor", "सप्लायर बदलें")
    val VENDOR_NAME get() = hi("Vendor name *", "सप्लायर का नाम *")
    val VENDOR_PAY get() = hi("Pay", "भुगतान करें")
    val VENDOR_HISTORY get() = hi("History", "हिसाब")
    val VENDOR_PURCHASED get() = hi("Purchased", "खरीदा")
    val VENDOR_PAID get() = hi("Paid", "दिया")
    /**
     * Displays as "To pay", the same words columnTitle gives ColumnKey.DUE, so the vendor screen
     * and the vendor dues report agree.
     */
    val VENDOR_DUE get() = hi("To pay", "देना है")

    /** "Rate ₹ per KG (optional)" for the given unit label. */
    fun ratePer(label: String) = "Rate ₹ per $label (optional)"
    val VENDOR_PURCHASES get() = hi("Purchases", "खरीदारी")
    val VENDOR_PAYMENTS get() = hi("Payments", "भुगतान")
    val AMOUNT_RS get() = hi("Amount (₹)", "रकम (₹)")
    /**
     * HSN / SAC are the tax classification codes, also named in ColumnKey.HSN and the GST_HSN
     * report title.
     */
    val HSN get() = hi("HSN / SAC code", "HSN / SAC कोड")

    // ---- Sales import (third-party Excel) ----
    val IMPORT_SALES get() = hi("Import sales (Excel)", "बिक्री इम्पोर्ट (Excel)")
    val SALES_SOURCE get() = hi("Imported", "इम्पोर्ट किया")
    val SALES_IMPORT_GO get() = hi("Take stock out", "स्टॉक घटाएँ")

    /** "Entry for 2026-06-20" — header for a stock entry on the given date. */
    fun entryFor(date: LocalDate) = "Entry for $date"

    /** The quantity the books expect. */
    fun booksSay(qty: String) = "Books say $qty"

    /** "0.500 kg missing" / "2 extra" / "Matches the books" — summary shown after a count. */
    fun countDiff(diffMilli: Long, unit: String) = when {
        // A negative difference is negated before formatting, so qty prints an unsigned amount and
        // the sign becomes a word. For example, countDiff(-500, "kg") goes through qtyNumber(500)
        // to give "0.5 kg missing", and countDiff(2000, "pcs") gives "2 pcs extra".
        diffMilli < 0 -> "${qty(-diffMilli, unit)} missing"
        diffMilli > 0 -> "${qty(diffMilli, unit)} extra"
        else -> "Matches the books"
    }

    /** "Count saved: …" — message after a count is saved, with its difference. */
    fun countSaved(diffMilli: Long, unit: String) = "Count saved: ${countDiff(diffMilli, unit)}"

    /** The import card's header: "Sales of 2026-07-21 from sales-export.xlsx". */
    fun salesImportTitle(file: String, date: LocalDate) = "Sales of $date from $file"

    /** "2 menu items, 7 sold". */
    fun salesImportSummary(lines: Int, qty: Long) =
        "$lines menu ${if (lines == 1) "item" else "items"}, $qty sold"

    /** "Stock taken out for 2 items (1 without a recipe yet)". */
    fun salesImported(lines: Int, noRecipe: Int) = buildString {
        // Picks singular or plural by the count and adds the no-recipe note only when it is above
        // zero: (1, 0) gives "Stock taken out for 1 item", and (2, 1) gives "Stock taken out for 2
        // items (1 without a recipe yet)".
        append("Stock taken out for $lines ")
        append(if (lines == 1) "item" else "items")
        if (noRecipe > 0) append(" ($noRecipe without a recipe yet)")
    }

    /** "Pay <vendor>" — the vendor payment dialog title. */
    fun payVendorTitle(name: String) = "Pay $name"

    /** Success message after a vendor payment. */
    fun vendorPaid(name: String, amount: String) = "Paid $amount to $name"

    /** The vendor history dialog's title. */
    fun vendorHistoryTitle(name: String) = "$name: purchases and payments"
    val QTY get() = hi("Quantity", "मात्रा")
    val NOTE get() = hi("Note", "नोट")
    val SAVE get() = hi("Save", "सेव")

    // ---- Settings ----
    val REPRINT get() = hi("Reprint bill", "बिल दोबारा प्रिंट")
    /**
     * Settings labels switch language like the other getters. The asterisk inside OUTLET_NAME is
     * literal text marking a required field; nothing here enforces it.
     */
    val OUTLET_DETAILS get() = hi("Restaurant details", "रेस्टोरेंट की जानकारी")
    val OUTLET_NAME get() = hi("Restaurant name *", "रेस्टोरेंट का नाम *")
    val ADDRESS get() = hi("Address", "पता")
    val PHONE get() = hi("Phone", "फ़ोन")
    val GSTIN get() = hi("GSTIN (optional)", "GSTIN (वैकल्पिक)")

    // Localized label and message accessors for the billing, menu, table and stock screens,
    // plus small helpers that format text with counts and units.

    // ── Setup ────────────────────────────────────────────────────────────────
    val FSSAI get() = hi("FSSAI licence no.", "FSSAI लाइसेंस नं.")

    // ── First-run setup ──────────────────────────────────────────────────────
    val OWNER_ACCOUNT get() = hi("Owner login", "मालिक लॉगिन")
    val OWNER_NAME get() = hi("Owner name *", "मालिक का नाम *")
    /**
     * Says 4 to 6 digits, while PIN_4 and PIN_4_DIGITS below say exactly 4. Keep each message next
     * to the check whose length it names.
     */
    val PIN get() = hi("PIN (4–6 digits) *", "PIN (4–6 अंक) *")
    val CONFIRM_PIN get() = hi("Confirm PIN *", "PIN दोबारा *")
    val START get() = hi("Start billing", "बिलिंग शुरू करें")

    // ── Login ────────────────────────────────────────────────────────────────
    val SET_PIN_TITLE get() = hi("Set your PIN", "अपना PIN बनाएँ")
    /**
     * The set-your-PIN step uses the four-digit messages, and owner setup and reset use the 4–6
     * ones; PIN_INVALID and PIN_4_DIGITS are the matching error texts.
     */
    val PIN_4 get() = hi("PIN (4 digits)", "PIN (4 अंक)")
    val CONFIRM_PIN_4 get() = hi("Confirm PIN", "PIN दोबारा")
    val PIN_4_DIGITS get() = hi("PIN must be 4 digits", "PIN 4 अंकों का हो")
    val NAME_REQUIRED get() = hi("Name is required", "नाम ज़रूरी है")
    val PIN_INVALID get() = hi("PIN must be 4 to 6 digits", "PIN 4 से 6 अंकों का हो")
    val PIN_MISMATCH get() = hi("PINs do not match", "PIN मेल नहीं खाते")
    /**
     * Shown in the same words whichever user is signed in; nothing in this object depends on the
     * current user.
     */
    val WHO_ARE_YOU get() = hi("Who is using the POS?", "POS कौन चला रहा है?")
    val ENTER_PIN get() = hi("Enter PIN", "PIN डालें")
    val WRONG_PIN get() = hi("Wrong PIN, try again", "गलत PIN, फिर से डालें")
    val LOGIN get() = hi("Login", "लॉगिन")
    val BACK get() = hi("Back", "वापस")

    // ── Auth ────────────────────────────────────────────────────────────────
    val LOGOUT get() = hi("Logout / switch user", "लॉगआउट / यूज़र बदलें")

    // ── Shared ───────────────────────────────────────────────────────────────
    val CLEAR get() = hi("Clear", "साफ़ करें")

    // ── Manager approval ─────────────────────────────────────────────────────
    val APPROVAL_TITLE get() = hi("Manager approval needed", "मैनेजर की मंज़ूरी चाहिए")
    /**
     * The APPROVE_* entries name the action that needs a manager PIN. approvalFor puts
     * APPROVAL_TITLE in front of such a text.
     */
    val APPROVE_CANCEL get() = hi("Cancel bill", "बिल रद्द करें")
    val APPROVE_VOID get() = hi("Void sent item", "भेजा आइटम रद्द करें")
    val APPROVE_DISCOUNT get() = hi("Give discount", "छूट दें")
    val NOT_ALLOWED get() = hi("Your role cannot do this", "आपको इसकी अनुमति नहीं है")

    // ── Bill discount ────────────────────────────────────────────────────────
    val DISCOUNT_TITLE get() = hi("Discount on this bill", "इस बिल पर छूट")
    /**
     * The discount can be entered as flat rupees or as a percent. AMOUNT_RUPEES and PERCENT_VALUE
     * label the matching input fields, and DISCOUNT_TOO_BIG is the English-only limit message.
     */
    val FLAT get() = hi("Flat ₹", "फ़्लैट ₹")
    val PERCENT get() = hi("Percent %", "प्रतिशत %")
    val AMOUNT_RUPEES get() = hi("Amount (₹)", "रकम (₹)")
    val PERCENT_VALUE get() = hi("Percent", "प्रतिशत")
    val REMOVE_DISCOUNT get() = hi("Remove discount", "छूट हटाएँ")

    // ── Cashier phrases + settle ─────────────────────────────────────────────
    val ALL_CASH get() = hi("All cash", "सब कैश")
    /**
     * The one-tap settle choices put the whole bill on a single mode; PAID_SO_FAR and REMAINING
     * label the running split when the modes are mixed.
     */
    val ALL_UPI get() = hi("All UPI", "सब UPI")
    val ALL_CARD get() = hi("All card", "सब कार्ड")
    val CASH_TENDERED get() = hi("Cash given by customer (₹)", "ग्राहक ने दिया कैश (₹)")
    val CHANGE_TO_RETURN get() = hi("Return change", "वापस देने हैं")
    val PAID_SO_FAR get() = hi("Entered", "डाला गया")
    val REMAINING get() = hi("Remaining", "बाकी")
    val SETTLE get() = hi("Settle bill", "बिल पूरा करें")
    /**
     * unsynced(n) puts this label in front of the count, so the prefix follows the language while
     * the number does not change.
     */
    val UNSYNCED get() = hi("Unsynced", "सिंक नहीं हुआ")

    // ── Menu CRUD ────────────────────────────────────────────────────────────
    val CATEGORIES get() = hi("Categories", "कैटेगरी")
    val ITEMS get() = hi("Items", "आइटम")
    val TABLES get() = hi("Tables", "टेबल")
    val ADD_CATEGORY get() = hi("+ Category", "+ कैटेगरी")
    val ADD_ITEM get() = hi("+ Item", "+ आइटम")
    val ADD_TABLE get() = hi("+ Table", "+ टेबल")
    val ADD_SEATING get() = hi("+ Add tables / floor", "+ टेबल / फ़्लोर जोड़ें")
    val ADD_SEATING_TITLE get() = hi("Add tables", "टेबल जोड़ें")
    val SEATING_AREA get() = hi("Floor / area name", "फ़्लोर / जगह का नाम")
    val SEATING_AREA_HINT get() = hi("e.g. Ground floor", "जैसे ग्राउंड फ़्लोर")
    /**
     * tableCountRange supplies the allowed range for this field, e.g. tableCountRange(50) gives
     * "Enter 1 to 50 tables".
     */
    val SEATING_COUNT get() = hi("Number of tables", "टेबल की संख्या")
    val EDIT_TABLES get() = hi("Edit tables", "टेबल बदलें")
    val NO_TABLES_TITLE get() = hi("No tables yet", "अभी कोई टेबल नहीं")

    /** Live preview of the table names the seating generator will create. */
    fun tablesPreview(from: String, to: String) = "Will add $from – $to"
    /**
     * Reports how many tables were created in an area; the count and area come straight from the
     * caller.
     */
    fun tablesAdded(n: Int, area: String) = "$n tables added to $area"

    /** "Enter 1 to N tables": the count gate. */
    fun tableCountRange(max: Int) = "Enter 1 to $max tables"
    /**
     * Used as the caption of every edit button. The dialog titles EDIT_CATEGORY, EDIT_ITEM and
     * EDIT_TABLE are separate keys.
     */
    val EDIT get() = hi("Edit", "बदलें")
    val NAME get() = hi("Name *", "नाम *")
    val SORT_NO get() = hi("Sort no.", "क्रम नं.")
    val ACTIVE get() = hi("Active", "चालू")

    /**
     * Also used by waiterLine as the last part of a waiter's line when the waiter is not active.
     */
    val INACTIVE get() = hi("Inactive", "बंद")
    /**
     * Two code fields live side by side: a letter code and a number code. CODE_STARTS_WITH_LETTER
     * is the constant error text pointing numeric codes to the number field.
     */
    val CODE get() = hi("Letter code (e.g. MC)", "अक्षर कोड (जैसे MC)")
    val NUM_CODE get() = hi("Number code (e.g. 12)", "नंबर कोड (जैसे 12)")
    val CATEGORY get() = hi("Category", "कैटेगरी")
    val PRICE get() = hi("Price (₹) *", "दाम (₹) *")
    val PRICE_COL get() = hi("Price", "दाम")
    val GST_RATE get() = hi("GST rate", "GST दर")
    /**
     * A toggle label. GST_MODE and gstModeName describe the outlet-wide GST choice separately.
     */
    val PRICE_INCLUDES_TAX get() = hi("Price includes GST", "दाम में GST शामिल")
    val VEG get() = hi("Veg", "वेज")
    val NON_VEG get() = hi("Non-veg", "नॉन-वेज")
    val EGG get() = hi("Egg", "अंडा")

    // ── Recipes + stock-aware menu ──────────────────────────────────────────
    /** Tab label in the item editor for linking what the dish consumes. */
    val RECIPE get() = hi("Recipe", "रेसिपी")
    /**
     * The same words as RECIPE, but kept as a separate key for the action button, so the tab and
     * the button can differ later.
     */
    val ACTION_RECIPE get() = hi("Recipe", "रेसिपी")
    val QTY_PER_PLATE get() = hi("Qty per plate", "प्रति प्लेट मात्रा")
    val ADD_LINE get() = hi("Add", "जोड़ें")
    val REMOVE get() = hi("Remove", "हटाएँ")
    val SEARCH_ITEMS get() = hi("Search items", "आइटम खोजें")

    /** Edit-category dialog title. */
    val EDIT_CATEGORY get() = hi("Category", "कैटेगरी")

    /** Edit-item dialog title. */
    val EDIT_ITEM get() = hi("Menu item", "मेनू आइटम")

    /** Edit-table dialog title. */
    val EDIT_TABLE get() = hi("Table", "टेबल")
    /**
     * A generic message for any numeric field that fails to parse; it does not say which field
     * failed.
     */
    val INVALID_NUMBER get() = hi("Enter a valid number", "सही नंबर डालें")

    // ── Inventory ───────────────────────────────────────────────────────────
    /** Inventory top-bar tabs. */
    val INVENTORY_ITEMS get() = hi("Manage items", "आइटम संभालें")
    /**
     * The two inventory tabs. NO_STOCK_ITEMS_TITLE and the constant NO_STOCK_ITEMS_NOTE form the
     * empty state shown before any stock item exists.
     */
    val STOCK_VIEW get() = hi("Day stock", "दिन का स्टॉक")

    /**
     * The leading "+" is part of the text, like the other add buttons in this object.
     */
    val ADD_INVENTORY_ITEM get() = hi("+ Inventory item", "+ इन्वेंटरी आइटम")

    /** Empty-state of the Inventory tab (no stock tracked yet). */
    val NO_STOCK_ITEMS_TITLE get() = hi("No stock items yet", "अभी कोई स्टॉक आइटम नहीं")
    val ADD_FIRST_STOCK_ITEM get() = hi("+ Add stock item", "+ स्टॉक आइटम जोड़ें")
    val NEW_STOCK_ITEM get() = hi("+ New stock item", "+ नया स्टॉक आइटम")
    val NEW_STOCK_ITEM_TITLE get() = hi("New stock item", "नया स्टॉक आइटम")
    val USES_STOCK get() = hi("Uses stock", "स्टॉक लगता है")
    val ADD_STOCK_USE get() = hi("+ Add stock", "+ स्टॉक जोड़ें")
    val PICK_STOCK get() = hi("Pick stock item", "स्टॉक आइटम चुनें")

    /** Fallback display name for a stock item. */
    val STOCK_ITEM get() = hi("Stock", "स्टॉक")
    /**
     * A neutral choice for "no selection" in pickers.
     */
    val NONE get() = hi("None", "कोई नहीं")

    /** Optional packaging step: entry converts pack → base units. */
    val PACK_TITLE get() = hi("Bought in packs? (optional)", "पैक में खरीदते हैं? (वैकल्पिक)")
    /**
     * Together with packSizeLabel, this defines a pack as a named count of base units, e.g. packet
     * = 10 pieces, as the constant PACK_NOTE explains.
     */
    val PACK_NAME_HINT get() = hi("Pack name", "पैक का नाम")

    /** Label for the number of [unit]s inside one pack; names the base unit so the
     *  conversion ("how many pieces in one pack") reads plainly. */
    fun packSizeLabel(unit: String) = "How many $unit in one pack"

    /** "Used in" mappings section: which menu items consume this stock and how much per dish. */
    val USED_IN_TITLE get() = hi("Used in", "इसमें लगता है")

    /** Help line explaining the mappings: [unit] is the stock unit. */
    fun usedInNote(unit: String) =
        "Tick the menu items that use this stock. Each sale takes this much ($unit) out of it."

    /** Search placeholder over the menu-item list under "Used in". */
    val SEARCH_MENU_ITEMS get() = hi("Search menu items", "मेनू आइटम खोजें")

    /** Column header for the per-sale quantity ("500 g", "1 pc"): not a price. */
    fun perSale(unit: String) = "$unit per sale"
    /**
     * Only the count is formatted: moreItems(12) gives "+ 12 more: search to find them". No plural
     * switch is needed because "more" does not change.
     */
    fun moreItems(n: Int) = "+ $n more: search to find them"
    val NO_MATCHING_ITEMS get() = hi("No matching items", "कोई आइटम नहीं मिला")

    /** Unit labels under "Bought in packs?": [pack] names the pack ("box"), [unit] the base ("pcs"). */
    fun inPacks(pack: String) = "In $pack"
    /**
     * inPacks and inUnits build the two unit choices from caller names: inPacks("box") gives "In
     * box" and inUnits("pcs") gives "In pcs".
     */
    fun inUnits(unit: String) = "In $unit"

    /** Live pack conversion preview: "2 box = 24 pcs". */
    fun packEquals(qty: String, pack: String, total: String) = "$qty $pack = $total"

    /** Short column/field label for the stock unit (g / kg / pcs / l). */
    val UNIT_SHORT get() = hi("Unit", "यूनिट")
    /** Column header for a stock item's pack ("1 box = 24 pcs"). */
    val PACK get() = hi("Pack", "पैक")
    /**
     * The asterisk marks the field as required in the label only. The listed units are examples
     * written into the text.
     */
    val UNIT get() = hi("Unit (kg, l, pcs) *", "यूनिट (kg, l, pcs) *")
    /**
     * The quantity below which a stock item counts as low. lowStockNotice and the LOW flag report
     * items under it.
     */
    val LOW_STOCK_LEVEL get() = hi("Low-stock level", "कम स्टॉक सीमा")
    val EDIT_INVENTORY_ITEM get() = hi("Inventory item", "इन्वेंटरी आइटम")

    // ---------------------------------------------------------------
    // Reports
    val FROM: String get() = hi("From (yyyy-mm-dd)", "से (yyyy-mm-dd)")
    /**
     * Asks for year-first dates, like FROM, and differs from the day-first DATE_HINT used for the
     * pay-by date.
     */
    val TO: String get() = hi("To (yyyy-mm-dd)", "तक (yyyy-mm-dd)")
    val EXPORT_CSV: String get() = hi("Export CSV", "CSV निकालें")
    val NO_ROWS: String get() = hi("No data for this period", "इस समय का कोई डेटा नहीं")
    /**
     * The dialog title for saving a report. exported(path) is the confirmation afterwards.
     */
    val SAVE_CSV: String get() = hi("Save report as CSV", "रिपोर्ट CSV में सेव करें")

    // ---------------------------------------------------------------
    // Management: staff, reset PIN, backup
    val USERS: String get() = hi("Staff", "स्टाफ़")
    /**
     * The staff list covers PIN logins and waiters. ADD_WAITER_TITLE and WAITER_MOBILE belong to
     * the waiter form, which has no PIN.
     */
    val ADD_USER: String get() = hi("+ Add staff", "+ स्टाफ़ जोड़ें")
    val ADD_WAITER_TITLE: String get() = hi("Add waiter", "वेटर जोड़ें")
    val WAITER_MOBILE: String get() = hi("Mobile number (optional)", "मोबाइल नंबर (वैकल्पिक)")
    /**
     * Drops blank parts before joining, so there are no empty separators. For example, ("",
     * "morning", true) gives "Waiter  •  morning  •  Active". WAITER and the status word come from
     * hi at call time.
     */
    fun waiterLine(phone: String, note: String, active: Boolean): String =
        listOf(WAITER, phone, note, if (active) ACTIVE else INACTIVE)
            .filter { it.isNotBlank() }
            .joinToString("  •  ")
    /**
     * Used as the caption of the role picker. roleName gives the English-only words for each role.
     */
    val ROLE: String get() = hi("Role", "पद")
    val RESET_PIN: String get() = hi("Reset PIN", "PIN बदलें")
    val NEW_PIN: String get() = hi("New PIN (4–6 digits)", "नया PIN (4–6 अंक)")
    val BACKUP_NOW: String get() = hi("Backup now", "अभी बैकअप लें")
    val BACKUP: String get() = hi("Backup", "बैकअप")
    /**
     * A short confirmation after a save. SAVE_OUTLET is the button that triggers the outlet save.
     */
    val SAVED: String get() = hi("Saved", "सेव हो गया")
    val SAVE_OUTLET: String get() = hi("Save restaurant details", "रेस्टोरेंट की जानकारी सेव करें")
    val EDIT_USER: String get() = hi("User", "यूज़र")
    /**
     * These builders take raw numbers and add fixed English around them, whatever the language.
     * For example, billNo(42) gives "Order #42", while reprintSent and kotReprintSent say "bill #"
     * for the same number.
     */
    fun billNo(no: Long) = "Order #$no"
    fun kotSent(no: Long) = "KOT #$no sent to kitchen"
    fun token(no: Long) = "Token #$no"
    fun paid(no: Long) = "Order #$no paid"
    /**
     * Adds the change to hand back, in rupees: paidWithChange(42, 5000) gives "Order #42 paid —
     * return ₹50.00".
     */
    fun paidWithChange(no: Long, changePaise: Long) =
        "Order #$no paid — return ${rupees(changePaise)}"
    fun cancelled(no: Long) = "Order #$no cancelled"
    fun table(name: String) = "Table $name"
    /**
     * Reads APPROVAL_TITLE at call time, so the prefix follows the current language, e.g. "Manager
     * approval needed: Give discount".
     */
    fun approvalFor(what: String) = "$APPROVAL_TITLE: $what"
    fun loggedInAs(name: String, role: Role) = "$name (${roleName(role)})"
    /**
     * Zero or a negative count both read as the last day, so the text never shows a negative
     * number of days left. demoDaysLeft(5) gives "Demo — 5 days left".
     */
    fun demoDaysLeft(days: Long) =
        if (days <= 0) "Demo — last day" else "Demo — $days days left"
    /**
     * unsynced(3) gives "Unsynced: 3" in English, with the Hindi label in front when Lang.hindi is
     * on.
     */
    fun unsynced(n: Int) = "$UNSYNCED: $n"
    fun backupDone(path: String) = "Backup saved: $path"
    fun exported(path: String) = "Report saved: $path"
    fun reprintSent(no: Long) = "Reprint sent for bill #$no"
    // ---------------------------------------------------------------
    // Recipe editor
    fun withUnit(label: String, unit: String) = "$label ($unit)"
    /**
     * Joins the current RECIPE label and the dish name with a dash.
     */
    fun recipeFor(name: String) = "$RECIPE — $name"
    /**
     * A zero or negative amount leaves just the label. Only a positive amount is appended: 2500
     * paise gives "Discount ₹25.00".
     */
    fun discountLabel(paise: Long) = if (paise > 0) "$DISCOUNT ${rupees(paise)}" else DISCOUNT
    /**
     * Puts the total after the F12 label with two spaces. payTitle below does the same with
     * PAY_TITLE.
     */
    fun payButton(totalPaise: Long) = "$PAY  ${rupees(totalPaise)}"

    fun payTitle(totalPaise: Long) = "$PAY_TITLE  ${rupees(totalPaise)}"

    /**
     * Both the chip and percentBp take basis points: 500 bp gives "5%", and 1800 bp gives "18%".
     */
    fun gstChip(bp: Long) = percentBp(bp) // e.g. "5%"

    /**
     * The sort number prefixed with "#", e.g. 3 gives "#3".
     */
    fun sortLabel(sort: Long) = "#$sort"

    // ---------------------------------------------------------------
    // Enums -> words
    fun orderTypeName(type: String): String = when (type) {
        "DINE_IN" -> DINE_IN
        "TAKEAWAY" -> TAKEAWAY
        "DELIVERY" -> DELIVERY
        "SWIGGY" -> "Swiggy"
        "ZOMATO" -> "Zomato"
        else -> type
    }

    /**
     * Maps raw status strings. Anything not listed is returned unchanged, so an unexpected value
     * shows as itself rather than failing. "DUE" and "CANCELLED" take their words from hi-backed
     * labels; "Open" and "Paid" stay English.
     */
    fun statusName(status: String): String = when (status) {
        "OPEN" -> "Open"
        "DUE" -> DUE
        "PAID" -> "Paid"
        "CANCELLED" -> CANCELLED
        else -> status
    }

    /**
     * Exhaustive over Role with no else branch, so a new role will not compile until it is given a
     * name here. The names are English only.
     */
    fun roleName(role: Role): String = when (role) {
        Role.OWNER -> "Owner"
        Role.MANAGER -> "Manager"
        Role.CASHIER -> "Cashier"
    }

    // ---------------------------------------------------------------
    // Report, column and metric titles

    fun reportTitle(id: ReportId): String = when (id) {
        // Every ReportId must appear in this when, because it is an expression with no else
        // branch; adding a report id therefore forces a title to be written here. Titles are
        // English only.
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
        ReportId.FOOD_COST -> "Food cost (recipe x latest rate)"
        ReportId.VENDOR_DUES -> "Vendor dues"
        ReportId.GST_B2B -> "GST: B2B bills (for GSTR-1)"
        ReportId.GST_HSN -> "GST: HSN summary"
    }

    /**
     * Exhaustive like reportTitle: each ColumnKey needs a header here. Some headers differ from
     * the screen labels for the same idea, e.g. INWARD is "In" here but "Purchase" as INWARD on
     * the inventory screen.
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
        ColumnKey.PRICE -> "Price"
        ColumnKey.COST -> "Cost"
        ColumnKey.FOOD_COST -> "Food cost %"
        ColumnKey.VENDOR -> "Vendor"
        ColumnKey.PURCHASED -> "Purchased"
        ColumnKey.PAID -> "Paid"
        ColumnKey.DUE -> "To pay"
        ColumnKey.HSN -> "HSN / SAC"
        ColumnKey.CUSTOMER -> "Customer"
        ColumnKey.GSTIN -> "GSTIN"
    }

    /**
     * Exhaustive over Metric; these names label the rows of the summary report.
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

    // ---------------------------------------------------------------
    // Formatting — Indian grouping (3,2,2): ₹12,34,567.00

    /** Indian digit grouping: 12,34,567 */
    fun indianGroup(n: Long): String {
        // The sign is taken off first and put back at the end, so the digit grouping only ever
        // handles digits.
        val neg = n < 0
        val s = abs(n).toString()
        // Three digits or fewer need no comma: 999 stays "999", and -999 gives "-999".
        if (s.length <= 3) return (if (neg) "-" else "") + s
        // The last three digits form one group, and everything before them is grouped in pairs
        // (Indian style), unlike the all-threes Western grouping.
        val tail = s.takeLast(3)
        val head = s.dropLast(3)
        // Reversing lets chunked(2) pair digits from the right; a leftover single digit ends up at
        // the front after reversing back. For 1234567: the head "1234" reverses to "4321", chunks
        // to "43,21" and reverses back to "12,34".
        val parts = head.reversed().chunked(2).joinToString(",").reversed()
        // Finishes with the tail: for 1234567 this returns "12,34,567", and for 1000 it returns
        // "1,000".
        return (if (neg) "-" else "") + parts + "," + tail
    }

    /**
     * Splits paise into whole rupees and two padded paise digits, so 5 paise gives "₹0.05". The
     * minus sign goes before the rupee symbol: -123456 gives "-₹1,234.56".
     */
    fun rupees(paise: Long): String {
        val v = abs(paise)
        val rupees = v / 100
        val p = (v % 100).toString().padStart(2, '0')
        return (if (paise < 0) "-₹" else "₹") + indianGroup(rupees) + "." + p
    }

    /**
     * Adds 50 paise before the integer division, so non-negative amounts round half up to whole
     * rupees: 12349 gives "₹123" and 12350 gives "₹124".
     */
    fun rupeesShort(paise: Long): String = "₹" + indianGroup((paise + 50) / 100) // no paise

    /** Plain number for the quantity column. */
    fun qtyNumber(milli: Long): String {
        // Quantities are stored in thousandths, so 1000 milli is one unit.
        val v = abs(milli)
        val whole = v / 1000
        // Pads the fraction to three digits before stripping trailing zeros, so 50 milli becomes
        // "050" and then "05", giving "0.05"; 1500 gives "1.5".
        val frac = (v % 1000).toString().padStart(3, '0').trimEnd('0')
        val sign = if (milli < 0) "-" else ""
        // A whole number drops the decimal point entirely: 2000 milli gives "2". The sign comes
        // back in front: -250 gives "-0.25".
        return sign + indianGroup(whole) + if (frac.isEmpty()) "" else ".$frac"
    }

    /**
     * Adds the unit after one space, e.g. qty(1500, "kg") gives "1.5 kg".
     */
    fun qty(milli: Long, unit: String): String = "${qtyNumber(milli)} $unit"

    /** Whole count with Indian grouping: "1,234". */
    fun count(n: Long): String = indianGroup(n)

    /**
     * Reads basis points as a number with two decimals. 1250 becomes 12.50, and stripping zeros
     * gives "12.5%". toPlainString keeps 1000 bp as "10%" instead of the scientific form that
     * stripTrailingZeros would otherwise print.
     */
    fun percentBp(bp: Long): String =
        BigDecimal.valueOf(bp, 2).stripTrailingZeros().toPlainString() + "%"

    // ---------------------------------------------------------------
    // Printers
    val PRINTERS: String get() = hi("Printers", "प्रिंटर")
    /**
     * A kitchen printer and a counter printer are set separately. PRINTER_HELP_BOTH tells
     * single-printer shops to pick the same one for both.
     */
    val KOT_PRINTER: String get() = hi("Kitchen (KOT) printer", "रसोई (KOT) प्रिंटर")
    val BILL_PRINTER: String get() = hi("Bill printer (counter)", "बिल प्रिंटर (काउंटर)")
    val PRINTER_NONE: String get() = hi("Off", "बंद")
    /**
     * The exact text of this choice is quoted inside PRINTER_HELP_USB, so the help always names
     * the option as the picker shows it.
     */
    val PRINTER_USB: String get() = hi("USB (installed in Windows)", "USB (Windows में लगा)")
    val PRINTER_IP: String get() = hi("Printer IP address", "प्रिंटर का IP पता")
    val PORT: String get() = hi("Port", "पोर्ट")
    val CASH_DRAWER: String get() = hi("Open cash drawer", "कैश ड्रॉअर खोलें")
    val TEST_PRINT: String get() = hi("Save & test print", "सेव और टेस्ट प्रिंट")
    val PRINT_DAY_CLOSE: String get() = hi("Print today's day-close", "आज का डे-क्लोज़ प्रिंट करें")
    val PRINTED: String get() = hi("Printed", "प्रिंट हो गया")

    // ---------------------------------------------------------------
    // Printer setup help
    val PRINTER_HELP: String get() = hi("How to connect a printer", "प्रिंटर कैसे जोड़ें")
    val PRINTER_HELP_USB_TITLE: String get() = hi("USB printer", "USB प्रिंटर")
    /**
     * A getter rather than a const, because it embeds PRINTER_USB, which changes with the
     * language. Only that quoted label follows Hindi; the steps around it stay English.
     */
    val PRINTER_HELP_USB: String get() =
        "1. Connect the printer to the computer with the USB cable and switch it on.\n" +
        "2. Install the printer's Windows driver (CD in the box, or the maker's website).\n" +
        "3. Check it shows in Windows Settings → Printers, and print a Windows test page.\n" +
        "4. Here choose \"$PRINTER_USB\" and pick the printer's name from the list."
    val PRINTER_HELP_LAN_TITLE: String get() = hi("LAN / Wi-Fi printer", "LAN / Wi-Fi प्रिंटर")
    val PRINTER_HELP_BOTH_TITLE: String get() = hi("Then, for both", "फिर, दोनों के लिए")
    /**
     * Quotes CASH_DRAWER and TEST_PRINT at read time, so renaming those labels keeps this help in
     * step with the buttons.
     */
    val PRINTER_HELP_BOTH: String get() =
        "• Pick the paper width of your roll: 80 mm or 58 mm.\n" +
        "• Cash drawer plugged into the printer? Turn on \"$CASH_DRAWER\".\n" +
        "• One printer only? Choose the same printer for Kitchen (KOT) and Bill.\n" +
        "• Press \"$TEST_PRINT\". A slip should come out.\n" +
        "• Nothing prints? Check power, paper and cable (or IP), then use Reprint."
    /**
     * Another name for PRINTER_HELP. Both read the same hi pair, so they always match.
     */
    val PRINTER_HELP_TITLE: String get() = PRINTER_HELP
    /** The whole printer help, section by section. */
    val PRINTER_HELP_BODY: String get() =
        "$PRINTER_HELP_USB_TITLE\n$PRINTER_HELP_USB\n\n$PRINTER_HELP_LAN_TITLE\n$PRINTER_HELP_LAN\n\n" +
            "$PRINTER_HELP_BOTH_TITLE\n$PRINTER_HELP_BOTH"

    /*
     * UI strings for the bilingual (English/Hindi) screens.
     */

    const val UPI = "UPI"

    /**
     * The outlet, device and key fields below belong to the cloud sync settings. SYNC_NOT_SET is
     * their empty state.
     */
    val CLOUD_SYNC: String get() = hi("Owner dashboard (cloud sync)", "मालिक डैशबोर्ड (क्लाउड सिंक)")

    val OUTLET_ID: String get() = hi("Outlet ID", "आउटलेट ID")

    val DEVICE_ID: String get() = hi("Device ID", "डिवाइस ID")

    /**
     * Only the field label; the key value itself is not held in this object.
     */
    val DEVICE_KEY: String get() = hi("Device key", "डिवाइस की")

    val SYNC_NOW: String get() = hi("Sync now", "अभी सिंक करें")

    val SYNC_NOT_SET: String get() = hi("Cloud sync is not set up yet", "क्लाउड सिंक अभी सेट नहीं है")

    /**
     * Wraps whatever reason text it is given, in English, and always points to Reprint as the way
     * out.
     */
    fun printFailed(reason: String): String =
        "Printer problem: $reason — check the printer and use Reprint"

    fun syncOk(rows: Int): String = "Synced $rows changes"

    /**
     * Only the wording says the sync will be retried; nothing in this object schedules anything.
     */
    fun syncFailed(reason: String): String = "Sync failed ($reason) — will retry automatically"

    val OPEN_ORDERS: String get() = hi("Open orders (tap to resume)", "खुले ऑर्डर (दबाकर जारी रखें)")

    val REPRINT_KOT: String get() = hi("Reprint KOT", "KOT दोबारा प्रिंट")

    /**
     * A null table prints as nothing, which leaves two spaces between the number and the amount:
     * (7, null, 12000) gives "#7  ₹120.00".
     */
    fun openOrder(billNo: Long, table: String?, totalPaise: Long): String =
        "#$billNo ${table ?: ""} ${rupees(totalPaise)}"

    /**
     * Uses the word "bill" with the bill number, like reprintSent.
     */
    fun kotReprintSent(billNo: Long): String = "KOT reprint sent for bill #$billNo"

    val MENU_DRAWER: String get() = hi("Open menu", "मेनू खोलें")

    val NEW_ORDER_BUTTON: String get() = hi("New Order", "नया ऑर्डर")

    /**
     * A short label for searching by bill number. ORDER_NOT_FOUND is the matching miss message.
     */
    val BILL_NO_SEARCH: String get() = hi("Bill No", "बिल नं.")

    val LIVE_VIEW: String get() = hi("Live view", "लाइव व्यू")

    val HOLD_ORDERS: String get() = hi("Hold orders", "होल्ड ऑर्डर")

    /**
     * The due list. DUE_ORDERS and DUE_PAYMENTS_TITLE are separate keys for the entry point and
     * the screen title.
     */
    val DUE_ORDERS: String get() = hi("Due payment", "उधार भुगतान")

    val LOW_STOCK_ALERTS: String get() = hi("Low stock", "कम स्टॉक")

    val HELP: String get() = hi("Help", "मदद")

    val HELP_TITLE: String get() = hi("Help & support", "मदद और सहायता")

    val SUPPORT_PHONE: String get() = hi("Support: +91 55555 01234", "सहायता: +91 55555 01234")

    val NO_HOLD_ORDERS: String get() = hi("No orders on hold", "कोई ऑर्डर होल्ड पर नहीं")

    /**
     * The tables view uses this for a free table; TABLE_RUNNING and TABLE_PRINTED cover the other
     * states.
     */
    val TABLES_FREE: String get() = hi("Free", "खाली")

    val ORDER_NOT_FOUND: String get() = hi("No order with this number", "इस नंबर का कोई ऑर्डर नहीं")

    /**
     * Singular only for exactly 1; zero reads "0 orders".
     */
    fun orderCount(n: Int): String = if (n == 1) "1 order" else "$n orders"

    val ADD_CUSTOMER: String get() = hi("Add customer", "ग्राहक जोड़ें")

    val CUSTOMER: String get() = hi("Customer", "ग्राहक")

    val CUSTOMER_PHONE: String get() = hi("Mobile *", "मोबाइल *")

    val CUSTOMER_NAME: String get() = hi("Name", "नाम")

    /**
     * The key is CUSTOMER_NOTE, but the label shown is "Address".
     */
    val CUSTOMER_NOTE: String get() = hi("Address", "पता")

    val LOCALITY: String get() = hi("Locality", "इलाका")

    /**
     * Uses rupeesShort, so the badge has no paise: 12349 paise gives "Due ₹123".
     */
    fun dueBadge(paise: Long): String = "Due ${rupeesShort(paise)}"

    /**
     * Leaves out blank parts so no dangling " - " appears: ("98…", "", "Market Rd") keeps just the
     * phone and the address.
     */
    fun suggestion(phone: String, name: String, address: String): String =
        listOf(phone, name, address).filter { it.isNotBlank() }.joinToString(" - ")

    val SAVED_CONTACTS: String get() = hi("Saved contacts", "सेव संपर्क")

    val REMOVE_CUSTOMER: String get() = hi("Remove from order", "ऑर्डर से हटाएँ")

    /**
     * With no name, the phone alone is shown; otherwise "name • phone".
     */
    fun customerLabel(name: String, phone: String): String =
        if (name.isBlank()) phone else "$name • $phone"

    val OTHER: String get() = hi("Other", "अन्य")

    /**
     * Shared by statusName, orderStatusName and paymentModeName, so the DUE status and the DUE
     * payment mode always read the same word.
     */
    val DUE: String get() = hi("Due", "उधार")

    val ALL_OTHER: String get() = hi("All other", "सब अन्य")

    /**
     * Puts the whole amount on due in one tap, next to ALL_CASH, ALL_UPI and ALL_CARD.
     */
    val ALL_DUE: String get() = hi("Full due (udhaar)", "पूरा उधार")

    val COLLECT_DUE: String get() = hi("Collect due", "उधार वसूलें")

    /**
     * Puts the order number and the outstanding amount in the title: (42, 15000) gives "Collect
     * due — Order #42 (₹150.00 due)".
     */
    fun collectDueTitle(no: Long, duePaise: Long): String =
        "Collect due — Order #$no (${rupees(duePaise)} due)"

    /**
     * The confirmation after a collection on a single order; allDueCollected is the form without
     * an order number.
     */
    fun dueCollected(no: Long, paise: Long): String =
        "${rupees(paise)} due collected on order #$no"

    /**
     * A choice with no mode is the part-payment choice, so it is labelled PART; any other choice
     * takes its mode's name from paymentModeName.
     */
    fun payChoiceName(c: PosState.PayChoice): String = c.mode?.let { paymentModeName(it) } ?: PART

    /**
     * Exhaustive over PaymentMode, each mapped to a hi-backed label. UPI is the one constant
     * label, so it reads the same in both languages.
     */
    fun paymentModeName(mode: PaymentMode): String = when (mode) {
        PaymentMode.CASH -> CASH
        PaymentMode.UPI -> UPI
        PaymentMode.CARD -> CARD
        PaymentMode.OTHER -> OTHER
        PaymentMode.DUE -> DUE
        PaymentMode.ONLINE -> PAID_ONLINE
        PaymentMode.ADVANCE -> ADVANCE_USED
    }

    val PLATFORM_ORDER_NO: String get() = hi("Swiggy/Zomato order no.", "Swiggy/Zomato ऑर्डर नं.")

    val COMMISSION: String get() = hi("Commission", "कमीशन")

    val STATUS: String get() = hi("Status", "स्थिति")

    val PAYMENT: String get() = hi("Payment", "भुगतान")

    val ORDER_TYPE: String get() = hi("Type", "प्रकार")

    val ORDERS: String get() = hi("Orders", "ऑर्डर")

    /**
     * The filter label for orders with money still owed, as opposed to DUE_GIVEN, which labels the
     * amount put on due.
     */
    val DUE_PENDING: String get() = hi("Due pending", "उधार बाकी")

    val EXPORT_EXCEL: String get() = hi("Export Excel", "Excel निकालें")

    val ORDER_ID: String get() = hi("Order ID", "ऑर्डर ID")

    val DATE: String get() = hi("Date", "तारीख")

    val TIME: String get() = hi("Time", "समय")

    val TABLE: String get() = hi("Table", "टेबल")

    val MOBILE: String get() = hi("Mobile", "मोबाइल")

    val ITEMS_QTY: String get() = hi("Items", "आइटम")

    val PAID_VIA: String get() = hi("Paid via", "भुगतान से")

    val BY: String get() = hi("By", "द्वारा")

    val DUE_GIVEN: String get() = hi("Due given", "उधार दिया")

    val CANCEL_REASON: String get() = hi("Cancel reason", "रद्द का कारण")

    val OPEN_ORDER: String get() = hi("Open", "खोलें")

    val ORDER_DETAILS: String get() = hi("Order details", "ऑर्डर की जानकारी")

    val PAYMENTS: String get() = hi("Payments", "भुगतान")

    /**
     * Used as the worksheet name in the Excel export, so it follows the language at export time.
     */
    val EXCEL_SHEET: String get() = hi("Orders", "ऑर्डर")

    val YES: String get() = hi("Yes", "हाँ")

    val NO: String get() = hi("No", "नहीं")

    /**
     * The message names the Desktop as the save place; the path comes from the caller.
     */
    fun excelSaved(path: String): String = "Excel saved on Desktop: $path"

    /**
     * The enum version of statusName. It has no fallback, so a new OrderStatus must be given a
     * word here before the code compiles.
     */
    fun orderStatusName(status: OrderStatus): String = when (status) {
        OrderStatus.OPEN -> "Open"
        OrderStatus.PAID -> "Paid"
        OrderStatus.DUE -> DUE
        OrderStatus.CANCELLED -> CANCELLED
    }

    val FAVOURITES: String get() = hi("★ Favourites", "★ पसंदीदा")

    val SHORT_CODE_HINT: String get() = hi("Short code + Enter", "शॉर्ट कोड + Enter")

    val CODE_NOT_FOUND: String get() = hi("No item with this code", "इस कोड का कोई आइटम नहीं")

    val VARIATION: String get() = hi("Size / variation", "साइज़ / प्रकार")

    /**
     * The instruction sets the order: add-ons are picked first, then tapping a size adds the item
     * with them.
     */
    val TAP_SIZE_TO_ADD: String
        get() = hi("(pick extras first, then tap a size to add)", "(पहले एक्स्ट्रा चुनें, फिर साइज़ दबाएँ)")

    /**
     * Two spaces separate the word from the price: 2500 gives "Add  ₹25.00".
     */
    fun addFor(paise: Long): String = "Add  ${rupees(paise)}"

    val ADD_ONS: String get() = hi("Add-ons", "ऐड-ऑन")

    val CANCEL: String get() = hi("Cancel", "रद्द करें")

    val CHOOSE_SIZE: String get() = hi("Choose a size", "साइज़ चुनें")

    val SIZES_AND_ADDONS: String get() = hi("Sizes & add-ons", "साइज़ और ऐड-ऑन")

    /**
     * The longer save button used when an item will get sizes. PRICE_OPTIONAL_WITH_SIZES explains
     * leaving the base price empty.
     */
    val SAVE_AND_ADD_SIZES: String get() = hi("Save & add sizes / add-ons", "सेव करें और साइज़ / ऐड-ऑन जोड़ें")

    val ADD_SIZE: String get() = hi("+ Size", "+ साइज़")

    val SIZE_NAME_HINT: String get() = hi("Size (e.g. Small)", "साइज़ (जैसे छोटा)")

    val ROW_PRICE: String get() = hi("Price ₹", "दाम ₹")

    /**
     * The online price column beside ROW_PRICE; ONLINE_PRICE and ONLINE_PRICE_SHORT are the
     * item-level forms.
     */
    val ROW_ONLINE_PRICE: String get() = hi("Online ₹", "ऑनलाइन ₹")

    val ADD_ADDON: String get() = hi("+ Add-on", "+ ऐड-ऑन")

    val OPTION_NAME: String get() = hi("Name", "नाम")

    val CODES: String get() = hi("Codes", "कोड")

    val QTY_SHORT: String get() = hi("Qty", "मात्रा")

    /**
     * Puts the current SIZES_AND_ADDONS label before the item name with a dash.
     */
    fun optionsFor(name: String): String = "$SIZES_AND_ADDONS — $name"

    fun plusPrice(paise: Long): String = "+ ${rupees(paise)}"

    val ADDON_GROUP: String get() = hi("Add-on group", "ऐड-ऑन ग्रुप")

    val ADD_GROUP: String get() = hi("+ Group", "+ ग्रुप")

    val MIN_SELECT: String get() = hi("Min", "कम से कम")

    /**
     * Max 0 means no upper limit, the same rule groupRule applies when it says "optional" or
     * "choose at least".
     */
    val MAX_SELECT: String get() = hi("Max (0 = any)", "ज़्यादा से ज़्यादा (0 = कोई भी)")

    val TABLE_RUNNING: String get() = hi("KOT sent", "KOT भेजा")

    val TABLE_PRINTED: String get() = hi("Bill printed", "बिल प्रिंट हुआ")

    val NO_AREA: String get() = hi("Tables", "टेबल")

    val AREA: String get() = hi("Floor / area", "फ़्लोर / जगह")

    /**
     * The cases are checked in order. (2, 2) gives "choose 2", (1, 3) gives "choose 1–3", (1, 0)
     * gives "choose at least 1", (0, 3) gives "up to 3", and (0, 0) gives "optional".
     */
    fun groupRule(min: Long, max: Long): String = when {
        min > 0 && min == max -> "choose $min"
        min > 0 && max > 0 -> "choose $min–$max"
        min > 0 -> "choose at least $min"
        max > 0 -> "up to $max"
        else -> "optional"
    }

    /**
     * The messages for a group whose selection falls below its min or above its max. The group
     * name is quoted.
     */
    fun pickAtLeast(min: Long, group: String) = "Select at least $min add-on(s) from \"$group\""
    fun pickAtMost(max: Long, group: String) = "You can select only $max add-on(s) from \"$group\""

    /**
     * A bare minute count, e.g. 12 gives "12 min"; elapsed is the minutes-and-seconds form.
     */
    fun minutes(n: Long) = "$n min"
    fun billPrinted(no: Long) = "Bill printed for order #$no"

    val CUSTOMER_DETAILS get() = hi("Customer details", "ग्राहक की जानकारी")
    val MORE_DETAILS get() = hi("Details", "जानकारी")
    /**
     * Shorter than FAVOURITE, for places with little room. MARK_FAVOURITE is the action form.
     */
    val FAVOURITE_SHORT get() = hi("Favourite", "पसंदीदा")
    val CUSTOMER_HISTORY get() = hi("History", "हिसाब")
    val EMAIL get() = hi("Email", "ईमेल")
    val BIRTH_DATE get() = hi("Date of birth (yyyy-mm-dd)", "जन्म तारीख (yyyy-mm-dd)")
    val ANNIVERSARY get() = hi("Anniversary (yyyy-mm-dd)", "सालगिरह (yyyy-mm-dd)")
    val NO_UPDATES get() = hi("Do not send any update", "कोई अपडेट न भेजें")
    val MARK_FAVOURITE get() = hi("Mark as favourite", "पसंदीदा बनाएँ")
    val CUSTOMER_TAGS get() = hi("Customer tags", "ग्राहक टैग")
    val EMAIL_INVALID get() = hi("Email looks wrong", "ईमेल गलत लगता है")
    /**
     * The same words as VISITS_COL and LAST_VISIT_COL further down, but those are separate keys
     * for table headers.
     */
    val VISITS get() = hi("Visits", "आना")
    val SPENT get() = hi("Spent", "खर्च")
    val LAST_VISIT get() = hi("Last visit", "पिछली बार आए")
    val NO_CUSTOMER_ORDERS get() = hi("No orders yet", "अभी कोई ऑर्डर नहीं")

    /**
     * A table order's guest count; HOW_MANY_GUESTS asks for it and GUESTS labels it.
     */
    val GUESTS get() = hi("Guests", "मेहमान")
    val WAITER get() = hi("Waiter", "वेटर")
    val WAITERS get() = hi("Waiters", "वेटर")
    val ADD_WAITER get() = hi("+ Waiter", "+ वेटर")
    val NO_WAITER get() = hi("No waiter", "कोई वेटर नहीं")
    val COMMENT get() = hi("Comment", "टिप्पणी")
    /**
     * Titles the free-text note field for one item on a bill; ITEM_NOTE_PRESETS holds the
     * quick-tap choices.
     */
    val ITEM_NOTE get() = hi("Special note for this item", "इस आइटम के लिए नोट")
    // Quick-tap notes for an item
    val HOW_MANY_GUESTS get() = hi("How many guests?", "कितने मेहमान?")
    /**
     * A kitchen status word in title case, the same in meaning in both languages.
     */
    val FOOD_READY get() = hi("Food Is Ready", "खाना तैयार")
    val OPEN_ITEM get() = hi("Open Item", "ओपन आइटम")
    val OPEN_ITEM_HINT get() = hi("Any name & price", "कोई भी नाम और दाम")
    val SETTLE_SAVE get() = hi("Settle & Save", "सेटल और सेव")
    val CONFIGURATION get() = hi("Configuration", "सेटिंग")
    val DAY_END get() = hi("Day End", "दिन बंद")
    val DAY_CLOSE get() = hi("Print day close", "दिन बंद प्रिंट करें")
    val CHECK_UPDATES get() = hi("Check for Updates", "अपडेट देखें")
    /**
     * refId, version and billerName each pad " : " around a value for the info panel, e.g.
     * refId("AB12") gives "Ref ID : AB12".
     */
    fun refId(id: String) = "Ref ID : $id"
    fun version(v: String) = "Version : $v"
    fun billerName(name: String) = "Biller Name : $name"
    /**
     * The version string is the caller's value inserted as is.
     */
    fun updateStatus(v: String) =
        "You are on version $v. When a new version is ready, we will send you the installer."
    /**
     * Reads DAY_END at call time and adds the date text it is given.
     */
    fun dayEndTitle(date: String) = "$DAY_END — $date"
    val VIEW_ORDER get() = hi("View order", "ऑर्डर देखें")

    // ── Settled payments ────────────────────────────────────────────
    val PAYMENT_TYPE get() = hi("Payment type", "भुगतान का तरीका")
    val CUSTOMER_PAID get() = hi("Customer paid (₹)", "ग्राहक ने दिया (₹)")
    /**
     * The settle button text, with the table and total: ("T4", 45000) gives "Settle & Save for –
     * T4 [₹450.00]" in English.
     */
    fun settleFor(table: String, totalPaise: Long) = "$SETTLE_SAVE for – $table [${rupees(totalPaise)}]"

    // Quick-entry custom item with any name and price
    val OPEN_ITEM_NAME get() = hi("Item name *", "आइटम का नाम *")

    // ── Tab controls ────────────────────────────────────────────────
    val KOT_NO get() = hi("KOT No.", "KOT नं.")
    val REFRESH get() = hi("Refresh", "रीफ़्रेश")
    /**
     * Puts a fixed English tag before the note text, e.g. "[Note] less sugar".
     */
    fun noteLine(note: String) = "[Note] $note"
    fun biller(name: String) = "$name (biller)"
    // "02:45" — minutes and seconds elapsed
    fun elapsed(ms: Long): String {
        // Integer division drops the leftover milliseconds, and coerceAtLeast(0) turns a negative
        // interval into zero instead of printing a minus sign.
        val total = (ms / 1000).coerceAtLeast(0)
        // Minutes are not wrapped at 60: 3723000 ms gives "62:03", and 125000 ms gives "02:05".
        return "%02d:%02d".format(total / 60, total % 60)
    }
    /**
     * The hold action; onHold(no) and NO_HOLD_ORDERS cover the result and the empty list.
     */
    val HOLD get() = hi("Hold", "होल्ड")
    val COMPLIMENTARY get() = hi("Complimentary", "मुफ़्त (कॉम्प्लिमेंट्री)")

    // ── Settle / exchange form ──────────────────────────────────────
    val CHARGES get() = hi("Charges", "चार्ज")
    /**
     * The extra charges on the settle form are entered in rupees, as each label's (₹) says.
     */
    val DELIVERY_CHARGE get() = hi("Delivery charge (₹)", "डिलीवरी चार्ज (₹)")
    val TIP get() = hi("Tip (₹)", "टिप (₹)")
    val WAIVE_OFF get() = hi("Waive off (₹)", "माफ़ (₹)")
    /**
     * The app or terminal a payment came through; its choices are the constant GATEWAYS list.
     */
    val GATEWAY get() = hi("Paid through", "किससे भुगतान")
    // Apps/terminals a payment can be received through
    val PAYMENT_NOTE get() = hi("Payment note / ref no.", "भुगतान नोट / रेफ़ नं.")

    // ── Approval requests ───────────────────────────────────────────
    val APPROVE_WAIVE get() = hi("Waive off part of the bill", "बिल का कुछ हिस्सा माफ़ करें")
    /**
     * More actions that need a manager PIN, paired with APPROVAL_TITLE through approvalFor.
     */
    val APPROVE_COMPLIMENTARY get() = hi("Complimentary order", "मुफ़्त ऑर्डर")
    val APPROVE_PAYMENT_CHANGE get() = hi("Change payment mode", "भुगतान का तरीका बदलें")

    // ── Order discount ──────────────────────────────────────────────
    val ADD_ITEMS_FIRST get() = hi("Add an item first", "पहले आइटम जोड़ें")
    /**
     * A discount can cover the whole bill, one category or one item; DISCOUNT_REASON makes a
     * reason required for each.
     */
    val DISCOUNT_SCOPE_ALL get() = hi("Whole bill", "पूरा बिल")
    val DISCOUNT_SCOPE_CATEGORY get() = hi("Category", "कैटेगरी")
    val DISCOUNT_SCOPE_ITEM get() = hi("Item", "आइटम")
    val DISCOUNT_REASON get() = hi("Reason *", "कारण *")

    val ADD_MORE get() = hi("+ Add more", "+ और जोड़ें")
    /**
     * The payment-mode change action. APPROVE_PAYMENT_CHANGE is its approval text, and FROM_MODE
     * and TO_MODE label its two sides.
     */
    val CHANGE_MODE get() = hi("Change payment mode", "भुगतान का तरीका बदलें")
    val SETTLED_BY get() = hi("Settled by", "किसने पूरा किया")

    // Payment mode change: from / to
    val FROM_MODE get() = hi("From", "से")
    /**
     * In Hindi this reuses the same word pattern as the range labels. Only the English side says
     * "To".
     */
    val TO_MODE get() = hi("To", "तक")

    val MOVE_TABLE get() = hi("Move table", "टेबल बदलें")
    /**
     * Shown when a move is attempted and every table is taken.
     */
    val NO_FREE_TABLE get() = hi("No free table", "कोई टेबल खाली नहीं")

    // ── B2B invoice ─────────────────────────────────────────────────
    val CUSTOMER_GSTIN get() = hi("Customer GSTIN (B2B bill)", "ग्राहक GSTIN (B2B बिल)")
    /**
     * The prompt for an open-price item, tied to the OPEN_PRICE setting.
     */
    val ENTER_PRICE get() = hi("Enter price", "दाम डालें")

    // ── Customers ───────────────────────────────────────────────────
    val TAB_CUSTOMERS get() = hi("Customers", "ग्राहक")
    /**
     * A table header kept apart from VISITS so the column and the detail label can differ.
     */
    val VISITS_COL get() = hi("Visits", "आना")
    val LAST_VISIT_COL get() = hi("Last visit", "पिछली बार आए")
    val SEARCH_CUSTOMERS get() = hi("Search name / mobile / tag", "नाम / मोबाइल / टैग खोजें")

    // ── Cash book & day end ─────────────────────────────────────────
    val TAB_CASH get() = hi("Cash flow", "कैश फ्लो")
    // Cash entry types
    val EXPENSE get() = hi("Expense", "खर्च")
    val WITHDRAWAL get() = hi("Withdrawal", "निकासी")
    val TOPUP get() = hi("Cash top-up", "कैश जोड़ें")
    /**
     * The cash-in line of the cash book, shown next to EXPENSE, WITHDRAWAL and TOPUP.
     */
    val CASH_SALES get() = hi("Cash received", "कैश मिला")
    val CASH_TODAY get() = hi("Today's cash entries", "आज की कैश एंट्री")
    val CLOSE_DAY get() = hi("Close day", "दिन बंद करें")
    val COUNTED_CASH get() = hi("Cash counted in drawer (₹)", "ड्रॉअर में गिना कैश (₹)")
    val DAY_CLOSED get() = hi("Day closed", "दिन बंद हुआ")
    /**
     * The message when a second day close is attempted on the same day.
     */
    val DAY_ALREADY_CLOSED get() = hi("Today is already closed", "आज का दिन पहले ही बंद है")
    val DAY_END_HISTORY get() = hi("Day End History", "दिन बंद का हिसाब")
    val NO_DAY_ENDS get() = hi("No day closed yet", "अभी कोई दिन बंद नहीं हुआ")
    /**
     * The same words as EXPORT_EXCEL, kept as a separate key for the day-end history.
     */
    val EXPORT_XLSX get() = hi("Export Excel", "Excel निकालें")
    val CLOSED_BY get() = hi("Staff", "स्टाफ़")
    val EXPECTED get() = hi("Expected", "होना चाहिए")
    /**
     * Marks a day closed without a counted cash figure, so no difference can be shown.
     */
    val NOT_COUNTED get() = hi("Not counted", "नहीं गिना")

    val NEW_KOT get() = hi("NEW KOT", "नया KOT")
    /**
     * Fixed English layout with three spaces before "Time": (12, "14:05") gives "KOT - 12   Time -
     * 14:05".
     */
    fun kotHeader(no: Long, time: String) = "KOT - $no   Time - $time"
    fun onHold(no: Long) = "Order #$no on hold"
    /**
     * Singular only when exactly 1, like orderCount.
     */
    fun customerCount(n: Int) = if (n == 1) "1 customer" else "$n customers"
    fun paymentChanged(no: Long) = "Payment mode changed on order #$no"
    val PAYMENT_CHANGED get() = hi("Payment mode changed", "भुगतान का तरीका बदला")
    fun tableMoved(name: String) = "Order moved to $name"

    // ── Cash book & day end ──────────────────────────────────────
    fun cashDifference(paise: Long) =
        if (paise >= 0) "Extra ${rupees(paise)}" else "Short ${rupees(-paise)}"
    /**
     * Exhaustive over CashEntryType, each reusing the hi-backed label of the same name.
     */
    fun cashEntryType(t: CashEntryType) = when (t) {
        CashEntryType.EXPENSE -> EXPENSE
        CashEntryType.WITHDRAWAL -> WITHDRAWAL
        CashEntryType.TOPUP -> TOPUP
    }

    // ── Empty cart prompt ────────────────────────────────────────────
    val NO_ITEM_SELECTED      get() = hi("No Item Selected",
                                         "कोई आइटम नहीं चुना")
    /**
     * The second line of the empty-cart prompt; NO_ITEM_SELECTED is its heading.
     */
    val SELECT_FROM_MENU      get() = hi("Please select an item from the menu on the left",
                                         "बाईं ओर मेनू से आइटम चुनें")


    /**
     * The Hindi sides of the outlet entries here are written as Unicode escapes. Kotlin turns them
     * into ordinary characters at compile time, so they behave like the literal Devanagari used
     * elsewhere.
     */
    val FRANCHISE: String get() = hi("Franchise", "\u0938\u094D\u091F\u094B\u0930")
    /**
     * Here the second text is Hindi in Latin script, not Devanagari, so it reads differently from
     * the other Hindi entries.
     */
    val FRANCHISE_NOTE: String get() = hi(
        "You run the POS on the Manager account. " +
            "Use the Manager account and PIN to open any outlet, " +
            "edit this menu and see every outlet's sales together.",
        "POS Manager account se chalaaya jaata hai. " +
            "Manager account aur PIN se kisi bhi outlet ko khol sakte hain, " +
            "yahi menu badal sakte hain aur sab outlets ki bikri ek saath dekh sakte hain.",
    )
    /**
     * The outlet switching labels. OPEN_OUTLET, BACK_TO_OUTLETS and ALL_OUTLETS name the moves
     * between a single outlet and the combined view.
     */
    val OUTLETS: String get() = hi("Outlets", "\u0906\u0909\u091F\u0932\u0947\u091F")
    val OPEN_OUTLET: String get() = hi("Open outlet", "\u0906\u0909\u091F\u0932\u0947\u091F \u0916\u094B\u0932\u0947\u0902")
    val ALL_OUTLETS: String get() = hi("All outlets together", "\u0938\u092D\u0940 \u0906\u0909\u091F\u0932\u0947\u091F")
    val NEW_OUTLET: String get() = hi("Outlet name", "\u0906\u0909\u091F\u0932\u0947\u091F \u0915\u093E \u0928\u093E\u092E")
    val NEW_OUTLET_SUB: String get() = hi(
        "A new shop. Same menu and team.",
        "\u0928\u0908 \u0926\u0941\u0915\u093E\u0928. \u092E\u0947\u0928\u0942 \u0914\u0930 \u091F\u0940\u092E \u0935\u0939\u0940\u0940.",
    )
    val FIRST_OUTLET_NAME: String get() = hi("Your shop name", "\u0906\u092A\u0915\u0940 \u0926\u0941\u0915\u093E\u0928 \u0915\u093E \u0928\u093E\u092E")
    val FIRST_OUTLET_SUB: String get() = hi(
        "This gets created with the menu and team below.",
        "\u0928\u0940\u091A\u0947 \u091C\u094B \u092E\u0947\u0928\u0942 \u0914\u0930 \u091F\u0940\u092E \u0939\u0948, \u0935\u0939 \u0907\u0938\u0940 \u0928\u093E\u092E \u0938\u0947 \u092C\u0928\u0947\u0917\u0940.",
    )
    /**
     * The default team name for a new outlet.
     */
    val DEFAULT_TEAM: String get() = hi("Staff", "\u0938\u094D\u091F\u093E\u092B\u093C")
    val BACK_TO_OUTLETS: String get() = hi("Back to outlets", "\u0906\u0909\u091F\u0932\u0947\u091F\u094D\u0938 \u092A\u0930")
    val ACTING_ACROSS_ALL: String get() = hi(
        "Across all outlets", "\u0938\u092D\u0940 \u0906\u0909\u091F\u0932\u0947\u091F\u094D\u0938 \u092E\u0947\u0902",
    )
    val NO_OUTLETS: String get() = hi("No outlets yet.", "\u0905\u092D\u0940 \u0915\u094B\u0908 \u0906\u0909\u091F\u0932\u0947\u091F \u0928\u0939\u0940\u0902.")

    // App shell
    val APP_NAME: String get() = hi("POS", "पीओएस")
    /**
     * Navigation labels. Some have older twins with the same English, e.g. TAB_MENU and MENU, that
     * can be worded apart.
     */
    val NAV_BILLS: String get() = hi("Bills", "बिल")
    val NAV_MENU: String get() = hi("Menu", "मेन्यू")
    val NAV_UPI: String get() = hi("UPI", "यूपीआई")
    val NAV_TEAM: String get() = hi("Team", "टीम")
    val NAV_SETTINGS: String get() = hi("Settings", "सेटिंग्स")
    val NAV_REPORTS: String get() = hi("Reports", "रिपोर्ट")
    val NAV_CUSTOMERS: String get() = hi("Customers", "ग्राहक")

    val TAB_ALL: String get() = hi("All", "सभी")
    /**
     * Labels for where a customer came from. TAB_ALL shows every source.
     */
    val TAB_WHATSAPP_ADS: String get() = hi("WA lead", "व्हाट्सएप लीड")
    val TAB_INSTAGRAM_ADS: String get() = hi("Instagram", "इंस्टाग्राम")
    val TAB_GOOGLE_MAPS: String get() = hi("Google", "गूगल")
    val TAB_REFERRAL: String get() = hi("Referral", "दोस्त से")
    val TAB_DIRECT: String get() = hi("Walk-in", "सीधा आया")
    // Header
    val FROM_SOURCE: String get() = hi("From {source}", "{source} से आया")
    /**
     * {source} and {amount} are literal braces, not Kotlin templates (there is no $), so this
     * object never fills them. The text shows the braces unless the caller replaces them first.
     */
    val NEW_ORDER_AT: String get() = hi("New order at \u20B9{amount}", "नया ऑर्डर \u20B9{amount} का")

    // Menu
    val MENU: String get() = hi("Menu", "मेन्यू")
    /**
     * The subtitle under NEW_ORDER for an empty order.
     */
    val NEW_ORDER_SUB: String get() = hi("Open a bill to start adding. Tap to configure.", "ऑर्डर जोड़ने के लिए बिल खोलें. कस्टमाइज़ करने के लिए टैप करें.")
    val YOUR_ORDER: String get() = hi("Your order", "आपका ऑर्डर")
    val BACK_TO_MENU: String get() = hi("Back to menu", "मेन्यू पर वापस")
    val VIEW_ORDER_BAR: String get() = hi("View order ›", "ऑर्डर देखें ›")
    val ADD_SHORT: String get() = hi("ADD", "जोड़ें")

    // Cart
    val CART_DEFAULT_TITLE: String get() = hi("New order", "नया ऑर्डर")
    /**
     * The bullet is part of the text, so both languages show the same dot.
     */
    val ACTIVE_PILL: String get() = hi("● Active", "● चल रहा है")
    val CUSTOMER_LINE: String get() = hi("Customer", "ग्राहक")
    val ITEMS_COL: String get() = hi("ITEMS", "आइटम")
    val QTY_COL: String get() = hi("QTY.", "मात्रा")
    val PRICE_COL_CART: String get() = hi("PRICE", "दाम")
    val BILL_SUMMARY: String get() = hi("Bill summary", "बिल सारांश")

    // Bill dialogs
    val RETURN_TO_CUSTOMER: String get() = hi("Return to customer", "ग्राहक को वापस")
    /**
     * The amount field on the bill settlement dialog. RETURN_TO_CUSTOMER labels the change.
     */
    val SETTLEMENT_AMOUNT: String get() = hi("Settlement amount (\u20B9)", "भुगतान रकम (\u20B9)")

    // Settings → Support
    val CALL_SUPPORT: String get() = hi("Call for Support", "सहायता के लिए कॉल करें")

    // Menu import
    val IMPORT_MENU: String get() = hi("Import menu", "मेनू इम्पोर्ट करें")
    /**
     * The menu import screen. IMPORT_SKIPPED and IMPORT_UNUSED head the preview lists, and
     * skippedRow formats each skipped line.
     */
    val IMPORT_TEMPLATE: String get() = hi("Template", "टेम्पलेट")
    val IMPORT: String get() = hi("Import", "इम्पोर्ट")
    val IMPORT_SKIPPED: String get() = hi("Rows that will be skipped", "ये लाइनें छोड़ दी जाएँगी")
    val IMPORT_UNUSED: String get() = hi("Columns not used", "इस्तेमाल न हुए कॉलम")
    val TEMPLATE_SHEET: String get() = hi("Menu", "मेनू")
    /**
     * English only, with no singular forms, e.g. (3, 20, 5) gives "3 categories, 20 items, 5
     * sizes".
     */
    fun importSummary(categories: Int, items: Int, sizes: Int) =
        "$categories categories, $items items, $sizes sizes"
    /**
     * Lists the missing column names as given and suggests header names to rename them to.
     */
    fun importMissing(cols: String) =
        "Could not find these columns: $cols. Rename them in the file " +
        "(e.g. 'Item Name', 'Price') and try again."
    fun importTitle(file: String) = "$IMPORT_MENU — $file"
    /**
     * The four counts after an import, in the order they are passed: new categories, created
     * items, updated items, sizes.
     */
    fun imported(cats: Int, created: Int, updated: Int, sizes: Int) =
        "Imported: $cats new categories, $created new items, $updated updated, $sizes sizes"
    fun importedPhotos(count: Int) = "$count photos added."

    // WhatsApp
    val TAB_WHATSAPP: String get() = hi("WhatsApp", "व्हाट्सऐप")
    /**
     * The WA_* entries label the messaging link on this computer: its connection states, the QR
     * pairing steps, and the queue.
     */
    val WA_CONNECT_TITLE: String get() = hi("Your WhatsApp on this PC", "इस PC पर आपका व्हाट्सऐप")
    val WA_NOT_SET: String get() = hi(
        "Not connected. Press Connect and scan the QR code with the shop's WhatsApp.",
        "कनेक्ट नहीं है। Connect दबाएँ और दुकान के व्हाट्सऐप से QR स्कैन करें।",
    )
    val WA_CONNECTED: String get() = hi(
        "Connected: messages go out from this PC.",
        "कनेक्ट है: मैसेज इसी PC से जाएँगे।",
    )
    val WA_SCAN_QR: String get() = hi(
        "Scan this QR code with the shop's WhatsApp.",
        "दुकान के व्हाट्सऐप से यह QR स्कैन करें।",
    )
    val WA_OPENING: String get() = hi(
        "Opening WhatsApp… (about 20 seconds)",
        "व्हाट्सऐप खुल रहा है… (लगभग 20 सेकंड)",
    )
    val WA_SCAN_STEPS: String get() = hi(
        "On the shop's phone: WhatsApp → ⋮ → Linked devices → Link a device, then point the camera at this code.",
        "दुकान के फ़ोन पर: WhatsApp → ⋮ → Linked devices → Link a device, फिर कैमरा इस कोड पर रखें।",
    )
    val WA_CHECKING: String get() = hi("Checking WhatsApp…", "व्हाट्सऐप देख रहे हैं…")
    /**
     * The figures in this sentence are text only. Nothing in this object spaces out or limits the
     * messages.
     */
    val WA_RULES: String get() = hi(
        "Keep this PC on. Messages go one by one, 10 am to 8 pm, 30-90 seconds apart, at most 40 a day.",
        "यह PC चालू रखें। मैसेज एक-एक करके, सुबह 10 से रात 8 बजे तक, 30-90 सेकंड के अंतर से, दिन में अधिकतम 40 जाते हैं।",
    )
    val WA_RISK: String get() = hi(
        "WhatsApp may block a number that sends too many offers or gets reported as spam. Send only to your own customers.",
        "ज़्यादा ऑफ़र भेजने या स्पैम रिपोर्ट होने पर व्हाट्सऐप नंबर ब्लॉक कर सकता है। सिर्फ़ अपने ग्राहकों को भेजें।",
    )
    val WA_CONNECT: String get() = hi("Connect WhatsApp", "व्हाट्सऐप कनेक्ट करें")
    val WA_CHECK_AGAIN: String get() = hi("Check again", "फिर से देखें")
    val WA_DISCONNECT: String get() = hi("Stop sending from this PC", "इस PC से भेजना बंद करें")
    val WA_NEW_CAMPAIGN: String get() = hi("Send an offer", "ऑफ़र भेजें")
    /**
     * {name} and {outlet} are literal placeholders in the example message, and WA_PLACEHOLDERS
     * explains them. This object never substitutes them.
     */
    val WA_MESSAGE_HINT: String get() = hi(
        "Hi {name}, this weekend 20% off on all chai at {outlet}!",
        "Hi {name}, इस वीकेंड {outlet} पर सारी चाय पर 20% छूट!",
    )
    /**
     * States that a stop line is added to every offer. That wording describes the sending side;
     * nothing here appends it.
     */
    val WA_PLACEHOLDERS: String get() = hi(
        "{name} = customer's name, {outlet} = your shop. \"Reply STOP to stop offers\" is added at the end.",
        "{name} = ग्राहक का नाम, {outlet} = आपकी दुकान। आख़िर में \"Reply STOP to stop offers\" जुड़ जाता है।",
    )
    val WA_TO: String get() = hi("To", "किसे")
    val WA_REPEAT: String get() = hi("Repeat", "दोहराएँ")
    /**
     * The confirmation before queueing offers, saying they will go out one by one in the
     * background.
     */
    val WA_CONFIRM: String get() = hi(
        "They will go out slowly in the background from this PC. You can keep billing.",
        "ये इसी PC से धीरे-धीरे पीछे भेजे जाएँगे। आप बिलिंग करते रहें।",
    )
    val WA_WISHES: String get() = hi(
        "Birthday and anniversary wishes",
        "जन्मदिन और सालगिरह की शुभकामनाएँ",
    )
    val WA_WISHES_NOTE: String get() = hi(
        "Send automatically every day to customers with a birthday or anniversary",
        "जिन ग्राहकों का जन्मदिन या सालगिरह है, उन्हें रोज़ अपने आप भेजें",
    )
    val WA_BIRTHDAY_TEXT: String get() = hi("Birthday message", "जन्मदिन का मैसेज")
    val WA_ANNIVERSARY_TEXT: String get() = hi("Anniversary message", "सालगिरह का मैसेज")
    val WA_RECENT: String get() = hi("Messages (last 7 days)", "मैसेज (पिछले 7 दिन)")
    /**
     * The three delivery states from waStatus: WA_QUEUED for waiting, WA_SENT and WA_FAILED.
     */
    val WA_QUEUED: String get() = hi("Waiting", "बाक़ी")
    val WA_SENT: String get() = hi("Sent", "भेजे गए")
    val WA_FAILED: String get() = hi("Not sent", "नहीं गए")
    val WA_NOTHING_YET: String get() = hi("Nothing sent yet.", "अभी कुछ नहीं भेजा।")
    val WA_CAMPAIGNS: String get() = hi("Your offers", "आपके ऑफ़र")
    val WA_STOP_TITLE: String get() = hi("Stop list", "स्टॉप लिस्ट")
    /**
     * The stop list takes a number, and WA_STOPPED confirms it.
     */
    val WA_STOP_NOTE: String get() = hi(
        "A customer replied STOP? Add the number here: no more offers to it (birthday wishes stop too).",
        "किसी ग्राहक ने STOP लिखा? नंबर यहाँ डालें: उसे अब ऑफ़र नहीं जाएँगे (शुभकामनाएँ भी बंद)।",
    )
    val WA_STOP: String get() = hi("Stop offers", "ऑफ़र बंद करें")
    val WA_STOPPED: String get() = hi(
        "Done: no more offers to this number.",
        "हो गया: इस नंबर पर अब ऑफ़र नहीं जाएँगे।",
    )
    val WA_BAD_PHONE: String get() = hi(
        "Enter a 10 digit mobile number.",
        "10 अंकों का मोबाइल नंबर डालें।",
    )
    /**
     * A function, not a getter, because the count is built into both language versions; hi picks
     * between the two at call time.
     */
    fun waSendAll(n: Int) = hi("Send to all ($n)", "सबको भेजें ($n)")
    fun waQueued(n: Int) = hi("$n messages are on their way.", "$n मैसेज भेजे जा रहे हैं।")
    val WA_NOT_ON_WHATSAPP: String get() = hi("Not on WhatsApp", "व्हाट्सऐप पर नहीं")
    /**
     * Checks are in order. "SENT" is sent. "FAILED" is split by its error code: "BAD_NUMBER" gives
     * WA_NOT_ON_WHATSAPP, "stopped" gives "Stopped", and any other code gives WA_FAILED. Every
     * other status, including unknown ones, shows as waiting.
     */
    fun waStatus(s: String, error: String = ""): String = when {
        s == "SENT" -> WA_SENT
        s == "FAILED" && error == "BAD_NUMBER" -> WA_NOT_ON_WHATSAPP
        s == "FAILED" && error == "stopped" -> hi("Stopped", "बंद")
        s == "FAILED" -> WA_FAILED
        else -> WA_QUEUED
    }
    /**
     * Exhaustive over Audience, so a new audience needs a label here before the code compiles.
     */
    fun waAudience(a: Audience): String = when (a) {
        Audience.ALL -> hi("All customers", "सभी ग्राहक")
        Audience.VISITED_30_DAYS -> hi("Came in the last 30 days", "पिछले 30 दिन में आए")
        Audience.NOT_SEEN_30_DAYS -> hi("Not seen for 30 days", "30 दिन से नहीं आए")
    }
    /**
     * 1 to 7 run from Monday to Sunday, the same numbering as java.time.DayOfWeek values. Any
     * other number, 0 included, reads as a one-time send.
     */
    fun waWeekday(d: Int): String = when (d) {
        1 -> hi("Every Monday", "हर सोमवार")
        2 -> hi("Every Tuesday", "हर मंगलवार")
        3 -> hi("Every Wednesday", "हर बुधवार")
        4 -> hi("Every Thursday", "हर गुरुवार")
        5 -> hi("Every Friday", "हर शुक्रवार")
        6 -> hi("Every Saturday", "हर शनिवार")
        7 -> hi("Every Sunday", "हर रविवार")
        else -> hi("Once", "एक बार")
    }

    // Bilingual UI strings: each entry pairs an English text with its Hindi text via hi().

    /** "1 item · total" / "4 items · total" for the order bar. */
    fun orderBar(items: Long, total: String): String =
        if (items == 1L) hi("1 item · $total", "1 आइटम · $total")
        else hi("$items items · $total", "$items आइटम · $total")

    // --- Navigation ---
    val REPORT get() = hi("Report", "रिपोर्ट")
    /**
     * Navigation labels that switch language like the other getters.
     */
    val MORE get() = hi("More", "और")

    // --- In-app updates ---
    val UPDATE_READY get() = hi("A new version of SwiftTill is ready.",
        "SwiftTill का नया वर्ज़न तैयार है।")
    /**
     * The title for the blocking update notice; UPDATE_NOW and UPDATE_RESTART are its actions.
     */
    val UPDATE_REQUIRED_TITLE get() = hi("Update required", "अपडेट ज़रूरी है")
    val UPDATE_REQUIRED_NOTE get() = hi(
        "This version of SwiftTill is too old. Please update it from the Play Store to keep billing.",
        "SwiftTill का यह वर्ज़न पुराना हो गया है। बिलिंग जारी रखने के लिए Play Store से अपडेट करें।")
    val UPDATE_NOW get() = hi("Update now", "अभी अपडेट करें")
    val UPDATE_RESTART get() = hi("Restart", "रीस्टार्ट")

    // --- Import: note for each skipped row ---

    fun skippedRow(line: Int, why: String) = "Row $line: $why"

    /**
     * A customer's own price for an item. menuToSpecial shows it against the menu price.
     */
    val SPECIAL_PRICE get() = hi("Their price (₹)", "इनका दाम (₹)")
    val ADD_PRICE get() = hi("Add", "जोड़ें")
    /**
     * Shown when the customer has no special prices.
     */
    val NO_SPECIAL_PRICES get() = hi("Pays menu prices", "मेनू के दाम देते हैं")

    // --- Khaata: the due statement ---
    val STATEMENT get() = hi("Statement", "हिसाब-पत्र")
    /**
     * The statement columns: amounts billed against amounts paid.
     */
    val BILLED get() = hi("Billed", "बिल बना")
    val PAID get() = hi("Paid", "दिया")
    val COLLECT_ALL_DUE get() = hi("Collect all due", "पूरा उधार वसूलें")

    // --- One press sets GST on the whole menu ---
    val GST_ALL_ITEMS get() = hi("GST for all items", "सभी आइटम पर GST")
    /**
     * Quotes the rate text it is given and warns that the change applies only to items added to
     * bills from then on.
     */
    fun gstAllConfirm(rate: String) =
        "Set GST $rate on every menu item? Items added to bills from now on use it."
    // The collected amount followed by "due collected".
    fun allDueCollected(paise: Long) = "${rupees(paise)} due collected"
    // The menu price next to what this customer pays.
    fun menuToSpecial(menu: Long, special: Long) =
        "${rupees(menu)} → ${rupees(special)}"

    // --- GST shown on bills ---
    val GST_MODE get() = hi("GST on bills", "बिल पर GST")
    // Full-sentence label for each GST mode.
    fun gstModeName(m: GstMode) = when (m) {
        // English-only sentences for the three GstMode values. The 5% in the first one is an
        // example figure in the text, not a value taken from settings.
        GstMode.PER_ITEM -> "GST extra on menu price (5% added on the bill)"
        GstMode.INCLUSIVE -> "Menu prices include GST (customer pays the menu price)"
        GstMode.NONE -> "No GST (not registered / composition)"
    }
    // Base + GST: the GST-extra per-item line.
    fun gstExtra(base: Long, tax: Long) =
        "${rupees(base)} + GST ${rupees(tax)}"
    // The inclusive per-item line: the price already holds the tax.
    fun gstIncluded(tax: Long) = "incl. GST ${rupees(tax)}"
    // --- Reports ---
    val DATE_RANGE get() = hi("Pick dates", "तारीख चुनें")
    /**
     * Range picking labels. TODAY, YESTERDAY, THIS_WEEK and THIS_MONTH above give the other
     * presets.
     */
    val SELECT get() = hi("Select", "चुनें")
    val LAST_MONTH get() = hi("Last month", "पिछला महीना")

    // --- Filters ---
    val FILTERS get() = hi("Filters", "फ़िल्टर")
    /**
     * filtersLabel adds the active filter count only when it is above zero: 0 gives "Filters", and
     * 2 gives "Filters (2)".
     */
    val CLEAR_FILTERS get() = hi("Clear filters", "फ़िल्टर हटाएँ")
    val DONE get() = hi("Done", "हो गया")
    // "Filters" / "Filters (1)".
    fun filtersLabel(n: Int) = if (n == 0) FILTERS else "$FILTERS ($n)"

    // --- Cloud account ---
    val CLOUD_WELCOME get() = hi(
        "Welcome to TableBaba",
        "TableBaba में स्वागत है")
    // Setup checklist.
    val SETUP_TITLE get() = hi("Get your counter ready", "अपना काउंटर तैयार करें")
    /**
     * The setup checklist, with one title and one action per step; setupProgress formats the
     * tally, e.g. (2, 5) gives "2 of 5 done".
     */
    val SETUP_HIDE get() = hi("Hide", "छिपाएँ")
    val SETUP_MENU get() = hi("Add your menu", "अपना मेनू जोड़ें")
    val SETUP_SEATING get() = hi("Tables & floors", "टेबल और फ़्लोर")
    val SETUP_PRINTER get() = hi("Connect your printer", "अपना प्रिंटर जोड़ें")
    val SETUP_STAFF get() = hi("Add staff (optional)", "स्टाफ़ जोड़ें (वैकल्पिक)")
    val SETUP_FIRST_BILL get() = hi("Make your first bill", "अपना पहला बिल बनाएँ")
    val SETUP_GO_MENU get() = hi("Open menu", "मेनू खोलें")
    val SETUP_ADD_TABLES get() = hi("Add tables", "टेबल जोड़ें")
    val SETUP_COUNTER_ONLY get() = hi("Counter only", "सिर्फ़ काउंटर")
    val SETUP_GO_PRINTER get() = hi("Printer settings", "प्रिंटर सेटिंग्स")
    val SETUP_GO_STAFF get() = hi("Add staff", "स्टाफ़ जोड़ें")
    val SETUP_SKIP get() = hi("Skip", "छोड़ें")
    val SETUP_GO_BILL get() = hi("Start billing", "बिलिंग शुरू करें")
    // "2 of 5 done".
    fun setupProgress(done: Int, total: Int) = "$done of $total done"
    val LOGIN_AND_PIN get() = hi("Login & PIN", "लॉगिन और PIN")
    /**
     * Names the outlet and its reference in the log-out action: ("Chai Corner", "AB12") gives "Log
     * out of Chai Corner (AB12)".
     */
    fun signOutOutlet(outlet: String, refId: String) = "Log out of $outlet ($refId)"
    val SIGN_OUT_TITLE get() = hi("Log out of outlet", "आउटलेट से लॉग आउट")
    val ACC_SIGN_OUT get() = hi("Log out", "लॉग आउट")
    val CONTINUE get() = hi("Continue", "आगे बढ़ें")
    val AUTH_POINT_FAST get() = hi("Bill and KOT in 3 clicks", "3 क्लिक में बिल और KOT")
    val AUTH_POINT_OFFLINE get() = hi("Works without internet", "बिना इंटरनेट के चलता है")
    val AUTH_LOGIN_TITLE get() = hi("Welcome back", "फिर से स्वागत है")
    val AUTH_REGISTER_TITLE get() = hi("Create your outlet account", "अपना आउटलेट अकाउंट बनाएँ")
    val AUTH_NEW_HERE get() = hi("New to TableBaba?", "TableBaba पर नए हैं?")
    val AUTH_HAVE_ACCOUNT get() = hi("Already registered?", "पहले से रजिस्टर हैं?")
    val AUTH_CONFIRM_SHORT get() = hi("Confirm", "पक्का करें")
    val AUTH_SHOW get() = hi("Show password", "पासवर्ड दिखाएँ")
    val AUTH_HIDE get() = hi("Hide password", "पासवर्ड छिपाएँ")
    val CLOUD_REGISTER get() = hi("Register outlet", "आउटलेट रजिस्टर करें")
    val CLOUD_LOGIN get() = hi("Login", "लॉगिन")
    /**
     * One field accepts any of three identifiers; BAD_CREDENTIALS errors come back through
     * cloudError as CLOUD_BAD_CREDENTIALS.
     */
    val CLOUD_LOGIN_ID get() = hi("Email, mobile or Ref ID", "ईमेल, मोबाइल या Ref ID")
    val CLOUD_PASSWORD get() = hi("Password", "पासवर्ड")
    val CLOUD_PASSWORD_CONFIRM get() = hi("Confirm password", "पासवर्ड दोबारा")
    val CLOUD_EMAIL get() = hi("Email", "ईमेल")
    val CLOUD_CITY get() = hi("City", "शहर")
    val CLOUD_MOBILE get() = hi("Mobile number", "मोबाइल नंबर")
    val CLOUD_CREATE get() = hi("Create account", "अकाउंट बनाएँ")
    val CLOUD_TRY_DEMO get() = hi("Try demo (offline)", "डेमो देखें (ऑफ़लाइन)")
    val CLOUD_CONTINUE_OFFLINE get() = hi("Continue without account", "बिना अकाउंट आगे बढ़ें")
    val CLOUD_PLEASE_WAIT get() = hi("Please wait…", "कृपया रुकें…")
    val CLOUD_RESTORING get() = hi("Restoring your data…", "आपका डेटा वापस आ रहा है…")
    val CLOUD_REQUIRED get() = hi("Required", "ज़रूरी")
    val CLOUD_EMAIL_INVALID get() = hi("Enter a valid email", "सही ईमेल डालें")
    /**
     * The password rule named in this message is six characters; the check itself is done wherever
     * the form is validated.
     */
    val CLOUD_PASSWORD_SHORT get() = hi("At least 6 characters", "कम से कम 6 अक्षर")
    val CLOUD_PASSWORD_MISMATCH get() = hi("Passwords do not match", "पासवर्ड मेल नहीं खाते")
    val CLOUD_BAD_CREDENTIALS get() = hi(
        "Wrong login or password.", "गलत लॉगिन या पासवर्ड।")
    // Account section in settings.
    val CLOUD_SECTION get() = hi("TableBaba account", "TableBaba अकाउंट")
    val CLOUD_CONNECT get() = hi("Connect account", "अकाउंट जोड़ें")
    val CLOUD_BACKUP_NOW get() = hi("Back up now", "अभी बैकअप लें")
    val CLOUD_LOGOUT get() = hi("Logout from cloud", "क्लाउड से लॉग आउट")
    val CLOUD_NEVER get() = hi("never", "कभी नहीं")
    val CLOUD_DISABLED_TITLE get() = hi("Account disabled", "अकाउंट बंद है")
    val CLOUD_CHECK_AGAIN get() = hi("Check again", "फिर से देखें")
    val CLOUD_TITLE get() = hi("TableBaba cloud", "TableBaba क्लाउड")
    val CLOUD_CONNECTED get() = hi("Connected", "जुड़ा है")
    val CLOUD_COMPANY get() = hi("Company", "कंपनी")
    /**
     * The cloud account details labels; the values themselves come from the account, not from this
     * object.
     */
    val CLOUD_TENANT_ID get() = hi("Tenant ID", "टेनेंट ID")
    val CLOUD_ACCOUNT_ID get() = hi("Account ID", "अकाउंट ID")
    val CLOUD_ACCOUNT_TYPE get() = hi("Account type", "अकाउंट प्रकार")
    val CLOUD_REF_ID get() = hi("Ref ID", "Ref ID")
    val CLOUD_LAST_SYNC get() = hi("Last sync", "पिछला सिंक")
    val CLOUD_SYNC_NOW get() = hi("Sync now", "अभी सिंक करें")
    val CLOUD_LOGIN_HINT get() = hi(
        "Log in to back up this computer's data to your TableBaba account.",
        "इस कंप्यूटर का डेटा अपने TableBaba अकाउंट में बैकअप करने के लिए लॉगिन करें।",
    )
    val CLOUD_LOGOUT_TITLE get() = hi("Log out from cloud?", "क्लाउड से लॉग आउट करें?")
    val CLOUD_LOGOUT_BODY get() = hi(
        "This computer stops backing up to the cloud. Data stays on this computer.",
        "यह कंप्यूटर क्लाउड पर बैकअप बंद कर देगा। डेटा इसी कंप्यूटर पर रहेगा।",
    )
    val CLOUD_LOGOUT_CANCEL get() = hi("Stay logged in", "लॉगिन रहने दें")
    /**
     * cloudRefId, cloudOutlet and cloudLastBackup each put a fixed English prefix before the
     * caller's value.
     */
    fun cloudRefId(ref: String) = "Ref ID: $ref"
    fun cloudOutlet(name: String) = "Outlet: $name"
    fun cloudLastBackup(at: String) = "Last cloud backup: $at"

    /**
     * Maps each CloudError to a message. It is exhaustive, so a new error kind will not compile
     * until it is mapped here.
     */
    fun cloudError(e: com.pos.core.cloud.CloudError, serverText: String?): String = when (e) {
        com.pos.core.cloud.CloudError.NO_INTERNET -> CLOUD_NO_INTERNET
        com.pos.core.cloud.CloudError.BAD_CREDENTIALS -> CLOUD_BAD_CREDENTIALS
        com.pos.core.cloud.CloudError.DISABLED -> CLOUD_DISABLED
        com.pos.core.cloud.CloudError.ALREADY_REGISTERED -> CLOUD_ALREADY_REGISTERED
        // This is the only branch that shows the server's own text. When serverText is null it
        // falls back to the generic server message.
        com.pos.core.cloud.CloudError.INVALID_INPUT -> serverText ?: CLOUD_SERVER_ERROR
        com.pos.core.cloud.CloudError.INVALID_DEVICE -> CLOUD_INVALID_DEVICE
        com.pos.core.cloud.CloudError.NO_BACKUP -> CLOUD_NO_BACKUP
        com.pos.core.cloud.CloudError.SERVER -> CLOUD_SERVER_ERROR
        com.pos.core.cloud.CloudError.QR_NOT_ALLOWED -> QR_NOT_ALLOWED
    }

    // Display text for QR ordering, udhaar and khata, payments, notices and item photos.

    // ---- QR ordering ------------------------------------------------------
    val QR_ORDERS get() = hi("QR orders", "QR ऑर्डर")
    /**
     * QR ordering labels. QR_ORDERS lists incoming orders, and QR_SETUP and QR_SETUP_TITLE lead to
     * the setup screen.
     */
    val QR_SETUP get() = hi("QR ordering", "QR ऑर्डरिंग")
    val QR_SETUP_TITLE get() = hi("Order from the phone (QR)", "फ़ोन से ऑर्डर (QR)")
    val QR_SAVE get() = hi("Download all QR", "सभी QR डाउनलोड करें")
    val QR_DOWNLOAD get() = hi("Download QR", "QR डाउनलोड करें")
    val QR_OPEN_ORDER get() = hi("Outside / car", "बाहर / गाड़ी")
    val QR_CARD_SCAN get() = hi("Scan to see the menu & order", "मेनू देखने और ऑर्डर के लिए स्कैन करें")
    val QR_FOLDER get() = hi("TableBaba QR codes", "TableBaba QR कोड")
    /**
     * The count and the folder name are inserted as given: (12, "QR codes") gives "12 QR codes
     * saved in QR codes".
     */
    fun qrSaved(n: Int, folder: String) =
        "$n QR codes saved in $folder"
    fun qrDownloaded(title: String, path: String) =
        "$title QR saved: $path"

    /**
     * The heading over orders waiting for acceptance. QR_ACCEPT sends the KOT and QR_REJECT asks
     * for a reason.
     */
    val QR_NEW_TITLE get() = hi("New orders from QR", "QR से नए ऑर्डर")
    val QR_ACCEPT get() = hi("Accept & send KOT", "मानें और KOT भेजें")
    val QR_REJECT get() = hi("Reject", "मना करें")
    val QR_REJECT_TITLE get() = hi("Reject this order?", "यह ऑर्डर मना करें?")
    val QR_REJECT_REASON get() = hi("Reason", "कारण")
    val QR_CODES_TAB get() = hi("QR codes", "QR कोड")
    val QR_NEW_GUEST get() = hi("New", "नया")
    val QR_FIRST_ORDER get() = hi("First order", "पहला ऑर्डर")
    val QR_TAB_QR get() = hi("QR codes", "QR कोड")
    val QR_TAB_CUSTOMERS get() = hi("QR customers", "QR ग्राहक")
    val QR_SETUP_INTRO get() = hi(
        "Every table gets its own QR code. Guests scan it, see your menu and order; the order appears here on that table.",
        "हर टेबल का अपना QR कोड है। मेहमान स्कैन करके मेनू देखते हैं और ऑर्डर करते हैं; ऑर्डर यहाँ उसी टेबल पर आता है।",
    )
    val QR_LINKS_LOADING get() = hi("Getting your QR codes… (needs internet)", "आपके QR कोड आ रहे हैं… (इंटरनेट चाहिए)")
    val QR_SETUP_OFF get() = hi(
        "QR ordering is off. Guests see “order with the staff”.",
        "QR ऑर्डरिंग बंद है। मेहमानों को “स्टाफ़ से ऑर्डर करें” दिखता है।",
    )
    val QR_CUSTOMERS_EMPTY get() = hi("No one has ordered by QR yet.", "अभी तक किसी ने QR से ऑर्डर नहीं किया।")
    val QR_NO_TABLES_MARKED get() = hi("No QR codes to save yet.", "अभी सेव करने के लिए कोई QR कोड नहीं।")
    val QR_SAVE_FAILED get() = hi("Could not save the QR cards.", "QR कार्ड सेव नहीं हो सके।")
    val QR_PRINT_ALL get() = hi("Save all QR cards", "सभी QR कार्ड सेव करें")
    /**
     * The count goes straight into the tab name, even zero.
     */
    fun qrGuestsTab(n: Int) = "QR customers ($n)"
    /**
     * The count is a Long, so it is compared with 1L; only exactly one uses the singular.
     */
    fun qrOrderCount(n: Long) =
        if (n == 1L) "1 QR order" else "$n QR orders"

    /**
     * Singular for one arrival; otherwise the count leads, e.g. 3 gives "3 new orders from QR".
     */
    fun newSelfOrders(n: Int) =
        if (n == 1) "New order from QR" else "$n new orders from QR"

    fun selfOrderAccepted(place: String) = "QR order accepted · $place · KOT sent"
    fun selfOrderRejected(place: String) = "QR order rejected · $place"
    /**
     * Lists each skipped item name, separated by commas, after an accepted order.
     */
    fun selfOrderSkipped(names: List<String>) =
        "QR order accepted, but these are no longer on the menu: ${names.joinToString(", ")}"

    /** "name · phone", or just the name when the phone is blank. */
    fun guestLine(name: String, phone: String) =
        if (phone.isBlank()) name else "$name · $phone"

    /** "qty × name". */
    fun qtyTimes(qty: Long, name: String) = "$qty × $name"

    // ---- Khata / udhaar ---------------------------------------------------
    val DUE_PAYMENTS_TITLE get() = hi("Due payments", "उधार भुगतान")
    /**
     * The khata and udhaar labels. DUE_NOW, ADVANCE and BALANCE head the customer's account
     * figures.
     */
    val DUE_TAB get() = hi("Due & payment", "उधार और भुगतान")
    val KHATA get() = hi("Khata", "खाता")
    val UDHAAR get() = hi("Udhaar", "उधार")
    val UDHAAR_TOTAL get() = hi("Total udhaar", "कुल उधार")
    val RECEIVED get() = hi("Received", "मिला")
    val DUE_NOW get() = hi("Due now", "अभी बाकी")
    val ADVANCE get() = hi("Advance", "एडवांस")
    val BALANCE get() = hi("Balance", "बैलेंस")
    val DETAILS get() = hi("Details", "जानकारी")
    val SELECT_ALL get() = hi("Select all", "सब चुनें")
    val RECEIVE_PAYMENT get() = hi("Receive payment", "पैसे लें")
    val TAKE_ADVANCE get() = hi("Take advance", "एडवांस लें")
    val ALL_CLEAR get() = hi("Everything will be paid.", "पूरा भुगतान हो जाएगा।")
    val PROMISE_DATE get() = hi("Pay-by date", "चुकाने की तारीख")
    val NOTE_OPTIONAL get() = hi("Note (optional)", "नोट (वैकल्पिक)")
    val NO_KHATA get() = hi("No udhaar or payments yet.", "अभी कोई उधार या भुगतान नहीं।")
    val NOTIFICATIONS get() = hi("Notifications", "सूचनाएँ")
    val PROMISED_TODAY get() = hi("Promised to pay today", "आज चुकाने का वादा")
    val OPEN_INVENTORY get() = hi("Open inventory", "इन्वेंटरी खोलें")
    val FILTER_CUSTOMER get() = hi("Customer", "ग्राहक")
    val ANY_CUSTOMER get() = hi("All customers", "सभी ग्राहक")
    val CLEAR_SELECTION get() = hi("Clear", "साफ़ करें")
    val COLLECT_PAYMENT get() = hi("Collect payment", "पैसे लें")
    /**
     * Pairs the phone with the start of the oldest due: ("98…", "5 Aug") gives "98… · due since 5
     * Aug".
     */
    fun dueSince(phone: String, since: String) =
        "$phone · due since $since"
    /**
     * Chooses customer or customers by count: (250000, 1) gives "Total due: ₹2,500.00 from 1
     * customer".
     */
    fun totalDue(paise: Long, people: Int) =
        "Total due: ${rupees(paise)} from $people ${if (people == 1) "customer" else "customers"}"
    fun promised(day: String) = "Will pay $day"
    fun promiseDue(day: String) = "Promised $day · follow up"
    fun promisedOn(day: String) = "Promised to pay on $day"
    /**
     * Used when the balance shows no due but an advance: 5000 gives "Nothing due. ₹50.00 advance
     * is with you."
     */
    fun noDueWithAdvance(paise: Long) =
        "Nothing due. ${rupees(paise)} advance is with you."
    fun selectedOrders(n: Int) =
        if (n == 1) "1 order selected" else "$n orders selected"
    fun receiveTitle(name: String) = "Receive payment · $name"
    fun dueOnChosen(paise: Long) = "Due on the chosen orders: ${rupees(paise)}"
    fun stillDueAfter(paise: Long) = "${rupees(paise)} will still be due"
    fun keptAsAdvance(paise: Long) = "${rupees(paise)} extra will be kept as advance"
    fun inDays(days: Long) = "In $days days"
    fun reminderOn(day: String) = "You will get a reminder on $day"
    fun receiveButton(paise: Long) = "Receive ${rupees(paise)}"
    /**
     * Builds the receipt summary, starting from the amount received.
     */
    fun receiptDone(paise: Long, duePaise: Long, advancePaise: Long, promise: java.time.LocalDate?): String {
        val parts = mutableListOf("${rupees(paise)} received")
        // The remaining due and the kept advance are added only when positive, so a zero part
        // never appears.
        if (duePaise > 0) parts.add("${rupees(duePaise)} still due")
        if (advancePaise > 0) parts.add("${rupees(advancePaise)} kept as advance")
        // A promise date is shown through dayLabel, e.g. "reminder on 5 Aug". The parts are joined
        // with " · ", so (50000, 20000, 0, null) gives "₹500.00 received · ₹200.00 still due".
        if (promise != null) parts.add("reminder on ${dayLabel(promise)}")
        return parts.joinToString(" · ")
    }

    /** A day as the khata shows it, e.g. "5 Aug". */
    fun dayLabel(date: java.time.LocalDate): String =
        date.format(java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.ENGLISH))

    /**
     * The sign of the balance picks the wording: positive is owed by the customer, negative is
     * advance held, and zero is "Settled". For example, -3000 gives "₹30.00 adv.".
     */
    fun balanceLabel(paise: Long) = when {
        paise > 0 -> "${rupees(paise)} due"
        paise < 0 -> "${rupees(-paise)} adv."
        else -> "Settled"
    }

    /**
     * Each bill number gets a "#" and they are joined with commas: [12, 13] gives "#12, #13".
     */
    fun ordersList(nos: List<Long>) = nos.joinToString(", ") { "#$it" }

    /**
     * Exhaustive over LedgerKind; each kind builds its title from the entry's bill numbers and
     * mode.
     */
    fun ledgerTitle(e: LedgerEntry): String = when (e.kind) {
        LedgerKind.UDHAAR -> "Order ${ordersList(e.billNos)} on udhaar"
        // A null mode leaves the part after " · " empty, giving "Received · ".
        LedgerKind.RECEIVED -> "Received · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        LedgerKind.COLLECTED ->
            "Collected for ${ordersList(e.billNos)} · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        // The note of an advance-used entry holds the amount in paise.
        LedgerKind.ADVANCE_USED ->
            "Advance ${rupees(e.note.toLongOrNull() ?: 0L)} used on ${ordersList(e.billNos)}"
    }

    /**
     * Combines up to three optional parts. For RECEIVED with bills [12], 5000 kept and the note
     * "cheque", it gives "Paid #12 · ₹50.00 kept as advance · cheque". For the other kinds only
     * the advance part can appear, and with nothing to show it returns an empty string.
     */
    fun ledgerDetail(e: com.pos.core.data.LedgerEntry): String = listOfNotNull(
        e.billNos.takeIf { e.kind == com.pos.core.data.LedgerKind.RECEIVED && it.isNotEmpty() }
            ?.let { "Paid ${ordersList(it)}" },
        e.advanceKeptPaise.takeIf { it > 0 }?.let { "${rupees(it)} kept as advance" },
        e.note.takeIf { e.kind == com.pos.core.data.LedgerKind.RECEIVED && it.isNotBlank() },
    ).joinToString(" · ")
    fun paymentDueNotice(name: String, paise: Long) = "$name · ${rupees(paise)} due"
    fun birthdayNotice(name: String) = "$name's birthday today"
    fun anniversaryNotice(name: String) = "$name's anniversary today"
    /**
     * One item reads in the singular; any other count, zero included, uses the plural.
     */
    fun lowStockNotice(n: Int) =
        if (n == 1) "1 item is low on stock" else "$n items are low on stock"

    /**
     * A null name means no customer filter is set, so ANY_CUSTOMER is shown in its current
     * language.
     */
    fun customerFilterLabel(name: String?) = name ?: ANY_CUSTOMER
    fun khataTitle(name: String) = "$name · Khata"
    /**
     * The arrow is part of the label, marking it as a link into the customer's khata.
     */
    val OPEN_KHATA get() = hi("Khata ›", "खाता ›")

    // ---- Item photos ------------------------------------------------------
    val ADD_PHOTO get() = hi("Add photo", "फ़ोटो जोड़ें")
    val CHANGE_PHOTO get() = hi("Change photo", "फ़ोटो बदलें")
    val NO_PHOTO get() = hi("No photo", "कोई फ़ोटो नहीं")
    val CHOOSE_PHOTO get() = hi("Choose a photo of the item", "आइटम की फ़ोटो चुनें")

    // ---- Advance ----------------------------------------------------------
    fun advanceHintDue(duePaise: Long) =
        "Old due ${rupees(duePaise)} is cleared first; the rest is kept as advance."
    /**
     * advanceTitle, oldDue and advanceWithUs label the advance dialog. advanceHintDue explains
     * that an old due is cleared before any advance is kept.
     */
    fun advanceTitle(name: String) = "Take advance · $name"
    fun oldDue(paise: Long) = "Old due ${rupees(paise)}"
    /**
     * Shows the advance amount with an English prefix, e.g. 5000 gives "Advance ₹50.00".
     */
    fun advanceWithUs(paise: Long) = "Advance ${rupees(paise)}"
}
