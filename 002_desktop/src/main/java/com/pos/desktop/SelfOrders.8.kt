package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.data.SelfOrderView

private fun onQrSetupTabSelected(tab: MutableState<Int>, it: Int) { tab.value = it }

/** Toggles QR ordering on the cloud session, or warns when no account is logged in. */
private fun onQrOrderingToggled(it: Boolean, state: PosState) {
    // A null cloud session leaves QR ordering unchanged; only the warning is shown.
    val c = state.cloud; if (c != null) c.setQrOrdering(it) else state.warn("Log in to your TableBaba account first (Settings), then turn on QR ordering.")
}

private fun readRejecting(rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>): SelfOrderView? = rejecting.value

/**
 * Null means no reject prompt is open.
 */
private fun setRejecting(rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>, view: SelfOrderView?) { rejecting.value = view }

/** Rejects the order with the given reason and closes the reject prompt. */
private fun onRejectReason(r: String, rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>, state: PosState, order: SelfOrderView) {
    // The prompt is cleared after rejectSelfOrder returns, so an exception there leaves it open.
    state.rejectSelfOrder(order, r); rejecting.value = null
}
