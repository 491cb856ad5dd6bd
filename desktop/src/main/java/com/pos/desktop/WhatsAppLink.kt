/*
 * Extends MessageSender with methods to connect, query and close a WhatsApp link.
 */
package com.pos.desktop

import com.pos.core.data.MessageSender

interface WhatsAppLink : MessageSender {
    fun connect()
    fun loggedIn(): Boolean
    fun linkState(): LinkState
    fun close()
}
