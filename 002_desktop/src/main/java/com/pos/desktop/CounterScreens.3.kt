package com.pos.desktop

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pos.core.data.CashEntryType
import com.pos.core.db.CustomerSummaries
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Search field change on the customers screen.
private fun onSearchChange(searchDelegate: MutableState<String>, text: String) {
    searchDelegate.value = text
}

// Customer rows, keyed by customer id; a row can open that customer's account.
private fun customerItems(
    rows: List<CustomerSummaries>,
    openDelegate: MutableState<CustomerSummaries?>,
    list: LazyListScope,
) {
    // Keying by id keeps each row's state tied to its customer when the list reloads or reorders.
    list.items(rows, key = { it.id }) { customer ->
        CustomerRow(customer, openDelegate)
    }
}

// Closing a customer's account reloads the customer list.
private fun closeCustomer(state: PosState, openDelegate: MutableState<CustomerSummaries?>) {
    openDelegate.value = null
    state.reloadCustomers()
}

@Composable
private fun CashStat(label: String, paise: Long, strong: Boolean = false) {
    Card { cashStatContent(label, paise, strong, this) }
}

/**
 * The zone is fixed to Asia/Kolkata, so times read the same whatever the machine's zone; hh with a
 * gives a 12-hour clock, e.g. epoch 0 becomes 01 Jan, 05:30 AM.
 */
private val dayTime =
    DateTimeFormatter.ofPattern("dd MMM, hh:mm a").withZone(ZoneId.of("Asia/Kolkata"))

fun timeOfDay(epochMillis: Long): String = dayTime.format(Instant.ofEpochMilli(epochMillis))

// Starts adding a cash entry of the given type.
private fun startAdding(type: CashEntryType, addingDelegate: MutableState<CashEntryType?>) {
    addingDelegate.value = type
}

// Cash entry rows from the state.
private fun cashEntryItems(state: PosState, list: LazyListScope) {
    list.items(state.cashEntries, key = { cashEntryKey(it) }) { entry ->
        CashEntryRow(entry)
    }
}

// One customer's account statement and history over a chosen date range.
@Composable
fun CustomerAccountDialog(state: PosState, customerId: Long, title: String, onDismiss: () -> Unit) {
    val today = state.today()
    val tabIndex = remember { mutableStateOf(0) }
    // The range starts as month-to-date: the first of today's month through today.
    val fromDay = remember { mutableStateOf(today.withDayOfMonth(1)) }
    val toDay = remember { mutableStateOf(today) }
    // Bumped to reload the statement and history.
    val version = remember { mutableStateOf(0) }
    // The statement is recomputed when either end of the date range changes or the version is
    // bumped; the history ignores the range, so only a version bump reloads it.
    val statement = remember(fromDay.value, toDay.value, version.value) {
        state.statement(customerId, fromDay.value, toDay.value)
    }
    val history = remember(version.value) { state.customerHistoryFor(customerId) }

    // Turning off the platform default width lets the dialog size itself.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        customerAccountContent(title, state, customerId, statement, tabIndex, version, today, fromDay, toDay, history, onDismiss)
    }
}
