/*
 * Plain row types for WhatsApp campaigns, their per-phone messages with status, error and send
 * time, and stop entries keyed by phone.
 */
package com.pos.core.db

// The WhatsApp tables (see Campaigns).

data class Wa_campaign(
    val id: Long, val message: String, val audience: String, val weekday: Long, val created_at: Long, val active: Long,
)

data class Wa_message(
    val id: Long, val campaign_id: Long?, val phone: String, val text: String, val status: String, val error: String,
    val created_at: Long, val sent_at: Long?,
)

data class Wa_stop(val phone: String, val at: Long)
