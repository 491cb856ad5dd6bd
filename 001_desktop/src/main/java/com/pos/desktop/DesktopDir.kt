package com.pos.desktop

import java.io.File

/**
 * Nullable result; callers must handle having no directory.
 */
object DesktopDir : () -> File? {
    override fun invoke(): File? = desktopDir()
}
