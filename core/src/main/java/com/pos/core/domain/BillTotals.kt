/*
 * Works out a bill's totals in paise from its lines, discounts, loyalty points and charges.
 * allocate applies the discounts one after another to a running per-line net amount, and spread
 * shares each amount across its lines. of then takes points off that net, groups lines by GST rate
 * and inclusion to compute tax, and rounds the total to a whole rupee. discountAmounts runs the
 * same allocation with validation, to check or show each discount.
 */
package com.pos.core.domain

import com.pos.core.data.DiscountInput
import com.pos.core.data.DiscountScope

/**
 * What a bill comes to, in paise. total = subtotal − discount + GST not already in the prices
 * + delivery + container + roundOff; a complimentary bill's total is 0. The discount includes loyalty points used.
 */
data class BillTotals(
    val subtotalPaise: Long,
    val discountPaise: Long,
    val cgstPaise: Long,
    val sgstPaise: Long,
    val roundOffPaise: Long,
    val totalPaise: Long,
    val deliveryPaise: Long = 0,
    val containerPaise: Long = 0,
) {
    /**
     * of() puts the odd paisa into CGST, so CGST is never below SGST and they differ by at most
     * one.
     */
    val taxPaise: Long get() = cgstPaise + sgstPaise

    /** A bill line for the totals: unit price × qty, its GST rate, whether the price includes it, and what a discount can target. */
    data class Line(val amountPaise: Long, val taxRateBp: Long, val includesTax: Boolean, val itemId: Long?, val categoryId: Long?)

    companion object {
        val EMPTY = BillTotals(0, 0, 0, 0, 0, 0)

        const val TOO_BIG = "Discount cannot be more than the subtotal"

        /**
         * The amount of each discount, in order: each one works on what the earlier ones left of the lines it targets.
         * [strict] throws on an invalid set; otherwise amounts are capped so a changed bill never goes below zero.
         */
        fun discountAmounts(lines: List<Line>, discounts: List<DiscountInput>, strict: Boolean = true): List<Long> =
            allocate(lines, discounts, strict).first

        /**
         * GST is worked out per rate on the lines' amounts after discount: added on top for prices without tax,
         * carved out (rate / (100 % + rate)) for prices that include it; the total is rounded to the nearest rupee.
         */
        fun of(
            lines: List<Line>, discounts: List<DiscountInput>, pointsPaise: Long = 0, deliveryPaise: Long = 0,
            containerPaise: Long = 0, complimentary: Boolean = false,
        ): BillTotals {
            // Non-strict here, so a bill whose discounts no longer fit its lines still totals,
            // with each discount capped at what its lines have left.
            val net = allocate(lines, discounts, strict = false).second
            // Points are capped at what is left after discounts and spread over every line, so
            // they lower each line's taxable amount like a bill-wide discount.
            spread(pointsPaise.coerceIn(0, net.sum()), lines.indices.toList(), net)
            val subtotal = lines.sumOf { it.amountPaise }
            // Derived from the net amounts, so it covers both discounts and points.
            val discount = subtotal - net.sum()
            if (complimentary) return BillTotals(subtotal, discount, 0, 0, 0, 0)
            var tax = 0L
            var added = 0L
            lines.indices.groupBy { lines[it].taxRateBp to lines[it].includesTax }.forEach { (key, idx) ->
                val (rate, included) = key
                val amount = idx.sumOf { net[it] }
                // At 5 % (rate 500): 10,000 without tax gives (5,000,000 + 5,000) / 10,000 = 500;
                // 10,500 with tax included gives (5,250,000 + 5,250) / 10,500 = 500. The added
                // halves round to nearest, and rounding happens once per rate group, not per line.
                val t = if (included) (amount * rate + (10_000 + rate) / 2) / (10_000 + rate) else (amount * rate + 5_000) / 10_000
                tax += t
                if (!included) added += t
            }
            // Included tax is already inside the lines' amounts, so only the added part goes on
            // top.
            val raw = subtotal - discount + added + deliveryPaise + containerPaise
            // Rounds to the nearest 100 paise, half up: raw 12,345 gives 12,300 (round off −45),
            // and raw 12,350 gives 12,400 (+50).
            val total = (raw + 50) / 100 * 100
            // Tax of 101 splits as CGST 51 and SGST 50.
            return BillTotals(subtotal, discount, tax - tax / 2, tax / 2, total - raw, total, deliveryPaise, containerPaise)
        }

        /** Each discount's amount and what is left of every line after all of them. */
        private fun allocate(lines: List<Line>, discounts: List<DiscountInput>, strict: Boolean): Pair<List<Long>, LongArray> {
            val net = LongArray(lines.size) { lines[it].amountPaise }
            val amounts = discounts.map { d ->
                val scoped = lines.indices.filter {
                    when (d.scope) {
                        DiscountScope.ALL -> true
                        // A category or item discount with no target matches no line, which strict
                        // mode rejects as nothing matching.
                        DiscountScope.CATEGORY -> d.target != null && lines[it].categoryId == d.target
                        DiscountScope.ITEM -> d.target != null && lines[it].itemId == d.target
                    }
                }
                val base = scoped.sumOf { net[it] }
                // Percent values are in hundredths of a percent (10,000 = 100 %), so 1,000 on a
                // base of 20,000 gives 2,000. The base is what earlier discounts left on the
                // scoped lines.
                val wanted = if (d.percent) base * d.value.coerceIn(0, 10_000) / 10_000 else d.value.coerceAtLeast(0)
                if (strict) {
                    require(d.reason.isNotBlank()) { "Enter a reason for the discount" }
                    require(scoped.isNotEmpty()) { "Nothing on this bill matches the discount" }
                    require(d.value > 0) { "Enter a discount" }
                    require(!d.percent || d.value <= 10_000) { "Discount percent must be 0 to 100" }
                    require(wanted <= base) {
                        if (d.scope == DiscountScope.ALL) TOO_BIG else "Discount cannot be more than the amount it applies to"
                    }
                }
                // Always capped at the base, so net lines never go below zero. In strict mode an
                // over-large amount has already thrown above.
                wanted.coerceAtMost(base).also { spread(it, scoped, net) }
            }
            return amounts to net
        }

        /** Takes [amount] off the lines [idx] in proportion to what is left of each; the odd paise go to the first lines. */
        private fun spread(amount: Long, idx: List<Int>, net: LongArray) {
            val base = idx.sumOf { net[it] }
            // Skipping when the base is zero also avoids dividing by zero in the shares below.
            if (amount <= 0 || base <= 0) return
            var left = amount
            // Floor shares come first: 10 over lines left at 5, 5, 5 gives 3 each, with 1 over.
            idx.map { it to amount * net[it] / base }.forEach { (i, share) -> net[i] -= share; left -= share }
            // The remainder goes line by line from the first, never taking a line below zero, so
            // the example ends at 1, 2, 2.
            for (i in idx) {
                val take = minOf(left, net[i])
                net[i] -= take
                left -= take
            }
        }
    }
}
