/*
 * Shows a full-screen block screen built in code from the launching intent's extras: EXTRA_REASON
 * supplies the headline, falling back to "Blocked", and EXTRA_RESTORE switches between a calm-down
 * message and a prompt with a Resume button that opens MainActivity with the same restore extra.
 * render() builds a fresh view tree and installs it on every call, so onCreate and onNewIntent
 * both just call it. The home button and Back both go through goHome().
 */
package dev.melbetia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import dev.melbetia.R

/**
 * Full-screen block screen showing the block reason, optionally with a prompt to resume the filter.
 */
class BlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before render(), which reads extras through getIntent(); without it
        // a re-delivered intent would redraw with the old reason and restore flag.
        setIntent(intent)
        render()
    }

    /**
     * Example: with no reason extra and restore false, the screen shows the headline "Blocked",
     * the calm-down body and an outlined home button.
     */
    private fun render() {
        val reason = intent.getStringExtra(EXTRA_REASON) ?: "Blocked"
        val ctx: Context = this

        val col = ctx.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), 0, dp(28), 0)
        }

        // App icon
        col.addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_launcher_foreground)
            background = ctx.shape(C.alpha(C.GREEN, 28), radius = 0, stroke = C.alpha(C.GREEN, 110), filled = true)
        }, LinearLayout.LayoutParams(dp(132), dp(132)).apply { bottomMargin = dp(24) })

        col.addView(ctx.label(reason, 26f, C.TEXT, bold = true).apply { gravity = Gravity.CENTER })

        // This one flag drives four choices below: the pause explanation, the Resume button,
        // leaving out the body text, and whether the home button is outlined.
        val restore = intent.getBooleanExtra(EXTRA_RESTORE, false)
        if (restore) {
            col.addView(ctx.label(
                "The website filter paused while another VPN was connected. " +
                "Tap below to turn it back on — it takes one tap.",
                15f, C.MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(12), 0, 0)
            })
        }

        if (restore) {
            col.addView(ctx.button("Resume filter", bg = C.GREEN) {
                // Reopen the main screen in restore mode.
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_RESTORE, true))
                // Finishing removes the block screen, so returning from MainActivity does not land
                // on it again.
                finish()
            }.also {
                (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(36)
            })
        }

        val body = if (restore)
            null
        else
            "You set this up to protect yourself.\nTake a breath, stand up, drink some water — the urge passes."

        if (body != null) {
            col.addView(ctx.label(body, 15f, C.MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(12), 0, 0)
            })
        }

        // outline is !restore, so it is true on the normal screen and false in restore mode, where
        // the Resume button sits above it.
        col.addView(ctx.button("Go to home screen", bg = C.GREEN, outline = !restore) { goHome() }.also {
            (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(36)
        })

        val root = FrameLayout(ctx).apply {
            setBackgroundColor(C.BG)
            addView(col, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
        // Setting the content replaces any tree from an earlier render(); applyEdgeToEdge then
        // runs on the new root.
        setContentView(root)
        applyEdgeToEdge(root)
    }

    /**
     * The HOME intent with FLAG_ACTIVITY_NEW_TASK opens the launcher in its own task, and finish()
     * drops this screen from the back stack.
     */
    private fun goHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    // Back goes to the home screen instead of returning to the previous screen.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        goHome()
    }

    /**
     * Intent extra keys; EXTRA_RESTORE is also put on the intent sent to MainActivity.
     */
    companion object {
        const val EXTRA_REASON = "reason"
        const val EXTRA_RESTORE = "restore"
    }
}
