package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.pos.core.cloud.CloudClient
import java.io.File

/** Desktop entry; the data folder can be overridden via POS_DATA_DIR. */
fun main() {
    val dataDir = System.getenv("POS_DATA_DIR")?.let(::File)
        ?: File(System.getProperty("user.home"), "RestaurantPOS")
    // The folder must exist before the database file inside it is opened. A folder that already
    // exists is left as is.
    dataDir.mkdirs()

    val host = DatabaseHost(File(dataDir, "pos.db"))
    val demo = DemoMode.fromClasspath()
    if (System.getenv("POS_DEMO") == "true") seedDemoDataIfEmpty(host.repo)

    val cloud = CloudClient()
    application {
        // null = the welcome screen is shown.
        var session by remember { mutableStateOf<AppSession?>(null) }
        // Closes the current session before dropping it. It is remembered so every session gets
        // the same callback.
        val signedOut = remember { { session?.close(); session = null } }
        val open = remember { { startSession(host, dataDir, demo, cloud, signedOut) } }

        // Open the POS right away unless the welcome screen is still needed.
        remember { if (!CloudClient.needsWelcome(host.repo)) session = open() }

        // The repo is passed as a lambda, so host.repo is read at each call rather than captured
        // once.
        // Keyed on the session, so a till signed out to the Welcome gets an empty form.
        val welcome = remember(session) {
            WelcomeState(
                cloud = cloud,
                self = thisDevice(),
                repo = { host.repo },
                onRestore = host::restore,
                onOpened = { session = open() },
                onSkip = { host.startFresh() },
            )
        }

        val appIcon = remember { appIconPainter() }

        val windowState = rememberWindowState(placement = WindowPlacement.Maximized)
        Window(
            onCloseRequest = { session?.close(); exitApplication() },
            state = windowState,
            title = "TableBaba",
            icon = appIcon,
            onPreviewKeyEvent = { event -> session?.let { handleShortcut(it.state, event) } ?: false },
        ) {
            TableBabaTheme {
                // A delegated property cannot be smart-cast, so the session is read once into a
                // local before the null check.
                val run = session
                if (run != null) App(run.state) else WelcomeScreen(welcome)
            }
        }
    }
}
