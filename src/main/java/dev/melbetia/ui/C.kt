package dev.melbetia.ui

import android.graphics.Color

/** App colour palette: dark surfaces with accent colours. */
object C {
    /**
     * The literals are ARGB with an FF alpha byte, which makes them Long; toInt() keeps the same
     * bits as a colour Int.
     */
    const val BG = 0xFF0B0F14.toInt()
    const val SURFACE = 0xFF141A22.toInt()
    const val SURFACE2 = 0xFF1C2430.toInt()
    const val STROKE = 0xFF283241.toInt()
    const val TEXT = 0xFFE6EDF3.toInt()
    const val MUTED = 0xFF8B98A5.toInt()
    const val GREEN = 0xFF34D399.toInt()
    const val AMBER = 0xFFFBBF24.toInt()
    const val RED = 0xFFF87171.toInt()
    const val BLUE = 0xFF60A5FA.toInt()
    const val ON_ACCENT = 0xFF06281C.toInt()

    /** Translucent variant of a color for soft fills (alpha 0..255). */
    fun alpha(color: Int, a: Int): Int =
        Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
}
