package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.CustomerDay
import com.pos.core.data.KotCard
import com.pos.core.data.OrderStatus
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PaymentReminder
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.data.SelfOrderView
import com.pos.core.data.StockDayRow
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Customer
import com.pos.core.db.Waiter
import java.time.LocalDate

class PosState(
    private val repo: PosRepository,
    private val cloud: CloudSession?,
) {
    companion object {
        /** The user's stored role; an unknown value falls back to cashier. */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    var customerDialogOpen by mutableStateOf(false)

    var waiters by mutableStateOf<List<Waiter>>(emptyList())
        private set
    var allWaiters by mutableStateOf<List<Waiter>>(emptyList())
        private set
    var kotCards by mutableStateOf<List<KotCard>>(emptyList())
        private set
    var selfOrders by mutableStateOf<List<SelfOrderView>>(emptyList())
        private set
    var reminders by mutableStateOf<List<PaymentReminder>>(emptyList())
        private set
    var customerDays by mutableStateOf<List<Pair<Customer, CustomerDay>>>(emptyList())
        private set
    private var dueCustomers by mutableIntStateOf(0)

    private var messageState by mutableStateOf<String?>(null)

    /** Toast text. Setting it marks it as a plain message; [warn] flags it as an error. */
    var message: String?
        get() = messageState
        set(value) {
            messageState = value
            // Any assignment, including one from warn, resets the error flag, so a plain message
            // never keeps a previous error's styling.
            messageIsError = false
        }
    var messageIsError by mutableStateOf(false)
        private set

    /** Optionally shows [text] as an error and reports it as [event] with the current order context. */
    fun warn(
        text: String,
        event: String = "app_error",
        details: Map<String, String> = emptyMap(),
        show: Boolean = true,
    ) {
        if (show) {
            // The text must be set before the flag, because the message setter clears
            // messageIsError.
            message = text
            messageIsError = true
        }
        // The event is sent even when show is false, and the text is cut to 200 characters.
        track(
            event,
            "message" to text.take(200),
            "has_order" to (bill != null).toString(),
            "lines" to lines.size.toString(),
            *details.toList().toTypedArray(),
        )
    }

    /** Sends an event to the cloud session, if any; failures are ignored. */
    fun track(name: String, vararg params: Pair<String, String>) {
        val c = cloud ?: return
        // Later pairs replace earlier keys, so a param named "screen", "order_type" or "role"
        // overrides the default context value.
        runCatching {
            c.track(
                name,
                mapOf(
                    "screen" to screenState,
                    "order_type" to orderType.name,
                    "role" to role.name,
                ) + params,
            )
        }
    }

    var payOpen by mutableStateOf(false)

    fun setHindi(on: Boolean) {
        try {
            // Tab labels depend on the language, so the open tab is looked up again after switching.
            val tabs = {
                listOf(
                    Strings.TAB_TABLES,
                    Strings.TAB_BILLING,
                    Strings.TAB_BILLS,
                    Strings.TAB_KOT,
                    Strings.TAB_CUSTOMERS,
                    Strings.TAB_CASH,
                )
            }
            // The index is taken before the language changes, since the tab labels are then looked
            // up again in the new language. A screen not in the list (-1) is left as it is.
            val open = tabs().indexOf(screenState)
            // The language switches in memory before it is saved, so a failed putSetting still
            // leaves it switched.
            Lang.hindi = on
            repo.putSetting("ui.language", if (on) "hi" else "en")
            if (open >= 0) {
                // This writes screenState directly, so the screen setter does not clear the search
                // inputs or send a screen_view event.
                screenState = tabs()[open]
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    private var screenState by mutableStateOf(Strings.TAB_TABLES)

    /** The open tab. Leaving a tab clears its search inputs and reports the switch. */
    var screen: String
        get() = screenState
        set(value) {
            if (value != screenState) {
                search = ""
                codeInput = ""
                // The history search is reset only when it is non-empty.
                if (historySearch.isNotEmpty()) {
                    searchHistory("")
                }
            }
            if (value != screenState) {
                track("screen_view", "to" to value)
            }
            // This assignment comes after track, so the event's "screen" is the tab being left and
            // "to" is the new one.
            screenState = value
        }

    var approvalTitle by mutableStateOf<String?>(null)
        private set
    var approvalError by mutableStateOf<String?>(null)

    var reportDate by mutableStateOf(LocalDate.now())
        private set
    var dayBills by mutableStateOf<List<Bill>>(emptyList())
        private set
    var stockRows by mutableStateOf<List<StockDayRow>>(emptyList())
        private set

    var historyFrom by mutableStateOf(LocalDate.now())
        private set
    var historyTo by mutableStateOf(LocalDate.now())
        private set
    var historySearch by mutableStateOf("")
        private set
    var statusFilter by mutableStateOf<OrderStatus?>(null)
        private set
    var paymentFilter by mutableStateOf<PaymentMode?>(null)
        private set
    var typeFilter by mutableStateOf<OrderType?>(null)
        private set
    var customerFilter by mutableStateOf<Customer?>(null)
        private set
    var selectedOrders by mutableStateOf<Set<Long>>(emptySet())
}
