package com.pos.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pos.core.cloud.DeviceInfo
import java.awt.Color
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Font
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import org.jetbrains.skia.Image

/**
 * Open the native file picker and deliver the chosen file (if any) to [onPicked].
 * [extensions] (lower-case, no dot) restricts what you can pick; null accepts anything.
 */
fun pickFile(title: String, extensions: Set<String>? = null, onPicked: (File) -> Unit) {
    val chosen = pickFileNow(title, extensions)
    if (chosen != null) onPicked(chosen)
}

private fun pickFileNow(title: String, extensions: Set<String>?): File? {
    // With no owner frame the dialog has no parent window. isVisible then blocks the calling
    // thread until the user answers.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    if (extensions != null) {
        // Only the text after the last dot is compared, lower-cased. A name with no dot is
        // compared whole, so it never matches a normal extension.
        dialog.filenameFilter = FilenameFilter { _, name ->
            name.lowercase().substringAfterLast('.') in extensions
        }
    }
    dialog.isVisible = true // modal — blocks until the user answers
    // A null file means the user cancelled.
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

/**
 * Ask where to save and write [write] there. Returns the full path that was written, or null if
 * the user cancelled. [defaultName] is pre-filled; [write] receives the chosen [File] and is
 * responsible for creating it.
 */
fun saveFile(title: String, defaultName: String, write: (File) -> Unit): String? {
    // On cancel this returns null and never calls write.
    val chosen = pickSaveFileNow(title, defaultName) ?: return null
    write(chosen)
    return chosen.absolutePath
}

private fun pickSaveFileNow(title: String, defaultName: String): File? {
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
    dialog.file = defaultName
    dialog.isVisible = true // modal — blocks until the user answers
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

/** "Add a dish photo". On desktop this is a plain file chooser limited to image files. */
fun choosePhotoFile(onPicked: (File) -> Unit) =
    pickFile(Strings.CHOOSE_PHOTO, setOf("jpg", "jpeg", "png", "gif", "bmp"), onPicked)

/** Open a URL in the OS default browser. */
fun openUrl(url: String) {
    // Any failure is swallowed and the call does nothing, for example a malformed URL or no
    // desktop browse support.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/** Show [dir] in the OS file manager (Explorer / Finder / Files). */
fun openFolder(dir: File) {
    runCatching { Desktop.getDesktop().open(dir) }
}

/** A short system beep for a simple audio alert. */
fun beep() {
    Toolkit.getDefaultToolkit().beep()
}

/** Run [block] on the Swing event-dispatch thread. */
fun runOnUi(block: () -> Unit) = SwingUtilities.invokeLater(block)

/**
 * Describe this machine: its host name (falling back to the user name, then the platform) and
 * its platform. The app version stays a constant.
 */
fun thisDevice(): DeviceInfo {
    // A missing os.name becomes "", so it falls through to "linux".
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val type = when {
        os.contains("win") -> "windows"
        os.contains("mac") -> "mac"
        else -> "linux"
    }
    // COMPUTERNAME is tried first, then HOSTNAME, then the user name. A blank result is replaced
    // by the platform type.
    val name = System.getenv("COMPUTERNAME")
        ?: System.getenv("HOSTNAME")
        ?: System.getProperty("user.name")
        ?: ""
    return DeviceInfo(
        name.ifBlank { type },
        type,
        "1.0.0",
    )
}

/**
 * The OS Desktop folder. A OneDrive-backed Desktop is checked first; otherwise `~/Desktop`,
 * then `~` as a last resort so a save never fails.
 */
fun desktopDir(): File {
    val home = File(System.getProperty("user.home"))
    // The OneDrive Desktop wins whenever it exists as a directory, even if ~/Desktop also exists.
    return listOf(File(home, "OneDrive/Desktop"), File(home, "Desktop"))
        .firstOrNull { it.isDirectory } ?: home
}

/** Decode encoded image bytes (JPEG, PNG, …) into an [ImageBitmap]. */
fun decodePhoto(bytes: ByteArray): ImageBitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()

/** A painter for the classpath resource [name], or null if there is no such resource. */
fun resourcePainter(name: String): BitmapPainter? =
    Thread.currentThread().contextClassLoader?.getResourceAsStream(name)?.use { BitmapPainter(loadImageBitmap(it)) }

/** A [size]×[size] QR code for [text]. */
fun qrBitmap(text: String, size: Int): ImageBitmap = qrImage(text, size).toComposeImageBitmap()

/** Render a printable QR card for [url] and write it to [file] as PNG. */
fun writeQrCardPng(outlet: String, title: String, url: String, file: File) {
    ImageIO.write(qrCard(outlet, title, url), "png", file)
}

private fun qrImage(text: String, size: Int): BufferedImage {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 2,
    )
    // MARGIN 2 keeps a quiet zone of two modules inside the requested size. The image below takes
    // the matrix's own dimensions.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) {
        for (y in 0 until m.height) {
            // A set bit is a dark module. Everything else is painted white.
            img.setRGB(x, y, if (m[x, y]) 0x000000 else 0xFFFFFF)
        }
    }
    return img
}

private fun qrCard(outlet: String, title: String, url: String): BufferedImage {
    val w = 1240
    val h = 1748
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

    // Draws [text] horizontally centred at baseline [y], shortened with an ellipsis if too wide.
    fun centered(text: String, y: Int, font: Font, color: Color) {
        g.font = font
        g.color = color
        var t = text
        // Each pass drops two characters and adds one ellipsis, a net loss of one. The limit is
        // 1240 − 120 = 1120 px, leaving 60 px each side. The loop stops at four characters even if
        // the text is still too wide.
        while (g.fontMetrics.stringWidth(t) > w - 120 && t.length > 4) t = t.dropLast(2) + "\u2026"
        g.drawString(t, (w - g.fontMetrics.stringWidth(t)) / 2, y)
    }

    g.color = Color.WHITE
    g.fillRect(0, 0, w, h)
    g.color = Color(211, 47, 47)
    // This red band spans y 0–260, behind the outlet name drawn at baseline 160.
    g.fillRect(0, 0, w, 260)
    centered(outlet, 160, Font("SansSerif", Font.BOLD, 84), Color.WHITE)
    centered(title, 420, Font("SansSerif", Font.BOLD, 120), Color(38, 50, 56))
    val qr = qrImage(url, 920)
    // A 920-wide code lands at x = (1240 − 920) / 2 = 160 and spans y 480–1400. That stays clear
    // of the title above and the scan text at 1500.
    g.drawImage(qr, (w - qr.width) / 2, 480, null)
    centered(Strings.QR_CARD_SCAN, 1500, Font("SansSerif", Font.BOLD, 60), Color(38, 50, 56))
    centered("Powered by Platewise", 1650, Font("SansSerif", Font.PLAIN, 40), Color(109, 109, 109))
    g.dispose()
    return img
}

/** The WhatsApp link, keeping its session under [dataDir]. */
fun whatsAppLink(dataDir: File): WhatsAppLink? = WhatsAppWeb(File(dataDir, "whatsapp-web"))
