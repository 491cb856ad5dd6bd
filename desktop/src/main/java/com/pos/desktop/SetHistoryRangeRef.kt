/*
 * Function reference bound to a PosState receiver that forwards two dates to that receiver's
 * setHistoryRange.
 */
package com.pos.desktop

import java.time.LocalDate
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetHistoryRangeRef internal constructor(receiver: Any?) : FunctionReferenceImpl(
    /* arity = */ 2,
    /* receiver = */ receiver,
    /* owner = */ PosState::class.java,
    /* name = */
    "setHistoryRange",
    /* signature = */
    "setHistoryRange(Ljava/time/LocalDate;Ljava/time/LocalDate;)V",
    /* flags = */ 0
), Function2<LocalDate, LocalDate, Any?> {
    /**
     * The receiver is cast to PosState on every call, so a receiver of another type throws
     * ClassCastException.
     */
    override fun invoke(rangeFrom: LocalDate, rangeTo: LocalDate) {
        (receiver as PosState).setHistoryRange(rangeFrom, rangeTo)
    }
}
