/*
 * Runs CloudClient against a CloudStandIn server through whole journeys: signing up and restoring
 * a backup on a second computer, refused calls, disabling an account, and guest QR orders reaching
 * the tills. Each test gets one client bound to stand.url. The web helper makes raw HTTP calls the
 * client never makes, as a guest's phone or the admin would, so a test can flip account flags or
 * place orders. Failures are checked by the CloudError carried in the thrown CloudException.
 */
package com.pos.core.cloud

import com.pos.core.data.PosRepository
import com.pos.core.data.TestDb
import com.pos.core.db.PosDatabase
import com.pos.stubs.CloudStandIn
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class CloudClientTest {
    private val stand = CloudStandIn(0)
    private val client = CloudClient(stand.url)
    private val device = DeviceInfo("Counter 1", "linux", "1.0.0")
    private val input = RegisterInput("Chai Point", "Asha", "9876543210", "asha@example.com", "Pune", "secret1")

    /**
     * JUnit builds a fresh instance, and so a fresh server, for every test; closing here releases
     * the one just used.
     */
    @AfterEach
    fun stop() = stand.close()

    /** A call as a guest's phone or the admin makes it; returns the status and the body. */
    private fun web(url: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        // A null body makes a bodiless GET, otherwise the JSON goes as a POST body. The reply is
        // parsed as JSON whatever its status, so a reply that is not JSON throws here.
        val req = HttpRequest.newBuilder(URI(url))
            .method(if (body == null) "GET" else "POST", body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        val res = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString())
        return res.statusCode() to JSONObject(res.body())
    }

    /**
     * Fails the test if the call returns normally; otherwise only the error code is compared, not
     * the message.
     */
    private fun fails(error: CloudError, call: () -> Unit) = assertEquals(error, assertThrows<CloudException> { call() }.error)

    @Test
    fun `register, back up, then log in on a second computer and restore the backup`() {
        val first = TestDb()
        first.repo.putSetting("outlet.name", "Chai Point")
        // needsWelcome stays true while only settings exist and turns false once saveAccount has
        // stored an account, which accountFrom must then return unchanged.
        assertTrue(CloudClient.needsWelcome(first.repo))
        val acc = client.register(input, device)
        CloudClient.saveAccount(first.repo, acc, client.baseUrl)
        assertFalse(CloudClient.needsWelcome(first.repo))
        assertEquals(acc, CloudClient.accountFrom(first.repo))
        assertFalse(acc.hasBackup)
        // A fresh account reports no backup, and the upload is expected to return a positive
        // number.
        assertTrue(client.uploadBackup(acc.deviceKey, first.driver, PosDatabase.Schema.version) > 0)

        val second = TestDb()
        // Logging in with the lower-cased reference id shows the id is matched regardless of case,
        // and this login sees the backup the first computer made.
        val acc2 = client.login(acc.refId.lowercase(), "secret1", device)
        assertTrue(acc2.hasBackup)
        assertEquals("Chai Point", acc2.outletName)
        val tmp = File(second.dir, "download.db")
        assertTrue(client.downloadLatestBackup(acc2.deviceKey, tmp))
        // The second database's driver is closed before its file is swapped, so no open connection
        // keeps using the old file.
        second.driver.close()
        val dbFile = File(second.dir, "pos.db")
        // replaceDatabase keeps the replaced file beside it with the .before-restore suffix, and a
        // file that is not a readable database is refused with IllegalArgumentException.
        CloudClient.replaceDatabase(dbFile, tmp)
        assertTrue(File(second.dir, "pos.db.before-restore").exists())
        assertEquals("Chai Point", PosRepository(PosDatabase(PosRepository.openDriver(dbFile.path))).setting("outlet.name"))
        assertThrows<IllegalArgumentException> { CloudClient.replaceDatabase(dbFile, File(second.dir, "junk.db").apply { writeText("junk") }) }

        // An uploaded image comes back byte for byte through imageUrl, built from the account's
        // reference id; a name never uploaded yields null rather than an exception.
        client.uploadImage(acc.deviceKey, File(first.dir, "dosa.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        assertArrayEquals(byteArrayOf(1, 2, 3), client.downloadImage(client.imageUrl(acc.refId, "dosa.jpg")))
        assertNull(client.downloadImage(client.imageUrl(acc.refId, "idli.jpg")))

        // After logout the device key is refused with INVALID_DEVICE, and clearAccount removes the
        // account stored locally.
        client.logout(acc.deviceKey)
        fails(CloudError.INVALID_DEVICE) { client.heartbeat(acc.deviceKey, "1.0.0", 0, 0) }
        CloudClient.clearAccount(first.repo)
        assertNull(CloudClient.accountFrom(first.repo))
    }

    @Test
    fun `wrong password, a taken mobile and bad input are refused with their errors`() {
        client.register(input, device)
        fails(CloudError.BAD_CREDENTIALS) { client.login("9876543210", "wrong1", device) }
        // A second registration with the same mobile is refused even though the email differs.
        fails(CloudError.ALREADY_REGISTERED) { client.register(input.copy(email = "other@example.com"), device) }
        // Input errors carry a message for the user as well as the code.
        val e = assertThrows<CloudException> { client.register(input.copy(phone = "12345"), device) }
        assertEquals(CloudError.INVALID_INPUT to "Enter a 10-digit mobile number", e.error to e.message)
        // A connection that cannot be made to the address is reported as NO_INTERNET.
        fails(CloudError.NO_INTERNET) { CloudClient("http://localhost:1").status("x") }
    }

    @Test
    fun `a disabled account is seen by status and refused backups and logins`() {
        val acc = client.register(input, device)
        client.track("app_open")
        assertEquals("active", client.heartbeat(acc.deviceKey, "1.0.0", 2, 3500))
        // The admin route is reached with the raw helper, disabling the account on the server;
        // status, backups and logins then all see it.
        web("${stand.url}/admin/accounts/${acc.refId}", JSONObject().put("status", "disabled"))
        assertEquals("disabled", client.status(acc.deviceKey))
        fails(CloudError.DISABLED) { client.uploadBackup(acc.deviceKey, TestDb().driver, 1) }
        fails(CloudError.DISABLED) { client.login(input.email, input.password, device) }
    }

    @Test
    fun `a guest's order reaches the till, and its verdict reaches the guest and the other counter`() {
        val t = TestDb()
        val db = t.db
        // Plain SQL builds a samosa with a plate variant and an open-price item.
        val cat = db.insert("INSERT INTO category(name) VALUES ('Snacks')")
        val samosa = db.insert("INSERT INTO menu_item(category_id, name, price_paise) VALUES (?, 'Samosa', 2000)", cat)
        val plate = db.insert("INSERT INTO menu_variant(menu_item_id, name, price_paise) VALUES (?, 'Plate', 3500)", samosa)
        db.insert("INSERT INTO menu_item(category_id, name, price_paise, open_price) VALUES (?, 'Open item', 0, 1)", cat)
        val table = db.insert("INSERT INTO dining_table(name) VALUES ('T1')")
        val till = client.register(input, device)
        val other = client.login(input.phone, input.password, device)

        // The published links must survive a round trip through tokensText and parseTokens. The
        // open-price item is expected to be left off the guest menu, so only the samosa is listed.
        val links = client.publishQr(till.deviceKey, qrMenuJson(t.repo, enabled = true))
        assertEquals(links, QrLinks(links.siteUrl, links.qrKey, QrLinks.parseTokens(links.tokensText())))
        assertEquals(listOf("Samosa"), web(links.openOrderUrl()).second.getJSONArray("items").map { (it as JSONObject).getString("name") })
        // Two plates at 35.00 each: the server totals 7000 paise from the variant price, not the
        // item's 20.00.
        val order = JSONObject().put("customerName", "Ravi").put("phone", "9000000001")
            .put("lines", listOf(mapOf("menuItemId" to samosa, "qty" to 2, "variantId" to plate)))
        val (status, placed) = web(links.url(table) + "/order", order)
        assertEquals(200 to 7000L, status to placed.getLong("totalPaise"))

        // Each device receives an order once: the till's first fetch gets it, the other device
        // still gets it on its own first fetch, and the till's second fetch is empty.
        val got = client.fetchQrOrders(till.deviceKey).orders.single()
        assertEquals(Triple(table, "Samosa (Plate)", 3500L), Triple(got.tableId, got.lines.single().name, got.lines.single().pricePaise))
        assertEquals(listOf(got.remoteId), client.fetchQrOrders(other.deviceKey).orders.map { it.remoteId })
        assertTrue(client.fetchQrOrders(till.deviceKey).orders.isEmpty())

        // Rejecting with a reason shows that reason on the guest's order status and lists the
        // order id as closed for the other device.
        client.reportQrStatus(till.deviceKey, got.remoteId, false, "Kitchen is closed")
        assertEquals("Kitchen is closed", web("${links.openOrderUrl()}/orders/${got.remoteId}").second.getString("reason"))
        assertEquals(listOf(got.remoteId), client.fetchQrOrders(other.deviceKey).closed)

        // Withdrawing QR permission on the server makes the next fetch fail with QR_NOT_ALLOWED.
        web("${stand.url}/admin/accounts/${till.refId}", JSONObject().put("qrAllowed", false))
        fails(CloudError.QR_NOT_ALLOWED) { client.fetchQrOrders(till.deviceKey) }
    }
}
