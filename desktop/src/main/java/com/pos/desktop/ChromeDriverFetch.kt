package com.pos.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/** Find/download a chromedriver matching the locally installed Chrome (needs internet once). */
object ChromeDriverFetch {
    private val os = System.getProperty("os.name").orEmpty().lowercase()
    private val win = os.contains("win")
    private const val LIST = "https://googlechromelabs.github.io/chrome-for-testing/latest-patch-versions-per-build-with-downloads.json"

    /** Debian's `chromium` when its matching `chromium-driver` is installed too (Linux); used instead of a download. */
    private val debianChromium = File("/usr/bin/chromium").takeIf { !win && it.isFile && File("/usr/bin/chromedriver").canExecute() }

    /** Chrome needs --no-sandbox when run as root or in CI containers (Linux). */
    fun noSandbox(): Boolean = !win && !os.contains("mac") && (System.getProperty("user.name") == "root" || System.getenv("CI") != null)

    /** Returns a usable chromedriver [File], or null if it can't be obtained. */
    fun driverFor(dir: File): File? {
        if (debianChromium != null) return File("/usr/bin/chromedriver")
        val version = chromeVersion() ?: return null       // e.g. 148.0.7778.110
        val build = version.split(".").take(3).joinToString(".")     // 148.0.7778
        // The cache folder is the three-part build, so a Chrome patch update reuses the driver
        // already downloaded.
        val exe = File(dir, "$build/${if (win) "chromedriver.exe" else "chromedriver"}")
        if (exe.isFile) return exe
        val platform = platform()
        val json = get(LIST) ?: return null
        // Find the chromedriver download entry for this build+platform (naive JSON scan).
        val section = json.substringAfter("\"$build\"", "").take(8000)
        // If the build is absent, the section is empty and the result is null. The lazy match
        // stays inside the chromedriver array, so a chrome download for the same platform is not
        // picked.
        val url = Regex("\"chromedriver\"\\s*:\\s*\\[[^]]*?\"platform\"\\s*:\\s*\"$platform\"\\s*,\\s*\"url\"\\s*:\\s*\"([^\"]+)\"")
            .find(section)?.groupValues?.get(1) ?: return null
        // A failed download removes its partly written driver, so the next call fetches it again.
        return runCatching {
            exe.parentFile.mkdirs()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000; conn.readTimeout = 60_000
            // The matching file is taken from whatever folder it sits in within the zip. Any
            // network, zip or write failure makes the result null.
            ZipInputStream(conn.inputStream).use { zin ->
                generateSequence { zin.nextEntry }.firstOrNull { !it.isDirectory && File(it.name).name == exe.name }
                    ?: error("no driver in zip")
                exe.outputStream().use { zin.copyTo(it) }
            }
            exe.setExecutable(true); exe
        }.onFailure { exe.delete() }.getOrNull()
    }

    /** Locate an installed Chrome binary (for driver `binary`). */
    fun chromeBinary(): File? = when {
        win -> listOf(System.getenv("PROGRAMFILES"), System.getenv("PROGRAMFILES(X86)"), System.getenv("LOCALAPPDATA"))
            .filterNotNull().map { File(it, "Google\\Chrome\\Application\\chrome.exe") }.firstOrNull { it.isFile }
        os.contains("mac") -> File("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome").takeIf { it.isFile }
        debianChromium != null -> debianChromium
        else -> null   // Linux: rely on `google-chrome` on PATH
    }

    private fun platform(): String {
        val arch = System.getProperty("os.arch").orEmpty()
        val arm = arch.contains("aarch64")
        return when {
            // Only an x86 process without PROCESSOR_ARCHITEW6432 is treated as 32-bit Windows. A
            // 32-bit process on 64-bit Windows still gets win64.
            win -> if (System.getenv("PROCESSOR_ARCHITECTURE").orEmpty().contains("86") && System.getenv("PROCESSOR_ARCHITEW6432") == null) "win32" else "win64"
            os.contains("mac") -> if (arm) "mac-arm64" else "mac-x64"
            else -> "linux64"
        }
    }

    private fun chromeVersion(): String? {
        val out = if (win) {
            // Keys are tried in order, user before machine. Output lacking "version" counts as a
            // miss.
            listOf(
                listOf("reg", "query", "HKCU\\Software\\Google\\Chrome\\BLBeacon", "/v", "version"),
                listOf("reg", "query", "HKLM\\Software\\Google\\Chrome\\BLBeacon", "/v", "version"),
                listOf("reg", "query", "HKLM\\Software\\WOW6432Node\\Google\\Chrome\\BLBeacon", "/v", "version"),
            ).firstNotNullOfOrNull { run(it)?.takeIf { out -> "version" in out } }
        } else if (os.contains("mac")) run(listOf("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome", "--version"))
        else run(listOf("google-chrome", "--version"))
        // Only a four-part dotted version is accepted.
        return out?.let { Regex("(\\d+\\.\\d+\\.\\d+\\.\\d+)").find(it)?.value }
    }

    private fun run(cmd: List<String>): String? = runCatching {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // A process still running after 15 seconds is destroyed and gives null.
        if (!p.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) { p.destroy(); return null }
        p.inputStream.bufferedReader().readText()
    }.getOrNull()

    private fun get(url: String): String? = runCatching {
        (URL(url).openConnection() as HttpURLConnection).let { c ->
            c.connectTimeout = 15_000; c.readTimeout = 30_000
            c.inputStream.use { String(it.readBytes()) }
        }
    }.getOrNull()
}
