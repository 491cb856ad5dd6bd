/*
 * Holds the fixed strings that UI elements are tagged with so that automated tests or scripts can
 * find them. Single elements get a constant, while repeated elements get a builder that appends an
 * id, index or key to a fixed prefix. Lookups compare the whole string exactly, so the separator,
 * word order and prefix all count. Changing a value means anything that looks for the old string
 * no longer finds the element, even though the Kotlin name stays the same.
 */
package com.pos.desktop

/**
 * Stable automation IDs for interactive elements.
 *
 * Naming rules:
 *  - one fixed id per element  -> add a constant here
 *  - dynamic lists (rows, tabs)  -> add a small helper function below
 */
object Tags {
    /**
     * The four values share the "wa-" prefix, so a prefix search on "wa-" matches all of them.
     */
    const val WA_QR = "wa-qr"
    const val WA_CONNECT = "wa-connect"
    const val WA_MESSAGE = "wa-message"
    const val WA_SEND_ALL = "wa-send-all"

    // onboarding / sign-in
    const val PIN_ON_START = "pin_on_start"
    /**
     * This group uses underscores while most other values use hyphens; "setup_card" and
     * "setup-card" are different ids.
     */
    const val SETUP_CARD = "setup_card"
    const val ADD_SEATING = "add_seating"
    const val ONBOARDING_START = "onboarding_start"
    const val OUTLET_NAME = "outlet-name"
    const val GSTIN = "gstin"
    const val OWNER_NAME = "owner-name"
    const val PIN = "pin"
    const val PIN_CONFIRM = "pin-confirm"
    const val SEARCH = "search"
    /** The Billing screen's short / number code box (Enter adds the item). */
    const val CODE_BOX = "code-box"

    // cart / floor / payment
    const val CART_BACK = "cart-back"
    /**
     * The payment amount values start with "pay-" even though the constant names do not, so
     * CASH_AMOUNT is matched as "pay-cash".
     */
    const val CASH_AMOUNT = "pay-cash"
    const val UPI_AMOUNT = "pay-upi"
    const val CARD_AMOUNT = "pay-card"
    const val TENDERED = "pay-tendered"
    const val DISCOUNT_VALUE = "discount-value"
    const val REASON = "reason"
    const val PRICE = "price"
    const val NAME = "name"
    const val QTY = "qty"
    const val OTHER_AMOUNT = "pay-other"
    const val DUE_AMOUNT = "pay-due"
    const val CUSTOMER_PHONE = "customer-phone"
    const val CUSTOMER_ICON = "customer-icon"
    const val PIN_PAD = "pin-pad"
    const val GUESTS_BOX = "guests-box"
    const val WAITER_BOX = "waiter-box"
    const val NOTE_BOX = "note-box"
    const val NOTE_TEXT = "note-text"
    const val CART = "cart"
    const val TOAST = "toast"
    const val IMPORT_MENU = "import-menu"
    const val CONFIRM_IMPORT = "confirm-import"
    const val SPECIAL_PRICE = "special-price"
    const val ADD_SPECIAL_PRICE = "add-special-price"
    const val STATEMENT_EXCEL = "statement-excel"
    /**
     * The plain value is also the prefix of collectAllDue: collectAllDue(7) gives
     * "collect-all-due-7", so a prefix match on this constant also hits every per-customer button.
     */
    const val COLLECT_ALL_DUE = "collect-all-due"
    const val GST_ALL = "gst-all"
    const val CLOSE_OPTIONS = "close-options"
    const val CUSTOMER_STAR = "customer-star"
    const val CUSTOMER_DETAILS = "customer-details"
    /**
     * The value drops the word "icon" and is "customer-history", unlike CUSTOMER_ICON, which keeps
     * it as "customer-icon".
     */
    const val CUSTOMER_HISTORY_ICON = "customer-history"
    const val CUSTOMER_REMOVE = "customer-remove"
    const val SAVE_AND_SIZES = "save-and-sizes"
    const val GST_HINT = "gst-hint"
    const val FILTERS = "filters"
    const val PICK_CATEGORY = "pick-category"
    const val PICK_GST = "pick-gst"
    const val PICK_INVENTORY = "pick-inventory"
    const val PICK_GATEWAY = "pick-gateway"
    const val PICK_ITEM = "pick-item"
    const val PAGE_TITLE = "page-title"
    const val FILTER_STATUS = "filter-status"
    const val FILTER_PAYMENT = "filter-payment"
    const val FILTER_TYPE = "filter-type"
    const val DATE_RANGE = "date-range"
    const val SUMMARY_TOGGLE = "summary-toggle"
    const val SUMMARY_PAID = "summary-paid"
    const val SUMMARY_TIP = "summary-tip"
    const val SETTLEMENT_AMOUNT = "settlement-amount"
    const val SETTLE_SAVE = "settle-save"
    const val AGGREGATOR_ID = "aggregator-id"
    const val COMMISSION_SWIGGY = "commission-swiggy"
    const val COMMISSION_ZOMATO = "commission-zomato"
    const val ONLINE_PRICE = "online-price"
    const val SAVE_ORDER = "save-order"
    const val TOTAL = "total"
    const val CUSTOMER_SAVE = "customer-save"
    const val SAVE_AND_PRINT = "save-and-print"
    const val COMPLIMENTARY = "complimentary"
    const val DELIVERY_CHARGE = "delivery-charge"
    const val CONTAINER_CHARGE = "container-charge"
    const val OPEN_PRICE = "open-price"
    const val TIP = "pay-tip"
    const val WAIVE = "pay-waive"
    const val PAYMENT_NOTE = "pay-note"
    const val DISCOUNT_REASON = "discount-reason"
    const val COUNTED_CASH = "counted-cash"
    const val DAY_END = "day-end"
    const val CLOSE_DAY = "close-day"
    const val PRINT_DAY_CLOSE = "print-day-close"
    /**
     * The word order differs from the constant name ("cash-entry-amount"), and the value is
     * separate from CASH_AMOUNT's "pay-cash".
     */
    const val CASH_AMOUNT_ENTRY = "cash-entry-amount"
    const val CASH_NOTE_ENTRY = "cash-entry-note"
    const val CUSTOMER_GSTIN = "customer-gstin"
    const val DRAWER_REPORTS_EXPAND = "drawer-reports-expand"
    const val DRAWER_PANEL = "drawer-panel"
    const val OPEN_ITEM = "open-item"
    const val QUICK_PAID = "quick-paid"
    const val DUE_SEARCH = "due-search"
    const val ITEM_PHOTO = "item-photo"
    const val ADD_PHOTO = "add-photo"
    const val REMOVE_PHOTO = "remove-photo"
    const val CART_OLD_DUE = "cart-old-due"
    const val CART_ADVANCE = "cart-advance"
    const val CART_KHATA = "cart-khata"
    const val DUE_SELECT_ALL = "due-select-all"
    const val DUE_SELECTED_TOTAL = "due-selected-total"
    const val RECEIVE_PAYMENT = "receive-payment"
    const val TAKE_ADVANCE = "take-advance"
    const val RECEIVE_AMOUNT = "receive-amount"
    const val RECEIVE_CONFIRM = "receive-confirm"
    const val PROMISE_DATE = "promise-date"
    const val NOTIFICATIONS = "notifications"
    const val HISTORY_SELECT_ALL = "history-select-all"
    const val HISTORY_COLLECT = "history-collect"
    const val FILTER_CUSTOMER = "filter-customer"
    const val FILTER_CUSTOMER_SEARCH = "filter-customer-search"
    const val QR_NOT_ALLOWED = "qr-not-allowed"
    const val QR_GUEST_SEARCH = "qr-guest-search"
    const val QR_SETUP = "qr-setup"
    const val QR_SWITCH = "qr-switch"
    const val QR_SAVE = "qr-save"
    const val QR_STRIP = "qr-strip"
    const val QR_REJECT_CONFIRM = "qr-reject-confirm"
    const val OPEN_ITEM_NAME = "open-item-name"
    const val OPEN_ITEM_PRICE = "open-item-price"
    const val CUSTOMER_EMAIL = "customer-email"
    const val CUSTOMER_DOB = "customer-dob"
    /**
     * The value has no "input" suffix; only "customer-tag" is matched.
     */
    const val CUSTOMER_TAG_INPUT = "customer-tag"
    const val CUSTOMER_NAME = "customer-name"
    const val CUSTOMER_NOTE = "customer-note"
    const val BILL_NO_SEARCH = "bill-no-search"
    const val ORDER_SEARCH = "order-search"
    const val COLLECT_AMOUNT = "collect-amount"
    const val EXPORT_ORDERS = "export-orders"
    const val DUE_PAYMENTS = "due-payments"
    const val CHANGE_MODE = "change-mode"
    const val RESUME_ORDER = "resume-order"
    const val REPRINT_ORDER = "reprint-order"
    /**
     * The constant is DRAWER but the value is "drawer-button", which sets it apart from
     * DRAWER_PANEL's "drawer-panel".
     */
    const val DRAWER = "drawer-button"
    const val SHORT_CODE = "short-code"
    const val NUM_CODE = "num-code"
    const val LETTER_CODE = "letter-code"
    const val SAVE_OPTIONS = "save-options"

    const val ORDER_BAR = "order-bar"
    const val USE_POINTS = "use-points"
    const val POINTS_FIELD = "points-field"
    const val LOYALTY_EARN = "loyalty-earn"

    /**
     * The value carries an "item-" prefix that the constant name lacks.
     */
    const val HSN = "item-hsn"

    // stock
    const val STOCK_RATE = "stock-rate"

    const val IMPORT_SALES = "import-sales"
    const val CONFIRM_SALES_IMPORT = "confirm-sales-import"
    const val STOCK_COUNT_DIFF = "stock-count-diff"

    // vendor
    const val VENDOR_PAY_AMOUNT = "vendor-pay-amount"

    const val BILL_BRAND = "bill-brand"

    // printing
    const val PRINTER_HELP = "printer-help"

    // cloud
    const val CLOUD_TAB_REGISTER = "cloud-tab-register"
    const val CLOUD_TAB_LOGIN = "cloud-tab-login"
    const val CLOUD_OUTLET = "cloud-outlet"
    const val CLOUD_OWNER = "cloud-owner"
    const val CLOUD_PHONE = "cloud-phone"
    const val CLOUD_CITY = "cloud-city"
    const val CLOUD_EMAIL = "cloud-email"
    const val CLOUD_PASSWORD = "cloud-password"
    const val CLOUD_PASSWORD2 = "cloud-password2"
    const val CLOUD_LOGIN_ID = "cloud-login-id"
    const val CLOUD_LOGIN_PASSWORD = "cloud-login-password"
    const val CLOUD_SUBMIT = "cloud-submit"
    /**
     * The value uses underscores, although it sits among the hyphenated cloud ids.
     */
    const val SIGN_OUT_OUTLET = "sign_out_outlet"

    const val STAFF_WAITER_ROW = "staff_waiter_row"

    // modals / menu editor / setup
    const val STAFF_SECTION = "staff_section"
    const val WAITER_NAME = "waiter_name"
    const val WAITER_PHONE = "waiter_phone"
    const val WAITER_NOTE = "waiter_note"
    const val PICK_UNIT = "pick_unit"
    const val NEW_STOCK_ITEM = "new_stock_item"
    const val PACK_NAME = "pack_name"
    const val PACK_SIZE = "pack_size"
    const val USED_IN_SEARCH = "used_in_search"
    const val STOCK_QTY = "stock_qty"
    const val TRACK_STOCK = "track_stock"
    const val ITEM_STOCK_ADD = "item_stock_add"
    const val SEATING_AREA = "seating_area"
    const val SEATING_COUNT = "seating_count"
    const val SEATING_SAVE = "seating_save"
    const val SIGN_OUT_CONFIRM = "sign_out_confirm"
    const val CLOUD_ERROR = "cloud-error"
    const val CLOUD_DEMO = "cloud-demo"
    const val CLOUD_DISABLED = "cloud-disabled"
    const val CLOUD_REF_ID = "cloud-ref-id"

    // -- dynamic families (use these builders, not raw literals) --
    fun phoneTile(id: Long) = "phone-tile-$id"
    fun addTile(id: Long) = "add-tile-$id"
    /**
     * The item name is inserted unchanged, keeping its spaces and case, so "Paneer Tikka" gives
     * "used_in_Paneer Tikka". Two items with the same name produce the same id.
     */
    fun usedIn(itemName: String) = "used_in_$itemName"
    fun editStock(id: Long) = "edit_stock_$id"
    /**
     * This builder takes an Int row rather than a Long id, so sizeStock(0) gives "size_stock_0"
     * and the id follows whatever row number is passed.
     */
    fun sizeStock(row: Int) = "size_stock_$row"
    /**
     * The type string is inserted as given, so the caller must pass the same spelling and case
     * each time for the id to stay stable.
     */
    fun orderTypeTab(type: String) = "order-type-$type"
    fun dayEndChannel(type: String) = "day-end-channel-$type"
    fun tableAction(tableId: Long) = "table-action-$tableId"
    fun moveTable(tableId: Long) = "move-table-$tableId"
    /**
     * For table 5, moveTable gives "move-table-5" and moveTableTo gives "move-table-to-5". The
     * extra "to-" before the number keeps the two apart.
     */
    fun moveTableTo(tableId: Long) = "move-table-to-$tableId"
    fun kotReady(kotId: Long) = "kot-ready-$kotId"
    fun viewOrder(id: Long) = "view-order-$id"
    fun tilePhoto(id: Long) = "tile-photo-$id"
    fun filterCustomerPick(id: Long) = "filter-customer-pick-$id"
    fun dueCustomer(id: Long) = "due-customer-$id"
    fun dueOrder(id: Long) = "due-order-$id"
    fun collectAllDue(customerId: Long) = "collect-all-due-$customerId"
    fun historyPick(id: Long) = "history-pick-$id"
    fun notice(key: String) = "notice-$key"
    /** A setup checklist chip or choice: a step id, "counter_only", "skip_staff" or "hide". */
    fun setupAction(key: String) = "setup-$key"
    /**
     * The tab index is used directly, so accountTab(0) gives "account-tab-0".
     */
    fun accountTab(i: Int) = "account-tab-$i"

    // QR orders
    fun qrGuest(phone: String) = "qr-guest-$phone"
    /**
     * These builders take String ids, unlike the Long ids used elsewhere. For one order, qrOrder,
     * qrAccept and qrReject give ids that differ only in their prefix.
     */
    fun qrOrder(id: String) = "qr-order-$id"
    fun qrAccept(id: String) = "qr-accept-$id"
    fun qrReject(id: String) = "qr-reject-$id"

    // per-table QR
    fun qrBadge(tableId: Long) = "qr-badge-$tableId"
    fun qrLink(tableId: Long) = "qr-link-$tableId"
    fun qrDownload(tableId: Long) = "qr-download-$tableId"

    // -- dynamic cart rows (pass the line's id) --
    fun qty(lineId: Long) = "qty-$lineId"
    fun removeLine(lineId: Long) = "remove-line-$lineId"
    // Edit an item.
    fun editItem(id: Long) = "edit-item-$id"
    // Recipe of a menu item.
    fun recipe(id: Long) = "recipe-$id"
}
