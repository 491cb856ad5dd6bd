package com.pos.desktop

/**
 * Numeric fields stay String, holding raw text until parsed.
 */
internal data class OptionDraft(
    val name: String,
    val price: String,
    val online: String,
    /** Linked stock item id, or null */
    val stockId: Long? = null,
    /** Stock quantity (default 1). */
    val stockQty: String = "1",
)
