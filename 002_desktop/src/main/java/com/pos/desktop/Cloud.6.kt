package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** One selectable segment: a rounded pill that turns white and bold when selected. */
@Composable
private fun AuthSegment(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the white fill and the click ripple both
    // follow the rounded corners. Padding comes last, so the whole padded pill takes clicks.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selection is shown by color and weight as well as the background.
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
    // Non-secret fields pass null, so no trailing icon slot is drawn at all.
    val trailing: (@Composable () -> Unit)? =
        if (secret) ({
            // Flipping shown switches the visual transformation below between masked and plain.
            // The state is remembered per field, so it resets to hidden when the field leaves
            // composition.
            IconButton(onClick = { shown = !shown }) {
                // The content description names the action the button will take, so it changes
                // along with the icon.
                Icon(
                    if (shown) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    if (shown) "Hide password" else "Show password",
                    tint = Palette.muted,
                )
            }
        }) else null
    // Enter is handled on KeyDown only, so one press calls onDone once rather than again on KeyUp.
    // Returning true consumes the key before the field sees it. The IME Done action below also
    // calls onDone, and it is rebuilt only when onDone changes.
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
