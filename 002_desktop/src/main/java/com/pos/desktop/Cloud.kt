package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

/**
 * Cloud panel integration: registration / login, day-end events and restore.
 */
private const val KEY_OWNER_NAME = "cloud.owner_name"

/** Indian mobile format: 10 digits, the first one 6–9. */
private val PHONE_REGEX = Regex("^[6-9][0-9]{9}$")

/**
 * Deliberately loose: one "@" with something on both sides, a dot in the
 * domain part, and no whitespace.
 */
private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

// Minimum password length accepted by the welcome form.
private const val MIN_PASSWORD = 6

/** Event types logged to the panel. */
const val EVENT_APP_OPEN = "app_open"
const val EVENT_REGISTER = "register"
const val EVENT_LOGIN = "login"
const val EVENT_RESTORE = "restore"
const val EVENT_DAY_END = "day_end"
const val EVENT_CRASH = "app_crash"

/** Below this width the two-column split collapses into a single readable form. */
val CompactWidth                  = 700.dp

private const val LOGO_RESOURCE   = "TableBaba.png"

/** Runs `work` on a background thread, then hands the result back to the UI thread. */
fun runInBackground(work: () -> () -> Unit) {
    // Runs work on a daemon thread, then hands the callback it returns to runOnUi. If work throws,
    // no callback is posted and the thread simply ends, so work must catch its own failures if the
    // UI has to react to them.
    val thread = Thread({ val ui = work(); runOnUi(ui) }, "tablebaba-cloud")
    // As a daemon thread it does not keep the JVM alive, so quitting the app drops any work still
    // running here.
    thread.isDaemon = true
    thread.start()
}

/** Runs `work` and its follow-up straight away on the calling thread. */
val runNow: (() -> () -> Unit) -> Unit = { work -> work()() }

// =====================================================================================
//  Layout primitives (shared by every Cloud screen)
// =====================================================================================

/**
 * Two regions:
 *   - LEFT  (page colour): FIXED, never scrolls or moves.
 *   - RIGHT (light):       the form card, vertically-scrollable when it overflows,
 *                          vertically-centered when it doesn't.
 * On a wide window they sit side by side; on a narrow one (< [CompactWidth]) only
 * the card shows.
 */
@Composable
fun BrandSplit(page: Color, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().background(page)) {
        // A window exactly CompactWidth wide counts as wide. Wide windows get the side-by-side
        // split; narrower ones get the single card.
        val wide = maxWidth >= CompactWidth

        // Cap the form at 440.dp; below that it takes 55% of the usable width.
        val splitFormWidth = min(440.dp, (maxWidth - 64.dp) * 0.55f)
        // Subtracts the 20.dp top and bottom padding of the narrow Row so the card fits the
        // window. For example, an 800dp-tall window caps the card at 760dp and scrolls anything
        // longer.
        val narrowShellHeight = maxHeight - 40.dp

        if (wide) {
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxSize()
                        .background(page)
                )
                // Background comes before verticalScroll so it fills the whole half, and padding
                // comes after it so the 32.dp inset scrolls with the content.
                Box(
                    Modifier.weight(1f).fillMaxSize()
                        .background(Color(0xFFF5F5F6))
                        .verticalScroll(rememberScrollState())
                        .padding(32.dp)
                ) {
                    // The form is at most 440.dp wide. At 1000dp, (1000 − 64) × 0.55 = 514.8 is
                    // capped to 440; at 800dp it is 404.8dp.
                    Column(Modifier.widthIn(max = splitFormWidth).align(Alignment.Center)) { content() }
                }
            }
        } else {
            // NARROW layout (< CompactWidth): only the centred card shows.
            Row(Modifier.fillMaxSize().background(page).padding(vertical = 20.dp), Arrangement.Center) {
                // The card's height is capped, so long content scrolls inside the card while the
                // page around it stays fixed.
                Box(
                    Modifier.width(500.dp).heightIn(max = narrowShellHeight)
                        .clip(AppShape.large)
                        .background(Color(0xFFF5F5F6))
                        .verticalScroll(rememberScrollState())
                        .padding(40.dp)
                ) { content() }
            }
        }
    }
}

/**
 * Centred, fixed-size (500dp) card on the light body background — for login /
 * account / setup screens. The caller supplies just the content (no title).
 */
@Composable
private fun StandardCard(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(S.bg).padding(vertical = 40.dp), Alignment.Center) {
        Box(
            Modifier.width(500.dp).clip(AppShape.large)
                .background(S.card).verticalScroll(rememberScrollState())
                .padding(40.dp)
        ) { content() }
    }
}

/**
 * Centred 520dp card with a heading above its content, drawn in the dialog
 * colours.
 */
@Composable
private fun CloudCard(
    title: String,
    centreTitle: Boolean = false,   // centre the heading instead of left-aligning it
    content: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize().background(S.bg).padding(vertical = 32.dp), Alignment.Center) {
        Column(
            Modifier.width(520.dp).clip(AppShape.large)
                .background(readableDialog())
                .verticalScroll(rememberScrollState())
                .padding(Space.xxl)
        ) {
            Text(title, style = MaterialTheme.typography.h2, color = onDialog(), modifier = Modifier.fillMaxWidth(), textAlign = if (centreTitle) TextAlign.Center else TextAlign.Start)
            Spacer(Modifier.height(Space.lg))
            content()
        }
    }
}

// =====================================================================================
//  Screens
// =====================================================================================

/** Single-screen welcome: answer one short question at a time — name, phone, email, then password. */
@Composable
fun WelcomeScreen(w: WelcomeState)   {
    BrandSplit(AuthColors.page) {
        CloudCard(title = "New on this device", centreTitle = true) {
            // canSubmit is false while busy, so Enter or the button cannot send a second request
            // before the first finishes.
            AuthDialog(
                title    = "Welcome",
                subtitle = w.stepTitle(),
                error    = w.error,
                onCancel = w::skip,
                onSubmit = w::submit,
                canSubmit = !w.busy,
                busy     = w.busy,
            ) {
                // Four steps; the password step has two fields. Tab moves between
                // fields through tabFocus in CloudField.
                val keys = remember { listOf(FocusRequester(), FocusRequester()) }
                // The single-field steps all use keys[0], so the same remembered requester
                // attaches to whichever field is showing. Only the password step needs keys[1].
                when (w.step) {
                    WelcomeState.Step.NAME -> CloudField("First name", w.firstName, { w.firstName = it }, focus = keys[0])
                    WelcomeState.Step.PHONE -> CloudField(
                        "Phone (10 digits)", w.phone, { w.phone = it },
                        caps = KeyboardCapitalization.None,
                        focus = keys[0],
                    )
                    WelcomeState.Step.EMAIL -> CloudField(
                        "Email", w.email, { w.email = it },
                        caps = KeyboardCapitalization.None,
                        focus = keys[0],
                    )
                    WelcomeState.Step.PASSWORD -> {
                        // Pressing Enter here moves to the confirm field instead of submitting
                        // with the confirmation still empty.
                        CloudField(
                            "Password", w.password, { w.password = it }, kind = KeyboardType.Password,
                            onCommit = { keys[1].requestFocus() }, focus = keys[0],
                            note = "At least $MIN_PASSWORD characters. Not stored on this device — only its hash is, and only on the server, once you register."
                        )
                        // Pressing Enter on the confirmation submits the form, the same as the
                        // dialog's submit action.
                        CloudField(
                            "Confirm password", w.confirm, { w.confirm = it }, kind = KeyboardType.Password,
                            onCommit = w::submit, focus = keys[1],
                        )
                    }
                }
            }
        }
    }
}

/** Centred status card for the two blocking checks (version / state). Title is
 *  centre-aligned so the whole block reads as one centred column. */
@Composable
private fun StatusIntro(heading: String, text: String) {
    CloudCard(title = heading, centreTitle = true) {
        Text(text, style = MaterialTheme.typography.body1, color = onDialog())
    }
}

/**
 * Default capitalization is Words, so the phone and email steps pass None explicitly. A focus
 * requester is attached only when one is given, while tabFocus applies to every field.
 */
@Composable
private fun CloudField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    secret: Boolean = false,
    kind: KeyboardType = KeyboardType.Text,
    caps: KeyboardCapitalization = KeyboardCapitalization.Words,
    note: String? = null,
    onCommit: () -> Unit = {},   // fires on Enter
    focus: FocusRequester? = null
) = PosTextInput(
    value = value, onValue = onValueChange, modifier = Modifier.fillMaxWidth().let { if (focus != null) it.focusRequester(focus) else it }.tabFocus(), label = label, hint = note, secret = secret, kind = kind, caps = caps, shape = AppShape.small, background = S.bg, borderColor = S.border, textColor = onDialog(), labelColor = onSurfaceMuted(), hintColor = onSurfaceMuted(), onDone = onCommit
)

/** Short "last opened in panel" hint built from the date part (first 10 characters)
 *  of lastLoginAt, or null when there is none. */
fun CloudSync.clientOpenedLine(): String? = lastLoginAt?.take(10)?.let { "Last opened in panel on $it" }
