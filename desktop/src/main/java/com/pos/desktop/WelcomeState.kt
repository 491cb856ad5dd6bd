package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.cloud.CloudAccount
import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.CloudError
import com.pos.core.cloud.CloudException
import com.pos.core.cloud.DeviceInfo
import com.pos.core.cloud.RegisterInput
import com.pos.core.data.OutletProfile
import com.pos.core.data.PosRepository
import java.io.File
import javax.swing.SwingUtilities

/**
 * Holds the first-run Welcome screen's controller state and business logic.
 *
 * The register and login network calls run through the supplied [async]
 * dispatcher, which hands the returned callback back for applying the result.
 */
class WelcomeState(
    private val client: CloudClient,
    private val device: DeviceInfo,
    private val repo: () -> PosRepository,
    private val restore: ((File) -> Unit)?,
    private val onDone: (CloudAccount) -> Unit,
    private val async: (() -> (() -> Unit)) -> Unit = { work -> Thread { val done = work(); SwingUtilities.invokeLater { done() } }.start() },
    /** When set, a register on an install that already has outlet data wipes local data first. */
    private val startFresh: (() -> Unit)? = null,
    /** Leave the welcome without an account and open the till locally. */
    private val onSkip: () -> Unit = {},
) {

    /** The connect form opened from Settings, on its Login tab; [prefilledMobile] fills the phone and login fields. */
    constructor(
        api: CloudClient,
        device: DeviceInfo,
        repo: () -> PosRepository,
        prefilledMobile: String?,
        onConnected: (CloudAccount) -> Unit,
        runAsync: (() -> (() -> Unit)) -> Unit,
    ) : this(api, device, repo, null as ((File) -> Unit)?, onConnected, runAsync) {
        prefilledMobile?.let { phone = it; loginId = it }
        loginTab = true
    }

    var loginTab by mutableStateOf(false)

    var outletName by mutableStateOf("")
    var ownerName by mutableStateOf("")
    var phone by mutableStateOf("")
    var email by mutableStateOf("")
    var city by mutableStateOf("")
    var password by mutableStateOf("")
    var password2 by mutableStateOf("")

    var loginId by mutableStateOf("")
    var loginPassword by mutableStateOf("")

    /** False until the first submit, so the first field doesn't show “required” on a blank form. */
    var tried by mutableStateOf(false)
    var busy by mutableStateOf(false)
        private set
    /** True from a login that found a cloud backup, through downloading + applying it. */
    var restoring by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)

    /** Inline problem with one field. Fields show it only once [tried] is set, so
     * pressing the button is what reveals mistakes. */
    fun fieldError(field: String): String? {
        if (!tried) return null
        // The step-by-step welcome asks no outlet name or city; the till's setup asks for them.
        if (stepByStep && (field == F_OUTLET || field == F_CITY)) return null
        return when (field) {
            F_OUTLET -> if (outletName.isBlank()) Strings.CLOUD_REQUIRED else null
            F_OWNER -> if (ownerName.isBlank()) Strings.CLOUD_REQUIRED else null
            // Leading and trailing spaces are ignored before matching.
            F_PHONE -> if (!PHONE_REGEX.matches(phone.trim())) "Enter a 10-digit mobile number" else null
            F_EMAIL -> if (!EMAIL_REGEX.matches(email.trim())) Strings.CLOUD_EMAIL_INVALID else null
            F_CITY -> if (city.isBlank()) Strings.CLOUD_REQUIRED else null
            // Exactly six characters passes.
            F_PASSWORD -> if (password.length < 6) Strings.CLOUD_PASSWORD_SHORT else null
            // Compared untrimmed, so a trailing space counts as a mismatch.
            F_PASSWORD2 -> if (password2 != password) Strings.CLOUD_PASSWORD_MISMATCH else null
            F_LOGIN_ID -> if (loginId.isBlank()) Strings.CLOUD_REQUIRED else null
            F_LOGIN_PASSWORD -> if (loginPassword.isBlank()) Strings.CLOUD_REQUIRED else null
            else -> null
        }
    }

    /** Create the owner account, then link this device. */
    fun register() {
        tried = true; error = null
        // Checked after tried is set, so a second click while a call is in flight still reveals
        // field errors but never starts another request.
        if (busy) return
        // fieldError returns null until tried is true, which is why tried is set on the line
        // above.
        if (REGISTER_FIELDS.any { fieldError(it) != null }) return
        busy = true
        // Values are captured here, so edits made while the request runs don't change what gets
        // sent.
        val input = RegisterInput(outletName, ownerName, phone, email, city, password)
        async({
            try {
                val acc = client.register(input, device)
                val registered: () -> Unit = {
                    // Existing outlet data is wiped before the new account is linked.
                    if (startFresh != null && repo().hasOutletData()) startFresh()
                    val r = repo()
                    CloudClient.saveAccount(r, acc, client.baseUrl)
                    // Remember who registered.
                    r.putSetting("cloud.owner_name", input.ownerName.trim())
                    // A fresh install: seed the outlet profile from what was just typed.
                    if (!r.hasUsers() && r.outletProfile().name.isBlank()) {
                        r.saveOutletProfile(
                            OutletProfile(
                                input.outletName.trim(),
                                input.city.trim(),
                                input.phone.trim(),
                            ),
                            input.ownerName.trim(),
                        )
                    }
                    client.track("register")
                    busy = false
                    onDone(acc)
                }
                // Returned instead of run here: async invokes it afterwards, by default on the
                // Swing thread, so state changes happen there.
                registered
            } catch (e: CloudException) { { fail(e) } }
        })
    }

    /** Sign in. If the account has a cloud backup and this install has restore, pull
     * the newest snapshot down and apply it. */
    fun login() {
        tried = true; error = null
        if (busy) return
        if (fieldError(F_LOGIN_ID) != null || fieldError(F_LOGIN_PASSWORD) != null) return
        busy = true
        // Captured before the background call, as in register.
        val id = loginId; val pw = loginPassword
        async({
            try {
                val acc = client.login(id, pw, device)
                val loggedIn: () -> Unit = {
                    if (acc.hasBackup && restore != null) restoreFrom(acc)
                    else finishLogin(acc)
                }
                loggedIn
            } catch (e: CloudException) { { fail(e) } }
        })
    }

    private fun restoreFrom(acc: CloudAccount) {
        val application = restore
        if (application == null) { finishLogin(acc); return }
        // busy is still true from login, so both flags stay set until finishLogin or fail clears
        // them.
        restoring = true
        async({
            // The temp file is deleted when the download or the apply fails.
            val tmp = File.createTempFile("tablebaba-restore", ".db")
            try {
                // If found is false, nothing is applied and the login still completes normally.
                val found = client.downloadLatestBackup(acc.deviceKey, tmp)
                val applied: () -> Unit = {
                    try {
                        // Apply before saving the account: if the file is bad, the terminal
                        // stays unlinked and the login can be retried.
                        if (found) {
                            application(tmp)
                            client.track("restore")
                        } else tmp.delete()
                        finishLogin(acc)
                    } catch (e: Exception) {
                        tmp.delete()
                        // Any apply failure is reported as a SERVER cloud error so fail can show
                        // its message.
                        fail(CloudException(CloudError.SERVER, e.message))
                    }
                }
                applied
            } catch (e: CloudException) {
                tmp.delete()
                val failed: () -> Unit = { fail(e) }
                failed
            }
        })
    }

    /** Link the terminal and leave. */
    private fun finishLogin(acc: CloudAccount) {
        CloudClient.saveAccount(repo(), acc, client.baseUrl)
        client.track("login")
        // Clears both flags because this is reached from a plain login and from a restore.
        busy = false; restoring = false
        onDone(acc)
    }

    private fun fail(e: CloudException) {
        busy = false; restoring = false
        error = Strings.cloudError(e.error, e.message)
    }

    // ---- Step-by-step welcome (StepWelcome, off screen): one short question at a time ----

    enum class Step { NAME, PHONE, EMAIL, PASSWORD }

    var step by mutableStateOf(Step.NAME)
        private set

    private var stepByStep = false

    fun stepTitle(): String = when (step) {
        Step.NAME -> "What is your name?"
        Step.PHONE -> "Your mobile number"
        Step.EMAIL -> "Your email"
        Step.PASSWORD -> "Choose a password"
    }

    /** Checks this step's answer and moves to the next step; after the password it registers. */
    fun submit() {
        stepByStep = true
        tried = true; error = null
        if (busy) return
        val fields = when (step) {
            Step.NAME -> listOf(F_OWNER)
            Step.PHONE -> listOf(F_PHONE)
            Step.EMAIL -> listOf(F_EMAIL)
            Step.PASSWORD -> listOf(F_PASSWORD, F_PASSWORD2)
        }
        error = fields.firstNotNullOfOrNull { fieldError(it) }
        if (error != null) return
        if (step == Step.PASSWORD) register()
        else { step = Step.entries[step.ordinal + 1]; tried = false }
    }

    fun skip() = onSkip()

    // ---- Link check after a connect from Settings ----

    /** How the last [sync] went; [ok] colours it. */
    var text by mutableStateOf("")
        private set
    var ok by mutableStateOf(false)
        private set

    /** Checks this computer's link with the cloud; returns the step that shows the result. */
    fun sync(): () -> Unit {
        val acc = CloudClient.accountFrom(repo())
        val (msg, good) = try {
            if (acc == null) "Sync failed: this computer is not linked" to false
            else { client.status(acc.deviceKey); "Linked and synced" to true }
        } catch (e: CloudException) {
            "Sync failed: " + Strings.cloudError(e.error, e.message) to false
        }
        return { text = msg; ok = good }
    }

    companion object {
        const val F_OUTLET = "outlet"
        const val F_OWNER = "owner"
        const val F_PHONE = "phone"
        const val F_EMAIL = "email"
        const val F_CITY = "city"
        const val F_PASSWORD = "password"
        const val F_PASSWORD2 = "password2"
        const val F_LOGIN_ID = "login-id"
        const val F_LOGIN_PASSWORD = "login-password"
        private val REGISTER_FIELDS =
            listOf(F_OUTLET, F_OWNER, F_PHONE, F_EMAIL, F_CITY, F_PASSWORD, F_PASSWORD2)
    }
}
