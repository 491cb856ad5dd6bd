package com.pos.core.data

/** The outlet's details printed on every bill; kept in the settings store under `outlet.*`. */
data class OutletProfile(
    val name: String,
    val address: String = "",
    val phone: String = "",
    val gstin: String = "",
    val fssai: String = "",
    val footer: String = "",
)
