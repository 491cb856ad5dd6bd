package com.pos.desktop

// All text shown to the user.
object Strings {
    // Language
    const val LANGUAGE = "Language / भाषा"
    /**
     * Keep this note in step with which screens actually have Hindi text.
     */
    const val LANGUAGE_NOTE =
        "Hindi is for the staff screens (billing, tables, KOT, settle). " +
            "Owner screens stay in English for now."
    const val LANGUAGE_EN = "English"
    /**
     * Shown in Devanagari so a Hindi reader recognises their own language.
     */
    const val LANGUAGE_HI = "हिन्दी"

    // Loyalty programme
    const val LOYALTY = "Loyalty points"
    /**
     * Worked example: with 5 points per ₹100, a ₹400 paid bill earns 20 points. Setting it to 0
     * earns nothing.
     */
    const val LOYALTY_NOTE =
        "Customers earn points on paid bills and use them as a discount on a later bill. " +
            "Points per ₹100 = 0 switches it off."
    const val LOYALTY_EARN = "Points per ₹100"
    /**
     * Ends with the rupee sign so the amount typed next reads as its value, e.g. "1 point = ₹"
     * then 0.5.
     */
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
    const val UPI = "UPI"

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
     * A single symbol with no words. The font in use must have this glyph or the button shows a
     * blank box.
     */
    const val DISMISS = "✕"

    // Setup wizard
    const val WELCOME = "Welcome! Let's set up your restaurant"
    const val ONBOARDING_NOTE =
        "This is saved on this computer and printed on every bill. You can change it later in Settings."

    // Printing
    const val BILL_FOOTER = "Bill footer (e.g. Thank you, visit again)"
    /**
     * The inner quotes are escaped so they print as part of the text.
     */
    const val BILL_BRAND = "Print \"Billing: posbilling.example\" at the end of bills"

    // Discount / waive PIN step and the keypad
    const val SET_PIN_SUB = "4 digits. Keeps billing safe when staff use this computer."
    /**
     * The example is exactly 15 characters, matching the rule it states.
     */
    const val GSTIN_INVALID = "GSTIN must be 15 characters like 27ABCDE1234F1Z5"
    const val OK = "OK"
    /**
     * Same as DISMISS: depends on the font having the glyph.
     */
    const val BACKSPACE = "⌫"
    const val APPROVAL_NOTE = "Ask a manager or owner to enter their PIN."
    /**
     * Caps any discount, so the discounted subtotal cannot go below zero.
     */
    const val DISCOUNT_TOO_BIG = "Discount cannot be more than the subtotal"

    // Demo mode
    const val DEMO_ENDED = "Demo period ended — contact us to continue billing. " +
        "Your bills, reports and stock stay available."
    /**
     * Both demo PINs are 4 digits, matching the rule in SET_PIN_SUB.
     */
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

    const val ADD_SEATING_NOTE = "Where do customers sit, and how many tables there? " +
        "Add one floor at a time (Ground floor, First floor, Outside…)."
    const val NO_TABLES_NOTE = "Counter only? Use Pick Up / Delivery. Have seating? Add your tables floor by floor."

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
    /**
     * Shows year-month-day, while DATE_HINT shows dd-mm-yyyy. Each must match the format its own
     * field reads.
     */
    const val BAD_DATE = "Dates must look like 2026-10-20"


    // Staff logins vs waiters and comments
    const val STAFF_NOTE =
        "Owner, Manager and Cashier log in with a PIN. Waiters don't log in; you assign them to tables and orders."
    const val WAITER_FORM_NOTE =
        "Waiters don't need a PIN. Pick them on a table order with the Waiter button."
    const val WAITER_COMMENT = "Comment (optional), e.g. morning shift"
    /**
     * Phone length rules differ between messages. This one and CLOUD_PHONE_INVALID ask for 10
     * digits, while PHONE_INVALID allows 7 to 15. Each text must match the length its field
     * accepts.
     */
    const val MOBILE_10_DIGITS = "Enter a 10 digit mobile number"

    // Backups
    const val BACKUP_NOTE = "A copy of all data is saved every day automatically. " +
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
     * Each step ends with \n so it prints on its own line. Port 9100 is the usual raw printing
     * port on network receipt printers.
     */
    const val PRINTER_HELP_LAN =
        "1. Connect the printer to your router with a LAN cable (or set up its Wi-Fi).\n" +
            "2. Hold the FEED button while switching it on. The slip that prints shows its IP address, like 192.168.1.100.\n" +
            "3. This computer must be on the same router / Wi-Fi.\n" +
            "4. Here choose \"LAN / Wi-Fi\", type the IP address and keep port 9100."

    // Cloud sync
    const val CLOUD_SYNC_NOTE = "Optional. Sends bills and stock to your online dashboard. " +
        "Billing works without internet; data is sent when it comes back."
    const val SERVER_URL = "Server address (e.g. https://pos.example.com)"

    // Help
    const val HELP_TEXT = "Call or WhatsApp us for any problem with billing, printer or reports."
    /**
     * Broader range than MOBILE_10_DIGITS. See the note there.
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
     * The leading space keeps the plus sign apart from any text it is joined after.
     */
    const val HAS_OPTIONS = " +"
    const val PRICE_OPTIONAL_WITH_SIZES =
        "Has sizes (Small / Medium / Large)? Leave the price empty and tap \"Save & add sizes\"."
    const val ADD_TAG = "Type a tag + Enter (e.g. Friends)"
    const val ORDER_COMMENT = "Comment on this order (printed on KOT)"
    /**
     * Kotlin allows const only for primitives and String, so a list has to be a plain val. It is
     * empty, so anything built from it starts with no presets.
     */
    val ITEM_NOTE_PRESETS = listOf<String>()

    // KOT screen
    const val NO_PENDING_KOTS = "No KOT is pending in the kitchen"
    /**
     * A format label shown as text, not a pattern parsed here.
     */
    const val MM_SS = "MM:SS"

    // Settle screen
    const val COMPLIMENTARY_REASON = "Why is it free? (e.g. owner's guest)"
    const val CONTAINER_CHARGE = "Packing / container charge (₹)"
    const val WAIVE_NOTE = "Taking less than the bill needs a manager PIN"
    /**
     * Also a plain val for the same reason. It starts empty.
     */
    val GATEWAYS = listOf<String>()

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
    /**
     * Items already on bills keep the mode they were added with.
     */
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
        "Your PIN keeps billing safe when staff use this computer. You will need it for cancels, discounts and settings."
    const val PIN_ON_START = "Ask for PIN when the app opens"
    const val PIN_ON_START_NOTE =
        "Off: the app opens straight into billing as you. Turn on if others use this computer."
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
    /**
     * The support contact appears in this line, AUTH_FORGOT and AUTH_FOOTER. Change all three
     * together.
     */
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
    const val CLOUD_DISABLED_NOTE = "Billing is paused for this outlet. Contact TableBaba support to activate it again."
    const val CLOUD_CONNECT_NOTE =
        "Logging in here keeps the data on this computer and starts backing it up."

    // QR ordering (guest scans a table QR on their phone)
    const val QR_SETUP_NOTE =
        "Every table gets its own QR code. Guests scan it, see your menu and order; the " +
            "order appears here on that table. The outside QR is for guests in a car or standing outside."
    const val QR_SWITCH = "Guests can order by scanning the QR"
    const val QR_CLOSED_ELSEWHERE = "Handled on another counter"
    const val QR_SWITCH_NOTE =
        "Turn off any time; the QR codes stay the same."
    const val QR_NEEDS_ACCOUNT =
        "Log in to your TableBaba account first (Settings), then turn on QR ordering."
    const val QR_ON = "QR ordering is on. Print the QR codes and put them on the tables."
    /**
     * Uses curly quotes, while other strings escape straight quotes.
     */
    const val QR_OFF = "QR ordering is off. Guests see “order with the staff”."
    const val QR_WAITING_LINKS = "Getting your QR codes… (needs internet)"
    const val QR_OPEN_ROW_NOTE = "Guest gives car number, colour or where they are"
    const val QR_CARD_FOOTER = "Powered by TableBaba"
    const val QR_REJECT_NOTE = "The guest sees this reason on their phone."
    /**
     * Also a plain val, empty like the other lists here. Whatever reasons it holds are shown to
     * the guest, as QR_REJECT_NOTE says.
     */
    val QR_REJECT_REASONS = listOf<String>()
    const val QR_BADGE = "QR"
    const val QR_NOT_ALLOWED =
        "QR ordering is not active for your account. Call TableBaba to activate it."
    const val QR_GUESTS_EMPTY = "No one has ordered by QR yet."

    // Customer due (udhaar)
    const val NO_DUE = "No one owes you money right now."
    const val NO_DUE_CUSTOMER = "Nothing due from this customer."
    const val PAY_REST_ON = "When will they pay the rest? (optional)"
    /**
     * Day first, unlike the example in BAD_DATE.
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
}
