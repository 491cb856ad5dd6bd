package com.pos.desktop

// Display text for QR ordering, udhaar and khata, payments, notices and item photos.
object Strings {
    /**
     * The remaining entries use custom getters, so hi is called again on every read rather than
     * once when the object is created.
     */
    val QR_REJECT_REASONS: List<String>
    // ---- QR ordering ------------------------------------------------------
    val QR_ORDERS get() = hi("QR orders", "QR ऑर्डर")
    val QR_SETUP get() = hi("QR ordering", "QR ऑर्डरिंग")
    val QR_SETUP_TITLE get() = hi("Order from the phone (QR)", "फ़ोन से ऑर्डर (QR)")
    val QR_SAVE get() = hi("Download all QR", "सभी QR डाउनलोड करें")
    val QR_DOWNLOAD get() = hi("Download QR", "QR डाउनलोड करें")
    val QR_OPEN_ORDER get() = hi("Outside / car", "बाहर / गाड़ी")
    val QR_CARD_SCAN get() = hi("Scan to see the menu & order", "मेनू देखने और ऑर्डर के लिए स्कैन करें")
    val QR_FOLDER get() = hi("TableBaba QR codes", "TableBaba QR कोड")
    /**
     * Functions that build text with values bypass hi and always return English.
     */
    fun qrSaved(n: Int, folder: String) =
        "$n QR codes saved in $folder"
    fun qrDownloaded(title: String, path: String) =
        "$title QR saved: $path"

    val QR_NEW_TITLE get() = hi("New orders from QR", "QR से नए ऑर्डर")
    val QR_ACCEPT get() = hi("Accept & send KOT", "मानें और KOT भेजें")
    val QR_REJECT get() = hi("Reject", "मना करें")
    val QR_REJECT_TITLE get() = hi("Reject this order?", "यह ऑर्डर मना करें?")
    val QR_REJECT_REASON get() = hi("Reason", "कारण")
    val QR_CODES_TAB get() = hi("QR codes", "QR कोड")
    val QR_NEW_GUEST get() = hi("New", "नया")
    val QR_FIRST_ORDER get() = hi("First order", "पहला ऑर्डर")
    fun qrGuestsTab(n: Int) = "QR customers ($n)"
    /**
     * Only exactly 1 is singular. Zero gives "0 QR orders".
     */
    fun qrOrderCount(n: Long) =
        if (n == 1L) "1 QR order" else "$n QR orders"

    fun newSelfOrders(n: Int) =
        if (n == 1) "New order from QR" else "$n new orders from QR"

    fun selfOrderAccepted(place: String) = "QR order accepted · $place · KOT sent"
    fun selfOrderRejected(place: String) = "QR order rejected · $place"
    /**
     * An empty list still produces the sentence, ending in ": " with no names after it.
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
    fun dueSince(phone: String, since: String) =
        "$phone · due since $since"
    /**
     * People equal to 1 reads "customer". Any other count, including 0, reads "customers".
     */
    fun totalDue(paise: Long, people: Int) =
        "Total due: ${rupees(paise)} from $people ${if (people == 1) "customer" else "customers"}"
    fun promised(day: String) = "Will pay $day"
    fun promiseDue(day: String) = "Promised $day · follow up"
    fun promisedOn(day: String) = "Promised to pay on $day"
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
    fun receiptDone(
        paise: Long,
        duePaise: Long,
        advancePaise: Long,
        promise: java.time.LocalDate?,
    ) = buildString {
        // Segments after the received amount are joined with " · " and each appears only when it
        // applies. For example, paise 50000 and duePaise 20000, with no advance and no promise,
        // gives the received part plus one "still due" part.
        append("${rupees(paise)} received")
        if (duePaise > 0) append(" · ${rupees(duePaise)} still due")
        if (advancePaise > 0) append(" · ${rupees(advancePaise)} kept as advance")
        if (promise != null) append(" · reminder on ${dayLabel(promise)}")
    }

    /**
     * Sign convention: a positive balance is money owed and a negative balance is advance held.
     * The advance is negated, so -5000 shows rupees(5000) followed by "adv.".
     */
    fun balanceLabel(paise: Long): String = when {
        paise > 0 -> "${rupees(paise)} due"
        paise < 0 -> "${rupees(-paise)} adv."
        else -> "Settled"
    }

    /**
     * An empty list yields an empty string, so UDHAAR titles read "Order  on udhaar".
     */
    fun ordersList(nos: List<Long>) = nos.joinToString(", ") { "#$it" }

    /**
     * There is no else branch, so every LedgerKind case must have a title here.
     */
    fun ledgerTitle(e: com.pos.core.data.LedgerEntry): String = when (e.kind) {
        com.pos.core.data.LedgerKind.UDHAAR ->
            "Order ${ordersList(e.billNos)} on udhaar"
        com.pos.core.data.LedgerKind.RECEIVED ->
            "Received · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        com.pos.core.data.LedgerKind.COLLECTED ->
            "Collected for ${ordersList(e.billNos)} · ${e.mode?.let { paymentModeName(it) } ?: ""}"
        com.pos.core.data.LedgerKind.ADVANCE_USED ->
            "Advance ${rupees(e.note.toLongOrNull() ?: 0L)} used on ${ordersList(e.billNos)}"
    }

    /**
     * Null pieces are dropped and the rest are joined with " · ". Bill numbers and the note appear
     * only for RECEIVED, but a kept advance shows for any kind. If nothing applies, the result is
     * an empty string.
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
    fun lowStockNotice(n: Int) =
        if (n == 1) "1 item is low on stock" else "$n items are low on stock"

    /**
     * A null name falls back to ANY_CUSTOMER, read at call time.
     */
    fun customerFilterLabel(name: String?) = name ?: ANY_CUSTOMER
    fun khataTitle(name: String) = "$name · Khata"
    val OPEN_KHATA get() = hi("Khata ›", "खाता ›")

    // ---- Item photos ------------------------------------------------------
    val ADD_PHOTO get() = hi("Add photo", "फ़ोटो जोड़ें")
    val CHANGE_PHOTO get() = hi("Change photo", "फ़ोटो बदलें")
    val NO_PHOTO get() = hi("No photo", "कोई फ़ोटो नहीं")
    val CHOOSE_PHOTO get() = hi("Choose a photo of the item", "आइटम की फ़ोटो चुनें")

    // ---- Advance ----------------------------------------------------------
    fun advanceHintDue(duePaise: Long) =
        "Old due ${rupees(duePaise)} is cleared first; the rest is kept as advance."
    fun advanceTitle(name: String) = "Take advance · $name"
    fun oldDue(paise: Long) = "Old due ${rupees(paise)}"
    fun advanceWithUs(paise: Long) = "Advance ${rupees(paise)}"
}
