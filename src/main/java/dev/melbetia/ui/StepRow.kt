/*
 * Builds one setup-guide row with a number badge, a title and a subtitle that can be replaced, and
 * an action chip; tapping either the row or the chip runs the same onClick. The view is built once
 * in the constructor, and set() later changes only the badge, subtitle and chip, so it can be
 * called again whenever the step's state changes.
 */
package dev.melbetia.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** One numbered row in the setup guide. set() toggles its done state. */
class StepRow(
    private val ctx: Context,
    index: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    /**
     * Kept so set() can put back the constructor's subtitle whenever it receives null.
     */
    private val defaultSub = subtitle
    /**
     * Stored so set(false) and set(null) can restore the number after a check mark replaced it.
     */
    private val number = index.toString()
    private val sub = ctx.label(subtitle, 13f, C.MUTED)
    private val badge = ctx.label(number, 13f, C.MUTED, bold = true).apply {
        gravity = Gravity.CENTER
    }
    private val action = ctx.chip("Set up", C.BLUE) { onClick() }

    val view: LinearLayout = ctx.row().apply {
        setPadding(0, ctx.dp(12), 0, ctx.dp(12))
        background = ctx.ripple(ctx.shape(0, 12), 12)
        setOnClickListener { onClick() }

        addView(badge, LinearLayout.LayoutParams(ctx.dp(30), ctx.dp(30)).apply {
            rightMargin = ctx.dp(14)
        })
        addView(ctx.column().apply {
            addView(ctx.label(title, 15f, C.TEXT, bold = true))
            addView(sub)
        }, lp(0, weight = 1f))
        addView(action, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { leftMargin = ctx.dp(10) })
    }

    /** done = true → green check; false → pending (number); null → neutral (number, muted outline). */
    fun set(done: Boolean?, actionText: String = "Set up", subtitle: String? = null) {
        // This falls back to the default on each call, so an override passed once is lost on any
        // later call that leaves it out.
        sub.text = subtitle ?: defaultSub
        // Example: set(true) shows "✓" on a green fill and hides the chip; set(false, "Retry")
        // brings back the number and shows the chip reading "Retry"; null differs from false only
        // in muted text and a STROKE outline.
        when (done) {
            true -> {
                badge.text = "✓"
                badge.setTextColor(C.ON_ACCENT)
                badge.background = ctx.shape(C.GREEN, radius = 0, filled = true)
                action.visibility = View.GONE
            }
            false -> {
                badge.text = number
                badge.setTextColor(C.TEXT)
                badge.background = ctx.shape(0, radius = 0, stroke = C.MUTED, filled = true)
                action.visibility = View.VISIBLE
                action.text = actionText
            }
            null -> {
                badge.text = number
                badge.setTextColor(C.MUTED)
                badge.background = ctx.shape(0, radius = 0, stroke = C.STROKE, filled = true)
                action.visibility = View.VISIBLE
                action.text = actionText
            }
        }
    }
}
