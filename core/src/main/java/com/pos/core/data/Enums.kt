package com.pos.core.data

enum class OrderType {
    DINE_IN, TAKEAWAY, DELIVERY, SWIGGY, ZOMATO;

    /** The aggregator channels: paid online, with the platform's order number and commission. */
    fun isOnline(): Boolean = this == SWIGGY || this == ZOMATO

    companion object {
        fun of(name: String?): OrderType? = entries.firstOrNull { it.name == name }
    }
}

/** Declared in rank order: callers compare roles with `>=`. */
enum class Role { CASHIER, MANAGER, OWNER }

enum class PaymentMode { CASH, UPI, CARD, OTHER, DUE, ONLINE, ADVANCE }

enum class OrderStatus { OPEN, PAID, DUE, CANCELLED }

enum class CashEntryType { EXPENSE, WITHDRAWAL, TOPUP }

/** Stock ledger entries; quantities are signed thousandths of the unit. */
enum class StockEntryType { OPENING, PURCHASE, SALE, WASTAGE, ADJUSTMENT, COUNT }

enum class DiscountScope { ALL, CATEGORY, ITEM }

enum class GstMode { PER_ITEM, INCLUSIVE, NONE }

enum class LedgerKind { UDHAAR, RECEIVED, COLLECTED, ADVANCE_USED }

enum class Audience { ALL, VISITED_30_DAYS, NOT_SEEN_30_DAYS }

enum class SendOutcome { SENT, FAILED, NOT_LOGGED_IN, BAD_NUMBER }
