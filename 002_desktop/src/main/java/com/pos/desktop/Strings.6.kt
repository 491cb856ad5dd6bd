package com.pos.desktop

import com.pos.core.data.OrderStatus
import com.pos.core.data.PaymentMode

/**
 * UI strings for the bilingual (English/Hindi) screens.
 */
object Strings {

    /**
     * UPI is the same word in both languages, so it is a plain constant and not passed through hi.
     */
    const val UPI = "UPI"

    /**
     * Each get() calls hi again on every read, so these texts follow whichever of the two strings
     * hi picks at that moment rather than being fixed at first use.
     */
    val CLOUD_SYNC: String get() = hi("Owner dashboard (cloud sync)", "मालिक डैशबोर्ड (क्लाउड सिंक)")

    val OUTLET_ID: String get() = hi("Outlet ID", "आउटलेट ID")

    val DEVICE_ID: String get() = hi("Device ID", "डिवाइस ID")

    val DEVICE_KEY: String get() = hi("Device key", "डिवाइस की")

    val SYNC_NOW: String get() = hi("Sync now", "अभी सिंक करें")

    val SYNC_NOT_SET: String get() = hi("Cloud sync is not set up yet", "क्लाउड सिंक अभी सेट नहीं है")

    fun printFailed(reason: String): String =
        "Printer problem: $reason — check the printer and use Reprint"

    fun syncOk(rows: Int): String = "Synced $rows changes"

    fun syncFailed(reason: String): String = "Sync failed ($reason) — will retry automatically"

    val OPEN_ORDERS: String get() = hi("Open orders (tap to resume)", "खुले ऑर्डर (दबाकर जारी रखें)")

    val REPRINT_KOT: String get() = hi("Reprint KOT", "KOT दोबारा प्रिंट")

    fun openOrder(billNo: Long, table: String?, totalPaise: Long): String {
        // A null table becomes an empty segment, but both surrounding spaces stay, so the amount
        // follows two spaces instead of one.
        val where = table ?: ""
        return "#$billNo $where ${rupees(totalPaise)}"
    }

    fun kotReprintSent(billNo: Long): String = "KOT reprint sent for bill #$billNo"

    val MENU_DRAWER: String get() = hi("Open menu", "मेनू खोलें")

    val NEW_ORDER_BUTTON: String get() = hi("New Order", "नया ऑर्डर")

    val BILL_NO_SEARCH: String get() = hi("Bill No", "बिल नं.")

    val LIVE_VIEW: String get() = hi("Live view", "लाइव व्यू")

    val HOLD_ORDERS: String get() = hi("Hold orders", "होल्ड ऑर्डर")

    val DUE_ORDERS: String get() = hi("Due payment", "उधार भुगतान")

    val LOW_STOCK_ALERTS: String get() = hi("Low stock", "कम स्टॉक")

    val HELP: String get() = hi("Help", "मदद")

    val HELP_TITLE: String get() = hi("Help & support", "मदद और सहायता")

    val SUPPORT_PHONE: String get() = hi("Support: +91 55555 01234", "सहायता: +91 55555 01234")

    val NO_HOLD_ORDERS: String get() = hi("No orders on hold", "कोई ऑर्डर होल्ड पर नहीं")

    val TABLES_FREE: String get() = hi("Free", "खाली")

    val ORDER_NOT_FOUND: String get() = hi("No order with this number", "इस नंबर का कोई ऑर्डर नहीं")

    /**
     * Only exactly 1 takes the singular; 0 gives "0 orders".
     */
    fun orderCount(n: Int): String = if (n == 1) "1 order" else "$n orders"

    val ADD_CUSTOMER: String get() = hi("Add customer", "ग्राहक जोड़ें")

    val CUSTOMER: String get() = hi("Customer", "ग्राहक")

    val CUSTOMER_PHONE: String get() = hi("Mobile *", "मोबाइल *")

    val CUSTOMER_NAME: String get() = hi("Name", "नाम")

    val CUSTOMER_NOTE: String get() = hi("Address", "पता")

    val LOCALITY: String get() = hi("Locality", "इलाका")

    /**
     * The badge uses rupeesShort, while the due dialogs below use rupees.
     */
    fun dueBadge(paise: Long): String = "Due ${rupeesShort(paise)}"

    /**
     * Blank fields are dropped before joining: ("98100", "", "MG Road") gives "98100 - MG Road",
     * and three blanks give an empty string.
     */
    fun suggestion(phone: String, name: String, address: String): String =
        listOf(phone, name, address).filter { it.isNotBlank() }.joinToString(" - ")

    val SAVED_CONTACTS: String get() = hi("Saved contacts", "सेव संपर्क")

    val REMOVE_CUSTOMER: String get() = hi("Remove from order", "ऑर्डर से हटाएँ")

    /**
     * With a blank name only the phone is shown, so the label never starts with a bare separator.
     */
    fun customerLabel(name: String, phone: String): String =
        if (name.isBlank()) phone else "$name • $phone"

    val OTHER: String get() = hi("Other", "अन्य")

    val DUE: String get() = hi("Due", "उधार")

    val ALL_OTHER: String get() = hi("All other", "सब अन्य")

    val ALL_DUE: String get() = hi("Full due (udhaar)", "पूरा उधार")

    val COLLECT_DUE: String get() = hi("Collect due", "उधार वसूलें")

    fun collectDueTitle(no: Long, duePaise: Long): String =
        "Collect due — Order #$no (${rupees(duePaise)} due)"

    fun dueCollected(no: Long, paise: Long): String =
        "${rupees(paise)} due collected on order #$no"

    /**
     * A choice whose mode is null is shown as PART.
     */
    fun payChoiceName(c: PosState.PayChoice): String = c.mode?.let { paymentModeName(it) } ?: PART

    /**
     * This when is used as an expression over an enum, so it must list every PaymentMode; adding a
     * mode will not compile until it is mapped here.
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

    val EXCEL_SHEET: String get() = hi("Orders", "ऑर्डर")

    val YES: String get() = hi("Yes", "हाँ")

    val NO: String get() = hi("No", "नहीं")

    fun excelSaved(path: String): String = "Excel saved on Desktop: $path"

    /**
     * This when must cover every OrderStatus for the same reason; OPEN and PAID are fixed literals
     * here, while DUE and CANCELLED go through the bilingual properties.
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

    val TAP_SIZE_TO_ADD: String
        get() = hi("(pick extras first, then tap a size to add)", "(पहले एक्स्ट्रा चुनें, फिर साइज़ दबाएँ)")

    fun addFor(paise: Long): String = "Add  ${rupees(paise)}"

    val ADD_ONS: String get() = hi("Add-ons", "ऐड-ऑन")

    val CANCEL: String get() = hi("Cancel", "रद्द करें")

    val CHOOSE_SIZE: String get() = hi("Choose a size", "साइज़ चुनें")

    val SIZES_AND_ADDONS: String get() = hi("Sizes & add-ons", "साइज़ और ऐड-ऑन")

    val SAVE_AND_ADD_SIZES: String get() = hi("Save & add sizes / add-ons", "सेव करें और साइज़ / ऐड-ऑन जोड़ें")

    val ADD_SIZE: String get() = hi("+ Size", "+ साइज़")

    val SIZE_NAME_HINT: String get() = hi("Size (e.g. Small)", "साइज़ (जैसे छोटा)")

    val ROW_PRICE: String get() = hi("Price ₹", "दाम ₹")

    val ROW_ONLINE_PRICE: String get() = hi("Online ₹", "ऑनलाइन ₹")

    val ADD_ADDON: String get() = hi("+ Add-on", "+ ऐड-ऑन")

    val OPTION_NAME: String get() = hi("Name", "नाम")

    val CODES: String get() = hi("Codes", "कोड")

    val QTY_SHORT: String get() = hi("Qty", "मात्रा")

    /**
     * This reads the SIZES_AND_ADDONS getter, so the title prefix is chosen when the call is made,
     * e.g. "Sizes & add-ons — Paneer Tikka".
     */
    fun optionsFor(name: String): String = "$SIZES_AND_ADDONS — $name"

    fun plusPrice(paise: Long): String = "+ ${rupees(paise)}"

    val ADDON_GROUP: String get() = hi("Add-on group", "ऐड-ऑन ग्रुप")

    val ADD_GROUP: String get() = hi("+ Group", "+ ग्रुप")

    val MIN_SELECT: String get() = hi("Min", "कम से कम")

    /**
     * The label tells the user that a maximum of 0 means no upper limit.
     */
    val MAX_SELECT: String get() = hi("Max (0 = any)", "ज़्यादा से ज़्यादा (0 = कोई भी)")

    val TABLE_RUNNING: String get() = hi("KOT sent", "KOT भेजा")

    val TABLE_PRINTED: String get() = hi("Bill printed", "बिल प्रिंट हुआ")

    val NO_AREA: String get() = hi("Tables", "टेबल")

    val AREA: String get() = hi("Floor / area", "फ़्लोर / जगह")
}
