package com.pos.desktop

import com.pos.core.data.CashEntryType

object Strings {
    /**
     * Bounds of zero or below count as unset, so a group with both at zero reads "optional". The
     * branch order matters: the equal-bounds test must come before the range test, or min=2, max=2
     * would read "choose 2–2" instead of "choose 2".
     */
    fun groupRule(min: Long, max: Long): String = when {
        min > 0 && min == max -> "choose $min"
        // Reached only when the bounds differ, for example min=1, max=3 gives "choose 1–3". A min
        // above max is not rejected and prints as given.
        min > 0 && max > 0 -> "choose $min–$max"
        min > 0 -> "choose at least $min"
        // Reached only when min is zero or below, for example max=4 gives "up to 4".
        max > 0 -> "up to $max"
        else -> "optional"
    }

    /**
     * The count is not pluralised, so "(s)" covers both 1 and more. This text and the formatted
     * lines below are English only and do not go through hi.
     */
    fun pickAtLeast(min: Long, group: String) = "Select at least $min add-on(s) from \"$group\""
    fun pickAtMost(max: Long, group: String) = "You can select only $max add-on(s) from \"$group\""

    fun minutes(n: Long) = "$n min"
    fun billPrinted(no: Long) = "Bill printed for order #$no"

    /**
     * These are getters rather than stored values, so hi runs again on every read. A caller that
     * keeps the returned text will not see a later change.
     */
    val CUSTOMER_DETAILS get() = hi("Customer details", "ग्राहक की जानकारी")
    val MORE_DETAILS get() = hi("Details", "जानकारी")
    val FAVOURITE_SHORT get() = hi("Favourite", "पसंदीदा")
    val CUSTOMER_HISTORY get() = hi("History", "हिसाब")
    val EMAIL get() = hi("Email", "ईमेल")
    val BIRTH_DATE get() = hi("Date of birth (yyyy-mm-dd)", "जन्म तारीख (yyyy-mm-dd)")
    val ANNIVERSARY get() = hi("Anniversary (yyyy-mm-dd)", "सालगिरह (yyyy-mm-dd)")
    val NO_UPDATES get() = hi("Do not send any update", "कोई अपडेट न भेजें")
    val MARK_FAVOURITE get() = hi("Mark as favourite", "पसंदीदा बनाएँ")
    val CUSTOMER_TAGS get() = hi("Customer tags", "ग्राहक टैग")
    val EMAIL_INVALID get() = hi("Email looks wrong", "ईमेल गलत लगता है")
    val VISITS get() = hi("Visits", "आना")
    val SPENT get() = hi("Spent", "खर्च")
    val LAST_VISIT get() = hi("Last visit", "पिछली बार आए")
    val NO_CUSTOMER_ORDERS get() = hi("No orders yet", "अभी कोई ऑर्डर नहीं")

    val GUESTS get() = hi("Guests", "मेहमान")
    val WAITER get() = hi("Waiter", "वेटर")
    val WAITERS get() = hi("Waiters", "वेटर")
    val ADD_WAITER get() = hi("+ Waiter", "+ वेटर")
    val NO_WAITER get() = hi("No waiter", "कोई वेटर नहीं")
    val COMMENT get() = hi("Comment", "टिप्पणी")
    val ITEM_NOTE get() = hi("Special note for this item", "इस आइटम के लिए नोट")
    // Quick-tap notes for an item
    val ITEM_NOTE_PRESETS = listOf("No onion", "No garlic", "Less spicy", "Extra spicy", "Less sugar", "Extra cheese", "No coriander")
    val HOW_MANY_GUESTS get() = hi("How many guests?", "कितने मेहमान?")
    val FOOD_READY get() = hi("Food Is Ready", "खाना तैयार")
    val OPEN_ITEM get() = hi("Open Item", "ओपन आइटम")
    val OPEN_ITEM_HINT get() = hi("Any name & price", "कोई भी नाम और दाम")
    val SETTLE_SAVE get() = hi("Settle & Save", "सेटल और सेव")
    val CONFIGURATION get() = hi("Configuration", "सेटिंग")
    val DAY_END get() = hi("Day End", "दिन बंद")
    val CHECK_UPDATES get() = hi("Check for Updates", "अपडेट देखें")
    fun refId(id: String) = "Ref ID : $id"
    fun version(v: String) = "Version : $v"
    fun billerName(name: String) = "Biller Name : $name"
    fun updateStatus(v: String) = "You are on version $v. When a new version is ready, we will send you the installer."
    /**
     * DAY_END is read when this is called, so the title follows the current getter result. The "—"
     * separator and the date are the same for either text.
     */
    fun dayEndTitle(date: String) = "$DAY_END — $date"
    val VIEW_ORDER get() = hi("View order", "ऑर्डर देखें")

    // ── Settled payments ────────────────────────────────────────────
    val PAYMENT_TYPE get() = hi("Payment type", "भुगतान का तरीका")
    val CUSTOMER_PAID get() = hi("Customer paid (₹)", "ग्राहक ने दिया (₹)")
    /**
     * SETTLE_SAVE is read at call time and the total stays in paise until rupees formats it.
     */
    fun settleFor(table: String, totalPaise: Long) = "$SETTLE_SAVE for – $table [${rupees(totalPaise)}]"

    // Quick-entry custom item with any name and price
    val OPEN_ITEM_NAME get() = hi("Item name *", "आइटम का नाम *")

    // ── Tab controls ────────────────────────────────────────────────
    val KOT_NO get() = hi("KOT No.", "KOT नं.")
    val REFRESH get() = hi("Refresh", "रीफ़्रेश")
    fun noteLine(note: String) = "[Note] $note"
    fun biller(name: String) = "$name (biller)"
    // "02:45" — minutes and seconds elapsed
    fun elapsed(ms: Long): String {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as one second. A
        // negative span, for example a start time after the current clock, is clamped to "00:00".
        val sec = (ms / 1000).coerceAtLeast(0)
        // Minutes never roll over into hours, so 3,725,000 ms gives 3725 s, which shows as
        // "62:05".
        return "%02d:%02d".format(sec / 60, sec % 60)
    }
    val HOLD get() = hi("Hold", "होल्ड")
    val COMPLIMENTARY get() = hi("Complimentary", "मुफ़्त (कॉम्प्लिमेंट्री)")

    // ── Settle / exchange form ──────────────────────────────────────
    val CHARGES get() = hi("Charges", "चार्ज")
    val DELIVERY_CHARGE get() = hi("Delivery charge (₹)", "डिलीवरी चार्ज (₹)")
    val TIP get() = hi("Tip (₹)", "टिप (₹)")
    val WAIVE_OFF get() = hi("Waive off (₹)", "माफ़ (₹)")
    val GATEWAY get() = hi("Paid through", "किससे भुगतान")
    // Apps/terminals a payment can be received through
    val GATEWAYS = listOf("PhonePe", "Google Pay", "Paytm", "BharatPe", "Benetta")
    val PAYMENT_NOTE get() = hi("Payment note / ref no.", "भुगतान नोट / रेफ़ नं.")

    // ── Approval requests ───────────────────────────────────────────
    val APPROVE_WAIVE get() = hi("Waive off part of the bill", "बिल का कुछ हिस्सा माफ़ करें")
    val APPROVE_COMPLIMENTARY get() = hi("Complimentary order", "मुफ़्त ऑर्डर")
    val APPROVE_PAYMENT_CHANGE get() = hi("Change payment mode", "भुगतान का तरीका बदलें")

    // ── Order discount ──────────────────────────────────────────────
    val ADD_ITEMS_FIRST get() = hi("Add an item first", "पहले आइटम जोड़ें")
    val DISCOUNT_SCOPE_ALL get() = hi("Whole bill", "पूरा बिल")
    val DISCOUNT_SCOPE_CATEGORY get() = hi("Category", "कैटेगरी")
    val DISCOUNT_SCOPE_ITEM get() = hi("Item", "आइटम")
    val DISCOUNT_REASON get() = hi("Reason *", "कारण *")

    val ADD_MORE get() = hi("+ Add more", "+ और जोड़ें")
    val CHANGE_MODE get() = hi("Change payment mode", "भुगतान का तरीका बदलें")
    val SETTLED_BY get() = hi("Settled by", "किसने पूरा किया")

    // Payment mode change: from / to
    val FROM_MODE get() = hi("From", "से")
    val TO_MODE get() = hi("To", "तक")

    val MOVE_TABLE get() = hi("Move table", "टेबल बदलें")
    val NO_FREE_TABLE get() = hi("No free table", "कोई टेबल खाली नहीं")

    // ── B2B invoice ─────────────────────────────────────────────────
    val CUSTOMER_GSTIN get() = hi("Customer GSTIN (B2B bill)", "ग्राहक GSTIN (B2B बिल)")
    val ENTER_PRICE get() = hi("Enter price", "दाम डालें")

    // ── Customers ───────────────────────────────────────────────────
    val TAB_CUSTOMERS get() = hi("Customers", "ग्राहक")
    val VISITS_COL get() = hi("Visits", "आना")
    val LAST_VISIT_COL get() = hi("Last visit", "पिछली बार आए")
    val SEARCH_CUSTOMERS get() = hi("Search name / mobile / tag", "नाम / मोबाइल / टैग खोजें")

    // ── Cash book & day end ─────────────────────────────────────────
    val TAB_CASH get() = hi("Cash flow", "कैश फ्लो")
    // Cash entry types
    val EXPENSE get() = hi("Expense", "खर्च")
    val WITHDRAWAL get() = hi("Withdrawal", "निकासी")
    val TOPUP get() = hi("Cash top-up", "कैश जोड़ें")
    val CASH_SALES get() = hi("Cash received", "कैश मिला")
    val CASH_TODAY get() = hi("Today's cash entries", "आज की कैश एंट्री")
    val CLOSE_DAY get() = hi("Close day", "दिन बंद करें")
    val COUNTED_CASH get() = hi("Cash counted in drawer (₹)", "ड्रॉअर में गिना कैश (₹)")
    val DAY_CLOSED get() = hi("Day closed", "दिन बंद हुआ")
    val DAY_ALREADY_CLOSED get() = hi("Today is already closed", "आज का दिन पहले ही बंद है")
    val DAY_END_HISTORY get() = hi("Day End History", "दिन बंद का हिसाब")
    val NO_DAY_ENDS get() = hi("No day closed yet", "अभी कोई दिन बंद नहीं हुआ")
    val EXPORT_XLSX get() = hi("Export Excel", "Excel निकालें")
    val STARTED_BY get() = hi("Staff", "स्टाफ़")

    val NEW_KOT get() = hi("NEW KOT", "नया KOT")
    fun kotHeader(no: Long, time: String) = "KOT - $no   Time - $time"
    fun onHold(no: Long) = "Order #$no on hold"
    /**
     * Only exactly 1 takes the singular, so 0 gives "0 customers".
     */
    fun customerCount(n: Int) = if (n == 1) "1 customer" else "$n customers"
    fun paymentChanged(no: Long) = "Payment mode changed on order #$no"
    fun tableMoved(name: String) = "Order moved to $name"

    // ── Cash book & day end ──────────────────────────────────────
    fun cashDifference(paise: Long) = if (paise >= 0) "Extra ${rupees(paise)}" else "Short ${rupees(-paise)}"
    /**
     * There is no else branch, so adding a CashEntryType constant stops this from compiling until
     * the new constant is mapped here.
     */
    fun cashEntryType(t: CashEntryType) = when (t) {
        CashEntryType.EXPENSE -> EXPENSE
        CashEntryType.WITHDRAWAL -> WITHDRAWAL
        CashEntryType.TOPUP -> TOPUP
    }

    // ── Empty cart prompt ────────────────────────────────────────────
    val NO_ITEM_SELECTED      get() = hi("No Item Selected",
                                         "कोई आइटम नहीं चुना")
    val SELECT_FROM_MENU      get() = hi("Please select an item from the menu on the left",
                                         "बाईं ओर मेनू से आइटम चुनें")
}
