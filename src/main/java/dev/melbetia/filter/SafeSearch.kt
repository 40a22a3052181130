package dev.melbetia.filter

/** Search hosts answered with the addresses of their safe-search host. */
object SafeSearch {
    /** The safe-search host for a Google, Bing, DuckDuckGo or YouTube host, else null. */
    fun target(host: String): String? {
        val h = host.lowercase().removePrefix("www.")
        return when {
            Regex("google(\\.com?)?\\.[a-z]{2,3}").matches(h) -> "forcesafesearch.google.com"
            h == "bing.com" -> "strict.bing.com"
            h == "duckduckgo.com" -> "safe.duckduckgo.com"
            h in YOUTUBE -> "restrict.youtube.com"
            else -> null
        }
    }

    private val YOUTUBE = setOf(
        "youtube.com", "m.youtube.com", "youtubei.googleapis.com",
        "youtube.googleapis.com", "youtube-nocookie.com",
    )
}
