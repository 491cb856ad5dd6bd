/*
 * Draws the WhatsApp tab from a WhatsAppService and its Campaigns store as a connect card, an
 * offer form, wishes settings, the stop list and recent messages, stacked in one scrolling column.
 * Each card reads the store inside remember(version), so reads happen once and again only when
 * whatsAppVersion changes. Every action that writes calls state.whatsAppChanged() afterwards so
 * the cards reload. Reads are wrapped in runCatching with an empty or default fallback, so a
 * failing store shows an empty card instead of crashing. Writes go through waTry or an explicit
 * try block that reports through state.warn. The offer card only queues messages and calls wake;
 * the service sends them on its background thread.
 */
package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Whatsapp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.Audience
import com.pos.core.data.Campaigns
import com.pos.core.data.Wishes

/** The WhatsApp tab's icon. */
internal val WhatsAppIcon: ImageVector get() = Icons.Outlined.Whatsapp

/**
 * The WhatsApp tab: link this PC's WhatsApp (it becomes the PC that sends), send an offer to an audience,
 * birthday and anniversary wishes, the stop list, and the messages of the last 7 days. [PosState.whatsAppVersion]
 * changes whenever the service or this screen changed something, and everything shown is read again then.
 */
@Composable
fun WhatsAppScreen(state: PosState) {
    // Without a service the whole tab draws nothing.
    val wa = state.whatsApp ?: return
    // version is read once here and handed to every card as their shared remember key.
    val version = state.whatsAppVersion
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageTitle(Strings.TAB_WHATSAPP)
        ConnectCard(wa, version)
        OfferCard(state, wa, version)
        WishesCard(state, wa.campaigns, version)
        StopCard(state, wa.campaigns, version)
        MessagesCard(wa.campaigns, version)
    }
}

/** Runs [block], showing what it throws as the red toast. */
private fun PosState.waTry(block: () -> Unit) = try {
    block()
} catch (e: Exception) {
    // The exception's text falls back to toString when it has no message, so the warning always
    // has some content.
    warn(e.message ?: e.toString())
}

@Composable
private fun WaCard(title: String, content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth()) {
    // Every card gets the same 16 dp padding and 8 dp gaps, with its title first.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        content()
    }
}

/**
 * Used for hints and rules under the controls: muted and 13 sp.
 */
@Composable
private fun Note(text: String) = Text(text, color = Palette.Muted, fontSize = 13.sp)

/** Not linked: Connect; linking: the QR to scan; linked: which PC sends. */
@Composable
private fun ConnectCard(wa: WhatsAppService, version: Int) = WaCard(Strings.WA_CONNECT_TITLE) {
    // Any failure while reading the sender setting counts as "not the sender", so the Connect
    // button shows.
    val sender = remember(version) { runCatching { wa.isSenderPc }.getOrDefault(false) }
    // The link state is read only when version changes, so a new QR appears only after the service
    // reports a change.
    val link = remember(version) { wa.linkState }
    when {
        // The sender check comes first, so a PC that is not the sender always sees Connect,
        // whatever the link state says.
        !sender -> {
            Text(Strings.WA_NOT_SET)
            BigButton(Strings.WA_CONNECT, { wa.connect() }, Modifier.testTag(Tags.WA_CONNECT), primary = true)
        }
        link == LinkState.LoggedIn -> Text(Strings.WA_CONNECTED, color = Palette.Positive)
        link is LinkState.Qr -> {
            // The PNG is decoded once per QR state. If decoding fails, only the text and the steps
            // are shown.
            val qr = remember(link) { runCatching { decodePhoto(link.png) }.getOrNull() }
            if (qr != null) Image(qr, Strings.WA_SCAN_QR, Modifier.size(264.dp).testTag(Tags.WA_QR))
            Text(Strings.WA_SCAN_QR)
            Note(Strings.WA_SCAN_STEPS)
        }
        link == LinkState.Loading -> Text(Strings.WA_OPENING)
        // A failure reason is cut to three lines with an ellipsis so a long error cannot stretch
        // the card.
        link is LinkState.Failed -> Text(link.reason, color = Palette.OnWarning, maxLines = 3, overflow = TextOverflow.Ellipsis)
        else -> Text(Strings.WA_CHECKING)
    }
    // Only the sending PC gets these buttons. Check again is hidden once logged in, while
    // Disconnect stays.
    if (sender) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (link != LinkState.LoggedIn) BigButton(Strings.WA_CHECK_AGAIN, { wa.checkAgain() })
            BigButton(Strings.WA_DISCONNECT, { wa.disconnect() })
        }
    }
    Note(Strings.WA_RULES)
    Note(Strings.WA_RISK)
}

/** An offer to one audience, once or every week on a day; it is queued and goes out in the background. */
@Composable
private fun OfferCard(state: PosState, wa: WhatsAppService, version: Int) {
    // The draft is held in plain remember, not keyed by version, so it survives the reloads that
    // other cards trigger.
    var text by remember { mutableStateOf("") }
    var audience by remember { mutableStateOf(Audience.ALL) }
    // There are eight choices, one per value from 0 to 7, labelled by Strings.waWeekday. The
    // chosen value is passed to startCampaign as it is.
    var weekday by remember { mutableStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    // The audience size is recounted when the audience or version changes. A failed count shows 0
    // on the button.
    val reach = remember(audience, version) { runCatching { wa.campaigns.audience(audience).size }.getOrDefault(0) }
    WaCard(Strings.WA_NEW_CAMPAIGN) {
        OutlinedTextField(
            text, { text = it }, Modifier.fillMaxWidth().testTag(Tags.WA_MESSAGE),
            placeholder = { Text(Strings.WA_MESSAGE_HINT) }, minLines = 3,
        )
        Note(Strings.WA_PLACEHOLDERS)
        Text(Strings.WA_TO)
        Choice(Audience.entries.map { it to Strings.waAudience(it) }, audience) { audience = it }
        Text(Strings.WA_REPEAT)
        Choice((0..7).map { it to Strings.waWeekday(it) }, weekday) { weekday = it }
        // The button only opens the confirmation dialog, and it stays disabled while the message
        // is blank or whitespace.
        BigButton(
            Strings.waSendAll(reach), { confirm = true }, Modifier.testTag(Tags.WA_SEND_ALL),
            enabled = text.isNotBlank(), primary = true,
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(Strings.waSendAll(reach)) },
            text = { Text(Strings.WA_CONFIRM) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    state.waTry {
                        // startCampaign returns the number queued, which the toast shows. If it
                        // throws, waTry warns and the draft text is kept.
                        val queued = wa.campaigns.startCampaign(text, audience, weekday, state.actor)
                        text = ""
                        state.notify(Strings.waQueued(queued))
                        // whatsAppChanged bumps the version, so the reach, counts and lists reload
                        // with the new queue.
                        state.whatsAppChanged()
                        // wake runs a round at once instead of waiting for the next scheduled one.
                        wa.wake()
                    }
                }) { Text(Strings.OK) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(Strings.CANCEL) } },
        )
    }
}

/** Whether wishes go out by themselves each day, and their two texts. */
@Composable
private fun WishesCard(state: PosState, campaigns: Campaigns, version: Int) {
    // If the wishes cannot be read, the card is left out entirely.
    val saved = remember(version) { runCatching { campaigns.wishes() }.getOrNull() } ?: return
    // The editable copies are keyed on saved. Whenever a re-read returns a different value, any
    // unsaved edits are replaced by the stored ones.
    var enabled by remember(saved) { mutableStateOf(saved.enabled) }
    var birthday by remember(saved) { mutableStateOf(saved.birthdayText) }
    var anniversary by remember(saved) { mutableStateOf(saved.anniversaryText) }
    WaCard(Strings.WA_WISHES) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.WA_WISHES_NOTE, Modifier.weight(1f))
            Switch(enabled, { enabled = it })
        }
        OutlinedTextField(birthday, { birthday = it }, Modifier.fillMaxWidth(), label = { Text(Strings.WA_BIRTHDAY_TEXT) }, minLines = 2)
        OutlinedTextField(anniversary, { anniversary = it }, Modifier.fillMaxWidth(), label = { Text(Strings.WA_ANNIVERSARY_TEXT) }, minLines = 2)
        Note(Strings.WA_PLACEHOLDERS)
        // Save writes the switch and both texts together as one Wishes value.
        BigButton(Strings.SAVE, {
            state.waTry {
                campaigns.saveWishes(Wishes(enabled, birthday, anniversary), state.actor)
                state.notify(Strings.SAVED)
                state.whatsAppChanged()
            }
        })
    }
}

/** Numbers that replied STOP: add one, and the list. */
@Composable
private fun StopCard(state: PosState, campaigns: Campaigns, version: Int) {
    var phone by remember { mutableStateOf("") }
    val stopped = remember(version) { runCatching { campaigns.stopList() }.getOrDefault(emptyList()) }
    WaCard(Strings.WA_STOP_TITLE) {
        Note(Strings.WA_STOP_NOTE)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits, '+' and spaces are kept, up to 16 characters. Pasting "+1 (55) 5-01"
            // leaves "+1 55 501".
            Field(phone, { phone = it.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(16) }, Strings.MOBILE, numeric = true)
            BigButton(Strings.WA_STOP, {
                // An IllegalArgumentException from stop is shown as a bad number; any other
                // failure shows its own message. The specific catch must stay before the general
                // one.
                try {
                    campaigns.stop(phone, state.actor)
                    phone = ""
                    state.notify(Strings.WA_STOPPED)
                    state.whatsAppChanged()
                } catch (e: IllegalArgumentException) {
                    state.warn(Strings.WA_BAD_PHONE)
                } catch (e: Exception) {
                    state.warn(e.message ?: e.toString())
                }
            }, enabled = phone.isNotBlank())
        }
        stopped.forEach {
            Row {
                // Only the last 10 characters of the stored number are shown.
                Text(it.phone.takeLast(10), Modifier.width(160.dp))
                Text(timeOfDay(it.at), color = Palette.Muted)
            }
        }
    }
}

/** How the last 7 days' messages stand, the messages themselves, and the offers saved. */
@Composable
private fun MessagesCard(campaigns: Campaigns, version: Int) {
    val recent = remember(version) { runCatching { campaigns.recentMessages() }.getOrDefault(emptyList()) }
    val offers = remember(version) { runCatching { campaigns.campaigns() }.getOrDefault(emptyList()) }
    WaCard(Strings.WA_RECENT) {
        if (recent.isEmpty()) Note(Strings.WA_NOTHING_YET)
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The counts match the status strings exactly, so a message with any other status
            // falls in none of the three.
            Badge("${Strings.WA_QUEUED}: ${recent.count { it.status == "QUEUED" }}", Palette.amber)
            Badge("${Strings.WA_SENT}: ${recent.count { it.status == "SENT" }}", Palette.Positive)
            Badge("${Strings.WA_FAILED}: ${recent.count { it.status == "FAILED" }}", Palette.danger)
        }
        // Only the first MESSAGES_SHOWN rows are drawn, while the badges above count the whole
        // list.
        recent.take(MESSAGES_SHOWN).forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The time shown is when the message was sent, or when it was created if it has
                // not gone out yet.
                Text(timeOfDay(m.sent_at ?: m.created_at), Modifier.width(140.dp), color = Palette.Muted, fontSize = 13.sp)
                Text(m.phone, Modifier.width(130.dp))
                Text(Strings.waStatus(m.status, m.error), Modifier.width(130.dp))
                // Only the first line of the text is shown. An empty text still yields one empty
                // line, so first() does not throw.
                Text(m.text.lineSequence().first(), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (offers.isNotEmpty()) SectionTitle(Strings.WA_CAMPAIGNS)
        offers.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(timeOfDay(c.created_at), Modifier.width(140.dp), color = Palette.Muted, fontSize = 13.sp)
                // The audience is stored as an enum name. A name that Audience.valueOf does not
                // know is shown as it is.
                Text(runCatching { Strings.waAudience(Audience.valueOf(c.audience)) }.getOrDefault(c.audience), Modifier.width(200.dp))
                Text(Strings.waWeekday(c.weekday.toInt()), Modifier.width(130.dp))
                Text(c.message, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The newest messages listed; the counts above cover all of the last 7 days. */
private const val MESSAGES_SHOWN = 100
