package dev.melbetia.filter

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Process-wide holder of the loaded filters. Loading runs off the calling thread; readers see
 * the snapshot volatiles, which hold empty filters until [reload] has loaded them.
 */
object Filters {
    @Volatile var domains: DomainFilter = DomainFilter.EMPTY; private set
    @Volatile var keywords: KeywordMatcher = KeywordMatcher.EMPTY; private set
    @Volatile var loading: Boolean = false; private set

    private val busy = AtomicBoolean(false)
    private val again = AtomicBoolean(false)

    fun reload(ctx: Context) {
        val app = ctx.applicationContext
        // A request during a load runs once that load ends, so newer lists are not skipped.
        if (!busy.compareAndSet(false, true)) { again.set(true); return }
        loading = true
        thread(name = "filter-load") {
            try {
                keywords = KeywordMatcher.load(app)
                // Publish a filter without the blocklists first so keywords and the allowlist
                // apply while the blocklist hashes are still being built.
                if (domains.size == 0) domains = DomainFilter.load(app, withLists = false)
                domains = DomainFilter.load(app, withLists = true)
                Log.i("Filters", "loaded ${domains.size} blocked domains")
            } catch (t: Throwable) {
                Log.e("Filters", "load failed", t)
            } finally {
                loading = false
                busy.set(false)
                if (again.getAndSet(false)) reload(app)
            }
        }
    }
}
