/*
 * Holds the shared Compose pieces the screens are built from: buttons, titles, labelled fields,
 * chip and menu choices, a Save/Cancel dialog, date-range pickers, a sideways-scrolling table box,
 * pills and a few theme values. Several functions are overloads that only rename parameters and
 * forward to one main version. A change to a field's or dialog's look therefore belongs in that
 * main version. The date widgets work on LocalDate ranges and report a pick through onPick(from,
 * to). Transient state, such as whether a menu or dialog is open, lives in remember inside each
 * composable and is lost when it leaves the composition.
 */
package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// The small UI kit every screen builds on.

/** The main action button; `primary` gives the filled brand style. */
@Composable
fun BigButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = false) {
    // Both branches pass the same onClick, modifier and enabled; only the style differs, with a
    // filled container in Palette.Brand when primary.
    if (primary) {
        Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = Palette.Brand)) { Text(text) }
    } else {
        OutlinedButton(onClick, modifier, enabled) { Text(text) }
    }
}

/**
 * The title carries Tags.PAGE_TITLE, so UI tests can find the current page's heading by that tag.
 */
@Composable
fun PageTitle(text: String) =
    Text(text, Modifier.testTag(Tags.PAGE_TITLE), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Palette.OnSurface)

/**
 * Smaller than PageTitle and padded 6 dp above and below; used as a heading inside cards and
 * pages.
 */
@Composable
fun SectionTitle(text: String) =
    Text(text, Modifier.padding(vertical = 6.dp), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.Strong)

/** A tab's page: the title row ([PageTitle], then [head]) over [content], [spacing] dp apart. */
@Composable
fun TabPage(
    title: String,
    spacing: Int = 12,
    head: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(spacing.dp),
) {
    // head() runs inside the same Row right after the title, so extra controls are centred
    // vertically against it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        PageTitle(title)
        head()
    }
    // The spacing is applied between the title row and each child of content, because they all
    // share one spacedBy Column.
    content()
}

/** A horizontal space inside a Row. */
@Composable
fun Gap(dp: Int = 8) = Spacer(Modifier.width(dp.dp))

/** A labelled text field; `numeric` asks for digits, `secret` masks the text, `error` shows under it. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    numeric: Boolean = false,
    secret: Boolean = false,
    error: String? = null,
) {
    // supportingText is null when there is no error, so no line is drawn under the field. numeric
    // only picks the keyboard kind and does not filter typed characters, so callers filter in
    // onValueChange. The StopCard phone field does this.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text),
    )
}

/** The same field for callers that name the tag `tag` and the digits flag `number`. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    tag: String,
    number: Boolean = false,
    error: String? = null,
) = Field(value, onValueChange, label, modifier, tag, numeric = number, error = error)

/** The same field for callers that give a keyboard kind ("pin" asks for digits) and `isPassword`. */
@Composable
fun Field(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: String, isPassword: Boolean = false) =
    Field(value, onValueChange, label, numeric = keyboardType == "pin", secret = isPassword)

/** A single choice among a few options, shown as chips. */
@Composable
fun <T> Choice(items: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) = FlowRow {
    // A chip is lit when its value equals selected by ==. Pairs and data classes therefore match
    // on their contents, and if nothing is equal, no chip is lit.
    items.forEach { (value, label) ->
        FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) }, modifier = Modifier.padding(end = 6.dp))
    }
}

/**
 * The button shows the label followed by the text of the option equal to selected. When no option
 * matches, it shows the label and ": " alone.
 */
@Composable
fun <T> Dropdown(label: String, options: List<Pair<T, String>>, selected: T, modifier: Modifier = Modifier, onSelect: (T) -> Unit) {
    // open is held per Dropdown instance, so several dropdowns on one screen open independently.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }) {
            Text("$label: ${options.firstOrNull { it.first == selected }?.second.orEmpty()}")
        }
        // Tapping outside or picking an item both close the menu. Picking closes it before calling
        // onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** A modal with Save (enabled by `canSave`) and Cancel. */
@Composable
fun EditDialog(title: String, canSave: Boolean, onDismiss: () -> Unit, onSave: () -> Unit, content: @Composable () -> Unit) =
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column { content() } },
        confirmButton = { Button(onSave, enabled = canSave) { Text(Strings.SAVE) } },
        dismissButton = { TextButton(onDismiss) { Text(Strings.CANCEL) } },
    )

/** The same dialog for callers that name the flag and the action `confirmEnabled` / `onConfirm`. */
@Composable
fun EditDialog(title: String, onDismiss: () -> Unit, confirmEnabled: Boolean, onConfirm: () -> Unit, content: @Composable () -> Unit) =
    EditDialog(title, confirmEnabled, onDismiss, onConfirm, content)

/** Quick date-range presets. */
@Composable
fun DayToggle(from: LocalDate, to: LocalDate, today: LocalDate, onPick: (LocalDate, LocalDate) -> Unit) {
    // monthStart is reused by the this-month and last-month presets. Last month runs from
    // monthStart.minusMonths(1) to monthStart.minusDays(1), which is the previous month's first to
    // last day whatever its length.
    val monthStart = today.withDayOfMonth(1)
    val presets = listOf(
        Strings.TODAY to (today to today),
        Strings.YESTERDAY to (today.minusDays(1) to today.minusDays(1)),
        Strings.THIS_WEEK to (today.minusDays(today.dayOfWeek.value - 1L) to today),
        Strings.THIS_MONTH to (monthStart to today),
        Strings.LAST_MONTH to (monthStart.minusMonths(1) to monthStart.minusDays(1)),
    )
    // The presets are label-to-range pairs and are flipped here, because Choice wants
    // value-to-label. The value is the (from, to) pair, so a preset lights only when the current
    // range equals it exactly; a custom range lights none. For THIS_WEEK, dayOfWeek.value runs
    // from 1 for Monday to 7 for Sunday, so on a Thursday (4) the range starts 3 days back, on
    // Monday.
    Choice(presets.map { it.second to it.first }, from to to) { (f, t) -> onPick(f, t) }
}

/** A button that opens from/to date entry (yyyy-mm-dd). */
@Composable
fun DateRangeButton(from: LocalDate, to: LocalDate, today: LocalDate, tag: String, onPick: (LocalDate, LocalDate) -> Unit) {
    // open starts false, so only the button is drawn until it is clicked.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.testTag(tag)) { Text(Strings.DATE_RANGE) }
    // Nothing below runs while the dialog is closed. The text state below leaves the composition
    // then, and reopening starts again from from and to.
    if (!open) return
    // Keyed on from and to, so the text resets to the current range whenever the caller changes
    // it.
    var fromText by remember(from) { mutableStateOf(from.toString()) }
    var toText by remember(to) { mutableStateOf(to.toString()) }
    // Both texts are trimmed and parsed as ISO dates. Any text that fails to parse gives null,
    // which keeps Save disabled.
    val f = runCatching { LocalDate.parse(fromText.trim()) }.getOrNull()
    val t = runCatching { LocalDate.parse(toText.trim()) }.getOrNull()
    // Save is enabled only when both dates parse, from is not after to, and to is not after today.
    // A range ending tomorrow, or a from later than to, keeps it grey.
    EditDialog(Strings.DATE_RANGE, f != null && t != null && !f.isAfter(t) && !t.isAfter(today), { open = false }, {
        open = false
        // The !! calls cannot fail here, because this action is reachable only while Save is
        // enabled, which needs both dates parsed.
        onPick(f!!, t!!)
    }) {
        Field(fromText, { fromText = it }, Strings.FROM)
        Field(toText, { toText = it }, Strings.TO)
    }
}

/** Gives a table at least [minWidthDp]; it scrolls sideways when the screen is narrower. */
@Composable
fun WideTable(minWidthDp: Int, content: @Composable () -> Unit) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    // The box is as wide as the larger of the available width and minWidthDp. With 600 dp
    // available and minWidthDp 900, the table lays out at 900 and scrolls the other 300 dp. With
    // 1200 available, it fills all 1200 and nothing scrolls.
    val width = maxOf(maxWidth, minWidthDp.dp)
    Box(Modifier.horizontalScroll(rememberScrollState())) { Box(Modifier.width(width)) { content() } }
}

/** A small coloured pill. */
@Composable
fun Badge(text: String, color: Color) = Text(
    text,
    Modifier.background(color, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
    color = Color.White,
    fontSize = 12.sp,
)

/**
 * good picks Palette.Positive; anything else falls to the brand colour.
 */
@Composable
fun StatusPill(text: String, good: Boolean) = Badge(text, if (good) Palette.Positive else Palette.Brand)

/**
 * The label is muted with ": " appended and the value uses the normal text colour. Both use
 * bodyMedium so they line up as one line.
 */
@Composable
fun ConnectedDetail(label: String, value: String) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("$label: ", color = Palette.Muted, style = MaterialTheme.typography.bodyMedium)
    Text(value, style = MaterialTheme.typography.bodyMedium)
}

/** One tab of a small tab row, e.g. in the QR setup dialog. */
@Composable
fun TabButton(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })

/** Card look: white, rounded by [radiusDp], with a soft shadow [elevationDp] deep. */
fun Modifier.card(radiusDp: Int, elevationDp: Int): Modifier {
    // The shadow comes before the background, so it is drawn beneath the white fill. Both use the
    // same shape, so the fill's corners match the shadow's outline.
    val shape = RoundedCornerShape(radiusDp.dp)
    return shadow(elevationDp.dp, shape, ambientColor = Palette.Shadow, spotColor = Palette.Shadow)
        .background(Palette.Surface, shape)
}

/** The same, for callers that pass the modifier first. */
@JvmName("cardOf")
fun card(modifier: Modifier, radiusDp: Int, elevationDp: Int): Modifier = modifier.card(radiusDp, elevationDp)

object AppIcons {
    // The auto-mirrored icon flips in right-to-left layouts.
    val Help: ImageVector get() = Icons.AutoMirrored.Outlined.HelpOutline
}

// ---- Theme values of the cloud cards ------------------------------------------

/** Surfaces of the cloud cards: the light page, the card, and the field border. */
object S {
    val bg = Color(0xFFF5F5F6)
    val card = Color.White
    /**
     * border is a getter, so it follows Palette.FieldBorder rather than copying it once.
     */
    val border get() = Palette.FieldBorder
}

/** Spacing scale. */
object Space {
    val lg = 16.dp
    val xxl = 32.dp
}

/** Shape scale. */
object AppShape {
    val large = RoundedCornerShape(18.dp)
    val small = RoundedCornerShape(10.dp)
}

/** Background of a dialog card. */
@Composable
fun readableDialog(): Color = MaterialTheme.colorScheme.surface

/** Text on a dialog card. */
@Composable
fun onDialog(): Color = MaterialTheme.colorScheme.onSurface

/** Hints and labels on a surface. */
@Composable
fun onSurfaceMuted(): Color = Palette.Muted

/** Width of a thin border, such as a table row's. */
val Stroke = 1.dp
