package com.pos.desktop

import java.io.File

/** [desktopDir] as a function value. */
internal object DesktopDirFunction : () -> File {

    /**
     * The folder is resolved again on every call, not once.
     */
    override fun invoke(): File = desktopDir()
}
