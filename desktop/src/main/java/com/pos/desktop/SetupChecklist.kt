package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.CustomerDay
import com.pos.core.data.OrderType
import com.pos.core.data.ReportId
import com.pos.core.data.Role

/**
 * "Get your counter ready" at the top of the Billing view: one chip per [PosState.setupSteps] step,
 * ticked when its data exists. A chip opens the tab of its target and pulses it through
 * [PosState.highlightTarget]; seating offers counter-only, staff a skip, and the card can be hidden.
 * Shown to managers and owners until every step is done or the card is hidden.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetupChecklist(state: PosState) {
    // Settings are not Compose state: setupVersion tells this card to read them again, and the
    // current bill turning over (a settle) re-checks the first-bill step.
    state.setupVersion
    state.bill
    if (!state.can(Role.MANAGER) || state.setupHidden) return
    val steps = state.setupSteps()
    if (steps.all { it.done }) return
    Card(Modifier.fillMaxWidth().padding(8.dp).testTag(Tags.SETUP_CARD)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.SETUP_TITLE, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Gap(12)
                Text(Strings.setupProgress(steps.count { it.done }, steps.size), color = Palette.Muted, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { state.hideSetup() }, modifier = Modifier.testTag(Tags.setupAction("hide"))) {
                    Text(Strings.SETUP_HIDE)
                }
            }
            Text(steps.firstOrNull { !it.done }?.note ?: Strings.SETUP_SUB, color = Palette.Muted, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                steps.forEach { step -> SetupChip(state, step) }
            }
        }
    }
}

@Composable
private fun SetupChip(state: PosState, step: PosState.SetupStep) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AssistChip(
            onClick = { openSetupTarget(state, step.id) },
            label = { Text(step.title) },
            modifier = Modifier.testTag(Tags.setupAction(step.id)),
            leadingIcon = {
                Icon(
                    if (step.done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked, null,
                    tint = if (step.done) Palette.Positive else Palette.Muted, modifier = Modifier.size(18.dp),
                )
            },
        )
        if (!step.done && step.id == PosState.SETUP_SEATING) {
            TextButton(onClick = { state.markCounterOnly() }, modifier = Modifier.testTag(Tags.setupAction("counter_only"))) {
                Text(Strings.SETUP_COUNTER_ONLY)
            }
        }
        if (!step.done && step.id == PosState.SETUP_STAFF) {
            TextButton(onClick = { state.skipStaff() }, modifier = Modifier.testTag(Tags.setupAction("skip_staff"))) {
                Text(Strings.SETUP_SKIP)
            }
        }
    }
}

/** A chip's click: the tab its target lives on, with the target pulsing there. */
internal fun openSetupTarget(state: PosState, stepId: String) {
    fun open(tab: String, highlight: String?): Boolean {
        if (visibleTabs(state).none { it.title == tab }) return false
        state.highlightTarget = highlight
        state.screen = tab
        return true
    }
    when (stepId) {
        // Where the Menu tab is not open to the user the chip says how to add the menu.
        PosState.SETUP_MENU -> {
            state.menuSection = 1
            if (!open(Strings.TAB_MENU, PosState.HL_MENU_ADD)) state.message = Strings.SETUP_MENU_NOTE
        }
        PosState.SETUP_SEATING -> open(Strings.TAB_TABLES, null)
        PosState.SETUP_PRINTER -> open(Strings.TAB_SETTINGS, PosState.HL_PRINTER)
        PosState.SETUP_STAFF -> open(Strings.TAB_SETTINGS, PosState.HL_STAFF)
        PosState.SETUP_FIRST_BILL -> {
            state.screen = Strings.TAB_BILLING
            state.chooseOrderType(OrderType.TAKEAWAY)
        }
    }
}

/**
 * The top bar's notices: the due badge (customers who owe money, opening the due orders) and the
 * bell with payment reminders, birthdays and anniversaries, and low stock.
 */
@Composable
fun AlertsBell(state: PosState) {
    var open by remember { mutableStateOf(false) }
    val due = state.dueCustomerCount
    if (due > 0) {
        TextButton(onClick = { state.showDueOrders() }, modifier = Modifier.testTag(Tags.notice("due"))) {
            Text(Strings.DUE_ORDERS, color = Palette.OnTopBar)
            Gap(6)
            Badge(due.toString(), Palette.amber)
        }
    }
    Box {
        TextButton(
            onClick = { state.refreshAlerts(); open = true },
            modifier = Modifier.testTag(Tags.NOTIFICATIONS),
        ) {
            Icon(Icons.Outlined.Notifications, Strings.NOTIFICATIONS, tint = Palette.OnTopBar, modifier = Modifier.size(20.dp))
            val count = state.alertCount
            if (count > 0) Badge(count.toString(), Palette.danger)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            fun go(action: () -> Unit) { open = false; action() }
            Text(Strings.NOTIFICATIONS, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontWeight = FontWeight.Bold)
            if (state.alertCount == 0) {
                Text(Strings.NO_NOTIFICATIONS, Modifier.padding(12.dp), color = Palette.Muted)
            }
            state.reminders.forEach { r ->
                DropdownMenuItem(
                    text = { Text(Strings.paymentDueNotice(r.customer.name.ifBlank { r.customer.phone }, r.duePaise)) },
                    onClick = { go { state.filterCustomer(r.customer); state.showDueOrders() } },
                    modifier = Modifier.testTag(Tags.notice("reminder-${r.customer.id}")),
                )
            }
            state.customerDays.forEach { (c, day) ->
                val name = c.name.ifBlank { c.phone }
                DropdownMenuItem(
                    text = {
                        Text(if (day == CustomerDay.BIRTHDAY) Strings.birthdayNotice(name) else Strings.anniversaryNotice(name))
                    },
                    onClick = { go { state.screen = Strings.TAB_CUSTOMERS } },
                    modifier = Modifier.testTag(Tags.notice("${day.name.lowercase()}-${c.id}")),
                )
            }
            if (state.lowStockCount > 0) {
                DropdownMenuItem(
                    text = { Text(Strings.lowStockNotice(state.lowStockCount)) },
                    onClick = {
                        go {
                            if (state.can(Role.MANAGER)) {
                                state.selectedReport = ReportId.LOW_STOCK
                                state.screen = Strings.TAB_REPORTS
                            }
                        }
                    },
                    modifier = Modifier.testTag(Tags.notice("low-stock")),
                )
            }
        }
    }
}
