/*
 * Exercises billing through a PosState built by TestSession. Each test signs a user in, builds a
 * bill by item code or by adding lines, then settles, voids, discounts or opens the customer
 * ledger, and checks both PosState's fields and what PosRepository stored. The BeforeEach setup
 * leaves an owner, a cashier and one 2000-paise item, with no one signed in, so cashierAddsChai
 * must run first to get a live takeaway bill. Screen tests render BillingScreen in a TestScene and
 * read its visible texts while state changes underneath.
 */
package com.pos.desktop

import com.pos.core.data.DiscountScope
import com.pos.core.data.OrderStatus
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.Role
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Billing screen's jobs, driven through PosState as startSession builds it. */
class BillingTest {
    private val session = TestSession("pos-billing")
    private val state = session.state
    /**
     * A getter rather than a stored value, so each use reads session.repo at that moment instead
     * of keeping the one seen at construction.
     */
    private val repo get() = session.repo

    @BeforeEach
    fun shop() {
        // Owner Asha (PIN 1234), cashier Ravi (PIN 1111), one ₹20 item with the code MC.
        session.onboard(OutletProfile("Chai Point", ""), "Asha", "1234", askPinOnStart = true)
        repo.addMenuItem(repo.addCategory("Chai", 1), "Masala chai", 2000, 0, false, code = "MC")
        session.signIn("Asha", "1234")
        state.addUser("Ravi", Role.CASHIER, "1111")
        // Ends signed out, so each test chooses whose PIN it signs in with; the approval tests
        // depend on the cashier lacking the owner's rights.
        state.logout()
    }

    @AfterEach
    fun close() = session.close()

    /** The cashier starts a pick-up order and adds the item by its code. */
    private fun cashierAddsChai() {
        session.signIn("Ravi", "1111")
        state.chooseOrderType(OrderType.TAKEAWAY)
        // Typed in lower case against the stored code MC, so the lookup must ignore case.
        state.codeInput = "mc"
        state.addByCode()
    }

    @Test
    fun addByCodeThenSettleSplitCashAndUpi() {
        cashierAddsChai()
        // A successful add by code empties the input box.
        assertEquals("", state.codeInput)
        // Qty 3 of the 2000-paise item gives 3 × 2000 = 6000 paise.
        state.changeQty(state.lines.single(), 3)
        assertEquals(6000L, state.totals.totalPaise)
        val billId = state.bill!!.id

        // The two parts, 2500 + 3500, add up to the 6000 total, so the bill is settled in full.
        state.pay(mapOf(PaymentMode.CASH to 2500L, PaymentMode.UPI to 3500L), print = false)

        // Settling clears the open bill from state.
        assertNull(state.bill)
        val row = repo.orders(repo.today(), repo.today()).single { it.order.id == billId }
        assertEquals(OrderStatus.PAID, row.status)
        // Payments are stored one row per mode, keyed by the mode's name.
        assertEquals(mapOf("CASH" to 2500L, "UPI" to 3500L), row.payments.associate { it.mode to it.amount_paise })
    }

    @Test
    fun aPartSettlementFromTheFooterLeavesTheRestDue() {
        cashierAddsChai()
        // A customer is attached first, because the unpaid rest is booked against them.
        state.setCustomer("9876543210", "Meena", "")
        val billId = state.bill!!.id
        state.quickPay = PosState.PayChoice.CASH
        // The text is in rupees: "5" settles 500 paise of the 2000-paise bill, leaving 2000 − 500
        // = 1500 paise due.
        state.settlementText = "5"

        state.settleWithFooter(print = false)

        val row = repo.orders(repo.today(), repo.today()).single { it.order.id == billId }
        // A part-paid bill is stored as DUE, not PAID.
        assertEquals(OrderStatus.DUE, row.status)
        assertEquals(1500L, row.duePaise)
    }

    @Test
    fun voidingASentItemNeedsAManager() {
        cashierAddsChai()
        // Sending the KOT stamps the line with a kot_id, and that is what makes the void need
        // approval.
        state.sendKot(print = false)
        val line = state.lines.single()
        assertNotNull(line.kot_id)

        // A cashier's void of a sent line only opens the approval prompt; nothing is written yet.
        state.voidItem(line, "Dropped")
        assertEquals(Strings.APPROVE_VOID, state.approvalTitle)
        assertNull(repo.billItem(line.id)!!.void_reason)
        // The cashier's own PIN is refused, so approval needs a manager's PIN.
        state.submitApproval("1111")
        assertEquals(Strings.WRONG_PIN, state.approvalError)

        // The owner's PIN closes the prompt and only then is the void stored with its reason.
        state.submitApproval("1234")
        assertNull(state.approvalTitle)
        assertEquals("Dropped", repo.billItem(line.id)!!.void_reason)
    }

    @Test
    fun aDiscountOverTheLimitAsksForAManager() {
        cashierAddsChai()
        // A 10% discount over all lines, built through DiscountRow.input().
        val tenPercent = DiscountRow(DiscountScope.ALL, null, true, "10", "Regular").input()!!

        // For the cashier 10% is over the limit, so the discount waits for approval and the totals
        // stay undiscounted.
        state.applyDiscountLines(listOf(tenPercent))
        assertEquals(Strings.APPROVE_DISCOUNT, state.approvalTitle)
        assertEquals(0L, state.totals.discountPaise)

        state.submitApproval("1234")
        // 10% of the 2000-paise bill is 200 paise, applied only after the owner approves, and the
        // approver is recorded as authorised_by.
        assertEquals(200L, state.totals.discountPaise)
        assertEquals("Asha", state.discountLines().single().authorised_by)
    }

    @Test
    fun aWaiterPickedBeforeTheFirstItemShowsAtOnce() {
        session.signIn("Asha", "1234")
        // Signed in as owner to add a waiter; no bill line exists yet, so the label must update
        // before any item is added.
        state.saveWaiter(null, "Raju", "", true)
        TestScene { BillingScreen(state) }.use { screen ->
            assertTrue("${Strings.WAITER}: ${Strings.NO_WAITER}" in screen.texts())

            // Setting the waiter on an empty bill still refreshes the drawn label without any
            // other action.
            state.setWaiter(state.waiters.single().id)
            assertTrue("${Strings.WAITER}: Raju" in screen.texts())
        }
    }

    @Test
    fun theKhataOpenedFromTheBillIsTitledOnceAndAPaymentThereLowersTheOldDue() {
        // The first bill is part-paid for the customer, leaving 1500 paise due; a second bill for
        // the same customer then shows that amount as old due.
        cashierAddsChai()
        state.setCustomer("9876543210", "Meena", "")
        state.settlementText = "5"
        state.settleWithFooter(print = false)
        cashierAddsChai()
        state.setCustomer("9876543210", "Meena", "")
        TestScene { BillingScreen(state) }.use { screen ->
            screen.click(Tags.CART_KHATA)
            // Exactly one text starts with the customer's name and separator, so the ledger title
            // is not drawn twice.
            assertEquals(listOf(Strings.khataTitle("Meena")), screen.texts().filter { it.startsWith("Meena ·") })

            // Receiving 500 paise against the 1500 due leaves 1000 as old due, and the open screen
            // shows it without being reopened.
            state.receivePayment(state.customer!!.id, 500, PaymentMode.CASH, null, "", null)
            assertTrue(Strings.oldDue(1_000) in screen.texts())
        }
    }
}
