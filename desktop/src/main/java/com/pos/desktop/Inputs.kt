package com.pos.desktop

import com.pos.core.data.PaymentMode
import java.math.BigDecimal

// Parsers and checks for what the user types.

/** Rupees as typed ("12.50") to paise (1250); null when it is not a non-negative amount with at most two decimals. */
fun parseRupees(text: String): Long? =
    text.trim().toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 && it.scale() <= 2 }
        ?.movePointRight(2)?.toLong()

/** Basis points to the percent the user edits: 500 gives "5", 1250 gives "12.5". */
fun bpToInput(bp: Long): String = BigDecimal.valueOf(bp, 2).stripTrailingZeros().toPlainString()

/** A typed percent (0 to 100, at most two decimals) to basis points; null when blank or out of range. */
fun parsePercentBp(text: String): Long? =
    text.trim().toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 && it.scale() <= 2 && it <= BigDecimal(100) }
        ?.movePointRight(2)?.toLong()

/** A login PIN is 4 to 6 digits. */
fun isValidPin(pin: String): Boolean = pin.length in 4..6 && pin.all { it.isDigit() }

private val GSTIN_REGEX = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

/** Blank passes, since GSTIN is optional; otherwise 15 characters like 27ABCDE1234F1Z5. */
fun isValidGstin(gstin: String): Boolean = gstin.isBlank() || GSTIN_REGEX.matches(gstin.trim().uppercase())

@JvmName("isValidGstinOf")
fun String.isValidGstin(): Boolean = isValidGstin(this)

/** How a payment mode is named in the "modes" of the order_settled event. */
fun PaymentMode.settleNowLabel(): String = name.lowercase()

/** Money as the screens show it. */
object Money {
    fun rupees(paise: Long): String = Strings.rupees(paise)
}
