package com.pos.desktop

import java.io.File

private class ItemsManagerPreviewImportA(
    private val posState: PosState,
) : (File) -> Unit {
    override fun invoke(
        p1: File,
    ) {
        // Passes the chosen file straight through, with no checks made here.
        posState.previewImport(p1)
    }
}

/** Previews the picked menu file through [posState]. */
internal fun previewImportAction(posState: PosState): (File) -> Unit = ItemsManagerPreviewImportA(posState)
