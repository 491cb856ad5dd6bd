package com.pos.desktop

/**
 * The state of the WhatsApp link session.
 *   • [Loading] → loading
 *   • [Qr]      → QR code in [png]
 *   • [LoggedIn]→ session linked
 */
sealed interface LinkState {
    data object Loading : LinkState
    /**
     * Qr is a plain class, so equality compares identity, not PNG bytes.
     */
    class Qr(val png: ByteArray) : LinkState
    data object LoggedIn : LinkState
    /** The browser could not be opened; [reason] says why. */
    data class Failed(val reason: String) : LinkState
}
