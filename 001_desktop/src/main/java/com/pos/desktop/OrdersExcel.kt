package com.pos.desktop

import java.io.File

fun desktopDir(): File {
    val h = File(System.getProperty("user.home"))
    // OneDrive Desktop wins over Desktop; home is used when neither directory exists.
    return listOf(File(h, "OneDrive/Desktop"), File(h, "Desktop")).firstOrNull { it.isDirectory } ?: h
}
