package com.pos.desktop

// Localized label and message accessors for the billing, menu, table and stock screens,
// plus small helpers that format text with counts and units.
class Strings(lang: Lang, businessName: String = "") {

    // ── Setup ────────────────────────────────────────────────────────────────
    val FSSAI get() = hi("FSSAI licence no.", "FSSAI लाइसेंस नं.")

    // ── First-run setup ──────────────────────────────────────────────────────
    val OWNER_ACCOUNT get() = hi("Owner login", "मालिक लॉगिन")
    /**
     * A trailing " *" marks a required field here and in NAME, PRICE and UNIT. The matching error
     * text is NAME_REQUIRED.
     */
    val OWNER_NAME get() = hi("Owner name *", "मालिक का नाम *")
    val PIN get() = hi("PIN (4–6 digits) *", "PIN (4–6 अंक) *")
    val CONFIRM_PIN get() = hi("Confirm PIN *", "PIN दोबारा *")
    val START get() = hi("Start billing", "बिलिंग शुरू करें")

    // ── Login ────────────────────────────────────────────────────────────────
    val SET_PIN_TITLE get() = hi("Set your PIN", "अपना PIN बनाएँ")
    /**
     * The set-PIN screen asks for exactly 4 digits and pairs with PIN_4_DIGITS. First-run setup
     * instead allows 4 to 6 (PIN, PIN_INVALID), so the two checks are separate rules.
     */
    val PIN_4 get() = hi("PIN (4 digits)", "PIN (4 अंक)")
    val CONFIRM_PIN_4 get() = hi("Confirm PIN", "PIN दोबारा")
    val PIN_4_DIGITS get() = hi("PIN must be 4 digits", "PIN 4 अंकों का हो")
    val NAME_REQUIRED get() = hi("Name is required", "नाम ज़रूरी है")
    /**
     * Keep the 4 and 6 here in step with the range in the PIN label above.
     */
    val PIN_INVALID get() = hi("PIN must be 4 to 6 digits", "PIN 4 से 6 अंकों का हो")
    val PIN_MISMATCH get() = hi("PINs do not match", "PIN मेल नहीं खाते")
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
    val APPROVE_CANCEL get() = hi("Cancel bill", "बिल रद्द करें")
    val APPROVE_VOID get() = hi("Void sent item", "भेजा आइटम रद्द करें")
    val APPROVE_DISCOUNT get() = hi("Give discount", "छूट दें")
    val NOT_ALLOWED get() = hi("Your role cannot do this", "आपको इसकी अनुमति नहीं है")

    // ── Bill discount ────────────────────────────────────────────────────────
    val DISCOUNT_TITLE get() = hi("Discount on this bill", "इस बिल पर छूट")
    val FLAT get() = hi("Flat ₹", "फ़्लैट ₹")
    val PERCENT get() = hi("Percent %", "प्रतिशत %")
    val AMOUNT_RUPEES get() = hi("Amount (₹)", "रकम (₹)")
    val PERCENT_VALUE get() = hi("Percent", "प्रतिशत")
    val REMOVE_DISCOUNT get() = hi("Remove discount", "छूट हटाएँ")

    // ── Cashier phrases + settle ─────────────────────────────────────────────
    val ALL_CASH get() = hi("All cash", "सब कैश")
    val ALL_UPI get() = hi("All UPI", "सब UPI")
    val ALL_CARD get() = hi("All card", "सब कार्ड")
    val CASH_TENDERED get() = hi("Cash given by customer (₹)", "ग्राहक ने दिया कैश (₹)")
    /**
     * This shows the cash tendered minus the bill amount, next to CASH_TENDERED.
     */
    val CHANGE_TO_RETURN get() = hi("Return change", "वापस देने हैं")
    val PAID_SO_FAR get() = hi("Entered", "डाला गया")
    val REMAINING get() = hi("Remaining", "बाकी")
    val SETTLE get() = hi("Settle bill", "बिल पूरा करें")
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
    val SEATING_COUNT get() = hi("Number of tables", "टेबल की संख्या")
    val EDIT_TABLES get() = hi("Edit tables", "टेबल बदलें")
    val NO_TABLES_TITLE get() = hi("No tables yet", "अभी कोई टेबल नहीं")

    /** Live preview of the table names the seating generator will create. */
    fun tablesPreview(from: String, to: String) = "Will add $from – $to"
    /**
     * n = 5 and area "Ground floor" give "5 tables added to Ground floor".
     */
    fun tablesAdded(n: Int, area: String) = "$n tables added to $area"

    /** "Enter 1 to N tables": the count gate. */
    fun tableCountRange(max: Int) = "Enter 1 to $max tables"
    /**
     * The lower bound is always 1. max = 50 gives "Enter 1 to 50 tables".
     */
    val EDIT get() = hi("Edit", "बदलें")
    val NAME get() = hi("Name *", "नाम *")
    val SORT_NO get() = hi("Sort no.", "क्रम नं.")
    val ACTIVE get() = hi("Active", "चालू")

    /**
     * This is the counterpart of ACTIVE for the same flag.
     */
    val INACTIVE get() = hi("Inactive", "बंद")
    val CODE get() = hi("Letter code (e.g. MC)", "अक्षर कोड (जैसे MC)")
    val NUM_CODE get() = hi("Number code (e.g. 12)", "नंबर कोड (जैसे 12)")
    val CATEGORY get() = hi("Category", "कैटेगरी")
    val PRICE get() = hi("Price (₹) *", "दाम (₹) *")
    val PRICE_COL get() = hi("Price", "दाम")
    val GST_RATE get() = hi("GST rate", "GST दर")
    val PRICE_INCLUDES_TAX get() = hi("Price includes GST", "दाम में GST शामिल")
    val VEG get() = hi("Veg", "वेज")
    val NON_VEG get() = hi("Non-veg", "नॉन-वेज")
    val EGG get() = hi("Egg", "अंडा")

    // ── Recipes + stock-aware menu ──────────────────────────────────────────
    /** Tab label in the item editor for linking what the dish consumes. */
    val RECIPE get() = hi("Recipe", "रेसिपी")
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
    val INVALID_NUMBER get() = hi("Enter a valid number", "सही नंबर डालें")

    // ── Inventory ───────────────────────────────────────────────────────────
    /** Inventory top-bar tabs. */
    val INVENTORY_ITEMS get() = hi("Manage items", "आइटम संभालें")
    val STOCK_VIEW get() = hi("Day stock", "दिन का स्टॉक")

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
    val NONE get() = hi("None", "कोई नहीं")

    /** Optional packaging step: entry converts pack → base units. */
    val PACK_TITLE get() = hi("Bought in packs? (optional)", "पैक में खरीदते हैं? (वैकल्पिक)")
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
     * [n] is the count left out of the visible list. n = 3 gives "+ 3 more: search to find them".
     */
    fun moreItems(n: Int) = "+ $n more: search to find them"
    val NO_MATCHING_ITEMS get() = hi("No matching items", "कोई आइटम नहीं मिला")

    /** Unit labels under "Bought in packs?": [pack] names the pack ("box"), [unit] the base ("pcs"). */
    fun inPacks(pack: String) = "In $pack"
    fun inUnits(unit: String) = "In $unit"

    /** Live pack conversion preview: "2 box = 24 pcs". */
    fun packEquals(qty: String, pack: String, total: String) = "$qty $pack = $total"

    /** Short column/field label for the stock unit (g / kg / pcs / l). */
    val UNIT_SHORT get() = hi("Unit", "यूनिट")
    /**
     * This is the full form label listing sample units. UNIT_SHORT is the bare header for the same
     * value.
     */
    val UNIT get() = hi("Unit (kg, l, pcs) *", "यूनिट (kg, l, pcs) *")
    val LOW_STOCK_LEVEL get() = hi("Low-stock level", "कम स्टॉक सीमा")
    val EDIT_INVENTORY_ITEM get() = hi("Inventory item", "इन्वेंटरी आइटम")

}
