/*
 * Compose screens for the customer list, one customer's account (khata) dialog and the day's cash
 * book. Each screen asks PosState to reload when it first appears, then reads lists such as
 * customerRows, cashEntries and cashSummary from it. Edits go back through PosState calls such as
 * receivePayment, collectAllDue and addCashEntry. The account dialog keeps a version counter that
 * a payment bumps; the account, ledger, statement, history and form fields are remembered against
 * it, so they are read again after each change. Times everywhere go through one shared formatter
 * with a fixed zone.
 */
package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pos.core.data.CashEntryType
import com.pos.core.data.CustomerHistory
import com.pos.core.data.CustomerStatement
import com.pos.core.data.PaymentMode
import com.pos.core.db.Cash_entry
import com.pos.core.db.CustomerSummaries
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Customer list with search by name, phone or tags; a chosen customer opens the account dialog.
@Composable
fun CustomersScreen(state: PosState) {
    // LaunchedEffect(Unit) runs once each time the screen enters composition, so the list is
    // fetched on every visit but not on every recomposition.
    LaunchedEffect(Unit) { state.reloadCustomers() }
    var search by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<CustomerSummaries?>(null) }
    // Name and tags are lowercased before matching, so the search ignores case, while the phone is
    // matched as typed; e.g. " Ra " becomes "ra" and matches a name "Ravi" or a tag "Rare".
    val term = search.trim().lowercase()
    // An empty term keeps every row; the filter runs over the whole customerRows list on each
    // recomposition.
    val rows = state.customerRows.filter { cs ->
        term.isEmpty() || cs.name.lowercase().contains(term) || cs.phone.contains(term) || cs.tags.lowercase().contains(term)
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle(Strings.TAB_CUSTOMERS)
            Gap(16)
            Field(search, { search = it }, Strings.SEARCH_CUSTOMERS, Modifier.width(360.dp))
            Spacer(Modifier.weight(1f))
            // The count is of the filtered rows, so it drops as the search narrows.
            Text(Strings.customerCount(rows.size), color = Palette.muted)
        }
        Column(modifier = Modifier.weight(1f).fillMaxWidth().card(16, 4).padding(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth().background(Palette.segment, RoundedCornerShape(10.dp)).padding(8.dp)) {
                // Each label is paired with its column width in dp, and each width must match the
                // width given to the same cell in the rows below or the columns drift apart; the
                // tags column has no width and takes whatever is left.
                val cols = listOf(Strings.CUSTOMER_NAME to 220, Strings.MOBILE to 140, Strings.VISITS_COL to 80, Strings.SPENT to 120, Strings.PAID to 120, Strings.DUE to 110, Strings.ADVANCE to 110, Strings.LAST_VISIT_COL to 170)
                cols.forEach { (name, wd) -> Text(name, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(wd.dp)) }
                Text(Strings.CUSTOMER_TAGS, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying by customer id keeps each row's item state with its customer when
                // filtering removes or reorders rows.
                items(rows, key = { it.id }) { cs ->
                    Row(modifier = Modifier.fillMaxWidth().border(Stroke, Palette.hairline).padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.Top) {
                        // Only the name cell is clickable; setting open composes the account
                        // dialog at the end of this screen.
                        Row(modifier = Modifier.width(220.dp).clickable { open = cs }, verticalAlignment = Alignment.Top) {
                            Row(modifier = Modifier.size(30.dp).clip(CircleShape).background(Palette.fuchsia.copy(alpha = 0.18f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                // take(1) on an empty name gives an empty string, so the avatar
                                // circle is left blank instead of failing.
                                Text(cs.name.take(1).uppercase(), fontWeight = FontWeight.Bold, color = Palette.fuchsia, fontSize = 13.sp)
                            }
                            Gap(8)
                            Column {
                                Text(cs.name, fontWeight = FontWeight.SemiBold)
                                if (cs.awardTitle.isNotBlank()) Text("🎖 " + cs.awardTitle, fontSize = 11.sp, color = Palette.amber, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        Text(cs.phone, modifier = Modifier.width(140.dp), fontSize = 13.sp)
                        Text(cs.visits.toString(), modifier = Modifier.width(80.dp), fontWeight = FontWeight.Bold)
                        Text(Money.rupees(cs.spentPaise), modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(Money.rupees(cs.paidPaise), modifier = Modifier.width(120.dp), fontSize = 13.sp, color = Palette.green)
                        // Only a positive due is printed, in red; zero or a negative value shows a
                        // dash in the lighter colour. The advance cell below follows the same
                        // rule.
                        Text(if (cs.duePaise > 0) Money.rupees(cs.duePaise) else "—", modifier = Modifier.width(110.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = if (cs.duePaise > 0) Palette.red else Palette.lighter)
                        Text(if (cs.advancePaise > 0) Money.rupees(cs.advancePaise) else "—", modifier = Modifier.width(110.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = if (cs.advancePaise > 0) Palette.fuchsia else Palette.lighter)
                        // A lastVisitMs of zero or less is taken as no visit and shows a dash.
                        Text(if (cs.lastVisitMs > 0) dayTime.format(Instant.ofEpochMilli(cs.lastVisitMs)) else "—", modifier = Modifier.width(170.dp), fontSize = 12.sp, color = Palette.muted)
                        Text(cs.tags, fontSize = 12.sp, color = Palette.muted)
                    }
                }
            }
        }
    }
    // The title falls back to the phone when the name is blank. Dismissing clears open and reloads
    // the customers, so dues and advances changed in the dialog show up in the list.
    open?.let { cs ->
        CustomerAccountDialog(state, cs.id, cs.name.ifBlank { cs.phone }) { open = null; state.reloadCustomers() }
    }
}

/** Expenses, withdrawals and cash top-ups. */
@Composable
fun CashFlowScreen(state: PosState) {
    // Loads the cash summary and entries once when the screen appears.
    LaunchedEffect(Unit) { state.reloadCash() }
    // Holds the entry type being added, or null while no add dialog is open; a non-null value
    // composes the EditDialog at the end.
    val adding = remember { mutableStateOf<CashEntryType?>(null) }
    val dayClose = remember { mutableStateOf(false) }
    // When cashSummary is null the whole row of stat cards is skipped.
    val c = state.cashSummary
    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PageTitle(Strings.TAB_CASH)
            Spacer(Modifier.weight(1f))
            // One button per CashEntryType entry, in enum order, so a new entry type gets its own
            // button here without further change.
            CashEntryType.entries.forEach { type ->
                BigButton(Strings.cashEntryType(type), { adding.value = type })
            }
            // Day end: counted cash against expected, then the day-close slip (DayClose.kt).
            BigButton(Strings.DAY_END, { dayClose.value = true }, Modifier.testTag(Tags.DAY_END), primary = true)
        }
        c?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CashStat(Strings.CASH_SALES, it.cashSalesPaise)
                CashStat(Strings.TOPUP, it.topUpsPaise)
                // Expenses and withdrawals are negated so they read as money leaving the drawer;
                // these cards are not strong, so their colour does not change with the sign.
                CashStat(Strings.EXPENSE, -it.expensesPaise)
                CashStat(Strings.WITHDRAWAL, -it.withdrawalsPaise)
                // Only this card is strong, so only its colour depends on the sign of
                // expectedPaise (see CashStatContent).
                CashStat("Cash that should be in the drawer", it.expectedPaise, strong = true)
            }
        }
        SectionTitle(Strings.CASH_TODAY)
        // The message sits above the list, which is still composed but has no items.
        if (state.cashEntries.isEmpty()) {
            Text("No expenses, withdrawals or top-ups today", color = Palette.muted)
        }
        LazyColumn(Modifier.weight(1f)) {
            cashEntryItems(state, this)
        }
    }

    // The amount and note states are remembered inside this block, so they start empty each time
    // the dialog opens and are dropped when adding returns to null.
    adding.value?.let { type ->
        val amount = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // A null result means the text did not parse; canSave needs both a parse and a value above
        // zero.
        val paise = parseRupees(amount.value)
        EditDialog(
            title = Strings.cashEntryType(type),
            // An expense needs a note saying what the money was spent on.
            canSave = paise != null && paise > 0 &&
                (type != CashEntryType.EXPENSE || note.value.isNotBlank()),
            onDismiss = { adding.value = null },
            onSave = {
                paise?.let { p -> state.addCashEntry(type, p, note.value) }
                adding.value = null
            },
        ) { CashFlowFields(amount, note) }
    }
    // After the day-close dialog is dismissed, the cash data is reloaded so the summary and
    // entries reflect what was closed.
    if (dayClose.value) {
        DayCloseDialog(state) {
            dayClose.value = false
            state.reloadCash()
        }
    }
}

// Search field change on the customers screen.
private fun onSearchChange(searchTextState: MutableState<String>, text: String) {
    // Writes the raw text; trimming and lowercasing happen where the term is matched.
    searchTextState.value = text
}

// Customer rows, keyed by customer id; a row can open that customer's account.
private fun customerItems(
    rows: List<CustomerSummaries>,
    openState: MutableState<CustomerSummaries?>,
    list: LazyListScope,
) {
    // Rows are keyed by customer id, and tapping one stores that customer in openState.
    list.items(rows, key = { it.id }) { customer ->
        CustomerRow(customer, openState)
    }
}

// Closing a customer's account reloads the customer list.
private fun closeCustomer(state: PosState, openState: MutableState<CustomerSummaries?>) {
    // The open customer is cleared first, then the list is reloaded to pick up changes made in the
    // account.
    openState.value = null
    state.reloadCustomers()
}

@Composable
private fun CashStat(label: String, paise: Long, strong: Boolean = false) {
    // Card's content lambda has a ColumnScope receiver, which is why CashStatContent is declared
    // on ColumnScope.
    Card { CashStatContent(label, paise, strong) }
}

/**
 * The zone is fixed to Asia/Kolkata, so times read the same whatever the machine's zone; hh with a
 * gives a 12-hour clock, e.g. epoch 0 becomes 01 Jan, 05:30 AM.
 * An Instant has no zone of its own, so formatting one needs this withZone.
 */
private val dayTime =
    DateTimeFormatter.ofPattern("dd MMM, hh:mm a").withZone(ZoneId.of("Asia/Kolkata"))

/**
 * Every time shown in this file, for cash entries, orders and ledger lines, goes through this so
 * they share one pattern and zone; the input is epoch milliseconds.
 */
fun timeOfDay(epochMillis: Long): String = dayTime.format(Instant.ofEpochMilli(epochMillis))

// Starts adding a cash entry of the given type.
private fun startAdding(type: CashEntryType, addingState: MutableState<CashEntryType?>) {
    // A non-null type here is what opens the add dialog on the cash screen.
    addingState.value = type
}

// Cash entry rows from the state.
private fun cashEntryItems(state: PosState, list: LazyListScope) {
    // Items are keyed by entry id through cashEntryKey, so rows keep their identity when entries
    // are added.
    list.items(state.cashEntries, key = { cashEntryKey(it) }) { entry ->
        CashEntryRow(entry)
    }
}

// One customer's account statement and history over a chosen date range.
@Composable
fun CustomerAccountDialog(state: PosState, customerId: Long, title: String, onDismiss: () -> Unit) {
    // Today comes from PosState rather than the system clock, and it also bounds the date-range
    // picker.
    val today = state.today()
    val tabIndex = remember { mutableStateOf(0) }
    // The range starts as the 1st of the current month through today; e.g. on the 17th it covers
    // the 1st to the 17th.
    val fromDay = remember { mutableStateOf(today.withDayOfMonth(1)) }
    val toDay = remember { mutableStateOf(today) }
    // Bumped to reload the statement and history.
    val version = remember { mutableStateOf(0) }
    // The statement is read again when either date or the version changes, but the history only
    // when the version changes, so moving the range does not re-fetch orders. Both reads run
    // during composition.
    val statement = remember(fromDay.value, toDay.value, version.value) {
        state.statement(customerId, fromDay.value, toDay.value)
    }
    val history = remember(version.value) { state.customerHistoryFor(customerId) }

    // Turning off the platform default width lets the content's own widthIn(max = 880.dp) decide
    // how wide the dialog is.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CustomerAccountContent(title, state, customerId, statement, tabIndex, version, today, fromDay, toDay, history, onDismiss)
    }
}

// Stable key for cash entry list items.
private fun cashEntryKey(entry: Cash_entry): Any = entry.id

@Composable
private fun CashFlowFields(amount: MutableState<String>, note: MutableState<String>) {
    // numeric = true is passed for the amount only; the note accepts any text.
    Field(
        amount.value,
        { amount.value = it },
        Strings.AMOUNT_RUPEES,
        Modifier.width(300.dp),
        "cash-entry-amount",
        numeric = true,
    )
    Field(note.value, { note.value = it }, Strings.NOTE, Modifier.width(300.dp), "cash-entry-note")
}

@Composable
private fun ColumnScope.CashStatContent(
    label: String,
    paise: Long,
    strong: Boolean,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, color = Palette.muted, fontSize = 12.sp)
        Text(
            Strings.rupees(paise),
            color =
                when {
                    // A card that is not strong always uses onSurface. A strong card uses brand
                    // when the amount is below zero and positive otherwise; e.g. an expected
                    // -50000 paise shows in the brand colour, and 0 in the positive one.
                    !strong -> Palette.onSurface
                    paise < 0 -> Palette.brand
                    else -> Palette.positive
                },
            fontSize = if (strong) 22.sp else 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Body of the customer account dialog: the tab choice, then the due and payment,
// ledger, statement or orders panel for the selected tab, and a dismiss button.
@Composable
private fun CustomerAccountContent(
    title: String,
    state: PosState,
    customerId: Long,
    statement: CustomerStatement?,
    tabState: MutableState<Int>,
    versionState: MutableState<Int>,
    today: LocalDate,
    fromState: MutableState<LocalDate>,
    toState: MutableState<LocalDate>,
    history: CustomerHistory?,
    onDismiss: () -> Unit
) {
    // Width is capped at 880 dp, and fillMaxWidth fills up to that cap inside the dialog.
    Column(
        Modifier.widthIn(max = 880.dp).fillMaxWidth().card(22, 8).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            Strings.khataTitle(title),
            color = Palette.TopBar,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tab indexes 0 to 3 map to the four panels below. Each panel tests the same value, so
            // exactly one shows, and an index outside 0 to 3 would show none.
            Choice(
                listOf(
                    0 to Strings.DUE_TAB,
                    1 to Strings.KHATA,
                    2 to Strings.STATEMENT,
                    3 to Strings.ORDERS
                ),
                tabState.value
            ) {
                tabState.value = it
            }
            if (tabState.value == 0) {
                // onPaid bumps the shared version, which re-runs every remember keyed on it: the
                // account, statement and history here and the ledger. The payment form fields
                // reset too.
                DueAndPaymentTab(
                    state,
                    customerId,
                    title,
                    versionState.value
                ) {
                    versionState.value = versionState.value + 1
                }
            }
            if (tabState.value == 1) {
                // LedgerTab is composed only while its tab is selected, so its remembered ledger
                // is also dropped and fetched again whenever the tab is reopened.
                LedgerTab(state, customerId, versionState.value)
            }
            if (tabState.value == 2) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Picking a range writes both dates, which are remember keys in
                    // CustomerAccountDialog, so the statement is fetched again for the new range.
                    DateRangeButton(fromState.value, toState.value, today, "date-range") { f, t ->
                        fromState.value = f
                        toState.value = t
                    }
                    Spacer(Modifier.weight(1f))
                    // The export reads the range at click time, so it always matches the range on
                    // screen.
                    TextButton(
                        onClick = { state.exportStatement(customerId, fromState.value, toState.value) },
                        Modifier.testTag("statement-excel")
                    ) {
                        ExcelButtonContent()
                    }
                }
                // With a null statement only the range picker and export button show for this tab.
                if (statement != null) {
                    Row(
                        Modifier.fillMaxWidth().background(Palette.Segment, RoundedCornerShape(10.dp)).padding(6.dp)
                    ) {
                        Text(
                            Strings.ITEM,
                            Modifier.weight(1f),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            Strings.QTY_SHORT,
                            Modifier.width(70.dp),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            Strings.AMOUNT_RUPEES,
                            Modifier.width(110.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The item list is capped at 240 dp and scrolls on its own, so the totals row
                    // below stays in view.
                    Column(
                        Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())
                    ) {
                        // Destructuring takes each item's first three components in order, as
                        // name, quantity and amount.
                        for ((name, qty, amount) in statement.items) {
                            Row(Modifier.fillMaxWidth().padding(6.dp)) {
                                Text(name, Modifier.weight(1f))
                                Text(qty.toString(), Modifier.width(70.dp))
                                Text(
                                    Strings.rupees(amount),
                                    Modifier.width(110.dp)
                                )
                            }
                        }
                    }
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Text(
                            Strings.ORDERS + ": " + statement.orders.size,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            Strings.BILLED + ": " + Strings.rupees(statement.billedPaise),
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            Strings.PAID + ": " + Strings.rupees(statement.paidPaise),
                            color = Palette.Positive,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            Strings.DUE_PENDING + ": " + Strings.rupees(statement.duePaise),
                            color = Palette.OnWarning,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            if (tabState.value == 3) {
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
                ) {
                    // A null history is treated as no orders, leaving the panel empty with no
                    // message.
                    val orders = history?.orders ?: emptyList()
                    for (b in orders) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        ) {
                            Text("#" + b.bill_no, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
                            // created_at is read as epoch milliseconds through the shared
                            // formatter.
                            Text(timeOfDay(b.created_at), Modifier.weight(1f), fontSize = 13.sp)
                            Text(Strings.statusName(b.status), fontSize = 13.sp, modifier = Modifier.width(80.dp))
                            Text(Strings.rupees(b.total_paise), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { onDismiss() },
                content = { DismissButtonContent() }
            )
        }
    }
}

/** One row of the customer list; a tap opens the customer's khata. */
@Composable
private fun CustomerRow(customer: CustomerSummaries, open: MutableState<CustomerSummaries?>) {
    Row(
        Modifier.fillMaxWidth().clickable { open.value = customer }.padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(customer.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(customer.phone, Modifier.width(140.dp), fontSize = 13.sp)
        // The balance passed is due minus advance; e.g. a due of 500 paise and an advance of 200
        // gives 300, and an advance larger than the due gives a negative value.
        Text(Strings.balanceLabel(customer.duePaise - customer.advancePaise), color = Palette.muted, fontSize = 13.sp)
    }
}

/** One cash-book entry: time, kind, note and amount. */
@Composable
private fun CashEntryRow(entry: Cash_entry) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(timeOfDay(entry.created_at), Modifier.width(150.dp), fontSize = 13.sp, color = Palette.muted)
        // The type is stored as a string and matched against the enum names to get its label; a
        // name that matches no entry is shown as stored.
        Text(
            CashEntryType.entries.firstOrNull { it.name == entry.type }?.let(Strings::cashEntryType) ?: entry.type,
            Modifier.width(130.dp), fontWeight = FontWeight.SemiBold,
        )
        Text(entry.note, Modifier.weight(1f), fontSize = 13.sp)
        Text(Strings.rupees(entry.amount_paise), fontWeight = FontWeight.Bold)
    }
    // A divider follows every row, the last one included.
    HorizontalDivider()
}

/** The khata's first tab: what the customer owes or has in advance, and taking a payment. */
@Composable
private fun DueAndPaymentTab(state: PosState, customerId: Long, title: String, version: Int, onPaid: () -> Unit) {
    // The account is read again when the customer or the version changes, that is, after each
    // payment.
    val account = remember(customerId, version) { state.customerAccount(customerId) }
    // Amount, promise and note are keyed to the version, so a successful payment clears them. The
    // mode is not keyed, so the chosen payment mode stays.
    var amount by remember(version) { mutableStateOf("") }
    var mode by remember { mutableStateOf(PaymentMode.CASH) }
    var promise by remember(version) { mutableStateOf("") }
    var note by remember(version) { mutableStateOf("") }
    // A null account counts as no due, which also switches the title and button to the advance
    // wording.
    val due = account?.duePaise ?: 0L
    val paise = parseRupees(amount)
    // A pay-by date is optional; when typed it must read yyyy-mm-dd.
    val promiseDate = runCatching { LocalDate.parse(promise.trim()) }.getOrNull()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(Strings.DUE_NOW + ": " + Strings.rupees(due), fontWeight = FontWeight.Bold, color = Palette.OnWarning)
            Text(Strings.ADVANCE + ": " + Strings.rupees(account?.advancePaise ?: 0L), color = Palette.Positive)
            account?.promiseDate?.let { Text(Strings.promisedOn(Strings.dayLabel(it)), color = Palette.muted) }
        }
        account?.dueBills?.forEach { d ->
            Text("#${d.bill.bill_no} · ${timeOfDay(d.bill.created_at)} · ${Strings.rupees(d.duePaise)}", fontSize = 13.sp)
        }
        // A positive due means the money settles dues; otherwise the same form records an advance.
        SectionTitle(if (due > 0) Strings.receiveTitle(title) else Strings.advanceTitle(title))
        // Only cash, UPI and card are offered here, with CASH selected at first.
        Choice(listOf(PaymentMode.CASH, PaymentMode.UPI, PaymentMode.CARD).map { it to Strings.paymentModeName(it) }, mode) { mode = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(amount, { amount = it }, Strings.AMOUNT_RUPEES, Modifier.width(160.dp), Tags.RECEIVE_AMOUNT, numeric = true)
            Field(promise, { promise = it }, Strings.PROMISE_DATE + " (yyyy-mm-dd)", Modifier.width(220.dp), Tags.PROMISE_DATE)
            Field(note, { note = it }, Strings.NOTE_OPTIONAL, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A positive typed amount puts the amount on the button. The button is enabled only
            // for a positive amount, and, when pay-by text is typed, a date that parsed. onPaid
            // runs only when receivePayment returns true, so a refused payment keeps the form as
            // typed.
            BigButton(
                if (paise != null && paise > 0) Strings.receiveButton(paise) else if (due > 0) Strings.RECEIVE_PAYMENT else Strings.TAKE_ADVANCE,
                { if (paise != null && state.receivePayment(customerId, paise, mode, null, note.trim(), promiseDate)) onPaid() },
                Modifier.testTag(Tags.RECEIVE_CONFIRM),
                enabled = paise != null && paise > 0 && (promise.isBlank() || promiseDate != null),
                primary = true,
            )
            // Shown only while something is due. onPaid runs right after collectAllDue without
            // checking a result, so the tab always reloads.
            if (due > 0) {
                OutlinedButton(
                    onClick = { state.collectAllDue(customerId, mode); onPaid() },
                    modifier = Modifier.testTag(Tags.COLLECT_ALL_DUE),
                ) { Text(Strings.COLLECT_ALL_DUE) }
            }
        }
    }
}

/** The khata page: every udhaar, payment and advance, with the balance after each. */
@Composable
private fun LedgerTab(state: PosState, customerId: Long, version: Int) {
    // Keyed on customer and version, so a payment on the first tab makes the ledger re-read.
    val entries = remember(customerId, version) { state.ledger(customerId) }
    // An empty ledger shows the message and returns early, before any list is composed.
    if (entries.isEmpty()) {
        Text(Strings.NO_KHATA, color = Palette.muted)
        return
    }
    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
        entries.forEach { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.ledgerTitle(e), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text(
                        listOf(timeOfDay(e.at), Strings.ledgerDetail(e)).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Palette.muted, fontSize = 12.sp,
                    )
                }
                Text(Strings.rupees(e.amountPaise), Modifier.width(110.dp), fontWeight = FontWeight.Bold)
                // This is the running balance after this entry, not the entry's own amount.
                Text(Strings.balanceLabel(e.balancePaise), Modifier.width(120.dp), color = Palette.muted, fontSize = 13.sp)
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun ExcelButtonContent() = Text(Strings.EXPORT_EXCEL)

@Composable
private fun DismissButtonContent() = Text(Strings.CLOSE)
