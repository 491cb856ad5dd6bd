package com.pos.desktop

// Default content type for every item: none.
object ItemsNoContentType : (Any?) -> Void? {
    /**
     * Void? has no instances, so null is the only possible return.
     */
    override fun invoke(item: Any?): Void? = null
}
