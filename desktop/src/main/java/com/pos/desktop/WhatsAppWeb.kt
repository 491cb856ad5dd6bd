/*
 * Drives a Chrome browser through Selenium to link to WhatsApp Web and send messages, keeping a
 * single lazily started driver bound to a persistent profile directory so the login survives
 * between runs. connect, linkState, loggedIn and send all get their driver from openDriver, which
 * reuses the current driver while it still has windows and otherwise starts a new one. linkState
 * and loggedIn look for the chat side panel or a QR canvas on the page. send opens a prefilled
 * chat URL, waits for the compose box, presses Enter and treats an emptied box as sent. Page
 * errors become Loading, false or FAILED rather than exceptions.
 */
package com.pos.desktop

import com.pos.core.data.SendOutcome
import java.io.File
import java.net.URLEncoder
import org.openqa.selenium.By
import org.openqa.selenium.Keys
import org.openqa.selenium.OutputType
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions

class WhatsAppWeb(
    private val profileDir: File,
    private val headless: Boolean = true,
) : WhatsAppLink {

    /**
     * Written only inside synchronized methods; null before the first use and after close.
     */
    @Volatile private var driver: WebDriver? = null

    @Synchronized private fun openDriver(): WebDriver {
        val live = driver
        // A driver with no open windows is quit, so its chromedriver process ends, and replaced by a new one.
        if (live != null && alive(live)) return live
        runCatching { live?.quit() }
        return start().also { driver = it }
    }

    @Synchronized
    override fun connect() {
        runCatching {
            val d = openDriver()
            if (!(d.currentUrl ?: "").startsWith(HOME)) d.get(HOME)
        }
    }

    @Synchronized
    override fun linkState(): LinkState = runCatching {
        // A failure to start the driver, such as the error thrown when no Chrome is found, is
        // reported as Failed with its message, while later page errors fall through to Loading.
        val d = runCatching { openDriver() }.getOrElse { return LinkState.Failed(it.message ?: it.toString()) }
        when {
            d.findElements(By.id("side")).isNotEmpty() -> LinkState.LoggedIn
            else -> {
                // Any button with reload text or inside a data-ref block is clicked, with click
                // errors ignored, before the QR canvas is looked up.
                val retry = d.findElements(
                    By.xpath("//button[.//*[contains(., 'reload') or contains(., 'Reload')]] | //div[@data-ref]//button")
                ).firstOrNull()
                retry?.let { runCatching { it.click() } }

                val qr = d.findElements(By.cssSelector("canvas[aria-label], div[data-ref] canvas")).firstOrNull()
                // The QR is returned as the element's screenshot bytes, so the caller can show it
                // without reading the canvas itself.
                if (qr != null) LinkState.Qr(qr.getScreenshotAs(OutputType.BYTES)) else LinkState.Loading
            }
        }
    }.getOrDefault(LinkState.Loading)

    @Synchronized
    override fun loggedIn(): Boolean = runCatching {
        val d = openDriver()
        if (!(d.currentUrl ?: "").startsWith(HOME)) d.get(HOME)
        // Returns early once either the side panel or the QR appears, or after 30 s; a timeout is
        // not a failure, because the check below decides.
        waitFor(d, LOGIN_WAIT_MS) {
            d.findElements(By.id("side")).isNotEmpty() || qrShown(d)
        }
        d.findElements(By.id("side")).isNotEmpty()
    }.getOrDefault(false)

    @Synchronized
    override fun send(phone: String, text: String): SendOutcome {
        val d = runCatching { openDriver() }.getOrElse { return SendOutcome.FAILED }
        return runCatching {
            // URLEncoder turns spaces into '+', which WhatsApp would show literally
            val encoded = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
            d.get("$HOME/send?phone=$phone&text=$encoded")

            var compose: WebElement? = null
            // Stops as soon as the compose box, the QR or an invalid-number dialog shows up, for
            // at most 45 s; compose is reassigned on every poll and keeps the last element found.
            val chatOpen = waitFor(d, OPEN_CHAT_WAIT_MS) {
                compose = d.findElements(By.cssSelector("footer div[contenteditable='true']")).firstOrNull()
                compose != null || qrShown(d) || invalidNumber(d)
            }
            when {
                !chatOpen -> SendOutcome.FAILED
                qrShown(d) -> SendOutcome.NOT_LOGGED_IN
                invalidNumber(d) -> SendOutcome.BAD_NUMBER
                else -> {
                    // Enter is pressed only once the compose box shows the prefilled text; if it
                    // stays blank for 10 s the send is FAILED.
                    if (!waitFor(d, FILL_WAIT_MS) { composeText(d).isNotBlank() }) return@runCatching SendOutcome.FAILED
                    Thread.sleep(800)
                    compose?.sendKeys(Keys.ENTER)
                    // A compose box that clears within 15 s after Enter is taken as the message
                    // having gone out.
                    val sent = waitFor(d, SENT_WAIT_MS) { composeText(d).isBlank() }
                    if (sent) SendOutcome.SENT else SendOutcome.FAILED
                }
            }
        }.getOrDefault(SendOutcome.FAILED)
    }

    @Synchronized
    override fun close() {
        runCatching { driver?.quit() }
        driver = null
    }

    private fun start(): WebDriver {
        profileDir.mkdirs()
        // Processes and lock files still tied to this user-data-dir are cleared before Chrome is
        // launched on it.
        closeLeftovers()

        val options = ChromeOptions().addArguments(
            "--user-data-dir=${profileDir.absolutePath}",
            "--window-size=1200,900",
            "--no-first-run",
            "--no-default-browser-check",
        )
        if (headless) {
            options.addArguments("--headless=new", "--user-agent=$DESKTOP_UA")
        }
        if (ChromeDriverFetch.noSandbox()) options.addArguments("--no-sandbox", "--disable-dev-shm-usage")

        ChromeDriverFetch.chromeBinary()?.let { options.setBinary(it) }
        // Looks for a chromedriver beside the profile directory; a null result throws, and
        // linkState reports that as Failed.
        val driverExe = ChromeDriverFetch.driverFor(File(profileDir.parentFile, "chromedriver"))
            ?: error("Chrome is not installed on this PC")

        val service = ChromeDriverService.Builder()
            .usingDriverExecutable(driverExe)
            .build()

        return ChromeDriver(service, options).also { it.get(HOME) }
    }

    // Kills Chrome processes still holding this profile and removes its stale lock files
    private fun closeLeftovers() {
        val marker = "--user-data-dir=${profileDir.absolutePath}"
        // A process matches if its full command line contains the marker or one of its arguments
        // equals it exactly.
        ProcessHandle.allProcesses()
            .filter { p ->
                p.info().commandLine().orElse("").contains(marker) ||
                    p.info().arguments().orElse(emptyArray()).any { it == marker }
            }
            .forEach { runCatching { it.destroy() } }
        // Gives the destroyed processes a short pause before their Singleton lock files are
        // deleted.
        Thread.sleep(500)
        listOf("SingletonLock", "SingletonCookie", "SingletonSocket").forEach { File(profileDir, it).delete() }
    }

    private fun alive(d: WebDriver): Boolean = runCatching { d.windowHandles.isNotEmpty() }.getOrDefault(false)
    private fun qrShown(d: WebDriver): Boolean = d.findElements(By.cssSelector("canvas[aria-label], div[data-ref] canvas")).isNotEmpty()
    private fun invalidNumber(d: WebDriver): Boolean = d.findElements(
        By.xpath("//div[@role='dialog' or @data-animate-modal-popup='true']//*[contains(., 'invalid') or contains(., 'not on WhatsApp')]")
    ).isNotEmpty()
    private fun composeText(d: WebDriver): String =
        d.findElements(By.cssSelector("footer div[contenteditable='true']")).firstOrNull()?.text ?: ""

    /**
     * Polls every 500 ms, and an exception thrown by ok counts as false; for example, ms = 10000
     * allows about 20 checks before it returns false.
     */
    private fun waitFor(d: WebDriver, ms: Long, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (runCatching { ok() }.getOrDefault(false)) return true
            Thread.sleep(500)
        }
        return false
    }

    companion object {
        // The stand-in page (stubs' WhatsAppStandIn) replaces it through POS_WHATSAPP_URL; tests set pos.whatsapp.url.
        private val HOME get() = (System.getProperty("pos.whatsapp.url") ?: System.getenv("POS_WHATSAPP_URL") ?: "https://web.whatsapp.com").trimEnd('/')
        private const val DESKTOP_UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        /**
         * All waits are in milliseconds and are handed to waitFor.
         */
        private const val LOGIN_WAIT_MS = 30_000L
        private const val OPEN_CHAT_WAIT_MS = 45_000L
        private const val SENT_WAIT_MS = 15_000L
        private const val FILL_WAIT_MS = 10_000L
    }
}
