package dev.melbetia

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import dev.melbetia.filter.Filters
import org.junit.Assert.assertTrue

val app: Application get() = org.robolectric.RuntimeEnvironment.getApplication()

/** Polls [cond] for up to [ms], running the main looper in between. */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** Waits until the filters that ShieldApp started loading hold the blocklists. */
fun filtersLoaded() = waitFor { !Filters.loading && Filters.domains.size > 0 }

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun View.texts(): String = all().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

fun View.byText(text: String): View = all().first { it is TextView && it !is EditText && it.text.toString() == text }

fun View.field(hint: String): EditText = all().filterIsInstance<EditText>().first { it.hint == hint }

/** Marks the lists as fresh, so a keeper tick starts no download from the real sources. */
fun holdUpdates() = app.getSharedPreferences("updater", 0).edit().putLong("last", System.currentTimeMillis()).commit()
