package com.pos.desktop

import java.io.File

private class ItemsManagerPreviewImportB(
    private val posState: PosState,
) : (File) -> Unit {
    override fun invoke(
        p1: File,
    ) {
        // Passes the chosen file straight through, with no checks made here.
        posState.previewImport(p1)
    }
}
