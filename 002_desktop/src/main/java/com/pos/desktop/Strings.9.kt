package com.pos.desktop

import com.pos.core.data.GstMode

// Bilingual UI strings: each entry pairs an English text with its Hindi text via hi().

object Strings {

    /** "1 item · total" / "4 items · total" for the order bar. */
    fun orderBar(items: Long, total: String): String =
        if (items == 1L) hi("1 item · $total", "1 आइटम · $total")
        else hi("$items items · $total", "$items आइटम · $total")

    // --- Navigation ---
    val REPORT get() = hi("Report", "रिपोर्ट")
    /**
     * These labels are getters, so hi() runs on every read rather than once when the object loads.
     * A plain val would keep whatever hi() returned the first time.
     */
    val MORE get() = hi("More", "और")

    // --- In-app updates ---
    val UPDATE_READY get() = hi("A new version of SwiftTill is ready.",
        "SwiftTill का नया वर्ज़न तैयार है।")
    val UPDATE_REQUIRED_TITLE get() = hi("Update required", "अपडेट ज़रूरी है")
    val UPDATE_REQUIRED_NOTE get() = hi(
        "This version of SwiftTill is too old. Please update it from the Play Store to keep billing.",
        "SwiftTill का यह वर्ज़न पुराना हो गया है। बिलिंग जारी रखने के लिए Play Store से अपडेट करें।")
    val UPDATE_NOW get() = hi("Update now", "अभी अपडेट करें")
    val UPDATE_RESTART get() = hi("Restart", "रीस्टार्ट")

    // --- Import: note for each skipped row ---

    fun skippedRow(line: Int, why: String) = "Row $line: $why"

    val SPECIAL_PRICE get() = hi("Their price (₹)", "इनका दाम (₹)")
    val ADD_PRICE get() = hi("Add", "जोड़ें")
    val NO_SPECIAL_PRICES get() = hi("Pays menu prices", "मेनू के दाम देते हैं")

    // --- Khaata: the due statement ---
    val STATEMENT get() = hi("Statement", "हिसाब-पत्र")
    val BILLED get() = hi("Billed", "बिल बना")
    val PAID get() = hi("Paid", "दिया")
    val COLLECT_ALL_DUE get() = hi("Collect all due", "पूरा उधार वसूलें")

    // --- One press sets GST on the whole menu ---
    val GST_ALL_ITEMS get() = hi("GST for all items", "सभी आइटम पर GST")
    /**
     * rate is inserted unchanged, so the caller does all its formatting. Like the other functions
     * without hi(), this text has no Hindi form.
     */
    fun gstAllConfirm(rate: String) =
        "Set GST $rate on every menu item? Items added to bills from now on use it."
    // The collected amount followed by "due collected".
    fun allDueCollected(paise: Long) = "${rupees(paise)} due collected"
    // The menu price next to what this customer pays.
    fun menuToSpecial(menu: Long, special: Long) = "${rupees(menu)} → ${rupees(special)}"

    // --- GST shown on bills ---
    val GST_MODE get() = hi("GST on bills", "बिल पर GST")
    // Full-sentence label for each GST mode.
    fun gstModeName(m: GstMode) = when (m) {
        // The when covers every GstMode, so adding a mode needs a label here. These labels stay
        // English because they skip hi().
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
    val SELECT get() = hi("Select", "चुनें")
    val LAST_MONTH get() = hi("Last month", "पिछला महीना")

    // --- Filters ---
    val FILTERS get() = hi("Filters", "फ़िल्टर")
    val CLEAR_FILTERS get() = hi("Clear filters", "फ़िल्टर हटाएँ")
    val DONE get() = hi("Done", "हो गया")
    // "Filters" / "Filters (1)".
    fun filtersLabel(n: Int) = if (n == 0) FILTERS else "$FILTERS ($n)"

    // --- Cloud account ---
    val CLOUD_WELCOME get() = hi(
        "Welcome to SwiftTill",
        "SwiftTill में स्वागत है")
    // Setup checklist.
    val SETUP_TITLE get() = hi("Get your counter ready", "अपना काउंटर तैयार करें")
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
     * outlet and refId are inserted unchanged. The text has no Hindi form, while SIGN_OUT_TITLE
     * below does.
     */
    fun signOutOutlet(outlet: String, refId: String) = "Log out of $outlet ($refId)"
    val SIGN_OUT_TITLE get() = hi("Log out of outlet", "आउटलेट से लॉग आउट")
    val CONTINUE get() = hi("Continue", "आगे बढ़ें")
    val AUTH_POINT_FAST get() = hi("Bill and KOT in 3 clicks", "3 क्लिक में बिल और KOT")
    val AUTH_POINT_OFFLINE get() = hi("Works without internet", "बिना इंटरनेट के चलता है")
    val AUTH_LOGIN_TITLE get() = hi("Welcome back", "फिर से स्वागत है")
    val AUTH_REGISTER_TITLE get() = hi("Create your outlet account", "अपना आउटलेट अकाउंट बनाएँ")
    val AUTH_NEW_HERE get() = hi("New to SwiftTill?", "SwiftTill पर नए हैं?")
    val AUTH_HAVE_ACCOUNT get() = hi("Already registered?", "पहले से रजिस्टर हैं?")
    val AUTH_CONFIRM_SHORT get() = hi("Confirm", "पक्का करें")
    val AUTH_SHOW get() = hi("Show password", "पासवर्ड दिखाएँ")
    val AUTH_HIDE get() = hi("Hide password", "पासवर्ड छिपाएँ")
    val CLOUD_REGISTER get() = hi("Register outlet", "आउटलेट रजिस्टर करें")
    val CLOUD_LOGIN get() = hi("Login", "लॉगिन")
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
    val CLOUD_PASSWORD_SHORT get() = hi("At least 6 characters", "कम से कम 6 अक्षर")
    val CLOUD_PASSWORD_MISMATCH get() = hi("Passwords do not match", "पासवर्ड मेल नहीं खाते")
    val CLOUD_BAD_CREDENTIALS get() = hi(
        "Wrong login or password.", "गलत लॉगिन या पासवर्ड।")
    // Account section in settings.
    val CLOUD_SECTION get() = hi("SwiftTill account", "SwiftTill अकाउंट")
    val CLOUD_CONNECT get() = hi("Connect account", "अकाउंट जोड़ें")
    val CLOUD_BACKUP_NOW get() = hi("Back up now", "अभी बैकअप लें")
    val CLOUD_LOGOUT get() = hi("Logout from cloud", "क्लाउड से लॉग आउट")
    val CLOUD_NEVER get() = hi("never", "कभी नहीं")
    val CLOUD_DISABLED_TITLE get() = hi("Account disabled", "अकाउंट बंद है")
    val CLOUD_CHECK_AGAIN get() = hi("Check again", "फिर से देखें")
    fun cloudRefId(ref: String) = "Ref ID: $ref"
    fun cloudOutlet(name: String) = "Outlet: $name"
    fun cloudLastBackup(at: String) = "Last cloud backup: $at"

    /**
     * The when is an expression over the enum, so a new CloudError value fails to compile until it
     * gets a branch here. Apart from BAD_CREDENTIALS, these texts do not go through hi() and stay
     * English in either language.
     */
    fun cloudError(e: com.pos.core.cloud.CloudError, serverText: String?): String = when (e) {
        com.pos.core.cloud.CloudError.NO_INTERNET -> "No internet. Check the connection and try again."
        // Reuses the bilingual label, so this error alone follows the hi() choice.
        com.pos.core.cloud.CloudError.BAD_CREDENTIALS -> CLOUD_BAD_CREDENTIALS
        com.pos.core.cloud.CloudError.DISABLED -> "This account is disabled. Contact SwiftTill support."
        com.pos.core.cloud.CloudError.ALREADY_REGISTERED ->
            "This mobile or email already has an account. Use Login instead."
        // Server validation text shown as is, when the server sent one.
        com.pos.core.cloud.CloudError.INVALID_INPUT ->
            serverText ?: "SwiftTill server problem. Try again in a few minutes."
        com.pos.core.cloud.CloudError.INVALID_DEVICE ->
            "This computer was logged out. Log in again."
        com.pos.core.cloud.CloudError.NO_BACKUP -> "No backup found for this account yet."
        // Same text as the INVALID_INPUT fallback when serverText is null, so the two cases read
        // alike to the user.
        com.pos.core.cloud.CloudError.SERVER ->
            "SwiftTill server problem. Try again in a few minutes."
        // Reuses the constant below. Being a const val, it is a plain English string fixed at
        // compile time and not routed through hi().
        com.pos.core.cloud.CloudError.QR_NOT_ALLOWED -> QR_NOT_ALLOWED
    }

    // Shown when QR ordering is not enabled for the account.
    const val QR_NOT_ALLOWED = "QR ordering is not active for your account. Call SwiftTill to activate it."
}
