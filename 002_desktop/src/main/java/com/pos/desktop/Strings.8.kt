package com.pos.desktop

import com.pos.core.data.Audience

/**
 * Each property uses a custom getter, so its string is rebuilt on every read instead of being
 * stored once.
 */
class Strings(private val hi: Boolean) {
    val FRANCHISE: String get() = hi("Franchise", "\u0938\u094D\u091F\u094B\u0930")
    val FRANCHISE_NOTE: String get() = hi(
        "You run the POS on the Manager account. " +
            "Use the Manager account and PIN to open any outlet, " +
            "edit this menu and see every outlet's sales together.",
        "POS Manager account se chalaaya jaata hai. " +
            "Manager account aur PIN se kisi bhi outlet ko khol sakte hain, " +
            "yahi menu badal sakte hain aur sab outlets ki bikri ek saath dekh sakte hain.",
    )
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
    val DEFAULT_TEAM: String get() = hi("Staff", "\u0938\u094D\u091F\u093E\u092B\u093C")
    val BACK_TO_OUTLETS: String get() = hi("Back to outlets", "\u0906\u0909\u091F\u0932\u0947\u091F\u094D\u0938 \u092A\u0930")
    val ACTING_ACROSS_ALL: String get() = hi(
        "Across all outlets", "\u0938\u092D\u0940 \u0906\u0909\u091F\u0932\u0947\u091F\u094D\u0938 \u092E\u0947\u0902",
    )
    val NO_OUTLETS: String get() = hi("No outlets yet.", "\u0905\u092D\u0940 \u0915\u094B\u0908 \u0906\u0909\u091F\u0932\u0947\u091F \u0928\u0939\u0940\u0902.")

    // App shell
    val APP_NAME: String get() = hi("POS", "पीओएस")
    val NAV_BILLS: String get() = hi("Bills", "बिल")
    val NAV_MENU: String get() = hi("Menu", "मेन्यू")
    val NAV_UPI: String get() = hi("UPI", "यूपीआई")
    val NAV_TEAM: String get() = hi("Team", "टीम")
    val NAV_SETTINGS: String get() = hi("Settings", "सेटिंग्स")
    val NAV_REPORTS: String get() = hi("Reports", "रिपोर्ट")
    val NAV_CUSTOMERS: String get() = hi("Customers", "ग्राहक")

    val TAB_ALL: String get() = hi("All", "सभी")
    val TAB_WHATSAPP_ADS: String get() = hi("WA lead", "व्हाट्सएप लीड")
    val TAB_INSTAGRAM_ADS: String get() = hi("Instagram", "इंस्टाग्राम")
    val TAB_GOOGLE_MAPS: String get() = hi("Google", "गूगल")
    val TAB_REFERRAL: String get() = hi("Referral", "दोस्त से")
    val TAB_DIRECT: String get() = hi("Walk-in", "सीधा आया")

    // Header
    val NEW_ORDER: String get() = hi("New order", "नया ऑर्डर")
    /**
     * The braces are not Kotlin templates and are kept as literal text. Both language variants
     * must carry the same {source} token so one replacement works for either.
     */
    val FROM_SOURCE: String get() = hi("From {source}", "{source} से आया")
    /**
     * Both variants must keep the same {amount} token after the rupee sign.
     */
    val NEW_ORDER_AT: String get() = hi("New order at \u20B9{amount}", "नया ऑर्डर \u20B9{amount} का")

    // Menu
    val MENU: String get() = hi("Menu", "मेन्यू")
    val NEW_ORDER_SUB: String get() = hi("Open a bill to start adding. Tap to configure.", "ऑर्डर जोड़ने के लिए बिल खोलें. कस्टमाइज़ करने के लिए टैप करें.")
    val YOUR_ORDER: String get() = hi("Your order", "आपका ऑर्डर")
    val BACK_TO_MENU: String get() = hi("Back to menu", "मेन्यू पर वापस")
    val VIEW_ORDER_BAR: String get() = hi("View order ›", "ऑर्डर देखें ›")
    val ADD_SHORT: String get() = hi("ADD", "जोड़ें")

    // Cart
    val CART_DEFAULT_TITLE: String get() = hi("New order", "नया ऑर्डर")
    val ACTIVE_PILL: String get() = hi("● Active", "● चल रहा है")
    val CUSTOMER_LINE: String get() = hi("Customer", "ग्राहक")
    val ITEMS_COL: String get() = hi("ITEMS", "आइटम")
    val QTY_COL: String get() = hi("QTY.", "मात्रा")
    val PRICE_COL_CART: String get() = hi("PRICE", "दाम")
    val SUBTOTAL: String get() = hi("Subtotal", "कुल")
    val BILL_SUMMARY: String get() = hi("Bill summary", "बिल सारांश")

    // Bill dialogs
    val RETURN_TO_CUSTOMER: String get() = hi("Return to customer", "ग्राहक को वापस")
    val SETTLEMENT_AMOUNT: String get() = hi("Settlement amount (\u20B9)", "भुगतान रकम (\u20B9)")

    // Settings → Support
    val CALL_SUPPORT: String get() = hi("Call for Support", "सहायता के लिए कॉल करें")

    // Menu import
    val IMPORT_MENU: String get() = hi("Import menu", "मेनू इम्पोर्ट करें")
    val IMPORT_TEMPLATE: String get() = hi("Template", "टेम्पलेट")
    val IMPORT: String get() = hi("Import", "इम्पोर्ट")
    val IMPORT_SKIPPED: String get() = hi("Rows that will be skipped", "ये लाइनें छोड़ दी जाएँगी")
    val IMPORT_UNUSED: String get() = hi("Columns not used", "इस्तेमाल न हुए कॉलम")
    val TEMPLATE_SHEET: String get() = hi("Menu", "मेनू")
    /**
     * These import messages use no hi call, so they come out in English whatever flag the instance
     * was built with.
     */
    fun importSummary(categories: Int, items: Int, sizes: Int) =
        "$categories categories, $items items, $sizes sizes"
    fun importMissing(cols: String) =
        "Could not find these columns: $cols. Rename them in the file " +
        "(e.g. 'Item Name', 'Price') and try again."
    /**
     * Only the prefix is localized: IMPORT_MENU follows the flag, while the file name is added
     * unchanged.
     */
    fun importTitle(file: String) = "$IMPORT_MENU — $file"
    fun imported(cats: Int, created: Int, updated: Int, sizes: Int) =
        "Imported: $cats new categories, $created new items, $updated updated, $sizes sizes"
    fun importedPhotos(count: Int) = "$count photos added."

    // WhatsApp
    val TAB_WHATSAPP: String get() = hi("WhatsApp", "व्हाट्सऐप")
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
     * These hours, gaps and the daily cap are plain text only. Nothing in this class enforces
     * them, so they must be edited together with whatever does.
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
    val WA_NEW_CAMPAIGN: String get() = hi("Send an offer", "ऑफ़र भेजें")
    /**
     * The {name} and {outlet} tokens must appear unchanged in both variants, and they must match
     * the tokens listed in WA_PLACEHOLDERS.
     */
    val WA_MESSAGE_HINT: String get() = hi(
        "Hi {name}, this weekend 20% off on all chai at {outlet}!",
        "Hi {name}, इस वीकेंड {outlet} पर सारी चाय पर 20% छूट!",
    )
    /**
     * The stop line is quoted in English in both variants, so the two stay identical.
     */
    val WA_PLACEHOLDERS: String get() = hi(
        "{name} = customer's name, {outlet} = your shop. \"Reply STOP to stop offers\" is added at the end.",
        "{name} = ग्राहक का नाम, {outlet} = आपकी दुकान। आख़िर में \"Reply STOP to stop offers\" जुड़ जाता है।",
    )
    val WA_TO: String get() = hi("To", "किसे")
    val WA_REPEAT: String get() = hi("Repeat", "दोहराएँ")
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
    val WA_TODAY: String get() = hi("Messages (last 7 days)", "मैसेज (पिछले 7 दिन)")
    val WA_QUEUED: String get() = hi("Waiting", "बाक़ी")
    val WA_SENT: String get() = hi("Sent", "भेजे गए")
    val WA_FAILED: String get() = hi("Not sent", "नहीं गए")
    val WA_NOTHING_YET: String get() = hi("Nothing sent yet.", "अभी कुछ नहीं भेजा।")
    val WA_CAMPAIGNS: String get() = hi("Your offers", "आपके ऑफ़र")
    val WA_STOP_TITLE: String get() = hi("Stop list", "स्टॉप लिस्ट")
    val WA_STOP_NOTE: String get() = hi(
        "A customer replied STOP? Add the number here: no more offers to it (birthday wishes stop too).",
        "किसी ग्राहक ने STOP लिखा? नंबर यहाँ डालें: उसे अब ऑफ़र नहीं जाएँगे (शुभकामनाएँ भी बंद)।",
    )
    val WA_STOP: String get() = hi("Stop offers", "ऑफ़र बंद करें")
    val WA_STOPPED: String get() = hi(
        "Done: no more offers to this number.",
        "हो गया: इस नंबर पर अब ऑफ़र नहीं जाएँगे।",
    )
    /**
     * The ten-digit rule appears in both variants; change both if the accepted length changes.
     */
    val WA_BAD_PHONE: String get() = hi(
        "Enter a 10 digit mobile number.",
        "10 अंकों का मोबाइल नंबर डालें।",
    )
    /**
     * Unlike the braced tokens, $n is a Kotlin template, so the count is inserted into both
     * variants before the language is picked.
     */
    fun waSendAll(n: Int) = hi("Send to all ($n)", "सबको भेजें ($n)")
    fun waQueued(n: Int) = hi("$n messages are on their way.", "$n मैसेज भेजे जा रहे हैं।")
    val WA_NOT_ON_WHATSAPP: String get() = hi("Not on WhatsApp", "व्हाट्सऐप पर नहीं")
    /**
     * Branch order matters: the two FAILED cases with a specific error must stay above the plain
     * FAILED case, or they would never be reached. Any other status, including an empty or unknown
     * one, shows as waiting. Error codes match exactly and by case, so "BAD_NUMBER" and "stopped"
     * must be spelled as written here.
     */
    fun waStatus(s: String, error: String = ""): String = when {
        s == "SENT" -> WA_SENT
        s == "FAILED" && error == "BAD_NUMBER" -> WA_NOT_ON_WHATSAPP
        s == "FAILED" && error == "stopped" -> hi("Stopped", "बंद")
        s == "FAILED" -> WA_FAILED
        else -> WA_QUEUED
    }
    /**
     * With no else branch this when only compiles while it covers every Audience value, so a new
     * audience fails the build until it gets a label here.
     */
    fun waAudience(a: Audience): String = when (a) {
        Audience.ALL -> hi("All customers", "सभी ग्राहक")
        Audience.VISITED_30_DAYS -> hi("Came in the last 30 days", "पिछले 30 दिन में आए")
        Audience.NOT_SEEN_30_DAYS -> hi("Not seen for 30 days", "30 दिन से नहीं आए")
    }
    /**
     * Days 1 to 7 run Monday to Sunday, the same numbering as java.time DayOfWeek values. Zero,
     * negative or anything above 7 falls through to the one-time label.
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

}
