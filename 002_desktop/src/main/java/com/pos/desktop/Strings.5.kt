package com.pos.desktop

import com.pos.core.data.ColumnKey
import com.pos.core.data.Metric
import com.pos.core.data.ReportId
import com.pos.core.data.Role

object Strings {

    const val CGST = "CGST"
    const val SGST = "SGST"
    const val GST = "GST"

    // ---------------------------------------------------------------
    // Reports
    val FROM: String get() = hi("From (yyyy-mm-dd)", "से (yyyy-mm-dd)")
    /**
     * Like the other hi(...) labels, this is a getter, so its text is worked out again on every
     * read rather than fixed once.
     */
    val TO: String get() = hi("To (yyyy-mm-dd)", "तक (yyyy-mm-dd)")
    val EXPORT_CSV: String get() = hi("Export CSV", "CSV निकालें")
    val NO_ROWS: String get() = hi("No data for this period", "इस समय का कोई डेटा नहीं")
    val SAVE_CSV: String get() = hi("Save report as CSV", "रिपोर्ट CSV में सेव करें")

    // ---------------------------------------------------------------
    // Management: staff, reset PIN, backup
    val USERS: String get() = hi("Staff", "स्टाफ़")
    val ADD_USER: String get() = hi("+ Add staff", "+ स्टाफ़ जोड़ें")
    val ADD_WAITER_TITLE: String get() = hi("Add waiter", "वेटर जोड़ें")
    val WAITER_MOBILE: String get() = hi("Mobile number (optional)", "मोबाइल नंबर (वैकल्पिक)")
    /**
     * Blank parts are dropped before joining, so an empty phone or note never leaves two
     * separators side by side.
     */
    fun waiterLine(phone: String, note: String, active: Boolean): String =
        listOf(WAITER, phone, note, if (active) ACTIVE else INACTIVE)
            .filter { it.isNotBlank() }
            .joinToString("  •  ")
    val ROLE: String get() = hi("Role", "पद")
    val RESET_PIN: String get() = hi("Reset PIN", "PIN बदलें")
    val NEW_PIN: String get() = hi("New PIN (4–6 digits)", "नया PIN (4–6 अंक)")
    val BACKUP_NOW: String get() = hi("Backup now", "अभी बैकअप लें")
    val BACKUP: String get() = hi("Backup", "बैकअप")
    val SAVED: String get() = hi("Saved", "सेव हो गया")
    val SAVE_OUTLET: String get() = hi("Save restaurant details", "रेस्टोरेंट की जानकारी सेव करें")
    val EDIT_USER: String get() = hi("User", "यूज़र")
    fun billNo(no: Long) = "Order #$no"
    fun kotSent(no: Long) = "KOT #$no sent to kitchen"
    fun token(no: Long) = "Token #$no"
    fun paid(no: Long) = "Order #$no paid"
    /**
     * The change is given in paise and is formatted the same way as every other money value.
     */
    fun paidWithChange(no: Long, changePaise: Long) = "Order #$no paid — return ${rupees(changePaise)}"
    fun cancelled(no: Long) = "Order #$no cancelled"
    fun table(name: String) = "Table $name"
    fun approvalFor(what: String) = "$APPROVAL_TITLE: $what"
    fun loggedInAs(name: String, role: Role) = "$name (${roleName(role)})"
    /**
     * Zero or a negative count both show as the last day, so an overrun never prints a negative
     * number.
     */
    fun demoDaysLeft(days: Long) =
        if (days <= 0) "Demo — last day" else "Demo — $days days left"
    fun unsynced(n: Int) = "$UNSYNCED: $n"
    fun backupDone(path: String) = "Backup saved: $path"
    fun exported(path: String) = "Report saved: $path"
    fun reprintSent(no: Long) = "Reprint sent for bill #$no"
    // ---------------------------------------------------------------
    // Recipe editor
    fun withUnit(label: String, unit: String) = "$label ($unit)"
    fun recipeFor(name: String) = "$RECIPE — $name"
    /**
     * A zero or negative amount shows the bare label with no figure.
     */
    fun discountLabel(paise: Long) = if (paise > 0) "$DISCOUNT ${rupees(paise)}" else DISCOUNT
    fun payButton(totalPaise: Long) = "$PAY  ${rupees(totalPaise)}"

    fun payTitle(totalPaise: Long) = "$PAY_TITLE  ${rupees(totalPaise)}"

    fun gstChip(bp: Long) = percentBp(bp) // e.g. "5%"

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
     * An unknown status is shown as its raw code rather than failing.
     */
    fun statusName(status: String): String = when (status) {
        "OPEN" -> "Open"
        "DUE" -> DUE
        "PAID" -> "Paid"
        "CANCELLED" -> CANCELLED
        else -> status
    }

    /**
     * This `when` has no else branch, so adding a Role will not compile until it is given a name
     * here.
     */
    fun roleName(role: Role): String = when (role) {
        Role.OWNER -> "Owner"
        Role.MANAGER -> "Manager"
        Role.CASHIER -> "Cashier"
    }

    // ---------------------------------------------------------------
    // Report, column and metric titles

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
        ReportId.FOOD_COST -> "Food cost (recipe x latest rate)"
        ReportId.VENDOR_DUES -> "Vendor dues"
        ReportId.GST_B2B -> "GST: B2B bills (for GSTR-1)"
        ReportId.GST_HSN -> "GST: HSN summary"
    }

    /**
     * This is exhaustive over ColumnKey, so every new key must get a title here before the code
     * builds.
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
     * This is exhaustive over Metric, so a new metric needs a title here too.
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

    fun indianGroup(n: Long): String {
        // Groups digits from the right: the last three stay together and the rest go in pairs. For
        // 1234567 the head "1234" is reversed to "4321", chunked to "43,21" and reversed back to
        // "12,34", giving "12,34,567".
        val digits = kotlin.math.abs(n).toString()
        // The sign is kept apart so the grouping only ever sees digits.
        val sign = if (n < 0) "-" else ""
        // Three digits or fewer, including 0, need no comma.
        if (digits.length <= 3) return sign + digits
        val head = digits.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
        return sign + head + "," + digits.takeLast(3)
    }

    /** Paise -> "₹1,234.00" (rupee sign + Indian grouping). */
    fun rupees(paise: Long): String {
        // The sign comes off first so that the paise part is never negative. For example -150
        // gives "-₹1.50", not "₹-1.-50".
        val abs = kotlin.math.abs(paise)
        val sign = if (paise < 0) "-₹" else "₹"
        val whole = indianGroup(abs / 100)
        // Padding keeps single-digit paise in two places: 5 paise gives "05", so 105 shows as
        // "₹1.05".
        val frac = (abs % 100).toString().padStart(2, '0')
        return sign + whole + "." + frac
    }

    /** Paise -> rounded whole rupees short form: "₹12,34,568". */
    fun rupeesShort(paise: Long): String = "₹${indianGroup((paise + 50) / 100)}"

    /** Milli-units -> quantity number: 1500 -> "1.5", 2000 -> "2". */
    fun qtyNumber(milli: Long): String {
        val abs = kotlin.math.abs(milli)
        // Padding to three places comes before trimming, so leading zeros survive. 1050 becomes
        // "050", then "05", giving "1.05". 1500 becomes "500", then "5", giving "1.5".
        val frac = (abs % 1000).toString().padStart(3, '0').trimEnd('0')
        val sign = if (milli < 0) "-" else ""
        val whole = indianGroup(abs / 1000)
        // An empty fraction means a whole quantity, so no trailing dot is printed. 2000 gives "2".
        return if (frac.isEmpty()) sign + whole else "$sign$whole.$frac"
    }

    fun qty(milli: Long, unit: String) = "${qtyNumber(milli)} $unit"

    /** Whole count with Indian grouping: "1,234". */
    fun count(n: Long): String = indianGroup(n)

    /** Basis points -> percent (5% GST = 500; 12.5% = 1250). */
    fun percentBp(bp: Long): String {
        // Scale 2 reads the basis points as hundredths of a percent, so 1250 becomes 12.50 and
        // then 12.5. toPlainString keeps large values out of exponent form. 50000 strips to 5E+2
        // but prints as "500".
        val pct = java.math.BigDecimal.valueOf(bp, 2).stripTrailingZeros()
        return pct.toPlainString() + "%"
    }

    // ---------------------------------------------------------------
    // Printers
    val PRINTERS: String get() = hi("Printers", "प्रिंटर")
    val KOT_PRINTER: String get() = hi("Kitchen (KOT) printer", "रसोई (KOT) प्रिंटर")
    val BILL_PRINTER: String get() = hi("Bill printer (counter)", "बिल प्रिंटर (काउंटर)")
    val PRINTER_NONE: String get() = hi("Off", "बंद")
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
     * The step text quotes PRINTER_USB, so the option it names always matches the label on screen.
     */
    val PRINTER_HELP_USB: String get() =
        "1. Connect the printer to the computer with the USB cable and switch it on.\n" +
        "2. Install the printer's Windows driver (CD in the box, or the maker's website).\n" +
        "3. Check it shows in Windows Settings → Printers, and print a Windows test page.\n" +
        "4. Here choose \"$PRINTER_USB\" and pick the printer's name from the list."
    val PRINTER_HELP_LAN_TITLE: String get() = hi("LAN / Wi-Fi printer", "LAN / Wi-Fi प्रिंटर")
    val PRINTER_HELP_BOTH_TITLE: String get() = hi("Then, for both", "फिर, दोनों के लिए")
    /**
     * This quotes CASH_DRAWER and TEST_PRINT for the same reason, so renaming those labels updates
     * these steps as well.
     */
    val PRINTER_HELP_BOTH: String get() =
        "• Pick the paper width of your roll: 80 mm or 58 mm.\n" +
        "• Cash drawer plugged into the printer? Turn on \"$CASH_DRAWER\".\n" +
        "• One printer only? Choose the same printer for Kitchen (KOT) and Bill.\n" +
        "• Press \"$TEST_PRINT\". A slip should come out.\n" +
        "• Nothing prints? Check power, paper and cable (or IP), then use Reprint."
}
