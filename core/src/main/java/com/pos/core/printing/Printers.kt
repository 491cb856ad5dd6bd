/*
 * Describes the till's printers and the results of printing: roles, connection types and paper
 * widths. Each role's config is stored as settings and read back with defaults. It also defines
 * the data passed to void and day-close tickets, and a wrapper that sends raw bytes to an
 * OS-installed printer through javax.print. PrintService loads a PrinterConfig for each job and
 * reports through PrintResult.
 */
package com.pos.core.printing

import com.pos.core.data.PosRepository
import java.time.LocalDate
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/** The two printers the till drives; they may be the same device. */
enum class PrinterRole { BILL, KOT }

/** How a printer is reached: off, raw TCP on the network, or a printer installed in the OS. */
enum class PrinterType { NONE, NETWORK, SYSTEM }

/** Thermal paper roll, with the characters a line holds in the printer's normal font. */
enum class PaperWidth(val columns: Int) { MM80(48), MM58(32) }

/** One role's printer, kept in the settings store under `printer.<role>.*`. */
data class PrinterConfig(
    val type: PrinterType = PrinterType.NONE,
    val host: String = "",
    val port: Int = 9100,
    val systemName: String = "",
    val paper: PaperWidth = PaperWidth.MM80,
    val openCashDrawer: Boolean = false,
) {
    /**
     * Writes all six keys every time, so a saved config fully replaces the earlier one; the host
     * is trimmed and the system name is kept as entered.
     */
    fun save(repo: PosRepository, role: PrinterRole) {
        val k = key(role)
        repo.putSetting("$k.type", type.name)
        repo.putSetting("$k.host", host.trim())
        repo.putSetting("$k.port", port.toString())
        repo.putSetting("$k.system", systemName)
        repo.putSetting("$k.paper", paper.name)
        repo.putSetting("$k.drawer", openCashDrawer.toString())
    }

    companion object {
        /**
         * BILL gives the prefix printer.bill and KOT gives printer.kot.
         */
        private fun key(role: PrinterRole) = "printer.${role.name.lowercase()}"

        /** The saved config; missing or unreadable values fall back to the defaults, so this never throws. */
        fun load(repo: PosRepository, role: PrinterRole): PrinterConfig {
            val k = key(role)
            val d = PrinterConfig()
            // Each value is read on its own, so an unknown type or paper name, or a port that is
            // not a number, falls back to that field's default while the rest still load. The
            // drawer is on only for the exact text "true".
            return PrinterConfig(
                type = PrinterType.entries.firstOrNull { it.name == repo.setting("$k.type") } ?: d.type,
                host = repo.setting("$k.host") ?: d.host,
                port = repo.setting("$k.port")?.toIntOrNull() ?: d.port,
                systemName = repo.setting("$k.system") ?: d.systemName,
                paper = PaperWidth.entries.firstOrNull { it.name == repo.setting("$k.paper") } ?: d.paper,
                openCashDrawer = repo.setting("$k.drawer") == "true",
            )
        }
    }
}

sealed interface PrintResult {
    /**
     * The job's bytes were handed over without an exception.
     */
    data object Printed : PrintResult

    /** The role's printer is switched off (type NONE). */
    data object NotConfigured : PrintResult

    /**
     * Carries the exception's message, or its class name when it has none.
     */
    data class Failed(val message: String) : PrintResult
}

/** A line on a void/cancel ticket: what the kitchen should stop making, and why. */
data class KotLine(val name: String, val qty: Long, val reason: String?)

/** A day's figures for the day-close slip; [paymentModes] maps a PaymentMode name to its amount. */
data class DayCloseSummary(
    val day: LocalDate,
    val bills: Int,
    val netSalesPaise: Long,
    val taxPaise: Long,
    val cancelledBills: Int,
    val cancelledAmountPaise: Long,
    val paymentModes: Map<String, Long>,
    val outletName: String,
)

/** Printers installed in the operating system (USB printers with a driver), reached through javax.print. */
object SystemPrinter {
    /**
     * Names as the OS reports them; print matches against these exactly.
     */
    fun installedPrinters(): List<String> = PrintServiceLookup.lookupPrintServices(null, null).map { it.name }

    /** Sends [bytes] to the named printer unchanged (raw ESC/POS). */
    fun print(name: String, bytes: ByteArray) {
        require(name.isNotBlank()) { "Choose the printer in Settings" }
        // Looked up on each print, so a printer added or removed takes effect at once; the name
        // must match exactly.
        val service = PrintServiceLookup.lookupPrintServices(null, null).firstOrNull { it.name == name }
            ?: throw IllegalStateException("Printer \"$name\" is not installed on this computer")
        // AUTOSENSE with no attributes passes the bytes on as they are; a javax.print failure here
        // surfaces in PrintService as Failed.
        service.createPrintJob().print(SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null)
    }
}
