/*
 * Builds the desktop screens that link the till to a cloud account: the first-run welcome with its
 * login and register forms, the restore progress panel, the disabled-account screen, and the cloud
 * settings card with its dialogs. The forms read and write one shared WelcomeState. Its flags
 * (loginTab, busy, restoring, error) choose which form, label and panel render, and the field
 * setters here clean input, such as phone digits and trimmed email, before storing it. Settings
 * actions go through a CloudSession, whose connectForm returns a WelcomeState that an AlertDialog
 * shows until its completion callback clears it. Cloud work is split into a work step and a UI
 * follow-up, handed either to runInBackground or run at once with runNow. BrandSplit picks a
 * two-column or single-card layout from the available width.
 */
package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

/**
 * Cloud panel integration: registration / login, day-end events and restore.
 */
private const val KEY_OWNER_NAME = "cloud.owner_name"

/** Indian mobile format: 10 digits, the first one 6–9. */
internal val PHONE_REGEX = Regex("^[6-9][0-9]{9}$")

/**
 * Deliberately loose: one "@" with something on both sides, a dot in the
 * domain part, and no whitespace.
 */
internal val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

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
    // The thread calls `work` off the UI thread, and the lambda that `work` returns is the
    // follow-up passed to runOnUi. Code that writes Compose state therefore belongs in the
    // returned lambda, not in `work` itself. The fixed thread name makes these threads easy to
    // pick out in a thread dump.
    val thread = Thread({ val ui = work(); runOnUi(ui) }, "tablebaba-cloud")
    // A daemon thread does not keep the JVM running, so a cloud call still in progress cannot hold
    // the process open after the window closes.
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
 * The left region holds the [BrandPanel]; on a narrow window the [BrandHeader] bar sits
 * above the card.
 */
@Composable
fun BrandSplit(page: Color, content: @Composable () -> Unit) {
    // BoxWithConstraints exposes the incoming maxWidth and maxHeight, and both the layout choice
    // and the size caps below come from them.
    BoxWithConstraints(Modifier.fillMaxSize().background(page)) {
        // Worked example: a 1000dp window gives wide = true and shows both halves; a 650dp window
        // gives false and shows only the header and the card.
        val wide = maxWidth >= CompactWidth

        // Cap the form at 440.dp; below that it takes 55% of the usable width.
        val splitFormWidth = min(440.dp, (maxWidth - 64.dp) * 0.55f)
        // This subtracts 40dp from the full height, matching the 20dp top and bottom padding of
        // the narrow row. For example, 800dp tall gives a 760dp cap, and beyond that the card
        // scrolls inside itself.
        val narrowShellHeight = maxHeight - 40.dp

        // Wide branch: two weight(1f) boxes split the row into equal halves, whatever the window
        // width.
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxSize()
                        .background(page)
                ) {
                    // The brand half has no scroll modifier, so it stays still while the form half
                    // scrolls.
                    BrandPanel(Modifier.fillMaxSize())
                }
                // verticalScroll comes before padding, so the 32dp padding scrolls together with
                // the form instead of staying as a fixed margin.
                Box(
                    Modifier.weight(1f).fillMaxSize()
                        .background(Color(0xFFF5F5F6))
                        .verticalScroll(rememberScrollState())
                        .padding(32.dp)
                ) {
                    // Worked example for splitFormWidth: at 1000dp, (1000 − 64) × 0.55 = 514.8dp,
                    // and min caps it to 440dp. At 720dp, 656 × 0.55 = 360.8dp, which is under the
                    // cap and is used as is. Alignment.Center centres the column in the right
                    // half.
                    Column(Modifier.widthIn(max = splitFormWidth).align(Alignment.Center)) { content() }
                }
            }
        } else {
            // NARROW layout (< CompactWidth): only the centred card shows, below the brand header.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // On narrow windows the horizontal header bar takes the place of the left brand
                // panel.
                BrandHeader()
                // weight(1f) gives the card area all the height left under the header bar.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Arrangement.Center centres the fixed 500dp card horizontally. The row
                    // carries the page colour, so the area around the card matches the page.
                    Row(Modifier.fillMaxSize().background(page).padding(vertical = 20.dp), Arrangement.Center) {
                        // The order of modifiers matters. Clip comes before background, so the
                        // light fill follows the rounded corners. Scroll comes inside the clip, so
                        // content scrolls within the rounded frame. heightIn stops the card
                        // growing past narrowShellHeight.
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
    }
}

/**
 * Centred, fixed-size (500dp) card on the light body background — for login /
 * account / setup screens. The caller supplies just the content (no title).
 */
@Composable
private fun StandardCard(content: @Composable () -> Unit) {
    // The outer box centres the card both ways and keeps 40dp clear above and below. The inner box
    // applies clip, then background, then scroll, then padding, so the card colour follows the
    // rounded shape and the 40dp inner padding scrolls with the content.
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
    // This column has no scroll modifier of its own. Where it sits inside BrandSplit, as in
    // StepWelcome, the surrounding region provides the scrolling.
    Box(Modifier.fillMaxSize().background(S.bg).padding(vertical = 32.dp), Alignment.Center) {
        Column(
            Modifier.width(520.dp).clip(AppShape.large)
                .background(readableDialog())
                .padding(Space.xxl)
        ) {
            // readableDialog and onDialog are used as a pair, so the heading colour is chosen
            // against the same dialog background the card draws.
            Text(title, style = MaterialTheme.typography.headlineMedium, color = onDialog(), modifier = Modifier.fillMaxWidth(), textAlign = if (centreTitle) TextAlign.Center else TextAlign.Start)
            Spacer(Modifier.height(Space.lg))
            content()
        }
    }
}

// =====================================================================================
//  Screens
// =====================================================================================

/** The first-run welcome: register or log in, the restoring panel while a backup is applied, and Skip. */
@Composable
fun WelcomeScreen(w: WelcomeState) = WelcomeScreenBody(w)

/** Single-screen welcome: answer one short question at a time — name, phone, email, then password. */
// No caller: it never asks the outlet name or the city that registering needs, so WelcomeScreen shows the full form.
@Composable
private fun StepWelcome(w: WelcomeState)   {
    // The subtitle comes from w.stepTitle(). w.submit is wired both to the Continue button and to
    // Enter in the confirm-password field, and w.step decides which fields render.
    BrandSplit(AuthColors.page) {
        CloudCard(title = "New on this device", centreTitle = true) {
            // canSubmit and busy both come from w.busy, so Continue and Skip are disabled together
            // while a request runs.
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
                // Each single-field step reuses keys[0]. keys[1] is used only by the confirm field
                // on the password step. The list is remembered, so the requesters survive step
                // changes.
                when (w.step) {
                    // No onCommit is passed here, so the default empty lambda makes Enter on the
                    // name step do nothing.
                    WelcomeState.Step.NAME -> CloudField("First name", w.ownerName, { w.ownerName = it }, focus = keys[0])
                    // Phone and email turn capitalisation off. Otherwise CloudField's default of
                    // Words would apply.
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
                    // Enter in the first password field only moves focus to the confirm field.
                    // Enter in the confirm field submits.
                    WelcomeState.Step.PASSWORD -> {
                        // The Password keyboard kind alone makes PosTextInput mask the text, even
                        // though secret is left at false.
                        CloudField(
                            "Password", w.password, { w.password = it }, kind = KeyboardType.Password,
                            onCommit = { keys[1].requestFocus() }, focus = keys[0],
                            note = "At least $MIN_PASSWORD characters. Not stored on this device — only its hash is, and only on the server, once you register."
                        )
                        CloudField(
                            "Confirm password", w.password2, { w.password2 = it }, kind = KeyboardType.Password,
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
    // This reuses CloudCard with its heading centred, and shows a single paragraph of body text in
    // the dialog colour.
    CloudCard(title = heading, centreTitle = true) {
        Text(text, style = MaterialTheme.typography.bodyLarge, color = onDialog())
    }
}

/**
 * This wraps PosTextInput with the dialog palette and the small shape. The focus requester is
 * attached only when one is given. tabFocus is always appended, so Tab and Shift+Tab move between
 * fields instead of being typed. Capitalisation defaults to Words, and callers that need it off
 * pass None.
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

// Brand bar of the Cloud screen: the logo, the gradient background and the
// product name with its tagline.
@Composable
private fun BrandHeader() {
    // remember keeps the loaded painter across recompositions, so the resource is read once per
    // time this header enters the composition. The painter is nullable, and a null skips the logo
    // tile.
    val logo = remember { appLogoPainter() }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(AuthColors.brandTop, AuthColors.brandBottom)))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no logo, only the 10dp spacer comes before the name, so the text simply starts at
        // the padding edge plus 10dp.
        if (logo != null) {
            // Put the logo on a white rounded tile so it has something to sit
            // against on the gradient.
            Box(
                Modifier
                    .size(36.dp)
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Image(logo, null, Modifier.fillMaxSize())
            }
        }
        // This spacer is emitted whether or not the logo is drawn.
        Spacer(Modifier.width(10.dp))
        Column {
            Text("TableBaba", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Billing for chai shops, cafes and restaurants", color = AuthColors.onBrandSoft, fontSize = 12.sp, maxLines = 1)
        }
    }
}

// Brand panel: a gradient backdrop with the logo, the product name,
// the tagline and the feature list.
@Composable
fun BrandPanel(modifier: Modifier) {
    // This is remembered the same way as in BrandHeader. Each composable keeps its own painter
    // from its own call to appLogoPainter.
    val logo = remember { appLogoPainter() }
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(listOf(AuthColors.brandTop, AuthColors.brandBottom))
            )
    ) {
        // The column fills the gradient box. The 48dp and 44dp padding keep every line, including
        // the bottom help text, away from the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top row holds the logo tile, when one loaded, and the large product name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Logo on a white rounded tile, only when it could be loaded.
                if (logo != null) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(Color.White, RoundedCornerShape(14.dp))
                            .padding(4.dp)
                    ) {
                        Image(painter = logo, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    "TableBaba",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // This weighted spacer and the one before the help line share the spare height
            // equally. The headline and feature block stay centred vertically while the logo row
            // sits at the top and the help text at the bottom.
            Spacer(Modifier.weight(1f))

            // lineHeight is set above the font size so the headline keeps even spacing when it
            // wraps onto two lines.
            Text(
                "Billing that keeps up with your rush",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 42.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Billing for chai shops, cafes and restaurants",
                color = AuthColors.onBrandSoft,
                fontSize = 15.sp
            )

            Spacer(Modifier.height(28.dp))

            // The icon and text pairs are rendered in list order. The first two texts come from
            // Strings and the last two are literals.
            val points = listOf(
                Icons.Outlined.Bolt to Strings.AUTH_POINT_FAST,
                Icons.Outlined.WifiOff to Strings.AUTH_POINT_OFFLINE,
                Icons.Outlined.CloudDone to "Cloud backup: log in on any PC, get everything back",
                Icons.Outlined.DeliveryDining to "Swiggy / Zomato orders with commission reports"
            )
            // Each Pair is destructured into its icon and text for one feature row.
            points.forEach { (icon, text) ->
                Row(
                    Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon sits centred on a 38dp rounded chip in the translucent brand chip
                    // colour.
                    Box(
                        Modifier
                            .size(38.dp)
                            .background(
                                AuthColors.onBrandChip,
                                RoundedCornerShape(10.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }

            // This is the second weighted spacer, which pushes the help line to the bottom of the
            // panel.
            Spacer(Modifier.weight(1f))
            // The help line uses the soft brand text colour and a smaller size, so it reads as
            // secondary to the feature list.
            Text(
                "Help on call / WhatsApp: +91 00000 00000",
                color = AuthColors.onBrandSoft,
                fontSize = 13.sp
            )
        }
    }
}

/** Progress panel shown while the menu, customers, stock and bills are downloaded. */
@Composable
private fun RestoringPanel() {
    // WelcomeSurfaceContent shows this panel in place of the forms while w.restoring is true. The
    // spinner has no progress value, so it spins until the flag changes.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // An indeterminate spinner in the brand colour.
        CircularProgressIndicator(color = Palette.brand)
        Spacer(Modifier.height(16.dp))
        Text(Strings.CLOUD_RESTORING, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "Downloading your menu, customers, stock and bills from your Dinewell account. " +
                "Keep the internet on.",
            color = Palette.muted, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Cloud sign-in / registration: a tab switch between the two modes, the
 * form fields of the selected mode, the error banner and the submit button.
 */
@Composable
fun CloudForms(w: WelcomeState) {

    // Sign in / Register segmented switch.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(AuthColors.segment, RoundedCornerShape(24.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The two segments show opposite states of w.loginTab, so exactly one is ever highlighted.
        // Each click goes through switchTo, which also clears the error.
        AuthSegment(
            text = Strings.CLOUD_LOGIN, selected = w.loginTab,
            modifier = Modifier.weight(1f).testTag("cloud-tab-login"),
        ) { switchTo(w, true) }
        AuthSegment(
            text = Strings.CLOUD_REGISTER, selected = !w.loginTab,
            modifier = Modifier.weight(1f).testTag("cloud-tab-register"),
        ) { switchTo(w, false) }
    }
    // 18dp separates the tab switch from the first field.
    Spacer(Modifier.height(18.dp))

    // The lambda checks w.loginTab when it is called, not when it is built. It is shared by Enter
    // in every field and by the submit button, and it calls login or register to match the visible
    // tab.
    val submit: () -> Unit = { if (w.loginTab) w.login() else w.register() }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The registration branch shows outlet, owner, phone, city, email and the two password
        // fields. Each one shows the message from w.fieldError for its own key.
        if (!w.loginTab) {
            // ── Registration ─────────────────────────────────────────────
            AuthField(w.outletName, { outletNameChanged(w, it) }, Strings.OUTLET_NAME,
                Icons.Outlined.Storefront, "cloud-outlet", w.fieldError("outlet"), onDone = submit)
            // The owner name goes through ownerNameChanged and is stored untrimmed.
            AuthField(w.ownerName, { ownerNameChanged(w, it) }, Strings.OWNER_NAME,
                Icons.Outlined.Person, "cloud-owner", w.fieldError("owner"), onDone = submit)

            // Phone and city share a row.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // numeric = true requests the number keyboard, and phoneChanged also drops
                // non-digits and anything past ten characters, so pasted text is cleaned as well.
                AuthField(w.phone, { phoneChanged(w, it) }, Strings.CLOUD_MOBILE,
                    Icons.Outlined.Phone, "cloud-phone", w.fieldError("phone"),
                    modifier = Modifier.weight(1f), numeric = true, onDone = submit)
                AuthField(w.city, { cityChanged(w, it) }, Strings.CLOUD_CITY,
                    Icons.Outlined.LocationCity, "cloud-city", w.fieldError("city"),
                    modifier = Modifier.weight(1f), onDone = submit)
            }

            // emailChanged trims the value on every keystroke, so spaces at either end never reach
            // w.email.
            AuthField(w.email, { emailChanged(w, it) }, Strings.CLOUD_EMAIL,
                Icons.Outlined.Email, "cloud-email", w.fieldError("email"), onDone = submit)

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both password fields use secret = true, so each gets its own show or hide eye
                // toggle, remembered separately inside AuthField.
                AuthField(w.password, { passwordChanged(w, it) }, Strings.CLOUD_PASSWORD,
                    Icons.Outlined.Lock, "cloud-password", w.fieldError("password"),
                    modifier = Modifier.weight(1f), secret = true, onDone = submit)
                AuthField(w.password2, { password2Changed(w, it) }, Strings.AUTH_CONFIRM_SHORT,
                    Icons.Outlined.Lock, "cloud-password2", w.fieldError("password2"),
                    modifier = Modifier.weight(1f), secret = true, onDone = submit)
            }

        } else {
            // ── Login ────────────────────────────────────────────────────
            AuthField(w.loginId, { loginIdChanged(w, it) }, Strings.CLOUD_LOGIN_ID,
                Icons.Outlined.Person, "cloud-login-id", w.fieldError("login-id"), onDone = submit)
            // The login password is masked too, and Enter here submits the login through the
            // shared submit lambda.
            AuthField(w.loginPassword, { loginPasswordChanged(w, it) }, Strings.CLOUD_PASSWORD,
                Icons.Outlined.Lock, "cloud-login-password", w.fieldError("login-password"),
                secret = true, onDone = submit)
            // Plain static text, right-aligned under the password field. It is not clickable.
            Text(
                "Forgot password? Call / WhatsApp +91 55555 01234",
                color = Palette.muted, fontSize = 12.sp,
                textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(),
            )
        }

        // The banner appears for any non-null w.error, whichever tab is showing. switchTo sets the
        // error to null, so changing tabs hides it.
        w.error?.let {
            // The banner background is the brand colour at 8% alpha, a light tint behind
            // brand-coloured text.
            Text(it, color = Palette.brand, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth()
                    .background(Palette.brand.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                    .padding(12.dp).testTag("cloud-error"))
        }

        Spacer(Modifier.height(4.dp))
        // enabled = !w.busy blocks a second submit while a request is running. Enter in a field
        // still calls submit, because AuthField does not check busy.
        Button(
            onClick = submit,
            enabled = !w.busy,
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("cloud-submit"),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.brand),
        ) { submitLabel(w) }

        // The footer prompt and the link text both swap with w.loginTab, offering whichever tab is
        // not showing.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (w.loginTab) Strings.AUTH_NEW_HERE else Strings.AUTH_HAVE_ACCOUNT,
                color = Palette.muted, fontSize = 13.sp,
            )
            // The link calls switchTo with the opposite of the current tab. clip comes before
            // clickable, so the press highlight keeps the rounded 6dp shape.
            Text(
                if (w.loginTab) Strings.CLOUD_CREATE else Strings.CLOUD_LOGIN,
                color = Palette.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .clickable { switchTo(w, !w.loginTab) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}

/** One selectable segment: a rounded pill that turns white and bold when selected. */
@Composable
private fun AuthSegment(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the white fill and the ripple follow the
    // pill shape. Padding comes last, so the whole padded area is clickable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A selected segment gets brand-coloured bold text; an unselected one gets muted
        // medium-weight text.
        Text(
            text = text,
            color = if (selected) Palette.brand else Palette.muted,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/** An outlined text field with rounded corners and brand-colored focus. */
@Composable
fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    tag: String,
    error: String?,
    modifier: Modifier = Modifier.fillMaxWidth(),
    secret: Boolean = false,
    numeric: Boolean = false,
    onDone: () -> Unit,
) {
    // Show/hide toggle for password fields (eye icon). Non-secret fields ignore it.
    var shown by remember { mutableStateOf(false) }
    // Only secret fields get a trailing slot. A null slot means the text field draws nothing at
    // the end.
    val trailing: (@Composable () -> Unit)? =
        if (secret) ({
            // Each toggle flips this field's own remembered `shown`, and the recomposition
            // switches the visual transformation below.
            IconButton(onClick = { shown = !shown }) {
                Icon(
                    if (shown) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    if (shown) "Hide password" else "Show password",
                    tint = Palette.muted,
                )
            }
        }) else null
    // The preview handler catches an Enter key-down before the text field sees it, calls onDone,
    // and consumes the event by returning true. keyboardActions also routes the IME Done action to
    // onDone. The single-line field, the error flag and the supporting text all come from the
    // error argument: a non-null error both marks the field red and shows its text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.testTag(tag).onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { onDone(); true } else false
        },
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = Palette.muted) },
        trailingIcon = trailing,
        isError = error != null,
        supportingText = if (error != null) ({ Text(error, color = Palette.error) }) else null,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        // Digits-only keyboard for numeric fields, password keyboard for secrets, plain keyboard otherwise.
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number
                           else if (secret) KeyboardType.Password else KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = remember(onDone) { KeyboardActions(onDone = { onDone() }) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = AuthColors.fieldFill,
            cursorColor = Palette.brand,
            focusedBorderColor = Palette.brand,
            unfocusedBorderColor = AuthColors.fieldBorder,
            focusedLabelColor = Palette.brand,
        ),
    )
}

/**
 * The logo is loaded from the named resource as a nullable BitmapPainter. Its callers remember the
 * result and skip the logo when it is null.
 */
private fun appLogoPainter(): BitmapPainter? = resourcePainter("TableBaba.png")

/** Shown instead of the app when the account is disabled. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDisabledScreen(cloud: CloudSession) {
    // The screen is a full-size centred column on the panel colour. It is tagged "cloud-disabled"
    // so tests can find it.
    Column(
        Modifier.fillMaxSize().background(Palette.panel).padding(24.dp).testTag("cloud-disabled"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            Strings.CLOUD_DISABLED_TITLE,
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Palette.brand
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Billing is paused for this outlet. Contact Dinewise support to activate it again.",
            color = Palette.muted
        )
        // The reference line appears only when an account exists and its refId is not blank.
        cloud.account?.refId?.takeIf { it.isNotBlank() }?.let {
            Text(Strings.cloudRefId(it), fontWeight = FontWeight.SemiBold)
        }
        Text(Strings.SUPPORT_PHONE, fontWeight = FontWeight.Bold, color = Palette.brand)
        Spacer(Modifier.height(16.dp))
        // remember(cloud) keeps one lambda instance until the session object changes, so BigButton
        // receives a stable click handler.
        val onCheck = remember(cloud) { { cloud.checkStatus() } }
        BigButton(Strings.CLOUD_CHECK_AGAIN, onCheck)
    }
}

/**
 * The settings card and up to four dialogs, each driven by its own local state. confirmLogout
 * opens the logout confirmation, connectForm opens the register or login form, signOut opens the
 * sign-out confirmation, and connect opens the post-login result dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudSettings(cloud: CloudSession) {
    // When true, this shows the logout confirmation AlertDialog below the card.
    var confirmLogout by remember { mutableStateOf(false) }
    // The confirmed connection, shown in the welcome dialog right after login succeeds.
    var connect by remember { mutableStateOf<WelcomeState?>(null) }
    // The connect form (register or log in) the Login button opens, and the sign-out confirmation.
    val connectForm = remember { mutableStateOf<WelcomeState?>(null) }
    // A MutableState object rather than a delegated var, so it can be passed into SignOutButton
    // and CloudSettingsSignOutDismiss, which close the dialog by writing to it.
    val signOut = remember { mutableStateOf(false) }
    // Sign-out returns to the Welcome; with an account this computer leaves it first.
    val signOutTitle = if (cloud.isAuthenticated) Strings.SIGN_OUT_TITLE else Strings.SIGN_IN_OTHER

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // Logout is offered only for an authenticated session.
            val canLogout = cloud.isAuthenticated
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Strings.CLOUD_TITLE,
                    fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f)
                )
                // The branches are checked in order, so a disabled account shows the disabled pill
                // even while it is authenticated.
                when {
                    cloud.disabled -> StatusPill(Strings.CLOUD_DISABLED_TITLE, good = false)
                    cloud.isAuthenticated -> StatusPill(Strings.CLOUD_CONNECTED, good = true)
                    else -> StatusPill(Strings.CLOUD_NOT_CONNECTED, good = false)
                }
                // Top-right logout, shown whenever an account is connected.
                // Disabled while a sync action is running.
                if (canLogout) {
                    Spacer(Modifier.width(10.dp))
                    // A click only opens the confirmation, and the real logout happens in the
                    // dialog. The button is disabled while the session is busy.
                    OutlinedButton(
                        onClick = { confirmLogout = true },
                        shape = RoundedCornerShape(10.dp),
                        enabled = !cloud.busy,
                        modifier = Modifier.testTag("cloud-logout").semantics { contentDescription = Strings.CLOUD_LOGOUT }
                    ) { Text(Strings.CLOUD_LOGOUT) }
                }
            }
            Spacer(Modifier.height(6.dp))
            if (cloud.isAuthenticated) {
                // An authenticated session may still have no account object. In that case only the
                // last-sync line and the status text show.
                val acct = cloud.account
                if (acct != null) {
                    // When companyName is blank, the outlet name is shown instead. Blank account
                    // type shows an em dash.
                    ConnectedDetail(Strings.CLOUD_COMPANY, acct.companyName.ifBlank { acct.outletName })
                    ConnectedDetail(Strings.CLOUD_TENANT_ID, acct.tenantId)
                    ConnectedDetail(Strings.CLOUD_ACCOUNT_ID, acct.accountId)
                    ConnectedDetail(Strings.CLOUD_ACCOUNT_TYPE, acct.accountType.ifBlank { "—" })
                    // The reference id and email rows are left out entirely when blank, rather
                    // than shown empty.
                    if (acct.refId.isNotBlank()) ConnectedDetail(Strings.CLOUD_REF_ID, acct.refId)
                    if (acct.email.isNotBlank()) ConnectedDetail(Strings.CLOUD_EMAIL, acct.email)
                }
                ConnectedDetail(Strings.CLOUD_LAST_SYNC, cloud.lastSyncText)
                // When the account is disabled, the sync-stopped notice in the danger colour
                // replaces the normal description.
                if (cloud.disabled) {
                    Text(
                        "Billing is paused — cloud sync is stopped until support re-activates this outlet.",
                        color = Palette.danger, modifier = Modifier.padding(top = 4.dp)
                    )
                } else {
                    Text(
                        "Orders, tables and stock sync to Dinewise Cloud automatically.",
                        color = Palette.muted, modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Logout lives in the title bar (top-right).
                val onSync = remember(cloud) { { cloud.manualSync() } }
                // Manual sync is disabled while cloud.busy is true, the same flag that disables
                // logout and sign-out.
                BigButton(
                    Strings.CLOUD_SYNC_NOW, onSync,
                    enabled = !cloud.busy, primary = true, modifier = Modifier.fillMaxWidth()
                )
                // The session's last error shows under the sync button in both the connected and
                // the logged-out branches.
                cloud.lastError?.let { Text(it, color = Palette.danger, modifier = Modifier.padding(top = 4.dp)) }
            } else {
                // Logged out: the sign-in button opens the login popup.
                Text(Strings.CLOUD_LOGIN_HINT, color = Palette.muted)
                cloud.lastError?.let { Text(it, color = Palette.danger, modifier = Modifier.padding(top = 4.dp)) }
                // Opens the connect form in the dialog below; a login or register there closes it and
                // opens the connected dialog on that form, with the link check's result.
                val onShowLogin = remember(cloud) {
                    {
                        // connectForm is given a completion callback. When the form finishes, the
                        // callback copies the form into `connect`, runs w.sync() at once on the
                        // calling thread through runNow, and only then clears connectForm. The
                        // order matters: the form has to be read before it is nulled. The effect
                        // is that the form dialog closes and the result dialog opens on the same
                        // WelcomeState.
                        connectForm.value = cloud.connectForm {
                            connect = connectForm.value?.also { w -> runNow { w.sync() } }
                            connectForm.value = null
                        }
                    }
                }
                // A primary button that only opens the connect form dialog.
                BigButton(Strings.CLOUD_LOGIN, onShowLogin, primary = true)
            }
            // The sign-out link shows in both states. Its label and note change with
            // isAuthenticated, and it is disabled while the session is busy.
            TextButton(onClick = { signOut.value = true }, enabled = !cloud.busy) { Text(signOutTitle, color = Palette.danger) }
        }
    }

    if (confirmLogout) {
        // The remembered lambda only closes the confirmation. Logging out happens only through the
        // confirm button.
        val onDismiss = remember { { confirmLogout = false } }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; cloud.logout() }) { Text(Strings.CLOUD_LOGOUT) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(Strings.CLOUD_LOGOUT_CANCEL) } },
            title = { Text(Strings.CLOUD_LOGOUT_TITLE) },
            text = { Text(Strings.CLOUD_LOGOUT_BODY) }
        )
    }

    // Clicking outside the dialog or pressing Escape closes it only when the form is not busy, so
    // an in-flight login or register keeps its dialog open. There is no confirm button, because
    // submitting happens inside CloudForms.
    connectForm.value?.let { w ->
        AlertDialog(
            onDismissRequest = { if (!w.busy) connectForm.value = null },
            confirmButton = {},
            dismissButton = { CloudSettingsConnectDismiss(w, connectForm) },
            text = { CloudSettingsConnectBody(w) },
        )
    }

    // The confirm button calls signOutToWelcome through SignOutButton. Dismissing simply resets
    // the flag.
    if (signOut.value) {
        AlertDialog(
            onDismissRequest = { signOut.value = false },
            confirmButton = { SignOutButton(cloud, signOut) },
            dismissButton = { CloudSettingsSignOutDismiss(signOut) },
            title = { Text(signOutTitle) },
            text = { Text(if (cloud.isAuthenticated) Strings.SIGN_OUT_NOTE else Strings.SIGN_IN_OTHER_NOTE) },
        )
    }

    // Shown right after a fresh login: the account that's connected, as a modal dialog.
    connect?.let { w ->
        val onDismiss = remember(w) { { if (!w.busy) connect = null } }
        // Like the connect form dialog, this one ignores outside dismissal while w.busy is true.
        // Continue, however, closes it at any time.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            // Re-runs the link and sync; disabled while this attempt is busy.
            dismissButton = {
                Row {
                    // runNow runs the sync inline on the click. The label turns to "Try again"
                    // whenever w.text contains "failed", and otherwise shows the normal sync
                    // label.
                    TextButton(
                        onClick = { runNow { w.sync() } },
                        enabled = !w.busy
                    ) { Text(if (w.text.contains("failed")) "Try again" else Strings.CLOUD_SYNC_NOW) }
                    TextButton(onClick = { connect = null }) { Text("Continue") }
                }
            },
            title = { Text("Connected to Dinewise Cloud") },
            text = {
                Column {
                    // The colour comes from w.ok: the good colour on success, the danger colour
                    // otherwise.
                    Text(w.text, color = if (w.ok) Palette.good else Palette.danger)
                    // While busy, a note and an indeterminate linear bar show under the status
                    // text.
                    if (w.busy) {
                        Spacer(Modifier.height(6.dp))
                        Text("Linking and syncing your data…", color = Palette.muted, fontSize = 12.sp)
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
                    }
                }
            }
        )
    }
}

// Body of the welcome screen: a centred, scrollable column holding the
// login surface and the footer text.
@Composable
private fun WelcomeScreenBody(w: WelcomeState) {
    // The column both fills the box and scrolls. Arrangement.Center centres the card when it fits,
    // and on short windows the page scrolls instead of squeezing the card.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The login and restore forms use a narrower card.
            val maxW = if (w.loginTab || w.restoring) 440.dp else 540.dp
            // The card width comes from maxW: 440dp for the login or restore views, 540dp for
            // registration. widthIn sets the cap and fillMaxWidth then stretches up to it. For
            // example, registration in a 1200dp window gives 540dp, while a 400dp window gives
            // 352dp after the 24dp side padding.
            Surface(
                modifier = Modifier.widthIn(max = maxW).fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                shadowElevation = 10.dp
            ) { WelcomeSurfaceContent(w) }
            // 24dp separates the card from the footer line.
            Spacer(Modifier.height(24.dp))
            Text(
                "\u00A9 2026 Example POS  \u2022  example-pos.example  \u2022  Help: +00 00000 00000",
                color = Palette.muted, fontSize = 12.sp
            )
        }
    }
}

/** Switches between the login and register forms, clearing any stale error. */
private fun switchTo(w: WelcomeState, login: Boolean) {
    // All three writes happen together, so the newly selected tab starts without the previous
    // tab's error text or its attempt flag.
    w.loginTab = login
    w.error = null
    w.tried = false
}

/**
 * Each of these setters stores the input exactly as typed, except email, which is trimmed.
 * phoneChanged below cleans phone numbers.
 */
private fun outletNameChanged(w: WelcomeState, it: String) { w.outletName = it }
private fun ownerNameChanged(w: WelcomeState, it: String) { w.ownerName = it }
private fun cityChanged(w: WelcomeState, it: String) { w.city = it }
private fun emailChanged(w: WelcomeState, it: String) { w.email = it.trim() }
private fun passwordChanged(w: WelcomeState, it: String) { w.password = it }
private fun password2Changed(w: WelcomeState, it: String) { w.password2 = it }
private fun loginIdChanged(w: WelcomeState, it: String) { w.loginId = it }
private fun loginPasswordChanged(w: WelcomeState, it: String) { w.loginPassword = it }

/** Digits only, at most 10. */
private fun phoneChanged(w: WelcomeState, v: String) {
    // Non-digits are removed first, then the result is cut to ten characters. For example,
    // "98765-43210x1" becomes "98765432101" and then "9876543210". The 6–9 first-digit rule in
    // PHONE_REGEX is not checked here.
    w.phone = v.filter { it.isDigit() }.take(10)
}

/** Button content: the label, with a spinner and the wait copy while busy. */
@Composable
private fun RowScope.submitLabel(w: WelcomeState) {
    // While busy, a small white spinner and a 10dp gap come before the label.
    if (w.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
    }
    // The busy check comes first, so the wait text replaces both the login and the create labels
    // during a request.
    Text(
        when {
            w.busy -> Strings.CLOUD_PLEASE_WAIT
            w.loginTab -> Strings.CLOUD_LOGIN
            else -> Strings.CLOUD_CREATE
        },
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Reads and writes go straight to MutableState.value, which lets authFieldToggle write shown.shown
 * instead of value.
 */
private var MutableState<Boolean>.shown: Boolean
    get() = value
    set(v) { value = v }

/** Eye toggle showing/hiding a password field, with a content description for each state. */
@Composable
private fun authFieldToggle(shown: MutableState<Boolean>) {
    // The click flips the Boolean state. The icon and its content description are chosen from the
    // new value on the next recomposition.
    IconButton(onClick = { shown.shown = !shown.shown }) {
        Icon(
            if (shown.shown) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (shown.shown) Strings.AUTH_HIDE else Strings.AUTH_SHOW,
        )
    }
}

/** Supporting text under a field, showing its error. */
@Composable
private fun authFieldText(it: String) {
    // Shows the text with default styling, with no colour override.
    Text(it)
}

/**
 * Only calls onDone. Being declared on KeyboardActionScope, it can be called from inside a
 * KeyboardActions lambda.
 */
private fun KeyboardActionScope.authFieldDone(onDone: () -> Unit) {
    onDone()
}

@Composable
private fun authFieldLabel(label: String) {
    // A plain label with the theme's default styling.
    Text(label)
}

@Composable
private fun authFieldIcon(icon: ImageVector) {
    // A leading icon in the muted colour with no content description, so screen readers skip it.
    Icon(icon, contentDescription = null, tint = Palette.muted)
}

/**
 * Same pattern as `shown`: the property passes straight through to the wrapped Boolean state's
 * value.
 */
private var MutableState<Boolean>.confirming: Boolean
    get() = value
    set(v) { value = v }

/**
 * Passes straight through to the held WelcomeState, so `current` reads and writes
 * MutableState.value.
 */
private var MutableState<WelcomeState>.current: WelcomeState
    get() = value
    set(v) { value = v }

// Content of the Cloud settings card: the account details with the backup and
// sign-out actions, or the connect action when no account is linked.
@Composable
fun ColumnScope.CloudSettingsCard(cloud: CloudSession, connect: MutableState<WelcomeState?>, confirmLogout: MutableState<Boolean>) {
    // With no account, the card shows the offline note and a connect button. With an account, it
    // shows the reference id, outlet and last-backup time, plus backup and logout buttons. Logout
    // only sets the caller's confirmLogout state, and the caller is expected to show the dialog.
    Column(Modifier.padding(16.dp)) {
        SectionTitle(Strings.CLOUD_SECTION)
        val account = cloud.account
        if (account == null) {
            Text("Not connected. Data is only on this computer.", color = Palette.muted)
            Spacer(Modifier.height(8.dp))
            // The handler is remembered per session and calls connectAction, which stores the new
            // form in the caller's `connect` state.
            BigButton(Strings.CLOUD_CONNECT, remember(cloud) { { connectAction(cloud, connect) } })
        } else {
            Text(Strings.cloudRefId(account.refId), fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("cloud-ref-id"))
            Text(Strings.cloudOutlet(account.outletName))
            // cloud.formatTime turns lastBackupAt into the display text inserted into the
            // localised backup line.
            Text(Strings.cloudLastBackup(cloud.formatTime(cloud.lastBackupAt)), color = Palette.muted)
            Spacer(Modifier.height(8.dp))
            Row {
                // While busy, the button shows the wait label and is disabled, so a second backup
                // cannot start.
                BigButton(
                    if (cloud.busy) Strings.CLOUD_PLEASE_WAIT else Strings.CLOUD_BACKUP_NOW,
                    remember(cloud) { { cloud.backupNow() } },
                    enabled = !cloud.busy
                )
                Gap()
                // remember has no key here, so the lambda keeps the confirmLogout state object
                // from the first composition.
                OutlinedButton(onClick = remember { { confirmLogout.value = true } }, modifier = Modifier.height(48.dp)) {
                    Text(Strings.CLOUD_LOGOUT, color = Palette.danger, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Opens the connect form; the form clears itself from the state when it is done.
private fun connectAction(cloud: CloudSession, connect: MutableState<WelcomeState?>) {
    // The completion callback passed to connectForm nulls the same state, so the form disappears
    // once it reports it is done.
    connect.value = cloud.connectForm { connect.value = null }
}

/** Confirms sign-out: closes the confirmation and returns to the welcome screen. */
@Composable
fun SignOutButton(cloud: CloudSession, confirmLogout: MutableState<Boolean>) {
    // The click handler is remembered per session. It closes the confirmation and then signs out.
    TextButton(remember(cloud) { { signOutAction(cloud, confirmLogout) } }) { Text(Strings.ACC_SIGN_OUT, color = Palette.danger) }
}

private fun signOutAction(cloud: CloudSession, confirmLogout: MutableState<Boolean>) {
    // The confirmation flag is cleared first, so the dialog is already closing when
    // signOutToWelcome switches the screen.
    confirmLogout.value = false
    cloud.signOutToWelcome()
}

// Dismiss button of the sign-out confirmation in CloudSettings.
@Composable
private fun CloudSettingsSignOutDismiss(confirmLogout: MutableState<Boolean>) {
    // Only resets the flag. Nothing is signed out.
    TextButton(onClick = { confirmLogout.value = false }) {
        Text("Cancel")
    }
}

// Closes the connect dialog in CloudSettings; disabled while a request is running.
@Composable
private fun CloudSettingsConnectDismiss(w: WelcomeState, connect: MutableState<WelcomeState?>) {
    // Disabled while the form is busy, which matches the dialog's outside-dismiss guard.
    TextButton(onClick = { connect.value = null }, enabled = !w.busy) {
        Text("Cancel")
    }
}

// Scrollable body of the connect dialog that hosts the cloud forms.
@Composable
private fun CloudSettingsConnectBody(w: WelcomeState) {
    // The column is capped at 560dp and scrolls, so the registration form can fit in a short
    // window.
    Column(Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState())) {
        Text(
            "Logging in here keeps the data on this computer and starts backing it up.",
            color = Palette.muted
        )
        Spacer(Modifier.height(8.dp))
        // The same CloudForms used on the welcome screen. Its submit goes through the WelcomeState
        // that connectForm created.
        CloudForms(w)
    }
}

/** One welcome step: the title, the step's question, its fields, the error line, and Skip / Continue. */
@Composable
fun AuthDialog(
    title: String,
    subtitle: String,
    error: String?,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
    canSubmit: Boolean,
    busy: Boolean,
    content: @Composable () -> Unit,
) {
    // The column stacks the title, subtitle, caller fields, optional error and the button row,
    // 10dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = onDialog())
        Text(subtitle, color = onSurfaceMuted())
        content()
        if (error != null) {
            // Tagged "cloud-error", the same tag as the CloudForms banner, so tests find either
            // error display by one tag.
            Text(error, color = Palette.danger, fontSize = 13.sp, modifier = Modifier.testTag("cloud-error"))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Skip is disabled while busy. Continue follows canSubmit, which callers may set on
            // their own terms.
            TextButton(onClick = onCancel, enabled = !busy) { Text(Strings.SETUP_SKIP) }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = onSubmit,
                enabled = canSubmit,
                modifier = Modifier.testTag("cloud-submit"),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.brand),
            ) {
                // While busy, a spinner comes before the wait label. Otherwise the button shows
                // the normal continue text.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (busy) Strings.CLOUD_PLEASE_WAIT else Strings.CONTINUE)
            }
        }
    }
}

/** A single-line text field in the given colours; Enter calls [onDone]. A password [kind] masks the text too. */
@Composable
fun PosTextInput(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier,
    label: String,
    hint: String?,
    secret: Boolean,
    kind: KeyboardType,
    caps: KeyboardCapitalization,
    shape: Shape,
    background: Color,
    borderColor: Color,
    textColor: Color,
    labelColor: Color,
    hintColor: Color,
    onDone: () -> Unit,
) {
    // Text is masked when secret is set or when kind is Password, so either argument alone hides
    // the input. Enter is handled twice over: the preview handler consumes a hardware Enter
    // key-down, and the keyboard action covers the IME Done action. Container, text and border
    // colours are the same focused and unfocused, except that the focused border becomes the brand
    // colour.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = modifier.onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { onDone(); true } else false
        },
        label = { Text(label, color = labelColor) },
        supportingText = hint?.let { { Text(it, color = hintColor) } },
        singleLine = true,
        shape = shape,
        visualTransformation = if (secret || kind == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(capitalization = caps, keyboardType = kind, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = background,
            unfocusedContainerColor = background,
            focusedBorderColor = Palette.brand,
            unfocusedBorderColor = borderColor,
            cursorColor = Palette.brand,
        ),
    )
}

/** Tab and Shift+Tab move the focus to the next or the previous field. */
fun Modifier.tabFocus(): Modifier = composed {
    // composed creates the modifier separately for each element it is applied to, which lets it
    // read the composition-local focus manager where it is used.
    val focus = LocalFocusManager.current
    // Only the Tab key-down is handled and consumed, so the single-line field never receives a tab
    // character. Other keys return false and pass on.
    onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Tab) {
            // Holding Shift moves focus to the previous field; plain Tab moves it to the next one.
            focus.moveFocus(if (e.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
            true
        } else false
    }
}

/** The welcome card: the download progress while restoring, else the login / register forms. */
@Composable
private fun WelcomeSurfaceContent(w: WelcomeState) {
    // The card's 28dp padding surrounds whichever content shows, the restore panel or the forms.
    Column(Modifier.padding(28.dp)) {
        // While restoring, the forms and the Skip button are hidden, and only the progress panel
        // shows.
        if (w.restoring) RestoringPanel() else CloudForms(w)
        // Skip: the till opens without an account.
        if (!w.restoring) TextButton(w::skip, Modifier.align(Alignment.CenterHorizontally), enabled = !w.busy) {
            // This button calls w.skip and is disabled while busy.
            Text(Strings.CLOUD_CONTINUE_OFFLINE)
        }
    }
}
