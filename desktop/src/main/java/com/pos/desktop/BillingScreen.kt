/*
 * Draws the till's billing screen in Compose Desktop and turns each tap or key press into a read
 * or write on the shared PosState. BillingScreen stacks the self-order strip and order type bar
 * over a row of category rail, menu grid and cart, then overlays dialogs whose visibility comes
 * from PosState fields (optionPick, openPricePick, openItemDialog, customerDialogOpen, payOpen) or
 * from remembered local flags. Money is held as Long paise throughout: typed text goes through
 * parseRupees or rupeesOrZero, and stored amounts come back into fields through paiseInput. Most
 * dialogs keep their own draft text in remember and hand it to PosState only on confirm, so
 * closing without confirming leaves the bill untouched. The cart and pay dialog recompute totals,
 * change and the unpaid rest on every recomposition from the current text.
 */
package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.CustomerDetails
import com.pos.core.data.DiscountScope
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.db.Bill_discount
import com.pos.core.db.Bill_item
import com.pos.core.db.Category
import com.pos.core.db.Menu_item
import java.math.BigDecimal
import java.time.LocalDate

// The till's main screen: order type bar on top, then the category rail, the menu grid and the
// cart with its totals, actions and the quick settle footer. Every action goes through PosState.

@Composable
fun BillingScreen(state: PosState) {
    // The sent line whose void dialog is open; set by the cart line's void button.
    val voidLine = remember { mutableStateOf<Bill_item?>(null) }
    // The column fills the window; the two strips take their natural height and the middle row
    // gets whatever height is left through its weight.
    Column(Modifier.fillMaxSize().background(Palette.Page)) {
        SelfOrdersStrip(state)
        OrderTypeBar(state)
        // weight(1f) gives this row all height not used by the strips above, so the rail, menu and
        // cart stretch to the bottom edge.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The rail and the cart have fixed widths (160dp and 460dp), so only the menu column
            // between them grows or shrinks with the window.
            CategoryRail(state, Modifier.width(160.dp).fillMaxHeight())
            // The setup card sits over the menu only, so the bill keeps its height for its lines and buttons.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                SetupChecklist(state)
                // The menu takes the height left under the checklist, so the checklist pushes the
                // grid down rather than overlapping it.
                MenuPanel(state, Modifier.weight(1f).fillMaxWidth())
            }
            // voidLine is handed down so a cart line's void button can open the void dialog, which
            // is drawn here at screen level.
            CartPanel(state, voidLine, Modifier.width(460.dp).fillMaxHeight())
        }
    }
    // Each dialog below shows only while its PosState field is non-null or true, so closing one
    // means clearing that field; they are checked independently, so more than one can be up at
    // once.
    state.optionPick?.let { OptionsDialog(state, it) }
    state.openPricePick?.let { OpenPriceDialog(state, it) }
    if (state.openItemDialog) OpenItemDialog(state)
    if (state.customerDialogOpen) CustomerDialog(state)
    if (state.payOpen) PayDialog(state)
    // The dialog gets the line captured when void was tapped, and its close callback clears
    // voidLine, which removes the dialog on the next recomposition.
    voidLine.value?.let { line -> VoidDialog(state, line) { voidLine.value = null } }
}

/** Runs [action] on Enter (key down) and swallows the key. */
private fun Modifier.onEnter(action: () -> Unit): Modifier = onPreviewKeyEvent { e ->
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // The action runs on key down only; returning true consumes that event so the text field
        // never receives the Enter itself.
        action()
        true
    } else {
        // Key up, and every other key, returns false so the event carries on to the field as
        // usual.
        false
    }
}

/** Paise as the user types rupees: 1250 gives "12.5", 0 gives "". */
private fun paiseInput(paise: Long): String =
    if (paise == 0L) "" else BigDecimal.valueOf(paise, 2).stripTrailingZeros().toPlainString()

/** Typed rupees, blank = 0; null when not an amount. */
private fun rupeesOrZero(text: String): Long? = if (text.isBlank()) 0L else parseRupees(text)

// ── Order type, table, online number, order search ─────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrderTypeBar(state: PosState) {
    // Local flags for the three dialogs this bar opens; they live only while the bar is composed
    // and are not part of PosState.
    var tablePick by remember { mutableStateOf(false) }
    var moveTable by remember { mutableStateOf(false) }
    var holdList by remember { mutableStateOf(false) }
    // The typed bill number for the search box, cleared after each Enter.
    var orderNo by remember { mutableStateOf("") }
    FlowRow(
        Modifier.fillMaxWidth().background(Palette.Surface).padding(8.dp).testTag(Tags.ORDER_BAR),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // One chip per OrderType entry in declaration order; the selected chip is the one equal to
        // state.orderType.
        OrderType.entries.forEach { t ->
            FilterChip(
                selected = state.orderType == t,
                onClick = { state.chooseOrderType(t) },
                label = { Text(Strings.orderTypeName(t.name)) },
                modifier = Modifier.testTag(Tags.orderTypeTab(t.name)),
            )
        }
        // Table selection and moving only apply to dine-in orders.
        if (state.orderType == OrderType.DINE_IN) {
            // Null when no table is chosen or when tableId matches no table in state.tables;
            // either way the button then reads SELECT_TABLE.
            val tableName = state.tables.firstOrNull { it.id == state.tableId }?.name
            OutlinedButton(onClick = { tablePick = true }) {
                Text(tableName?.let { Strings.table(it) } ?: Strings.SELECT_TABLE)
            }
            // Moving needs both a bill and a current table, since there is nothing to move
            // otherwise.
            if (state.bill != null && state.tableId != null) {
                TextButton(onClick = { moveTable = true }) { Text(Strings.MOVE_TABLE) }
            }
        }
        // Online orders get the aggregator order number field (with its validation error from
        // PosState) and the commission chip.
        if (state.orderType.isOnline()) {
            Field(
                state.aggregatorIdText,
                state::changeAggregatorId,
                Strings.orderNoLabel(Strings.orderTypeName(state.orderType.name)),
                Modifier.width(200.dp),
                tag = Tags.AGGREGATOR_ID,
                error = state.aggregatorIdError,
            )
            // commissionBp is passed straight to Strings.commissionChip for display.
            Text(Strings.commissionChip(state.commissionBp), color = Palette.Muted, fontSize = 12.sp)
        }
        // Enter opens the order with the typed text as given (not trimmed) and then empties the
        // box.
        Field(
            orderNo,
            { orderNo = it },
            Strings.BILL_NO_SEARCH,
            Modifier.width(140.dp).onEnter { state.openOrderNo(orderNo); orderNo = "" },
            tag = Tags.BILL_NO_SEARCH,
        )
        // Opens HoldOrdersDialog over state.openOrders.
        OutlinedButton(onClick = { holdList = true }) { Text(Strings.HOLD_ORDERS) }
        // primary = true styles this as the bar's main button.
        BigButton(Strings.NEW_ORDER_BUTTON, { state.newOrder() }, primary = true)
    }
    if (tablePick) {
        // Choosing a table offers every table, while moving (below) offers only state.freeTables.
        TablePickDialog(Strings.SELECT_TABLE, state, state.tables, { tablePick = false }) { state.chooseTable(it) }
    }
    if (moveTable) {
        // The same dialog as the table picker, fed with free tables and wired to state.moveTable
        // instead of chooseTable.
        TablePickDialog(Strings.MOVE_TABLE, state, state.freeTables, { moveTable = false }) { state.moveTable(it) }
    }
    // The hold dialog closes itself through the lambda after resuming an order.
    if (holdList) HoldOrdersDialog(state) { holdList = false }
}

/**
 * Shows the given tables as buttons and marks those that already have an open order; a tap calls
 * onPick with the table id, then onClose. With an empty list it shows NO_FREE_TABLE, whichever
 * list was passed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TablePickDialog(
    title: String,
    state: PosState,
    tables: List<com.pos.core.db.Dining_table>,
    onClose: () -> Unit,
    onPick: (Long) -> Unit,
) {
    // Dismissing the dialog or pressing CLOSE only calls onClose, so nothing is picked.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            if (tables.isEmpty()) {
                // This text appears for any empty list, including an empty full table list on the
                // choose path.
                Text(Strings.NO_FREE_TABLE)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    tables.forEach { t ->
                        val running = state.openOrders.any { it.table_id == t.id }
                        // A table counts as running when any open order carries its id; this is a
                        // linear scan of openOrders per table.
                        OutlinedButton(
                            onClick = { onPick(t.id); onClose() },
                            modifier = Modifier.background(if (running) Palette.TableRunning else Color.Transparent),
                        ) {
                            // The area prefix appears only when the table has a non-blank area,
                            // giving "area · name"; otherwise just the name.
                            Text(if (t.area.isBlank()) t.name else "${t.area} · ${t.name}")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
    )
}

/**
 * Lists every open order as a button; tapping one resumes it through PosState and closes the
 * dialog.
 */
@Composable
private fun HoldOrdersDialog(state: PosState, onClose: () -> Unit) {
    // A lookup of table id to name, rebuilt on each recomposition, used to label dine-in orders.
    val tableNames = state.tables.associate { it.id to it.name }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Strings.OPEN_ORDERS) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The empty message and the loop are independent; with no orders only the message
                // shows.
                if (state.openOrders.isEmpty()) Text(Strings.NO_HOLD_ORDERS)
                // The label is the table name when table_id is set and known; a missing id or an
                // unknown one falls through ?: to the order-type and aggregator-number label.
                state.openOrders.forEach { b ->
                    val place = b.table_id?.let { tableNames[it] } ?: Strings.orderLabel(b.order_type, b.aggregator_order_id)
                    // resume is called before onClose, so the dialog is still up while PosState
                    // switches to the held bill.
                    TextButton(onClick = { state.resume(b); onClose() }) {
                        // Each row shows bill number, place and the stored total in paise as
                        // Strings.openOrder formats them.
                        Text(Strings.openOrder(b.bill_no, place, b.total_paise))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
    )
}

// ── Category rail ──────────────────────────────────────────────────────────

@Composable
private fun CategoryRail(state: PosState, modifier: Modifier) {
    // The rail's selection is PosState.selectedCategory: null means all items, FAVOURITES_ID the
    // favourites entry, anything else a category.
    val categories = state.categories
    // The two fixed entries use the string keys "all" and "favourites", and the categories follow
    // them.
    LazyColumn(modifier.background(Palette.RailDark)) {
        // ALL is always first, and tapping it clears the selected category.
        item(key = "all") {
            RailItem(Strings.ALL, state.selectedCategory == null, Palette.brand) { state.selectedCategory = null }
        }
        // The favourites entry appears only when state.hasFavourites is true.
        if (state.hasFavourites) {
            item(key = "favourites") {
                RailItem(Strings.FAVOURITES, state.selectedCategory == PosState.FAVOURITES_ID, Palette.brand) {
                    state.selectedCategory = PosState.FAVOURITES_ID
                }
            }
        }
        // One row per category: keys come from categoryRailItemsKey given the category id, and
        // each row is drawn by calling what CategoryRailContent(categories, state) returns with
        // the item scope and index.
        items(
            count = categories.size,
            key = categoryRailItemsKey({ (it as Category).id }, categories),
            contentType = categoryRailItemsContentType(categoryRailItemsDefaultType, categories),
        ) { index -> CategoryRailContent(categories, state)(this, index) }
    }
}

/** One entry of the category rail. */
@Composable
fun RailItem(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // The modifiers run in order: full width, the accent background when selected, clickable, then
    // padding inside it, so the whole padded strip takes clicks, not just the text.
    Text(
        label,
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) accent else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        color = Palette.OnTopBar,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

// ── Menu: search, code, open item, grid ───────────────────────────────────────

@Composable
private fun MenuPanel(state: PosState, modifier: Modifier) {
    // The grid shows state.visibleMenu, so filtering by category and search is left to PosState.
    val items = state.visibleMenu
    // Passed to each grid cell so tiles can show the online price when selling online.
    val online = state.orderType.isOnline()
    // Two rows: the search and code inputs with the open-item button, then the grid under them.
    Column(modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing updates state.search; Enter adds the first matching item through
            // state.addFirstMatch.
            Field(
                state.search,
                { state.search = it },
                Strings.SEARCH_HINT,
                Modifier.weight(1f).onEnter { state.addFirstMatch() },
                tag = Tags.SEARCH,
            )
            Gap()
            // A short code typed here is added on Enter through state.addByCode.
            Field(
                state.codeInput,
                { state.codeInput = it },
                Strings.SHORT_CODE_HINT,
                Modifier.width(170.dp).onEnter { state.addByCode() },
                tag = Tags.CODE_BOX,
            )
            Gap()
            // Sets the flag that BillingScreen reads to show OpenItemDialog.
            OutlinedButton(onClick = { state.openItemDialog = true }, modifier = Modifier.testTag(Tags.OPEN_ITEM)) {
                Text(Strings.OPEN_ITEM)
            }
        }
        // Adaptive cells are at least 150dp wide, so the column count follows the panel width.
        LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize().padding(top = 8.dp)) {
            // Each cell is keyed by menu item id, so tiles keep their identity when the visible
            // list changes, and is drawn by MenuGridCell.
            items(
                count = items.size,
                key = menuGridItemsKey({ (it as Menu_item).id }, items),
                contentType = menuGridItemsContentType(menuGridItemsDefaultType, items),
            ) { index -> MenuGridCell(this, items, online, state, index) }
        }
    }
}

/** One tile of the menu grid: the item's photo if it has one, name, price (online price when selling online) and the options marker. */
@Composable
fun MenuTile(state: PosState, item: Menu_item, displayPaise: Long, hasOptions: Boolean, onClick: () -> Unit) {
    // Only "NON_VEG" and "EGG" get their own colours; every other value, including an unknown or
    // empty one, shows the veg colour.
    val dot = when (item.food_type) {
        "NON_VEG" -> Palette.NonVeg
        "EGG" -> Palette.Egg
        else -> Palette.Veg
    }
    // Outer 4dp padding spaces the tiles, card draws the frame, clickable covers the card, and the
    // inner 10dp padding sits inside the clickable area.
    Column(
        Modifier.padding(4.dp).card(10, 2).clickable(onClick = onClick)
            .padding(10.dp).heightIn(min = 64.dp).testTag(Tags.addTile(item.id)),
    ) {
        // The photo slot is 72dp high, with 6dp padding under it before the name row.
        ItemPhoto(state, item.image, Modifier.fillMaxWidth().height(72.dp).padding(bottom = 6.dp).testTag(Tags.tilePhoto(item.id)), 8)
        // The square dot shows the food type next to the name, which wraps to at most two lines.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(dot))
            Gap(6)
            Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 2)
        }
        // The price is the paise value the caller chose, with the HAS_OPTIONS suffix only for
        // items that open the options dialog.
        Text(Strings.rupees(displayPaise) + if (hasOptions) Strings.HAS_OPTIONS else "", color = Palette.Muted, fontSize = 13.sp)
    }
}

// ── Cart ───────────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartPanel(state: PosState, voidLine: MutableState<Bill_item?>, modifier: Modifier) {
    // Only the lines list has weight, so header, totals, actions and footer keep their natural
    // height and the lines area takes the rest and scrolls.
    Column(modifier.background(Palette.Surface).padding(8.dp)) {
        CartHeader(state)
        CartCustomer(state)
        CartDetails(state)
        HorizontalDivider(color = Palette.Line)
        CartLines(state, voidLine, Modifier.weight(1f).fillMaxWidth())
        HorizontalDivider(color = Palette.Line)
        CartTotals(state)
        CartActions(state)
        QuickSettle(state)
    }
}

@Composable
private fun CartHeader(state: PosState) {
    // With no bill yet the title is CART_DEFAULT_TITLE; once a bill exists it shows its bill
    // number.
    val b = state.bill
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            b?.let { Strings.billNo(it.bill_no) } ?: Strings.CART_DEFAULT_TITLE,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
        )
        Gap()
        // The order label is built from the current order type and the aggregator text as typed,
        // before any validation.
        Text(Strings.orderLabel(state.orderType.name, state.aggregatorIdText), color = Palette.Muted)
        // The token badge appears only when state.token is not null.
        state.token?.let { Gap(); Badge(Strings.token(it), Palette.Positive) }
        // complimentary is a Long flag where 1L marks the bill as complimentary.
        if (b?.complimentary == 1L) { Gap(); Badge(Strings.COMPLIMENTARY, Palette.amber) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartCustomer(state: PosState) {
    // With no customer only the add button shows; the early return skips everything below,
    // including the remembered values.
    val c = state.customer
    // Flags for the khata dialog and the use-points dialog, declared before the early return so
    // they exist in both branches.
    var khata by remember { mutableStateOf(false) }
    var points by remember { mutableStateOf(false) }
    if (c == null) {
        TextButton(onClick = { state.customerDialogOpen = true }, modifier = Modifier.testTag(Tags.CUSTOMER_ICON)) {
            Text(Strings.ADD_CUSTOMER)
        }
        return
    }
    // Read once per change of customer or bill, not on every recomposition, and again after a payment in the
    // khata (it reloads the outstanding dues and the customer list).
    val due = remember(c, state.totals, state.dueByBill) { state.customerDue }
    val advance = remember(c, state.totals, state.customerRows) { state.customerAdvance }
    // The loyalty settings are read once per customer, so a settings change shows only after the
    // customer changes.
    val loyalty = remember(c) { state.loyalty() }
    // The points balance is read again whenever the customer or the bill totals change.
    val balance = remember(c, state.totals) { state.loyaltyPoints(c.id) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
        TextButton(onClick = { state.customerDialogOpen = true }, modifier = Modifier.testTag(Tags.CUSTOMER_ICON)) {
            Text(Strings.customerLabel(c.name, c.phone))
        }
        // Old due and advance are shown only when positive.
        if (due > 0) Text(Strings.oldDue(due), Modifier.testTag(Tags.CART_OLD_DUE), color = Palette.danger)
        if (advance > 0) Text(Strings.advanceWithUs(advance), Modifier.testTag(Tags.CART_ADVANCE), color = Palette.Positive)
        TextButton(onClick = { khata = true }, modifier = Modifier.testTag(Tags.CART_KHATA)) { Text(Strings.OPEN_KHATA) }
        // The loyalty line and the use-points button appear only when the earn rate is above zero.
        if (loyalty.earnPer100 > 0) {
            Text(Strings.loyaltyBalance(balance, loyalty.pointPaise), color = Palette.Muted, fontSize = 12.sp)
            // Redeeming points needs a positive balance and an open bill to apply them to.
            if (balance > 0 && state.bill != null) {
                TextButton(onClick = { points = true }, modifier = Modifier.testTag(Tags.USE_POINTS)) { Text(Strings.USE_POINTS) }
            }
        }
    }
    // The dialog title falls back to the phone when the customer's name is blank.
    if (khata) CustomerAccountDialog(state, c.id, c.name.ifBlank { c.phone }) { khata = false }
    if (points) {
        // Because this remember sits inside the if, the typed text is dropped when the dialog
        // closes and starts empty the next time.
        var text by remember { mutableStateOf("") }
        val n = text.trim().toLongOrNull()
        // Confirm is enabled only for a whole number from 1 up to the balance: with a balance of
        // 120, "50" enables it, while "0", "150" and "5.5" do not; n!! relies on that.
        EditDialog(Strings.USE_POINTS, n != null && n in 1..balance, { points = false }, {
            state.usePoints(n!!)
            points = false
        }) {
            Text(Strings.loyaltyBalance(balance, loyalty.pointPaise))
            Field(text, { text = it }, Strings.USE_POINTS, tag = Tags.POINTS_FIELD, number = true)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartDetails(state: PosState) {
    // Local flags for the guests and comment editors.
    var guests by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
        TextButton(onClick = { guests = true }, modifier = Modifier.testTag(Tags.GUESTS_BOX)) {
            Text("${Strings.GUESTS}: ${state.covers}")
        }
        // The waiter is matched by name, so when two waiters share a name the first one's id is
        // shown as selected.
        val waiterId = state.waiters.firstOrNull { it.name == state.waiterName }?.id
        // The first entry, with a null id, stands for no waiter, and state.setWaiter receives the
        // nullable id.
        Dropdown(
            Strings.WAITER,
            listOf<Pair<Long?, String>>(null to Strings.NO_WAITER) + state.waiters.map { it.id to it.name },
            waiterId,
            Modifier.testTag(Tags.WAITER_BOX),
        ) { state.setWaiter(it) }
        TextButton(onClick = { note = true }, modifier = Modifier.testTag(Tags.NOTE_BOX)) {
            // The button shows the order note itself, on one line, or the COMMENT label while the
            // note is blank.
            Text(state.orderNote.ifBlank { Strings.COMMENT }, maxLines = 1)
        }
    }
    if (guests) {
        // The draft starts empty when covers is 0, otherwise with the current count; it resets
        // each time the dialog opens.
        var text by remember { mutableStateOf(state.covers.takeIf { it > 0 }?.toString() ?: "") }
        val n = text.trim().toLongOrNull()
        // Any whole number of zero or more is accepted, so guests can be set back to 0; n!! relies
        // on confirm being enabled only then.
        EditDialog(Strings.GUESTS, n != null && n >= 0, { guests = false }, {
            state.covers = n!!
            guests = false
        }) {
            Field(text, { text = it }, Strings.HOW_MANY_GUESTS, numeric = true)
        }
    }
    if (note) {
        var text by remember { mutableStateOf(state.orderNote) }
        // The comment dialog is always confirmable, so a blank note can be saved to clear it.
        EditDialog(Strings.COMMENT, true, { note = false }, {
            state.setOrderNote(text)
            note = false
        }) {
            Field(text, { text = it }, Strings.ORDER_COMMENT, tag = Tags.NOTE_TEXT)
        }
    }
}

@Composable
private fun CartLines(state: PosState, voidLine: MutableState<Bill_item?>, modifier: Modifier) {
    // With no lines a placeholder shows, still tagged CART so the cart area can be found either
    // way.
    val lines = state.lines
    if (lines.isEmpty()) {
        Column(modifier.testTag(Tags.CART).padding(16.dp), verticalArrangement = Arrangement.Center) {
            Text(Strings.NO_ITEM_SELECTED, fontWeight = FontWeight.Bold)
            Text(Strings.SELECT_FROM_MENU, color = Palette.Muted)
        }
        return
    }
    // Sent lines grouped per KOT, KOTs in ticket-number order; unsent lines last.
    val sent = lines.filter { it.kot_id != null }.groupBy { it.kot_id!! }
    // The KOT ids are ordered by the comparator from cartPanelSortedBy(state).
    val kotIds = sent.keys.sortedWith(cartPanelSortedBy(state))
    // Lines without a kot_id have not been sent yet and go in the last section.
    val unsent = lines.filter { it.kot_id == null }
    LazyColumn(modifier.testTag(Tags.CART)) {
        // For each KOT a header item keyed "kot-<id>" is followed by its lines, keyed by line id.
        kotIds.forEach { kotId ->
            val group = sent.getValue(kotId)
            item(key = "kot-$kotId") {
                // kotInfo gives a pair whose first part and formatted second part make the header;
                // a KOT missing from kotInfo gets the plain SENT header.
                val info = state.kotInfo[kotId]
                KotHeader(info?.let { Strings.kotHeader(it.first, timeOfDay(it.second)) } ?: Strings.SENT)
            }
            items(
                count = group.size,
                key = cartPanelNestedItemsKey({ (it as Bill_item).id }, group),
                contentType = cartPanelNestedItemsContentType(cartPanelNestedItemsDefaultType, group),
            ) { index -> CartPanelLineContent(group, state, voidLine)(this, index) }
        }
        if (unsent.isNotEmpty()) {
            // The NEW_KOT header appears only when sent groups sit above, so a bill with only
            // unsent lines has no header at all.
            if (kotIds.isNotEmpty()) item(key = "new-kot") { KotHeader(Strings.NEW_KOT) }
            // Unsent lines are drawn by the same line content as sent ones; CartLine picks remove
            // or void from the line's kot_id.
            items(
                count = unsent.size,
                key = cartPanelItemsKey({ (it as Bill_item).id }, unsent),
                contentType = cartPanelItemsContentType(cartPanelItemsDefaultType, unsent),
            ) { index -> CartPanelLineContent(unsent, state, voidLine)(this, index) }
        }
    }
}

@Composable
private fun KotHeader(text: String) {
    // A full-width strip on the KotHeader background that separates the groups of lines.
    Text(
        text,
        Modifier.fillMaxWidth().background(Palette.KotHeader).padding(horizontal = 8.dp, vertical = 4.dp),
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
    )
}

/**
 * One cart line: name and note (tap to edit the note), quantity stepper, amount, and remove (not
 * yet sent) or void (sent to the kitchen). A voided line is shown struck through.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CartLine(state: PosState, line: Bill_item, onVoid: () -> Unit) {
    // Opens the note editor for this line; the remembered flag belongs to this line's place in the
    // list.
    var noteOpen by remember { mutableStateOf(false) }
    // A line counts as voided whenever void_reason is non-null, even if the reason is empty.
    val voided = line.void_reason != null
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the name area opens the note editor, except on voided lines.
        Column(Modifier.weight(1f).clickable(enabled = !voided) { noteOpen = true }) {
            Text(
                line.name_snapshot,
                Modifier.testTag(Tags.NAME),
                textDecoration = if (voided) TextDecoration.LineThrough else null,
                color = if (voided) Palette.Muted else Palette.OnSurface,
            )
            // The note line shows only when the note has text; a voided line also shows its
            // reason.
            if (line.note.isNotBlank()) Text(Strings.noteLine(line.note), fontSize = 12.sp, color = Palette.Muted)
            line.void_reason?.let { Text("${Strings.VOID}: $it", fontSize = 12.sp, color = Palette.danger) }
        }
        // Voided lines lose both steppers and show only their quantity; the minus is disabled for
        // sent lines.
        if (!voided) {
            // A sent line can't go down (it must be voided); going up adds a new unsent line.
            IconButton(onClick = { state.changeQty(line, line.qty - 1) }, enabled = line.kot_id == null) {
                Icon(Icons.Filled.Remove, null)
            }
        }
        // The quantity text carries a per-line tag built from the line id.
        Text(line.qty.toString(), Modifier.testTag(Tags.qty(line.id)), fontWeight = FontWeight.Bold)
        if (!voided) {
            // Plus passes qty + 1 for sent and unsent lines alike; PosState decides what an
            // increase on a sent line does.
            IconButton(onClick = { state.changeQty(line, line.qty + 1) }) { Icon(Icons.Filled.Add, null) }
        }
        // The amount is price times quantity, e.g. 2 at 12500 paise shows 25000 paise; a voided
        // line keeps its amount but struck through.
        Text(
            Strings.rupees(line.price_paise * line.qty),
            Modifier.width(84.dp).testTag(Tags.PRICE),
            textDecoration = if (voided) TextDecoration.LineThrough else null,
        )
        // The last slot is a 40dp gap for voided lines, which keeps the columns lined up, a delete
        // icon for unsent lines, or a void button for sent lines; delete and void share the
        // removeLine tag.
        when {
            voided -> Gap(40)
            // Removing an unsent line is a quantity change to 0.
            line.kot_id == null -> IconButton(
                onClick = { state.changeQty(line, 0) },
                modifier = Modifier.testTag(Tags.removeLine(line.id)),
            ) { Icon(Icons.Filled.Delete, null) }
            else -> TextButton(onClick = onVoid, modifier = Modifier.testTag(Tags.removeLine(line.id))) {
                Text(Strings.VOID, color = Palette.danger)
            }
        }
    }
    if (noteOpen) {
        // The draft starts from the current note each time the editor opens.
        var text by remember { mutableStateOf(line.note) }
        EditDialog(Strings.ITEM_NOTE, true, { noteOpen = false }, {
            // Saving hands the draft to PosState as typed, so an empty draft clears the note.
            state.setItemNote(line, text)
            noteOpen = false
        }) {
            Text(line.name_snapshot, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A preset becomes the whole note when the draft is blank, otherwise it is
                // appended after a comma: draft "a" plus preset "p" gives "a, p".
                Strings.ITEM_NOTE_PRESETS.forEach { p ->
                    AssistChip(onClick = { text = if (text.isBlank()) p else "$text, $p" }, label = { Text(p) })
                }
            }
            Field(text, { text = it }, Strings.NOTE, tag = Tags.NOTE_TEXT)
        }
    }
}

@Composable
private fun CartTotals(state: PosState) {
    // Rows for discount, taxes, charges and round-off show only when they are non-zero; subtotal
    // and total always show.
    val t = state.totals
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        TotalRow(Strings.SUBTOTAL, t.subtotalPaise)
        // The discount is passed negated so it prints as a deduction.
        if (t.discountPaise > 0) TotalRow(Strings.DISCOUNT, -t.discountPaise)
        if (t.cgstPaise > 0) TotalRow(Strings.CGST, t.cgstPaise)
        if (t.sgstPaise > 0) TotalRow(Strings.SGST, t.sgstPaise)
        if (t.deliveryPaise > 0) TotalRow(Strings.DELIVERY_CHARGE, t.deliveryPaise)
        if (t.containerPaise > 0) TotalRow(Strings.CONTAINER_CHARGE, t.containerPaise)
        // Round-off is shown for any non-zero value, positive or negative.
        if (t.roundOffPaise != 0L) TotalRow(Strings.ROUND_OFF, t.roundOffPaise)
        Row(
            Modifier.fillMaxWidth().background(Palette.TotalYellow).padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(Strings.TOTAL, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // The total row sits on the yellow band and carries the TOTAL tag.
            Text(Strings.rupees(t.totalPaise), Modifier.testTag(Tags.TOTAL), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }
}

@Composable
private fun TotalRow(label: String, paise: Long) {
    // A label and a rupee amount at the two ends of one full-width row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Palette.Muted, fontSize = 13.sp)
        Text(Strings.rupees(paise), fontSize = 13.sp)
    }
}

/** KOT, print, discount, charges, complimentary, hold, cancel and the full pay dialog. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartActions(state: PosState) {
    // Flags for the four dialogs these actions open; each dialog clears its own flag through
    // onClose.
    var discount by remember { mutableStateOf(false) }
    var charges by remember { mutableStateOf(false) }
    var complimentary by remember { mutableStateOf(false) }
    var cancel by remember { mutableStateOf(false) }
    // Most actions need a bill; pay is gated on having lines instead.
    val hasBill = state.bill != null
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Both KOT buttons call sendKot; only the print flag differs between them.
        TextButton(onClick = { state.sendKot(print = true) }, enabled = hasBill) { Text(Strings.KOT) }
        TextButton(onClick = { state.sendKot(print = false) }, enabled = hasBill) { Text(Strings.KOT_SAVE) }
        TextButton(onClick = { state.printBillNow() }, enabled = hasBill) { Text(Strings.PRINT_BILL) }
        // Reprint shows only when sent items exist and isn't gated on hasBill.
        if (state.hasSentItems) TextButton(onClick = { state.reprintKot() }) { Text(Strings.REPRINT_KOT) }
        TextButton(onClick = { discount = true }, enabled = hasBill) { Text(Strings.DISCOUNT) }
        TextButton(onClick = { charges = true }, enabled = hasBill) { Text(Strings.CHARGES) }
        TextButton(onClick = { complimentary = true }, enabled = hasBill, modifier = Modifier.testTag(Tags.COMPLIMENTARY)) {
            Text(Strings.COMPLIMENTARY)
        }
        TextButton(onClick = { state.holdOrder() }, enabled = hasBill) { Text(Strings.HOLD) }
        TextButton(onClick = { cancel = true }, enabled = hasBill) { Text(Strings.CANCEL_BILL, color = Palette.danger) }
        // Opens the full pay dialog through state.openPay, which then sets the state the dialog is
        // shown from.
        TextButton(onClick = { state.openPay() }, enabled = state.lines.isNotEmpty()) { Text(Strings.PAY_TITLE) }
    }
    if (discount) DiscountDialog(state) { discount = false }
    if (charges) ChargesDialog(state) { charges = false }
    if (complimentary) ComplimentaryDialog(state) { complimentary = false }
    if (cancel) CancelDialog(state) { cancel = false }
}

/** The quick settle footer: pay choice, gateway, amount paid, tip, part settlement and the save buttons. */
@Composable
private fun QuickSettle(state: PosState) {
    // Reads and writes the footer fields kept in PosState (quickPay, quickGateway, paidText,
    // tipText, settlementText), which settleWithFooter uses.
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // Offers only state.payChoices, each labelled through Strings.payChoiceName.
        Choice(state.payChoices.map { it to Strings.payChoiceName(it) }, state.quickPay) { state.quickPay = it }
        // A gateway can be picked only for OTHER; the empty-string entry means none.
        if (state.quickPay == PosState.PayChoice.OTHER) {
            Dropdown(
                Strings.GATEWAY,
                listOf("" to Strings.NONE) + Strings.GATEWAYS.map { it to it },
                state.quickGateway,
                Modifier.testTag(Tags.PICK_GATEWAY),
            ) { state.quickGateway = it }
        }
        // Paid, tip and settlement split the row equally through equal weights.
        Row {
            Field(state.paidText, { state.paidText = it }, Strings.CUSTOMER_PAID, Modifier.weight(1f), tag = Tags.QUICK_PAID, number = true)
            Gap(4)
            Field(state.tipText, { state.tipText = it }, Strings.TIP, Modifier.weight(1f), tag = Tags.TIP, number = true)
            Gap(4)
            Field(
                state.settlementText,
                { state.settlementText = it },
                Strings.SETTLEMENT_AMOUNT,
                Modifier.weight(1f),
                tag = Tags.SETTLEMENT_AMOUNT,
                number = true,
            )
        }
        // Change for cash, worked out the way settleWithFooter does.
        if (state.quickPay == PosState.PayChoice.CASH) {
            // The payable amount is total plus tip, and a tip that doesn't parse counts as 0.
            val payable = state.totals.totalPaise + (parseRupees(state.tipText) ?: 0L)
            // A settlement amount counts only when it lies between 0 and payable, otherwise the
            // full payable is used: total 50000, settlement "300" gives 30000, while "600" falls
            // back to 50000.
            val settled = parseRupees(state.settlementText)?.takeIf { it in 0..payable } ?: payable
            // A blank or bad paid amount counts as 0, so the change goes negative and no line
            // shows; with settled 30000 and paid "500" the change is 20000.
            val change = (parseRupees(state.paidText) ?: 0L) - settled
            if (change > 0) Text("${Strings.RETURN_TO_CUSTOMER}: ${Strings.rupees(change)}", fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // All three buttons need at least one line on the bill.
            BigButton(Strings.SETTLE_SAVE, { state.settleWithFooter(print = false) }, Modifier.testTag(Tags.SETTLE_SAVE), state.lines.isNotEmpty())
            BigButton(Strings.SAVE, { state.saveOrder() }, Modifier.testTag(Tags.SAVE_ORDER), state.lines.isNotEmpty())
            BigButton(Strings.PAY, { state.saveAndPrint() }, Modifier.testTag(Tags.SAVE_AND_PRINT), state.lines.isNotEmpty(), primary = true)
        }
    }
}

// ── Adding items that need input ────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OptionsDialog(state: PosState, item: Menu_item) {
    // The options are read once per item id, and the choice and error reset when the item changes.
    val options = remember(item.id) { state.options(item.id) }
    val online = state.orderType.isOnline()
    val chosen = remember(item.id) { mutableStateListOf<Long>() }
    var error by remember(item.id) { mutableStateOf<String?>(null) }
    // The sum of the chosen add-ons, each at its online price when selling online and that price
    // exists, otherwise its normal price.
    val addonPaise = options.addons.filter { it.id in chosen }.sumOf { if (online) it.online_price_paise ?: it.price_paise else it.price_paise }

    /** The add-on rules broken by the current pick, or null when it is fine. */
    fun ruleError(): String? {
        // Groups are checked in order and the first broken rule is returned; min_select sets the
        // floor, and a max_select of 0 means no upper limit: with min 1 and max 2, picking 3
        // returns pickAtMost(2, name).
        options.groups.forEach { g ->
            val n = options.addons.count { it.group_id == g.id && it.id in chosen }.toLong()
            if (n < g.min_select) return Strings.pickAtLeast(g.min_select, g.name)
            if (g.max_select > 0 && n > g.max_select) return Strings.pickAtMost(g.max_select, g.name)
        }
        return null
    }

    // The rule check runs on every add attempt and its result stays on screen until the next try;
    // nothing is added while a rule is broken.
    fun add(variantId: Long?) {
        error = ruleError()
        if (error == null) state.addChosen(item, variantId, chosen.toList())
    }
    AlertDialog(
        onDismissRequest = { state.optionPick = null },
        title = { Text(Strings.optionsFor(item.name)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                // Each group lists its add-ons as toggle chips under a title showing its min/max
                // rule.
                options.groups.forEach { g ->
                    SectionTitle("${g.name} (${Strings.groupRule(g.min_select, g.max_select)})")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        options.addons.filter { it.group_id == g.id }.forEach { a ->
                            val price = if (online) a.online_price_paise ?: a.price_paise else a.price_paise
                            // A tap toggles the add-on's id in the chosen list.
                            FilterChip(
                                selected = a.id in chosen,
                                onClick = { if (a.id in chosen) chosen.remove(a.id) else chosen.add(a.id) },
                                label = { Text("${a.name} ${Strings.plusPrice(price)}") },
                            )
                        }
                    }
                }
                // Add-ons whose group isn't listed still show, as plain choices.
                val loose = options.addons.filter { a -> options.groups.none { it.id == a.group_id } }
                // The loose add-ons block shows only when some add-on's group id matches no listed
                // group.
                if (loose.isNotEmpty()) {
                    SectionTitle(Strings.ADD_ONS)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        loose.forEach { a ->
                            FilterChip(
                                selected = a.id in chosen,
                                onClick = { if (a.id in chosen) chosen.remove(a.id) else chosen.add(a.id) },
                                label = { Text("${a.name} ${Strings.plusPrice(a.price_paise)}") },
                            )
                        }
                    }
                }
                // With variants, tapping a size adds the item at once, so there is no separate
                // confirm button.
                if (options.variants.isNotEmpty()) {
                    SectionTitle(Strings.VARIATION)
                    Text(Strings.TAP_SIZE_TO_ADD, color = Palette.Muted, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        options.variants.forEach { v ->
                            val price = if (online) v.online_price_paise ?: v.price_paise else v.price_paise
                            // Each size button shows the variant price plus the chosen add-ons.
                            Button(onClick = { add(v.id) }) { Text("${v.name}  ${Strings.rupees(price + addonPaise)}") }
                        }
                    }
                }
                // The last rule error shows under the choices.
                error?.let { Text(it, color = Palette.danger) }
            }
        },
        confirmButton = {
            if (options.variants.isEmpty()) {
                // Without variants one Add button shows the item's price plus add-ons: base 20000
                // with online price 22000 and add-ons of 3000 shows 25000 online.
                val base = if (online) item.online_price_paise ?: item.price_paise else item.price_paise
                Button(onClick = { add(null) }) { Text(Strings.addFor(base + addonPaise)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { state.optionPick = null }, modifier = Modifier.testTag(Tags.CLOSE_OPTIONS)) {
                Text(Strings.CLOSE)
            }
        },
    )
}

@Composable
private fun OpenPriceDialog(state: PosState, item: Menu_item) {
    // The typed price resets when the item changes; only amounts above zero count.
    var text by remember(item.id) { mutableStateOf("") }
    val paise = parseRupees(text)?.takeIf { it > 0 }
    // Confirm and Enter both add with the typed price; neither clears openPricePick here.
    EditDialog("${Strings.ENTER_PRICE} — ${item.name}", paise != null, { state.openPricePick = null }, {
        state.addChosen(item, pricePaise = paise)
    }) {
        // Enter adds only while the typed price is valid, so a bad amount does nothing.
        Field(text, { text = it }, Strings.PRICE, Modifier.onEnter { if (paise != null) state.addChosen(item, pricePaise = paise) }, tag = Tags.OPEN_PRICE, number = true)
    }
}

@Composable
private fun OpenItemDialog(state: PosState) {
    // The drafts live as long as the dialog and start empty the first time it shows.
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    val paise = parseRupees(price)?.takeIf { it > 0 }
    // Adding needs a non-blank name and a price above zero; the name is trimmed and paise!! relies
    // on confirm being enabled only then.
    EditDialog(Strings.OPEN_ITEM, name.isNotBlank() && paise != null, { state.openItemDialog = false }, {
        state.addOpenItem(name.trim(), paise!!)
    }) {
        Text(Strings.OPEN_ITEM_HINT, color = Palette.Muted)
        Field(name, { name = it }, Strings.OPEN_ITEM_NAME, tag = Tags.OPEN_ITEM_NAME)
        Field(price, { price = it }, Strings.PRICE, tag = Tags.OPEN_ITEM_PRICE, number = true)
    }
}

// ── Customer ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomerDialog(state: PosState) {
    // Field drafts are keyed on the customer id, so they reload when another customer is set while
    // the dialog is open.
    val c = state.customer
    var phone by remember(c?.id) { mutableStateOf(c?.phone ?: "") }
    var name by remember(c?.id) { mutableStateOf(c?.name ?: "") }
    var address by remember(c?.id) { mutableStateOf(c?.note ?: "") }
    var locality by remember(c?.id) { mutableStateOf(c?.locality ?: "") }
    var gstin by remember(c?.id) { mutableStateOf(c?.gstin ?: "") }
    // Flags for the details and history sub-dialogs, which need a saved customer.
    var details by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    // Saved contacts matching what is typed, by phone first, else by name.
    val query = phone.trim().ifBlank { name.trim() }
    // A search runs only from two characters up and keeps at most six results, re-read only when
    // the query changes.
    val suggestions = remember(query) { if (query.length >= 2) state.suggestCustomers(query).take(6) else emptyList() }
    AlertDialog(
        onDismissRequest = { state.customerDialogOpen = false },
        title = { Text(c?.let { Strings.customerLabel(it.name, it.phone) } ?: Strings.ADD_CUSTOMER) },
        text = {
            Column(Modifier.heightIn(max = 600.dp).verticalScroll(rememberScrollState())) {
                Field(phone, { phone = it }, Strings.CUSTOMER_PHONE, tag = Tags.CUSTOMER_PHONE, number = true)
                Field(name, { name = it }, Strings.CUSTOMER_NAME, tag = Tags.CUSTOMER_NAME)
                Field(address, { address = it }, Strings.CUSTOMER_NOTE, tag = Tags.CUSTOMER_NOTE)
                Field(locality, { locality = it }, Strings.LOCALITY)
                // The current customer is left out of the suggestions.
                val picks = suggestions.filter { it.id != c?.id }
                if (picks.isNotEmpty()) {
                    SectionTitle(Strings.SAVED_CONTACTS)
                    // Picking a suggestion copies phone, name, note and locality into the drafts;
                    // nothing is saved until Save is pressed.
                    picks.forEach { s ->
                        TextButton(onClick = {
                            phone = s.phone; name = s.name; address = s.note; locality = s.locality
                        }) { Text(Strings.suggestion(s.phone, s.name, s.note)) }
                    }
                }
                // The star, details, history, remove, GSTIN and special prices controls appear
                // only for a customer already on the bill.
                if (c != null) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
                        IconButton(onClick = { state.toggleFavouriteCustomer() }, modifier = Modifier.testTag(Tags.CUSTOMER_STAR)) {
                            Icon(if (c.favorite == 1L) Icons.Filled.Star else Icons.Outlined.StarBorder, Strings.MARK_FAVOURITE)
                        }
                        TextButton(onClick = { details = true }, modifier = Modifier.testTag(Tags.CUSTOMER_DETAILS)) {
                            Text(Strings.MORE_DETAILS)
                        }
                        TextButton(onClick = { history = true }, modifier = Modifier.testTag(Tags.CUSTOMER_HISTORY_ICON)) {
                            Text(Strings.CUSTOMER_HISTORY)
                        }
                        TextButton(onClick = { state.removeCustomer() }, modifier = Modifier.testTag(Tags.CUSTOMER_REMOVE)) {
                            Text(Strings.REMOVE_CUSTOMER)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The GSTIN is upper-cased as it is typed, and the error shows whenever
                        // isValidGstin rejects it.
                        Field(gstin, { gstin = it.uppercase() }, Strings.CUSTOMER_GSTIN, Modifier.weight(1f), tag = Tags.CUSTOMER_GSTIN,
                            error = Strings.GSTIN_INVALID.takeIf { !isValidGstin(gstin) })
                        // The GSTIN is saved trimmed, and only while it is valid.
                        TextButton(onClick = { state.setCustomerGstin(gstin.trim()) }, enabled = isValidGstin(gstin)) { Text(Strings.SAVE) }
                    }
                    // Special prices are read and edited for this customer's id.
                    SpecialPrices(state, c.id)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { state.setCustomer(phone, name, address, locality) },
                enabled = phone.isNotBlank(),
                modifier = Modifier.testTag(Tags.CUSTOMER_SAVE),
            ) { Text(Strings.SAVE) }
        },
        dismissButton = { TextButton(onClick = { state.customerDialogOpen = false }) { Text(Strings.CLOSE) } },
    )
    // Both sub-dialogs also need a customer, since each reads its data from c.
    if (details && c != null) CustomerDetailsDialog(state) { details = false }
    if (history && c != null) CustomerAccountDialog(state, c.id, c.name.ifBlank { c.phone }) { history = false }
}

/** The customer's own prices: listed with remove, and one more can be added. */
@Composable
private fun SpecialPrices(state: PosState, customerId: Long) {
    // Bumping version after each add or remove changes the remember key, so customerPrices is read
    // again; without it the list would stay as first read.
    var version by remember { mutableStateOf(0) }
    val prices = remember(customerId, version) { state.customerPrices(customerId) }
    var itemId by remember { mutableStateOf<Long?>(null) }
    var price by remember { mutableStateOf("") }
    SectionTitle(Strings.SPECIAL_PRICES)
    if (prices.isEmpty()) Text(Strings.NO_SPECIAL_PRICES, color = Palette.Muted)
    prices.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, Modifier.weight(1f))
            Text(Strings.menuToSpecial(p.menuPricePaise, p.pricePaise))
            TextButton(onClick = { state.removeCustomerPrice(customerId, p.menuItemId); version++ }) { Text(Strings.REMOVE) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any menu item can be picked, not only those on the bill.
        Dropdown(Strings.ITEM, state.menu.map<Menu_item, Pair<Long?, String>> { it.id to it.name }, itemId, Modifier.testTag(Tags.PICK_ITEM)) {
            itemId = it
        }
        Gap(4)
        // Only a price above zero enables the add button.
        val paise = parseRupees(price)?.takeIf { it > 0 }
        Field(price, { price = it }, Strings.SPECIAL_PRICE, Modifier.width(140.dp), tag = Tags.SPECIAL_PRICE, number = true)
        // itemId!! and paise!! rely on the button being enabled only when both are set; after
        // adding, the price box is cleared but the picked item stays.
        TextButton(
            onClick = {
                state.setCustomerPrice(customerId, itemId!!, paise!!)
                price = ""
                version++
            },
            enabled = itemId != null && paise != null,
            modifier = Modifier.testTag(Tags.ADD_SPECIAL_PRICE),
        ) { Text(Strings.ADD_PRICE) }
    }
}

private val EMAIL_SHAPE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomerDetailsDialog(state: PosState, onClose: () -> Unit) {
    // The details are read once; if reading throws or returns null, the composable returns without
    // drawing anything.
    val d = remember { runCatching { state.customerDetails() }.getOrNull() } ?: return
    var email by remember { mutableStateOf(d.email) }
    var birth by remember { mutableStateOf(d.birthDate) }
    var anniversary by remember { mutableStateOf(d.anniversary) }
    var favorite by remember { mutableStateOf(d.favorite) }
    var noUpdates by remember { mutableStateOf(d.noUpdates) }
    // Tags are held as a whole list in one state, so removing a chip replaces the list.
    val tags = remember { mutableStateOf(d.tags) }
    val tagInput = remember { mutableStateOf("") }
    // A blank date is allowed; anything else must parse with LocalDate.parse, which takes ISO
    // yyyy-MM-dd.
    fun badDate(s: String) = s.isNotBlank() && runCatching { LocalDate.parse(s.trim()) }.isFailure
    // The email is checked only when not blank, after trimming.
    val emailError = Strings.EMAIL_INVALID.takeIf { email.isNotBlank() && !EMAIL_SHAPE.matches(email.trim()) }
    // Save is enabled only when the email and both dates pass.
    val ok = emailError == null && !badDate(birth) && !badDate(anniversary)
    EditDialog(Strings.CUSTOMER_DETAILS, ok, onClose, {
        // Email and dates are saved trimmed, along with the current tag list and both checkboxes.
        state.saveCustomerDetails(
            CustomerDetails(
                email = email.trim(), birthDate = birth.trim(), anniversary = anniversary.trim(), tags = tags.value,
                favorite = favorite, noUpdates = noUpdates,
            ),
        )
        onClose()
    }) {
        Field(email, { email = it }, Strings.EMAIL, tag = Tags.CUSTOMER_EMAIL, error = emailError)
        Field(birth, { birth = it }, Strings.BIRTH_DATE, tag = Tags.CUSTOMER_DOB, error = Strings.BAD_DATE.takeIf { badDate(birth) })
        Field(anniversary, { anniversary = it }, Strings.ANNIVERSARY, error = Strings.BAD_DATE.takeIf { badDate(anniversary) })
        SectionTitle(Strings.CUSTOMER_TAGS)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a tag chip removes that tag from the list.
            tags.value.forEach { t -> AssistChip(onClick = { tags.value = tags.value - t }, label = { Text("$t ✕") }) }
        }
        // Key presses in the tag box go to customerTagKeyHandler, which is given both the input
        // state and the tag list.
        Field(
            tagInput.value,
            { tagInput.value = it },
            Strings.ADD_TAG,
            Modifier.onPreviewKeyEvent(customerTagKeyHandler(tagInput, tags)),
            tag = Tags.CUSTOMER_TAG_INPUT,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(favorite, { favorite = it })
            Text(Strings.MARK_FAVOURITE)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(noUpdates, { noUpdates = it })
            Text(Strings.NO_UPDATES)
        }
    }
}

// ── Discount, charges, complimentary, cancel, void ─────────────────────────────

private fun Bill_discount.toRow() = DiscountRow(
    runCatching { DiscountScope.valueOf(scope) }.getOrDefault(DiscountScope.ALL),
    target_id,
    percent == 1L,
    paiseInput(value),
    reason,
)

/**
 * A fresh row: whole bill, flat, empty value and reason, with no target.
 */
private fun newDiscountRow() = DiscountRow(DiscountScope.ALL, null, false, "", "")

@Composable
private fun DiscountDialog(state: PosState, onClose: () -> Unit) {
    // Stored discounts are read once when the dialog opens; each becomes an editable row, an
    // unknown scope becomes ALL and a percent flag of 1 means percent.
    val existing = remember { state.discountLines() }
    // With no stored discounts the dialog starts with one blank row.
    val rows = remember {
        mutableStateListOf<DiscountRow>().apply {
            addAll(existing.map { it.toRow() })
            if (isEmpty()) add(newDiscountRow())
        }
    }
    // Only items on this bill can be an item discount's target.
    val billItems = state.menu.filter { m -> state.lines.any { it.menu_item_id == m.id } }
    // Apply needs at least one row and every row's input() non-null; applying sends all rows
    // together.
    EditDialog(Strings.DISCOUNT_TITLE, rows.isNotEmpty() && rows.all { it.input() != null }, onClose, {
        state.applyDiscountLines(rows.mapNotNull { it.input() })
        onClose()
    }) {
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            // The loop runs over a copy, so removing a row from inside it doesn't disturb the
            // iteration.
            rows.toList().forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(color = Palette.Line)
                // Changing the scope clears the target, since a category id and an item id don't
                // carry over.
                Choice(
                    listOf(
                        DiscountScope.ALL to Strings.DISCOUNT_SCOPE_ALL,
                        DiscountScope.CATEGORY to Strings.DISCOUNT_SCOPE_CATEGORY,
                        DiscountScope.ITEM to Strings.DISCOUNT_SCOPE_ITEM,
                    ),
                    r.scope,
                ) { r.scope = it; r.target = null }
                // Only category and item scopes take a target; a category can be any category,
                // while an item must be on the bill.
                when (r.scope) {
                    DiscountScope.CATEGORY -> Dropdown(
                        Strings.CATEGORY,
                        state.categories.map<Category, Pair<Long?, String>> { it.id to it.name },
                        r.target,
                    ) { r.target = it }
                    DiscountScope.ITEM -> Dropdown(
                        Strings.ITEM,
                        billItems.map<Menu_item, Pair<Long?, String>> { it.id to it.name },
                        r.target,
                    ) { r.target = it }
                    DiscountScope.ALL -> Unit
                }
                // The value field's label follows the flat or percent choice.
                Choice(listOf(false to Strings.FLAT, true to Strings.PERCENT), r.percent) { r.percent = it }
                Row {
                    Field(
                        r.value, { r.value = it }, if (r.percent) Strings.PERCENT_VALUE else Strings.AMOUNT_RUPEES,
                        Modifier.weight(1f), tag = Tags.DISCOUNT_VALUE, number = true,
                    )
                    Gap(4)
                    Field(r.reason, { r.reason = it }, Strings.DISCOUNT_REASON, Modifier.weight(1f), tag = Tags.DISCOUNT_REASON)
                }
                // Removing the last row disables Apply, because the rows must not be empty.
                TextButton(onClick = { rows.remove(r) }) { Text(Strings.REMOVE) }
            }
            Row {
                TextButton(onClick = { rows.add(newDiscountRow()) }) { Text(Strings.ADD_MORE) }
                // Clearing all discounts is offered only when some were stored, and it applies an
                // empty list and closes.
                if (existing.isNotEmpty()) {
                    TextButton(onClick = { state.applyDiscountLines(emptyList()); onClose() }) {
                        Text(Strings.REMOVE_DISCOUNT, color = Palette.danger)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChargesDialog(state: PosState, onClose: () -> Unit) {
    // Drafts start from the bill's stored charges; a charge of 0 shows as an empty field.
    var delivery by remember { mutableStateOf(paiseInput(state.bill?.delivery_paise ?: 0L)) }
    var container by remember { mutableStateOf(paiseInput(state.bill?.container_paise ?: 0L)) }
    // Blank counts as 0 and unreadable text as null, which disables saving.
    val d = rupeesOrZero(delivery)
    val c = rupeesOrZero(container)
    // Both charges must parse; the !! calls rely on that check.
    EditDialog(Strings.CHARGES, d != null && c != null, onClose, {
        state.setCharges(d!!, c!!)
        onClose()
    }) {
        Field(delivery, { delivery = it }, Strings.DELIVERY_CHARGE, tag = Tags.DELIVERY_CHARGE, number = true)
        Field(container, { container = it }, Strings.CONTAINER_CHARGE, tag = Tags.CONTAINER_CHARGE, number = true)
    }
}

@Composable
private fun ComplimentaryDialog(state: PosState, onClose: () -> Unit) {
    // The checkbox starts as the opposite of the current flag, so opening on a complimentary bill
    // proposes turning it off.
    var on by remember { mutableStateOf(state.bill?.complimentary != 1L) }
    var reason by remember { mutableStateOf(state.bill?.complimentary_reason ?: "") }
    // A reason is needed only when turning complimentary on; turning it off is always allowed.
    EditDialog(Strings.COMPLIMENTARY, !on || reason.isNotBlank(), onClose, {
        state.setComplimentary(on, reason.trim())
        onClose()
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(on, { on = it })
            Text(Strings.COMPLIMENTARY)
        }
        // The reason field shows only while the box is ticked.
        if (on) Field(reason, { reason = it }, Strings.COMPLIMENTARY_REASON, tag = Tags.REASON)
    }
}

@Composable
private fun CancelDialog(state: PosState, onClose: () -> Unit) {
    // The reason starts empty each time the dialog opens and must be non-blank to confirm; it is
    // sent trimmed.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Strings.CANCEL_TITLE) },
        text = {
            Column {
                Text(Strings.CANCEL_NOTE, color = Palette.Muted)
                Field(reason, { reason = it }, Strings.REASON, tag = Tags.REASON)
            }
        },
        confirmButton = {
            Button(onClick = { state.cancel(reason.trim()); onClose() }, enabled = reason.isNotBlank()) { Text(Strings.CONFIRM) }
        },
        dismissButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
    )
}

@Composable
private fun VoidDialog(state: PosState, line: Bill_item, onClose: () -> Unit) {
    // The reason draft resets when a different line is being voided.
    var reason by remember(line.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Strings.VOID_TITLE) },
        text = {
            Column {
                // The quantity and name being voided are shown above the reason field.
                Text("${line.qty} × ${line.name_snapshot}", fontWeight = FontWeight.SemiBold)
                Field(reason, { reason = it }, Strings.REASON, tag = Tags.REASON)
            }
        },
        confirmButton = {
            Button(onClick = { state.voidItem(line, reason.trim()); onClose() }, enabled = reason.isNotBlank()) { Text(Strings.VOID) }
        },
        dismissButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
    )
}

// ── Pay dialog ─────────────────────────────────────────────────────────────

/**
 * The full settle form: amounts per mode (a split when several are filled), cash given and the
 * change, tip, waive (needs a manager), gateway and note. Whatever the amounts leave unpaid goes
 * on the customer's account as due; a held advance is used first.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PayDialog(state: PosState) {
    // The total is read on every recomposition, so the figures follow any change to the bill while
    // the dialog is open.
    val total = state.totals.totalPaise
    var cash by remember { mutableStateOf("") }
    var upi by remember { mutableStateOf("") }
    var card by remember { mutableStateOf("") }
    var other by remember { mutableStateOf("") }
    var due by remember { mutableStateOf("") }
    var tendered by remember { mutableStateOf("") }
    // Tip and gateway start from the footer's values; every other field starts empty.
    var tip by remember { mutableStateOf(state.tipText) }
    var waive by remember { mutableStateOf("") }
    var gateway by remember { mutableStateOf(state.quickGateway) }
    var note by remember { mutableStateOf("") }
    // The advance is read again only when the customer changes.
    val advance = remember(state.customer) { state.customerAdvance }

    // All seven fields are parsed; blank counts as 0 and unreadable text makes valid false.
    val amounts = listOf(cash, upi, card, other, due, tip, waive).map { rupeesOrZero(it) }
    val valid = amounts.all { it != null }
    // The first five parsed amounts, with null read as 0, give cash, UPI, card, other and due.
    val (cashP, upiP, cardP, otherP, dueP) = amounts.take(5).map { it ?: 0L }
    val tipP = rupeesOrZero(tip) ?: 0L
    val waiveP = rupeesOrZero(waive) ?: 0L
    // Total 100000 with tip 5000 and waive 2000 gives payable 103000; cash 50000 and UPI 30000
    // give entered 80000 and rest 23000.
    val payable = total + tipP - waiveP
    val entered = cashP + upiP + cardP + otherP + dueP
    val rest = payable - entered
    // The change depends only on cash: tendered 60000 against cash 50000 gives 10000; blank
    // tendered gives 0 and a smaller tendered is raised to 0.
    val changeP = if (tendered.isBlank()) 0L else ((parseRupees(tendered) ?: 0L) - cashP).coerceAtLeast(0)
    // Settling needs every field to parse, lines on the bill, a waive no larger than the total and
    // entered amounts not above payable, so an overpaid split disables both buttons.
    val ok = valid && state.lines.isNotEmpty() && waiveP <= total && rest >= 0

    // Puts the whole payable into one mode and clears the others; a negative payable becomes 0,
    // which paiseInput shows as empty.
    fun fill(mode: PaymentMode) {
        val all = paiseInput(payable.coerceAtLeast(0))
        cash = if (mode == PaymentMode.CASH) all else ""
        upi = if (mode == PaymentMode.UPI) all else ""
        card = if (mode == PaymentMode.CARD) all else ""
        other = if (mode == PaymentMode.OTHER) all else ""
        due = if (mode == PaymentMode.DUE) all else ""
    }

    // Modes with 0 are dropped, and any unpaid rest is added on top of the typed due amount.
    fun settle(print: Boolean) {
        val payments = mapOf(
            PaymentMode.CASH to cashP,
            PaymentMode.UPI to upiP,
            PaymentMode.CARD to cardP,
            PaymentMode.OTHER to otherP,
            // The unpaid rest is passed as due, so a bill without a customer asks for one first.
            PaymentMode.DUE to dueP + rest.coerceAtLeast(0),
        ).filterValues { it > 0 }
        // Change, tip, waive, gateway and trimmed note go to state.pay with the payments; print
        // chooses between the two buttons.
        state.pay(payments, changeP, tipP, waiveP, gateway, note.trim(), print)
    }
    AlertDialog(
        onDismissRequest = { state.payOpen = false },
        title = { Text(Strings.payTitle(total)) },
        text = {
            Column(Modifier.heightIn(max = 620.dp).verticalScroll(rememberScrollState())) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button fills its mode with the full payable and clears the other four.
                    TextButton(onClick = { fill(PaymentMode.CASH) }) { Text(Strings.ALL_CASH) }
                    TextButton(onClick = { fill(PaymentMode.UPI) }) { Text(Strings.ALL_UPI) }
                    TextButton(onClick = { fill(PaymentMode.CARD) }) { Text(Strings.ALL_CARD) }
                    TextButton(onClick = { fill(PaymentMode.OTHER) }) { Text(Strings.ALL_OTHER) }
                    TextButton(onClick = { fill(PaymentMode.DUE) }) { Text(Strings.ALL_DUE) }
                }
                Row {
                    Field(cash, { cash = it }, Strings.CASH, Modifier.weight(1f), tag = Tags.CASH_AMOUNT, number = true)
                    Gap(4)
                    Field(tendered, { tendered = it }, Strings.CASH_TENDERED, Modifier.weight(1f), tag = Tags.TENDERED, number = true)
                }
                // The change line shows only when tendered exceeds the cash amount.
                if (changeP > 0) Text("${Strings.CHANGE_TO_RETURN}: ${Strings.rupees(changeP)}", fontWeight = FontWeight.Bold)
                Row {
                    Field(upi, { upi = it }, Strings.UPI, Modifier.weight(1f), tag = Tags.UPI_AMOUNT, number = true)
                    Gap(4)
                    Field(card, { card = it }, Strings.CARD, Modifier.weight(1f), tag = Tags.CARD_AMOUNT, number = true)
                }
                Row {
                    Field(other, { other = it }, Strings.OTHER, Modifier.weight(1f), tag = Tags.OTHER_AMOUNT, number = true)
                    Gap(4)
                    Field(due, { due = it }, Strings.DUE, Modifier.weight(1f), tag = Tags.DUE_AMOUNT, number = true)
                }
                // The gateway choice appears only when some UPI, card or other amount is entered.
                if (upiP + cardP + otherP > 0) {
                    Dropdown(
                        Strings.GATEWAY,
                        listOf("" to Strings.NONE) + Strings.GATEWAYS.map { it to it },
                        gateway,
                        Modifier.testTag(Tags.PICK_GATEWAY),
                    ) { gateway = it }
                }
                Row {
                    Field(tip, { tip = it }, Strings.TIP, Modifier.weight(1f), tag = Tags.TIP, number = true)
                    Gap(4)
                    Field(waive, { waive = it }, Strings.WAIVE_OFF, Modifier.weight(1f), tag = Tags.WAIVE, number = true)
                }
                // The waive note shows whenever a waive above zero is entered.
                if (waiveP > 0) Text(Strings.WAIVE_NOTE, color = Palette.OnWarning, fontSize = 12.sp)
                Field(note, { note = it }, Strings.PAYMENT_NOTE, tag = Tags.PAYMENT_NOTE)
                // A held advance is shown with its hint only when positive.
                if (advance > 0) {
                    Text(Strings.advanceWithUs(advance), color = Palette.Positive)
                    Text(Strings.ADVANCE_HINT, color = Palette.Muted, fontSize = 12.sp)
                }
                // Paid so far counts the due field too, but not the unpaid rest added at settle
                // time.
                TotalRow(Strings.PAID_SO_FAR, entered)
                TotalRow(Strings.REMAINING, rest)
                // With a rest left, the note asks for a customer when none is set, otherwise it
                // shows the amount that will go on due.
                if (rest > 0) Text(Strings.DUE_NEEDS_CUSTOMER.takeIf { state.customer == null } ?: Strings.dueBadge(rest), color = Palette.OnWarning)
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Both buttons run the same settle and differ only in print.
                OutlinedButton(onClick = { settle(print = false) }, enabled = ok) { Text(Strings.SETTLE) }
                Button(onClick = { settle(print = true) }, enabled = ok) { Text(Strings.SAVE_PRINT) }
            }
        },
        dismissButton = { TextButton(onClick = { state.payOpen = false }) { Text(Strings.CLOSE) } },
    )
}
