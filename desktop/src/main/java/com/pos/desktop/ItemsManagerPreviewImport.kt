/*
 * Adapts posState into a file callback, so each file passed in goes straight to
 * posState.previewImport with nothing checked or changed first.
 */
package com.pos.desktop

import java.io.File

private class ItemsManagerPreviewImport(
    private val posState: PosState,
) : (File) -> Unit {
    override fun invoke(
        menuFile: File,
    ) {
        posState.previewImport(menuFile)
    }
}

/** Previews the picked menu file through [posState]. */
internal fun previewImportAction(posState: PosState): (File) -> Unit = ItemsManagerPreviewImport(posState)
