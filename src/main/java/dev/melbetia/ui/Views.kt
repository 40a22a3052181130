package dev.melbetia.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** View helpers for the screens, which are built in code. */

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

fun Context.column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

fun Context.row() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun Context.label(text: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}

/** Full-width button: filled with [bg] and dark text, or outlined in [bg] with [bg] text. */
fun Context.button(text: String, bg: Int, outline: Boolean = false, onClick: () -> Unit) =
    label(text, 16f, if (outline) bg else C.ON_ACCENT, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = ripple(if (outline) shape(0, 14, stroke = bg) else shape(bg, 14), 14)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

/** Small rounded action in [color] on a soft fill of the same colour. */
fun Context.chip(text: String, color: Int, onClick: () -> Unit) = label(text, 13f, color, bold = true).apply {
    gravity = Gravity.CENTER
    setPadding(dp(12), dp(6), dp(12), dp(6))
    background = ripple(shape(C.alpha(color, 36), 16, stroke = C.alpha(color, 120)), 16)
    setOnClickListener { onClick() }
}

/** Rounded rectangle of [radius] dp (0: a circle), with an optional [stroke] outline. */
fun Context.shape(color: Int, radius: Int, stroke: Int = 0, filled: Boolean = true) = GradientDrawable().apply {
    if (radius == 0) shape = GradientDrawable.OVAL else cornerRadius = dp(radius).toFloat()
    setColor(if (filled) color else 0)
    if (stroke != 0) setStroke(dp(1), stroke)
}

fun Context.ripple(content: Drawable, radius: Int) =
    RippleDrawable(ColorStateList.valueOf(C.alpha(C.TEXT, 40)), content, shape(C.TEXT, radius))

fun lp(width: Int, weight: Float = 0f) =
    LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

/** Pads [root] by the system bars so drawing under them keeps the content clear. */
fun Activity.applyEdgeToEdge(root: View) {
    root.setOnApplyWindowInsetsListener { v, insets ->
        @Suppress("DEPRECATION")   // WindowInsets.Type needs API 30; minSdk is 26
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
    }
    root.requestApplyInsets()
}
