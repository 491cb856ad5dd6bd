package com.pos.desktop

import com.pos.core.data.Audience
import com.pos.core.data.Campaigns
import com.pos.core.data.PosRepository
import com.pos.core.data.SendOutcome
import com.pos.core.db.PosDatabase
import com.pos.stubs.WhatsAppStandIn
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** WhatsAppWeb in headless Chromium against the WhatsApp Web stand-in page (needs chromium and chromium-driver). */
class WhatsAppWebTest {
    companion object {
        private val standIn = WhatsAppStandIn(0).also { System.setProperty("pos.whatsapp.url", it.url) }

        @JvmStatic
        @AfterAll
        fun stopStandIn() {
            System.clearProperty("pos.whatsapp.url")
            standIn.close()
        }
    }

    private val dir: File = Files.createTempDirectory("pos-wa").toFile()
    private val driver = PosRepository.openDriver(File(dir, "pos.db").path)
    private val db = PosDatabase(driver)
    /**
     * Noon today, local time. It is a var read through lambdas, so moving it changes what both
     * repo and campaigns see.
     */
    private var now = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val repo = PosRepository(db) { now }
    private val campaigns = Campaigns(db, repo) { now }
    private val web = WhatsAppWeb(File(dir, "whatsapp-web"))

    @AfterEach
    fun close() {
        web.close()
        driver.close()
        dir.deleteRecursively()
    }

    /**
     * Polls every 300 ms until the state is wanted or time runs out. It returns the last state
     * either way, so the caller's assertion shows what the state was.
     */
    private fun linkStateWithin(ms: Long, wanted: (LinkState) -> Boolean): LinkState {
        val end = System.currentTimeMillis() + ms
        var s = web.linkState()
        while (!wanted(s) && System.currentTimeMillis() < end) {
            Thread.sleep(300)
            s = web.linkState()
        }
        return s
    }

    @Test
    fun anOfferReachesTheLinkedPageAsSentAndANumberItRejectsIsBadNumber() {
        standIn.linked = false
        web.connect()
        assertTrue(linkStateWithin(10_000) { it is LinkState.Qr } is LinkState.Qr)
        standIn.linked = true
        assertEquals(LinkState.LoggedIn, linkStateWithin(10_000) { it == LinkState.LoggedIn })

        repo.saveCustomer("98000 00001", "Asha", "", "Owner")
        repo.saveCustomer("447911123456", "Tom", "", "Owner")
        assertEquals(2, campaigns.startCampaign("Hi {name}, 20% off on chai today!", Audience.ALL, 0, "Owner"))

        assertEquals(SendOutcome.SENT, campaigns.sendNext(web))
        now += 91_000
        assertEquals(SendOutcome.BAD_NUMBER, campaigns.sendNext(web))

        // Only one message reaches the page. The mobile saved as "98000 00001" arrives as
        // 919800000001.
        val sent = standIn.sent.single()
        assertEquals("919800000001", sent.phone)
        assertEquals("Hi Asha, 20% off on chai today!\n\n${Campaigns.STOP_LINE}", sent.text.trimEnd())
        // The expected list puts the later send first, and a sent message has an empty error.
        assertEquals(
            listOf("447911123456" to "FAILED:BAD_NUMBER", "919800000001" to "SENT:"),
            campaigns.recentMessages().map { it.phone to "${it.status}:${it.error}" },
        )
    }
}
