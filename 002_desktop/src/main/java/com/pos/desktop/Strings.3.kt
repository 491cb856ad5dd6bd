package com.pos.desktop

import java.time.LocalDate

// Members declared elsewhere in this object and used here:
//   fun orderTypeName(type: String): String
//   fun rupees(paise: Long): String
//   fun qty(milli: Long, unit: String): String
//   fun percentBp(bp: Long): String
object Strings {

    /** Preset notes that can be added to a cart item. */
    val ITEM_NOTE_PRESETS = listOf(
        "Extra Sugar", "Less Sugar", "Spicy", "Non Spicy", "Strong", "No Onion",
    )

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
     * Each label is a getter, so hi() runs again on every read instead of once when the object is
     * first loaded. Turning these into plain vals would freeze whichever text was picked first.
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
    /**
     * The hint tells the user that Enter adds the first match, so the text has to change if the
     * search field stops doing that.
     */
    val SEARCH_HINT get() = hi("Search item or code (Enter adds first match)", "आइटम या कोड खोजें (Enter से पहला जुड़ेगा)")
    val DINE_IN get() = hi("Dine-in", "डाइन-इन")
    val TAKEAWAY get() = hi("Pick Up", "पिक अप")
    val DELIVERY get() = hi("Delivery", "डिलीवरी")
    val PAID_ONLINE get() = hi("Paid online", "ऑनलाइन भुगतान")
    val ADVANCE_USED get() = hi("Advance", "एडवांस")
    val ONLINE_PRICE get() = hi("Online price ₹", "ऑनलाइन दाम ₹")
    val ONLINE_PRICE_SHORT get() = hi("Online price", "ऑनलाइन दाम")
    val SWIGGY_COMMISSION get() = hi("Swiggy commission %", "Swiggy कमीशन %")
    val ZOMATO_COMMISSION get() = hi("Zomato commission %", "Zomato कमीशन %")
    /**
     * The settings field takes a percent from 0 to 100, while commissionChip takes basis points,
     * where 100 bp is 1%: 5% is 500 bp and the 100% ceiling is 10000 bp.
     */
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

    /** Per-channel breakdown line: "Swiggy (4): <amount>". */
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
     * Same words as SAVE_PRINT plus the F12 key hint, so the two can be used on different screens.
     * Keep the key text in step with whatever F12 is bound to.
     */
    val PAY get() = hi("Save & Print (F12)", "सेव और प्रिंट (F12)")
    val SAVE_PRINT get() = hi("Save & Print", "सेव और प्रिंट")

    /** The part-payment button label. */
    val PART get() = hi("Part", "आंशिक")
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
    val PREV_DAY get() = hi("◀ Previous day", "◀ पिछला दिन")
    val NEXT_DAY get() = hi("Next day ▶", "अगला दिन ▶")
    val SALES get() = hi("Sales", "बिक्री")
    val CANCELLED get() = hi("Cancelled", "रद्द")

    // ---- Inventory screen ----
    val ITEM get() = hi("Item", "आइटम")
    val OPENING get() = hi("Opening", "शुरुआती")
    /**
     * Same text in both languages as PURCHASE. A wording change to one does not reach the other.
     */
    val INWARD get() = hi("Purchase", "खरीद")
    val CONSUMED get() = hi("Sold / used", "बिका / इस्तेमाल")
    val WASTAGE get() = hi("Wastage", "बर्बादी")
    val ADJUSTMENT get() = hi("Adjust", "सुधार")
    val CLOSING get() = hi("Closing", "बचा हुआ")
    val LOW get() = hi("LOW", "कम")
    val ADD_STOCK get() = hi("Add stock entry", "स्टॉक एंट्री जोड़ें")
    val PURCHASE get() = hi("Purchase", "खरीद")
    val COUNT get() = hi("Count", "गिनती")
    val COUNT_DIFF get() = hi("Count diff", "गिनती में फ़र्क")
    val COUNTED get() = hi("Counted", "गिना गया")

    // ---- Vendors ----
    val VENDOR get() = hi("Vendor", "सप्लायर")
    val NO_VENDOR get() = hi("No vendor", "कोई सप्लायर नहीं")
    /**
     * The Hindi text is the same as VENDOR's; only the English tells the singular from the plural.
     */
    val VENDORS get() = hi("Vendors", "सप्लायर")
    val ADD_VENDOR get() = hi("Add vendor", "सप्लायर जोड़ें")
    val EDIT_VENDOR get() = hi("Edit vendor", "सप्लायर बदलें")
    val VENDOR_NAME get() = hi("Vendor name *", "सप्लायर का नाम *")
    val VENDOR_PAY get() = hi("Pay", "भुगतान करें")
    val VENDOR_HISTORY get() = hi("History", "हिसाब")
    val VENDOR_PURCHASED get() = hi("Purchased", "खरीदा")
    val VENDOR_PAID get() = hi("Paid", "दिया")
    val VENDOR_DUE get() = hi("To pay", "देना है")

    /** "Rate ₹ per KG (optional)" for the given unit label. */
    fun ratePer(label: String) = "Rate ₹ per $label (optional)"
    val VENDOR_PURCHASES get() = hi("Purchases", "खरीदारी")
    val VENDOR_PAYMENTS get() = hi("Payments", "भुगतान")
    val AMOUNT_RS get() = hi("Amount (₹)", "रकम (₹)")
    val HSN get() = hi("HSN / SAC code", "HSN / SAC कोड")

    // ---- Sales import (third-party Excel) ----
    val IMPORT_SALES get() = hi("Import sales (Excel)", "बिक्री इम्पोर्ट (Excel)")
    val SALES_SOURCE get() = hi("Imported", "इम्पोर्ट किया")
    /**
     * This button starts the deduction of stock for the imported sales, and salesImported reports
     * the result.
     */
    val SALES_IMPORT_GO get() = hi("Take stock out", "स्टॉक घटाएँ")

    /** "Entry for 2026-06-20" — header for a stock entry on the given date. */
    fun entryFor(date: LocalDate) = "Entry for $date"

    /** The quantity the books expect. */
    fun booksSay(qty: String) = "Books say $qty"

    /** "0.500 kg missing" / "2 extra" / "Matches the books" — summary shown after a count. */
    fun countDiff(diffMilli: Long, unit: String) = when {
        // Counted less than the books: the negative difference is flipped so qty only ever formats
        // a positive amount, e.g. -500 milli of kg reads "0.500 kg missing".
        diffMilli < 0 -> "${qty(-diffMilli, unit)} missing"
        // A positive difference means more was counted than the books expect. Exactly zero falls
        // through to "Matches the books".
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
        append("Stock taken out for $lines ")
        // Singular only for exactly 1, so 0 lines reads "0 items".
        append(if (lines == 1) "item" else "items")
        // The bracketed part appears only when at least one line has no recipe; zero or a negative
        // count adds nothing.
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
    val OUTLET_DETAILS get() = hi("Restaurant details", "रेस्टोरेंट की जानकारी")
    val OUTLET_NAME get() = hi("Restaurant name *", "रेस्टोरेंट का नाम *")
    val ADDRESS get() = hi("Address", "पता")
    val PHONE get() = hi("Phone", "फ़ोन")
    val GSTIN get() = hi("GSTIN (optional)", "GSTIN (वैकल्पिक)")
}
