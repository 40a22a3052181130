/*
 * Builds the main screen in code and keeps it in step with the filter, guard, lock and sync state.
 * onCreate lays out the fixed sections once and keeps references to the text views and the lock
 * container. refresh runs on every resume and after every lock button; it rewrites those texts and
 * rebuilds the lock section from Lock's current state. The lock section shows one of three views:
 * arming and server linking when unarmed, a notice when a linked server manages the lock, or local
 * controls for maintenance, removal and password unlock. Starting the filter always goes through
 * the VPN consent check, whether from setup step 1 or from restore mode.
 */
package dev.melbetia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.melbetia.Guardian
import dev.melbetia.Lock
import dev.melbetia.R
import dev.melbetia.Stats
import dev.melbetia.filter.Filters
import dev.melbetia.filter.Updater
import dev.melbetia.sync.SyncClient
import dev.melbetia.usage.ScreenTime
import dev.melbetia.vpn.FilterVpnService
import java.text.DateFormat
import java.util.Date

/**
 * Main screen: status, setup guide, blocklist update, lock, server link and the recent log.
 * Opened with the extra "restore", it asks for VPN consent at once and starts the filter.
 */
class MainActivity : Activity() {

    /**
     * The views below are created in onCreate and rewritten by refresh, so refresh must not run
     * before onCreate; onResume guarantees that order.
     */
    private lateinit var status: TextView
    private lateinit var counters: TextView
    private lateinit var steps: List<StepRow>
    private lateinit var lastUpdate: TextView
    private lateinit var updateMsg: TextView
    private lateinit var lockBox: LinearLayout
    private lateinit var log: TextView
    /** Set once the password was accepted, until the lock is removed or paused. */
    private var passwordOk = false
    /**
     * Red message under the lock section. action clears it before each lock click, and the
     * password check sets it when the password is wrong.
     */
    private var lockMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val col = ctx.column().apply { setPadding(dp(20), dp(24), dp(20), dp(24)) }
        col.addView(ctx.label(getString(R.string.app_name), 26f, C.TEXT, bold = true))
        status = ctx.label("", 15f, C.TEXT).apply { setPadding(0, dp(8), 0, 0) }
        counters = ctx.label("", 13f, C.MUTED)
        col.addView(status)
        col.addView(counters)

        col.addView(section("Setup"))
        // refresh updates these rows by index (0 filter, 1 guard, 2 usage access, 3 secure
        // settings), so keep this order in step with refresh.
        steps = listOf(
            StepRow(ctx, 1, "Content filter", "Blocks adult and gambling websites") { startFilter() },
            StepRow(ctx, 2, "Screen guard", "Closes blocked apps, searches and pages") {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            },
            StepRow(ctx, 3, "Usage access", "Tells which app is in front") {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            },
            StepRow(ctx, 4, "Secure settings (optional)",
                "adb shell pm grant $packageName android.permission.WRITE_SECURE_SETTINGS") {
                startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            },
        )
        steps.forEach { col.addView(it.view) }

        col.addView(section("Blocklists"))
        lastUpdate = ctx.label("", 13f, C.MUTED)
        updateMsg = ctx.label("", 13f, C.TEXT)
        col.addView(lastUpdate)
        col.addView(ctx.button("Update blocklists", bg = C.BLUE) {
            updateMsg.text = "Updating…"
            // The result callback is wrapped in runOnUiThread so it may be called from any thread;
            // it shows the message and refreshes so the last-update line changes too.
            Updater.update(this) { msg -> runOnUiThread { updateMsg.text = msg; refresh() } }
        }.also { (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(8) })
        col.addView(updateMsg)

        col.addView(section("Protection lock"))
        // Emptied and refilled by renderLock on every refresh.
        lockBox = ctx.column()
        col.addView(lockBox)

        col.addView(section("Recent"))
        log = ctx.label("", 12f, C.MUTED)
        col.addView(log)

        val root = ScrollView(ctx).apply {
            setBackgroundColor(C.BG)
            addView(col)
        }
        setContentView(root)
        applyEdgeToEdge(root)

        // Restore mode asks for consent or starts the filter right away; this is how the block
        // screen's resume button turns the filter back on.
        if (intent.getBooleanExtra(BlockActivity.EXTRA_RESTORE, false)) startFilter()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made on the Settings screens the setup steps
        // open.
        refresh()
    }

    /** Starts the filter, asking for VPN consent first when it is missing. */
    private fun startFilter() {
        // prepare returns null when consent was already given; otherwise it returns the system
        // consent screen to launch.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQ_VPN)
        else FilterVpnService.start(this)
    }

    /**
     * Only an accepted consent for REQ_VPN starts the service; a cancelled dialog leaves the
     * filter off.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) FilterVpnService.start(this)
    }

    private fun section(title: String) = label(title, 18f, C.TEXT, bold = true).apply {
        setPadding(0, dp(24), 0, dp(4))
    }

    private fun refresh() {
        // Three status lines: the VPN filter, the screen guard and the number of loaded domains.
        status.text = (if (FilterVpnService.running) "Content filter running" else "Content filter paused") +
            "\n" + (if (Guardian.guardRunning(this)) "Screen guard running" else "Screen guard off") +
            "\n" + "${Filters.domains.size} domains loaded"
        counters.text = "DNS blocked: ${Stats.dnsBlocked.get()}   Screens blocked: ${Stats.screenBlocked.get()}"
        steps[0].set(FilterVpnService.running, "Turn on")
        steps[1].set(Guardian.isAccessibilityEnabled(this))
        steps[2].set(ScreenTime.hasPermission(this))
        // When secure settings are missing, this passes null instead of false, labelled "How".
        steps[3].set(if (Guardian.hasSecureSettings(this)) true else null, "How")
        val last = Updater.lastUpdate(this)
        // A stored time of 0 means no update ever ran, so the bundled lists are in use.
        lastUpdate.text = if (last == 0L) "Bundled lists" else "Last update: ${time(last)}"
        // Recent entries, one per line, or a placeholder when there are none.
        log.text = Stats.recent().joinToString("\n").ifEmpty { "Nothing blocked yet" }
        renderLock()
    }

    private fun time(ms: Long) = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

    private fun renderLock() {
        val box = lockBox
        box.removeAllViews()
        if (!Lock.isArmed(this)) {
            // Resetting here means a password accepted for an earlier lock does not unlock the
            // next one.
            passwordOk = false
            renderArm(box)
            renderLink(box)
        } else {
            val state = if (Lock.inMaintenance(this)) "In maintenance until ${time(Lock.maintenanceUntil(this))}"
                else "Locked: protection is enforced"
            box.addView(label(state, 15f, C.AMBER, bold = true))
            // null when no removal has been requested, which renderArmedControls uses to choose
            // between "Request removal" and "Cancel"; the countdown line only shows while time is
            // left.
            val left = Lock.cooldownRemainingMs(this)
            if (left != null && left > 0) box.addView(label("Removal possible in ${duration(left)}", 13f, C.MUTED))
            // A linked server owns the lock, so no local controls are offered.
            if (Lock.isRemote(this)) {
                box.addView(label("Managed by the linked server", 13f, C.MUTED))
            } else {
                renderArmedControls(box, left)
            }
        }
        if (lockMsg.isNotEmpty()) box.addView(label(lockMsg, 13f, C.RED))
    }

    private fun renderArm(box: LinearLayout) {
        box.addView(label("Not locked. Removing a lock takes a cooldown or the password.", 13f, C.MUTED))
        val hours = field("Cooldown hours", Lock.cooldownHours(this).toString(), InputType.TYPE_CLASS_NUMBER)
        val password = field("Password (optional)", "", PASSWORD)
        val adb = CheckBox(this).apply {
            text = "Block ADB"
            setTextColor(C.TEXT)
            isChecked = Lock.blockAdb(this@MainActivity)
        }
        box.addView(label("Cooldown hours", 13f, C.MUTED))
        box.addView(hours)
        box.addView(password)
        box.addView(adb)
        box.addView(action("Lock", C.GREEN) {
            // Non-numeric or empty input falls back to the stored cooldown, e.g. "abc" keeps the
            // current value.
            val h = hours.text.toString().toIntOrNull() ?: Lock.cooldownHours(this)
            Lock.arm(this, h, password.text.toString(), adb.isChecked)
        })
    }

    private fun renderArmedControls(box: LinearLayout, left: Long?) {
        // During maintenance the only choice is ending it early.
        if (Lock.inMaintenance(this)) {
            box.addView(action("End maintenance", C.AMBER) { Lock.endMaintenance(this) })
            return
        }
        // Removal and maintenance open once the password was accepted this session or the cooldown
        // has run out.
        if (passwordOk || Lock.cooldownDone(this)) {
            box.addView(action("Remove lock", C.RED) {
                Lock.disarm(this)
                // After disarming, the system settings the guard changed are handed back.
                Guardian.releaseSystemSettings(this)
            })
            box.addView(action("Maintenance ${Lock.MAINTENANCE_MINUTES} min", C.AMBER) {
                // Starting maintenance uses up the password acceptance, so leaving maintenance
                // needs the password or cooldown again.
                passwordOk = false
                Lock.startMaintenance(this)
            })
            return
        }
        // With no pending request, one can be started; with one pending, it can be cancelled.
        if (left == null) box.addView(action("Request removal", C.BLUE) { Lock.requestUnlock(this) })
        else box.addView(action("Cancel", C.BLUE) { Lock.cancelUnlock(this) })
        if (Lock.hasPassword(this)) {
            val password = field("Password", "", PASSWORD)
            box.addView(password)
            box.addView(action("Unlock with password", C.BLUE) {
                // A wrong password sets the message after action has cleared it, so the refresh
                // that follows shows it.
                passwordOk = Lock.checkPassword(this, password.text.toString())
                if (!passwordOk) lockMsg = "Wrong password"
            })
        }
    }

    private fun renderLink(box: LinearLayout) {
        val url = SyncClient.url(this)
        if (url == null) {
            val address = field("Server address", "", InputType.TYPE_TEXT_VARIATION_URI)
            box.addView(address)
            box.addView(action("Link", C.BLUE) {
                // A blank address is ignored; link trims a trailing slash and turns remote mode
                // on.
                address.text.toString().trim().takeIf { it.isNotEmpty() }?.let { SyncClient.link(this, it) }
            })
        } else {
            box.addView(label("Linked to $url", 13f, C.MUTED))
            // Unlinking passes null, which also turns remote mode off.
            box.addView(action("Unlink", C.BLUE) { SyncClient.link(this, null) })
        }
    }

    private fun field(hint: String, value: String, type: Int) = EditText(this).apply {
        this.hint = hint
        setText(value)
        inputType = type
        setTextColor(C.TEXT)
        setHintTextColor(C.MUTED)
    }

    /** A lock button: clears the last message, runs [onClick] and redraws the section. */
    private fun action(text: String, color: Int, onClick: () -> Unit): View =
        button(text, bg = color) {
            // Order matters: clearing first and refreshing last lets a message set by onClick
            // appear in the redrawn section.
            lockMsg = ""
            onClick()
            refresh()
        }.also { (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(8) }

    private fun duration(ms: Long): String {
        // Rounds up to whole minutes: 61 000 ms gives (61 000 + 59 999) / 60 000 = 2, shown as "0
        // h 2 min"; 3 600 000 ms gives 60, shown as "1 h 0 min".
        val m = (ms + 59_999) / 60_000
        return "${m / 60} h ${m % 60} min"
    }

    companion object {
        /**
         * Request code for the VPN consent screen, matched in onActivityResult.
         */
        private const val REQ_VPN = 1
        /**
         * Text input with the password variation, so typed characters are masked.
         */
        private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
