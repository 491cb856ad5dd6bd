/*
 * Defines the values that pass between CloudClient and the rest of the till: the linked account,
 * the error kinds and their exception, the registration and device inputs, and the guest-ordering
 * links and orders. QrLinks builds each table's ordering URL from the site URL, the outlet's qrKey
 * and the per-table tokens. It also converts the token map to and from the comma-separated text
 * kept in settings. QrOrder and QrOrderLine hold the fields fetchQrOrders reads from the server.
 */
package com.pos.core.cloud

/** The outlet's cloud account as linked to this computer. */
data class CloudAccount(
    val deviceKey: String,
    val refId: String = "",
    val outletName: String = "",
    val status: String = "active",
    val hasBackup: Boolean = false,
    val email: String = "",
    val companyName: String = "", val tenantId: String = "", val accountId: String = "", val accountType: String = "",
) {
    /**
     * Only the exact status "disabled" counts; any other value, including blank, is treated as
     * usable.
     */
    val disabled: Boolean get() = status == "disabled"
}

/** Why a cloud call failed; the server names it in its error answers. */
enum class CloudError { NO_INTERNET, BAD_CREDENTIALS, DISABLED, ALREADY_REGISTERED, INVALID_INPUT, INVALID_DEVICE, NO_BACKUP, SERVER, QR_NOT_ALLOWED }

/** The one exception [CloudClient]'s network calls throw; [message] is the server's text when it sent one. */
class CloudException(val error: CloudError, message: String? = null) : Exception(message)

/**
 * This is sent as the "device" block at register and login.
 */
data class DeviceInfo(val name: String, val platform: String, val appVersion: String)

/**
 * register trims every field except the password before sending.
 */
data class RegisterInput(
    val outletName: String, val ownerName: String, val phone: String, val email: String, val city: String, val password: String,
)

/** Where guests order: table 0 is the open "outside / car" QR; the other tables need their token. */
data class QrLinks(val siteUrl: String, val qrKey: String, val tokens: Map<Long, String>) {
    fun openOrderUrl(): String = "${siteUrl.trimEnd('/')}/o/$qrKey"

    /** The QR link of a table, null while the cloud has not minted its token. */
    fun url(tableId: Long): String? = if (tableId == 0L) openOrderUrl() else tokens[tableId]?.let { "${openOrderUrl()}/$it" }

    /** "tableId:token,…", as kept in the setting `qr.tokens`. */
    fun tokensText(): String = tokens.entries.joinToString(",") { "${it.key}:${it.value}" }

    /**
     * parseTokens is the inverse of tokensText. Malformed parts are skipped instead of failing the
     * whole string.
     */
    companion object {
        /**
         * For example, "0:ab, 7:cd,x:ef,9" gives {0:"ab", 7:"cd"}. "x" is not a number, and "9"
         * has no colon, so its token is "". An empty input gives an empty map. With a repeated id,
         * the last one wins.
         */
        fun parseTokens(text: String): Map<Long, String> = text.split(',').mapNotNull { part ->
            val id = part.substringBefore(':').trim().toLongOrNull()
            val token = part.substringAfter(':', "").trim()
            if (id == null || token.isEmpty()) null else id to token
        }.toMap()
    }
}

/** One poll for guest orders: the new ones, and the ids another counter has already handled. */
data class QrFetch(val orders: List<QrOrder>, val closed: List<String>)

/** A guest's order as the cloud priced it; maps to a `self_order` row and its lines. */
data class QrOrder(
    val remoteId: String, val tableId: Long?, val customerName: String, val phone: String, val carNumber: String,
    val carColour: String, val spot: String, val note: String, val totalPaise: Long, val createdAt: Long,
    val lines: List<QrOrderLine>,
)

/** [pricePaise] is the unit price with size and add-ons. */
data class QrOrderLine(
    val menuItemId: Long?, val name: String, val qty: Long, val pricePaise: Long, val variantId: Long?,
    val addonIds: List<Long>, val note: String,
)
