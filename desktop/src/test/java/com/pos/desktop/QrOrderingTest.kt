/*
 * Checks QR ordering end to end against a CloudStandIn server. Fields initialise in order: the
 * server, a registered account saved into the repository, then a session started already linked, a
 * table and a menu item. Because the cloud answers asynchronously, until polls a value on the
 * Swing thread for up to 10 s. guestOrder posts a guest's order over HTTP and scan reads back the
 * code drawn on a saved card image, so the tests can check the links, that orders arrive and that
 * switching off or a disallowed account stops them.
 */
package com.pos.desktop

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.DeviceInfo
import com.pos.core.cloud.RegisterInput
import com.pos.stubs.CloudStandIn
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * QR ordering switched from the setup dialog's switch ([PosState.setQrEnabled]) on a till linked to
 * the cloud stand-in, with guests ordering over the stand-in's guest pages.
 */
class QrOrderingTest {
    private val stand = CloudStandIn(0)
    private val client = CloudClient(stand.url)
    private val dir: File = Files.createTempDirectory("qr-test").toFile()
    private val host = DatabaseHost(File(dir, "pos.db"))
    /**
     * Saved into the repository before startSession runs, so the session starts linked and
     * state.cloud is set.
     */
    private val account = client.register(RegisterInput("QR Cafe", "Asha", "9876543210", "qr@example.com", "Pune", "secret1"),
        DeviceInfo("Counter 1", "linux", "1.0.0")).also { CloudClient.saveAccount(host.repo, it, client.baseUrl) }
    private val session = startSession(host, dir, DemoMode.OFF, client, onSignedOut = {})
    private val state = session.state
    /**
     * Construction fails if the session has no cloud link.
     */
    private val cloud = checkNotNull(state.cloud)
    private val table = host.repo.addTable("T1")
    private val chai = host.repo.addMenuItem(host.repo.addCategory("Tea", 0), "Chai", 2_000, 0, false)

    /**
     * The item was added after the session started, so the menu is reloaded.
     */
    init { state.reloadMenu() }

    @AfterEach
    fun close() {
        session.close()
        host.driver.close()
        stand.close()
        dir.deleteRecursively()
    }

    /** Runs [get] on the UI thread until it gives a value (at most 10 s). */
    private fun <T : Any> until(get: () -> T?): T {
        // 100 tries 100 ms apart, 10 s in all; get runs on the Swing thread, where the state is
        // read.
        repeat(100) {
            var v: T? = null
            SwingUtilities.invokeAndWait { v = get() }
            // A non-null value returns from until at once.
            v?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }

    /** A guest's phone orders one chai at [url]; returns the HTTP status. */
    private fun guestOrder(url: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("$url/order")).POST(HttpRequest.BodyPublishers.ofString(
            """{"customerName":"Ravi","phone":"9000000001","lines":[{"menuItemId":$chai,"qty":1}]}""")).build(),
        HttpResponse.BodyHandlers.discarding(),
    ).statusCode()

    /** Reads the code on a saved card: the 920 px square qrCard draws at (160, 480). */
    private fun scan(png: File): String {
        // Takes the 920 × 920 pixels starting at (160, 480).
        val pixels = ImageIO.read(png).getRGB(160, 480, 920, 920, null, 0, 920)
        // PURE_BARCODE tells the reader the image is only the code, with no surroundings.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(920, 920, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun `switched on, the tables get links, their cards scan to them and a guest order arrives`() {
        state.setQrEnabled(true)
        val links = until { cloud.qrLinks }
        val cards = saveQrCards(state, links, File(dir, "cards"))
        // The first card holds the open-order link and the second the table's link.
        assertEquals(listOf(links.openOrderUrl(), links.url(table)), cards.map(::scan))

        assertEquals(200, guestOrder(links.url(table)!!))
        // pollQr pulls the guest's order in until it appears as a self-order on the table.
        val order = until { cloud.pollQr(); state.selfOrders.singleOrNull() }
        assertEquals(table, order.order.table_id)
    }

    @Test
    fun `switched off, a guest's order is refused`() {
        state.setQrEnabled(true)
        val url = until { cloud.qrLinks?.url(table) }
        assertEquals(200, guestOrder(url))
        state.setQrEnabled(false)
        // Switching off reaches the server asynchronously, so the order is retried until it is
        // refused with 403.
        assertEquals(403, until { guestOrder(url).takeIf { it != 200 } })
    }

    @Test
    fun `an account without QR is told so when it switches it on`() {
        // An admin call on the server turns QR off for this account first.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${stand.url}/admin/accounts/${account.refId}"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"qrAllowed":false}""")).build(), HttpResponse.BodyHandlers.discarding())
        state.setQrEnabled(true)
        // until needs a non-null value, so false maps to null until qrAllowed turns false.
        until { (!cloud.qrAllowed).takeIf { it } }
        // No links are handed out to an account without QR.
        assertNull(cloud.qrLinks)
    }
}
