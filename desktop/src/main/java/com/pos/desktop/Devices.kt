/*
 * Renders the device settings screen as two cards: printer forms, one per printer role, plus a
 * day-close print button, and a cloud sync form. Each form keeps its edits in remembered Compose
 * state, read once from DeviceServices, and writes nothing back until a Save or Test print button
 * calls the matching DeviceServices method. The unsynced count next to the sync buttons comes from
 * PosState, so it updates as that state changes.
 */
package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import com.pos.core.printing.PaperWidth
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterType
import com.pos.core.sync.SyncConfig

/**
 * Printer and cloud sync settings.
 */
@Composable
fun DevicesSettings(state: PosState, devices: DeviceServices) {
    Card(Modifier.fillMaxWidth().highlightWhen(state, "hl.printer")) {
        Column(Modifier.padding(16.dp)) {
            // The flag is remembered here, so the help dialog stays open across recompositions but
            // closes when the card leaves the composition.
            var help by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle(Strings.PRINTERS)
                IconButton(onClick = { help = true }, modifier = Modifier.testTag("printer-help")) {
                    Icon(AppIcons.Help, Strings.PRINTER_HELP_TITLE)
                }
            }
            if (help) PrinterHelpDialog { help = false }
            // Each PrinterRole entry gets its own form and divider. PrinterForm only changes its
            // label and cash drawer switch for the KOT and BILL roles.
            for (role in PrinterRole.entries) {
                PrinterForm(devices, role)
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
            }
            // Prints the day-close report for the date from state.today().
            OutlinedButton(onClick = { devices.printDayClose(state.today()) }) { Text(Strings.DAY_CLOSE) }
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionTitle(Strings.CLOUD_SYNC)
            Text(
                "Optional. Sends bills and stock to your online dashboard. Billing works without internet; data is sent when it comes back.",
                color = Palette.muted,
            )
            // The saved config is read only once, when this card first enters the composition. If
            // it is null, every field starts empty.
            val saved = remember { devices.syncConfig() }
            var url by remember { mutableStateOf(saved?.serverUrl ?: "") }
            var outlet by remember { mutableStateOf(saved?.outletId ?: "") }
            var device by remember { mutableStateOf(saved?.deviceId ?: "") }
            var key by remember { mutableStateOf(saved?.deviceKey ?: "") }
            // Values are trimmed as they are typed.
            Field(url, { url = it.trim() }, "Server address (e.g. https://pos.example.com)", Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(outlet, { outlet = it.trim() }, Strings.OUTLET_ID, Modifier.weight(1f))
                Field(device, { device = it.trim() }, Strings.DEVICE_ID, Modifier.weight(1f))
            }
            Field(key, { key = it.trim() }, Strings.DEVICE_KEY, Modifier.fillMaxWidth(), secret = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // SyncConfig is built from positional arguments in the order url, device, outlet,
                // key. Empty fields are saved as they are.
                BigButton(Strings.SAVE, { devices.saveSyncConfig(SyncConfig(url, device, outlet, key)) })
                Gap()
                // Sync now does not save first, so unsaved edits in the fields above are not used.
                OutlinedButton(onClick = { devices.syncNow() }) { Text(Strings.SYNC_NOW) }
                Gap(12)
                Text(Strings.unsynced(state.unsynced), color = Palette.muted)
            }
        }
    }
}

/**
 * Both tapping outside the dialog and pressing Close call onClose, which clears the help flag in
 * DevicesSettings.
 */
@Composable private fun PrinterHelpDialog(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
        title = { Text(Strings.PRINTER_HELP_TITLE) },
        text = { Text(Strings.PRINTER_HELP_BODY) },
    )
}

@Composable private fun PrinterForm(devices: DeviceServices, role: PrinterRole) {
    // The config is loaded once per role and edited locally through copy(). The service sees it
    // only when Save or Test print is pressed.
    var cfg by remember { mutableStateOf(devices.printerConfig(role)) }
    // The list of installed printers is read once, so a printer added while this screen is open
    // shows up only when the form is composed again.
    val printers = remember { devices.installedPrinters() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (role == PrinterRole.KOT) Strings.KOT_PRINTER else Strings.BILL_PRINTER, color = Palette.strong)
        Choice(
            listOf(PrinterType.NONE to Strings.PRINTER_NONE, PrinterType.NETWORK to "LAN / Wi-Fi", PrinterType.SYSTEM to Strings.PRINTER_USB),
            cfg.type,
        ) { cfg = cfg.copy(type = it) }

        when (cfg.type) {
            PrinterType.NETWORK -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(cfg.host, { cfg = cfg.copy(host = it.trim()) }, Strings.PRINTER_IP, Modifier.width(220.dp))
                // The port text is kept apart from cfg.port so that an empty or partly typed entry
                // can still be shown.
                var portText by remember { mutableStateOf(cfg.port.toString()) }
                Field(portText, {
                    // Only digits are kept, up to five. For example, typing "91a00" gives "9100".
                    // If the text is empty, toIntOrNull returns null and cfg.port keeps its last
                    // value.
                    portText = it.filter(Char::isDigit).take(5)
                    portText.toIntOrNull()?.let { v -> cfg = cfg.copy(port = v) }
                }, Strings.PORT, Modifier.width(110.dp), numeric = true)
            }
            // With no installed printers, only a note is shown and cfg.systemName keeps whatever
            // value it already had.
            PrinterType.SYSTEM -> if (printers.isEmpty()) {
                Text("No printers installed on this computer", color = Palette.muted)
            } else {
                // Each printer name serves as both the stored value and the label shown.
                Dropdown(
                    Strings.PRINTERS,
                    printers.map { it to it },
                    cfg.systemName,
                ) { cfg = cfg.copy(systemName = it) }
            }
            PrinterType.NONE -> Unit
        }

        // Paper width is only offered once a printer type is chosen. The cash drawer switch
        // appears only on the BILL form.
        if (cfg.type != PrinterType.NONE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Choice(listOf(PaperWidth.MM80 to "80 mm", PaperWidth.MM58 to "58 mm"), cfg.paper) { cfg = cfg.copy(paper = it) }
                if (role == PrinterRole.BILL) {
                    Gap(16)
                    Switch(cfg.openCashDrawer, { cfg = cfg.copy(openCashDrawer = it) })
                    Gap()
                    Text(Strings.CASH_DRAWER)
                }
            }
        }

        Row {
            BigButton(Strings.SAVE, { devices.savePrinterConfig(role, cfg) })
            Gap()
            // Test print saves the current edits first, so printTest uses what is on screen. The
            // button is disabled while the type is NONE.
            OutlinedButton(
                enabled = cfg.type != PrinterType.NONE,
                onClick = { devices.savePrinterConfig(role, cfg); devices.printTest(role) },
            ) { Text(Strings.TEST_PRINT) }
        }
    }
}
