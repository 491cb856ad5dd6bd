package com.pos.desktop

/** English/Hindi picker for labels. */
internal fun hi(en: String, hindi: String): String = if (Lang.hindi) hindi else en
