package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // switchTo(true) selects login and switchTo(false) selects registration. The selected flag
        // of each segment mirrors loginTab.
        AuthSegment(
            text = Strings.CLOUD_LOGIN, selected = w.loginTab,
            modifier = Modifier.weight(1f).testTag("cloud-tab-login"),
        ) { w.switchTo(true) }
        AuthSegment(
            text = Strings.CLOUD_REGISTER, selected = !w.loginTab,
            modifier = Modifier.weight(1f).testTag("cloud-tab-register"),
        ) { w.switchTo(false) }
    }
    Spacer(Modifier.height(18.dp))

    // Every field's Done action and the button share this lambda. It reads loginTab when called,
    // so it always submits whichever mode is showing.
    val submit: () -> Unit = { if (w.loginTab) w.login() else w.register() }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the selected mode's fields are composed. Their values are read from w, so anything
        // typed survives a switch to the other tab and back.
        if (!w.loginTab) {
            // ── Registration ─────────────────────────────────────────────
            AuthField(w.outletName, { w.outletChanged(it) }, Strings.OUTLET_NAME,
                Icons.Outlined.Storefront, "cloud-outlet", w.fieldError("outlet"), onDone = submit)
            AuthField(w.ownerName, { w.ownerChanged(it) }, Strings.OWNER_NAME,
                Icons.Outlined.Person, "cloud-owner", w.fieldError("owner"), onDone = submit)

            // Phone and city share a row.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row in half between the two fields.
                AuthField(w.phone, { w.phoneChanged(it) }, Strings.CLOUD_MOBILE,
                    Icons.Outlined.Phone, "cloud-phone", w.fieldError("phone"),
                    modifier = Modifier.weight(1f), phone = true, onDone = submit)
                AuthField(w.city, { w.cityChanged(it) }, Strings.CLOUD_CITY,
                    Icons.Outlined.LocationCity, "cloud-city", w.fieldError("city"),
                    modifier = Modifier.weight(1f), onDone = submit)
            }

            AuthField(w.email, { w.emailChanged(it) }, Strings.CLOUD_EMAIL,
                Icons.Outlined.Email, "cloud-email", w.fieldError("email"), onDone = submit)

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                AuthField(w.password, { w.passwordChanged(it) }, Strings.CLOUD_PASSWORD,
                    Icons.Outlined.Lock, "cloud-password", w.fieldError("password"),
                    modifier = Modifier.weight(1f), secret = true, onDone = submit)
                AuthField(w.password2, { w.password2Changed(it) }, Strings.AUTH_CONFIRM_SHORT,
                    Icons.Outlined.Lock, "cloud-password2", w.fieldError("password2"),
                    modifier = Modifier.weight(1f), secret = true, onDone = submit)
            }

        } else {
            // ── Login ────────────────────────────────────────────────────
            AuthField(w.loginId, { w.loginIdChanged(it) }, Strings.CLOUD_LOGIN_ID,
                Icons.Outlined.Person, "cloud-login-id", w.fieldError("login-id"), onDone = submit)
            AuthField(w.loginPassword, { w.loginPasswordChanged(it) }, Strings.CLOUD_PASSWORD,
                Icons.Outlined.Lock, "cloud-login-password", w.fieldError("login-password"),
                secret = true, onDone = submit)
            // This is a static hint aligned to the right edge. It takes no clicks.
            Text(
                "Forgot password? Call / WhatsApp +91 55555 01234",
                color = Palette.muted, fontSize = 12.sp,
                textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(),
            )
        }

        // One banner serves both modes. It is composed only while w.error is non-null, and it sits
        // above the submit button in either tab.
        w.error?.let {
            Text(it, color = Palette.brand, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth()
                    .background(Palette.brand.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                    .padding(12.dp).testTag("cloud-error"))
        }

        Spacer(Modifier.height(4.dp))
        // The button is disabled while w.busy, so it cannot start a second request while one is
        // running.
        Button(
            onClick = submit,
            enabled = !w.busy,
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("cloud-submit"),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.brand),
        ) { submitLabel(w) }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // The prompt and the link both flip on loginTab, so together they always point to the
            // other mode.
            Text(
                if (w.loginTab) Strings.AUTH_NEW_HERE else Strings.AUTH_HAVE_ACCOUNT,
                color = Palette.muted, fontSize = 13.sp,
            )
            // This link toggles the mode through the same switchTo as the segmented control, so
            // both controls stay in agreement.
            Text(
                if (w.loginTab) Strings.CLOUD_CREATE else Strings.CLOUD_LOGIN,
                color = Palette.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .clickable { w.switchTo(!w.loginTab) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}
