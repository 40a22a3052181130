package dev.melbetia.filter

import android.content.Context
import dev.melbetia.sync.SyncedLists
import java.util.Locale

/**
 * Keyword matching on text such as titles and page text.
 *
 * HARD terms always hit. A SOFT term hits when an INTENT term is also
 * present, or when no EDUCATIONAL term is present.
 */
class KeywordMatcher(
    private val hard: Terms,
    private val soft: Terms,
    private val intent: Terms,
    private val edu: Terms,
) {

    /** Deobfuscations applied before splitting: p*rn -> porn, s3x -> sex, ... */
    private val obfuscations: List<Pair<Regex, String>> = listOf(
        Regex("\\bp[*.]{1,3}n\\b") to "porn",
        Regex("\\bp[*0.]r[*.]?n") to "porn",
        Regex("\\bpo[*.]{1,2}n") to "porn",
        Regex("\\bpr[o0]n\\b") to "porn",
        Regex("\\bp o r n\\b") to "porn",
        Regex("\\bs[*3.]x\\b") to "sex",
        Regex("\\bs\\.e\\.x\\b|\\bs e x\\b|\\bseggs\\b|\\bsecks\\b") to "sex",
        Regex("\\bn[*.]des?\\b|\\bnud[3*]s?\\b") to "nudes",
        Regex("\\bc[*@4]s[*1i]n[*0o]\\b") to "casino",
    )

    /** One tier's single words plus its padded phrases (matched as
     *  substrings of the space-padded, obfuscation-normalized term text). */
    class Terms(val words: Set<String>, val phrases: List<String>) {
        // Single words must equal a whole token. Phrases are stored space-padded, so they only
        // match at token boundaries within the joined text.
        fun find(tokens: List<String>, joined: String): String? {
            for (t in tokens) if (t in words) return t
            for (p in phrases) if (p in joined) return p.trim()
            return null
        }
    }

    /** Reason string if [text] is over the line, otherwise null. */
    fun searchVerdict(text: CharSequence?): String? {
        val (tokens, joined) = prepare(text) ?: return null
        hard.find(tokens, joined)?.let { return it }
        val soft = soft.find(tokens, joined) ?: return null
        // Intent is checked before educational, so an intent term overrides educational context.
        if (intent.find(tokens, joined) != null) return soft
        if (edu.find(tokens, joined) != null) return null
        return soft
    }

    /** Reason string only when a HARD term is present. */
    fun hardHit(text: CharSequence?): String? {
        val (tokens, joined) = prepare(text) ?: return null
        return hard.find(tokens, joined)
    }

    private fun prepare(text: CharSequence?): Pair<List<String>, String>? {
        if (text.isNullOrBlank()) return null
        // Locale.ROOT keeps lowercasing independent of the device locale.
        var low = text.toString().lowercase(Locale.ROOT)
        for ((re, rep) in obfuscations) low = re.replace(low, rep)
        val tokens = low.split(SPLIT).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        // Padding both ends lets a padded phrase match at the first and last token, e.g. tokens
        // [a, b] give " a b ".
        return tokens to tokens.joinToString(" ", " ", " ")
    }

    companion object {
        private val SPLIT = Regex("[^\\p{L}\\p{N}]+")

        /**
         * Has no terms, so every verdict is null.
         */
        val EMPTY = KeywordMatcher(
            Terms(emptySet(), emptyList()), Terms(emptySet(), emptyList()),
            Terms(emptySet(), emptyList()), Terms(emptySet(), emptyList()))

        fun load(ctx: Context): KeywordMatcher = KeywordMatcher(
            terms(ctx, "keywords/hard_keywords.txt", "hard"),
            terms(ctx, "keywords/soft_keywords.txt", "soft"),
            terms(ctx, "keywords/intent_keywords.txt", "intent"),
            terms(ctx, "keywords/educational_keywords.txt", "educational"))

        private fun terms(ctx: Context, asset: String, synced: String): Terms {
            val words = HashSet<String>()
            val phrases = ArrayList<String>()
            for (line in DomainFilter.assetLines(ctx, asset) + SyncedLists.get(ctx, synced)) {
                // List lines are split with the same SPLIT as the input text, so both sides
                // tokenize alike. Lines with no letters or digits are dropped.
                val tokens = line.split(SPLIT).filter { it.isNotEmpty() }
                if (tokens.isEmpty()) continue
                if (tokens.size == 1) words.add(tokens[0])
                else phrases.add(tokens.joinToString(" ", " ", " "))
            }
            return Terms(words, phrases)
        }
    }
}
