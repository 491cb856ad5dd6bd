/*
 * Drives WelcomeState and CloudSession against a CloudStandIn server, each test with its own
 * temporary data folder wrapped in a DatabaseHost. WelcomeState runs its network calls off the UI
 * thread, so the await helper polls busy and then drains the Swing event queue before asserting,
 * while CloudSession is built with runNow so its calls finish inline. The tests follow the account
 * from registration or login on the welcome screen, through restore of an uploaded backup, to the
 * Settings card's sync, logout and sign-out. Counters record how often the till opens or the
 * welcome is shown again.
 */
package com.pos.desktop

import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.RegisterInput
import com.pos.core.data.OutletProfile
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.PosDatabase
import com.pos.stubs.CloudStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities

/** The Welcome as main() builds it, and the cloud session behind the Settings card, against the cloud stand-in. */
class CloudTest {
    private val stand = CloudStandIn(0)
    private val client = CloudClient(stand.url)
    /**
     * Every temporary folder made by host(), deleted after each test; dirs.last() is the newest
     * folder.
     */
    private val dirs = mutableListOf<File>()
    /** How often a Welcome opened the till. */
    private var opened = 0

    @AfterEach
    fun stop() {
        stand.close()
        dirs.forEach { it.deleteRecursively() }
    }

    /** A fresh data folder's database, as main() opens it. */
    private fun host() = DatabaseHost(File(Files.createTempDirectory("pos-cloud").toFile().also { dirs += it }, "pos.db"))

    /**
     * Wires the welcome to the host: restore and start-fresh go to the DatabaseHost, and repo is a
     * function so host.repo is read at each use, after any restore or fresh start.
     */
    private fun welcome(host: DatabaseHost) = WelcomeState(
        cloud = client, self = thisDevice(), repo = { host.repo }, onRestore = host::restore,
        onOpened = { opened++ }, onSkip = { host.startFresh() },
    )

    /** Runs [action], then waits for its calls and for what they hand back to the UI thread. */
    private fun WelcomeState.await(action: WelcomeState.() -> Unit) {
        action()
        val until = System.currentTimeMillis() + 30_000
        // Waits at most 30 s, checking busy every 20 ms.
        while (busy && System.currentTimeMillis() < until) Thread.sleep(20)
        // The empty task returns only after callbacks already queued on the Swing thread have run,
        // so their results are in place for the asserts.
        SwingUtilities.invokeAndWait {}
    }

    private fun WelcomeState.fill() {
        // Values for every field that register() checks.
        outletName = "Chai Point"; ownerName = "Asha"; phone = "9876543210"; city = "Pune"
        email = "asha@example.com"; password = "secret1"; password2 = "secret1"
    }

    @Test
    fun registeringOnTheWelcomeMakesTheAccountLinksThisComputerAndOpensTheTill() {
        val host = host()
        val w = welcome(host)
        // With empty fields, register() stops at validation and flags each required field.
        w.await { register() }
        assertEquals(Strings.CLOUD_REQUIRED, w.fieldError(WelcomeState.F_OUTLET))
        assertEquals(Strings.CLOUD_REQUIRED, w.fieldError(WelcomeState.F_CITY))
        w.fill()
        w.await { register() }
        // One successful registration opens the till exactly once.
        assertEquals(1, opened)
        val account = CloudClient.accountFrom(host.repo)!!
        // The stored account's refId matches what a fresh login returns, so the account exists on
        // the server and is saved locally.
        assertEquals(account.refId, client.login("asha@example.com", "secret1", thisDevice()).refId)
        // The first-run setup follows, with the outlet as typed.
        assertEquals("Chai Point", host.repo.outletProfile().name)
        assertFalse(host.repo.hasUsers())
    }

    @Test
    fun skippingTheWelcomeTwiceInOneMinuteKeepsTheDataSetAsideFirst() {
        val host = host()
        // A named outlet in the first database lets its parked copy be told apart from the blank
        // one.
        host.repo.saveOutletProfile(OutletProfile("Chai Point", "Pune"), "Asha")
        // Two skips in a row: each sets the current data aside under KEEP_SUFFIX before starting
        // fresh, and the second must not overwrite the first's parked file.
        welcome(host).apply { skip(); skip() }
        // The SQLite -wal and -shm side files are left out so that only database files are opened.
        val parked = dirs.last().listFiles { f -> DatabaseHost.KEEP_SUFFIX in f.name && !f.name.endsWith("-wal") && !f.name.endsWith("-shm") }!!
        // Sorted by file name, the first parked copy holds the named outlet and the second the
        // blank profile, each read through its own PosRepository.
        assertEquals(listOf("Chai Point", ""), parked.sortedBy { it.name }.map { PosRepository(PosDatabase(PosRepository.openDriver(it.path))).outletProfile().name })
        // Each skip opens the till.
        assertEquals(2, opened)
    }

    @Test
    fun loggingInOnTheWelcomeRestoresTheBackupAndKeepsTheOldFile() {
        val first = host()
        first.repo.addUser("Asha", Role.OWNER, "1234", "Asha")
        val account = client.register(RegisterInput("Chai Point", "Asha", "9876543210", "asha@example.com", "Pune", "secret1"), thisDevice())
        // The first computer's data, with an owner, is uploaded as the account's backup at the
        // current schema version.
        client.uploadBackup(account.deviceKey, first.driver, PosDatabase.Schema.version)

        val second = host()
        // The login id is the account's refId.
        val w = welcome(second).apply { loginTab = true; loginId = account.refId; loginPassword = "wrong1" }
        w.await { login() }
        // A wrong password gives the credentials error and opens nothing.
        assertEquals(Strings.CLOUD_BAD_CREDENTIALS, w.error)
        w.loginPassword = "secret1"
        w.await { login() }
        assertEquals(1, opened)
        // The till opens on the first computer's data, at the PIN login.
        assertTrue(second.repo.hasUsers())
        assertEquals(account.refId, CloudClient.accountFrom(second.repo)?.refId)
        // Restore keeps the replaced database beside it under the before-restore name.
        assertTrue(File(dirs.last(), "pos.db.before-restore").exists())
    }

    @Test
    fun settingsConnectsBacksUpLogsOutAndSignsOutToTheWelcome() {
        val host = host()
        host.repo.saveOutletProfile(OutletProfile("Chai Point", "Pune"), "Asha")
        // runNow makes CloudSession's background work run inline, so each call has finished when
        // it returns.
        val cloud = CloudSession(client, host.repo, host.driver, async = runNow)
        var welcomes = 0
        cloud.onSignedOut = { welcomes++ }
        // The connect form, filled and registered, links this database to a new account.
        cloud.connectForm {}.apply { fill(); register() }
        val account = cloud.account!!

        // Sync now: the stand-in's newest backup holds what changed since connecting.
        host.repo.putSetting("outlet.footer", "Thank you")
        // manualSync uploads a backup that includes the setting written after connecting.
        cloud.manualSync()
        val latest = File(dirs.last(), "latest.db")
        // The newest backup is downloaded and opened as its own database to read the setting back.
        assertTrue(client.downloadLatestBackup(account.deviceKey, latest))
        assertEquals("Thank you", PosRepository(PosDatabase(PosRepository.openDriver(latest.path))).setting("outlet.footer"))

        // logout unlinks the account but keeps the local data and does not return to the welcome.
        cloud.logout()
        assertNull(CloudClient.accountFrom(host.repo))
        assertEquals("Chai Point", host.repo.outletProfile().name)
        assertEquals(0, welcomes)

        // Settings → Login: the form opens on its Login tab, and a login there opens the connected dialog's link check.
        TestScene { CloudSettings(cloud) }.use { screen ->
            screen.click(Strings.CLOUD_LOGIN)
            // The phone number serves as the login id here.
            screen.type("cloud-login-id", "9876543210")
            screen.type("cloud-login-password", "secret1")
            screen.click("cloud-submit")
            assertTrue("Linked and synced" in screen.texts())
        }
        // Logging in again links the same account.
        assertEquals(account.refId, cloud.account?.refId)
        // Signing out to the welcome unlinks the account and fires onSignedOut once.
        cloud.signOutToWelcome()
        assertEquals(1, welcomes)
        assertNull(cloud.account)
    }
}
