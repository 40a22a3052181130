package dev.melbetia

/**
 * Pure (Android-free) decision rules on package names and screen text,
 * kept in one place.
 */
object Rules {

    /** Explicit exemptions. Empty. */
    val ALLOWED_APPS: Set<String> = emptySet()

    /** Tor, Psiphon, Lantern and VPN/proxy apps that can bypass the filter. */
    private val BYPASS_APPS = setOf(
        "org.torproject.torbrowser", "org.torproject.torbrowser_alpha",
        "org.torproject.android", "info.guardianproject.orfox",
        "com.psiphon3", "com.psiphon3.subscription",
        "org.getlantern.lantern", "com.v2ray.ang",
        "com.github.shadowsocks", "free.vpn.unblock.proxy.turbovpn",
    )
    /** Package-name substrings that mark a bypass/unblocking tool. */
    private val BYPASS_PKG_WORDS = listOf("proxy", "psiphon", "torbrowser", "orbot", "unblock")

    /** Package-name substrings that mark a gambling app. */
    private val GAMBLING_PKG_WORDS = listOf(
        "casino", "poker", "betting", "bet365", "1xbet",
        "betway", "slots", "roulette", "sportsbook", "melbet", "parimatch",
    )

    /** Known banking/fintech packages, see [isBankingApp]. */
    private val BANKING_APPS = setOf(
        "com.emiratesnbd.android", "com.ofss.digx.mobile.android.allied",
        "ae.uaepass.mainapp", "ae.aletihadpayments.aani",
        "com.nayapay.app", "com.payoneer.android",
        "com.paypal.android.p2pmobile", "com.transferwise.android",
        "com.binance.dev",
    )
    private val BANKING_WORDS = listOf("bank", "banking")

    /** True for bypass and gambling apps. The own package, allowed apps and
     *  system packages are never forbidden. */
    fun isForbiddenApp(pkg: String, ownPkg: String): Boolean {
        // The own package and allowed apps are checked first, so they pass even if their names
        // contain a listed word.
        if (pkg == ownPkg || pkg in ALLOWED_APPS) return false
        // System packages pass before any other check.
        SYSTEM_PREFIXES.forEach { p -> if (pkg == p || pkg.startsWith(p)) return false }
        if (pkg in BYPASS_APPS) return true
        // The substring lists are matched against the lowercased name.
        val lower = pkg.lowercase()
        // These are substring matches. Any package whose name contains "proxy" or "unblock"
        // counts, not only the listed apps.
        if (BYPASS_PKG_WORDS.any { lower.contains(it) }) return true
        // Gambling apps by package hint.
        if (GAMBLING_PKG_WORDS.any { lower.contains(it) }) return true
        return false
    }

    /** Home launchers: the MIUI launchers or any package containing "launcher". */
    fun isLauncher(pkg: String) =
        pkg == "com.miui.home" || pkg == "com.mi.android.globallauncher" ||
            pkg.contains("launcher", true)

    /** Banking/fintech: packages on BANKING_APPS or containing "bank"
     *  (case-insensitive). */
    fun isBankingApp(pkg: String): Boolean =
        pkg in BANKING_APPS ||
            BANKING_WORDS.any { pkg.contains(it, true) }

    /**
     * Listed packages match exactly. Any other package matches by a case-insensitive "browser"
     * substring.
     */
    fun isBrowser(pkg: String) = pkg in BROWSERS || pkg.contains("browser", true)

    /**
     * Exact match only. Variants not in RISKY_APPS are not risky.
     */
    fun isRisky(pkg: String) = pkg in RISKY_APPS

    // Known browser packages; isBrowser also matches any package
    // containing "browser".
    val BROWSERS = setOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary", "org.chromium.chrome",
        "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix",
        "org.mozilla.focus", "org.mozilla.klar",
        "com.sec.android.app.sbrowser",
        "com.microsoft.emmx",
        "com.brave.browser", "com.brave.browser_beta",
        "com.opera.browser", "com.opera.mini.native", "com.opera.gx",
        "com.vivaldi.browser",
        "com.kiwibrowser.browser",
        "com.duckduckgo.mobile.android",
        "com.mi.globalbrowser",
        "com.android.browser",
        "com.UCMobile.intl", "com.uc.browser.en",
        "com.yandex.browser",
        "com.ecosia.android",
        "mark.via.gp",
        "com.google.android.googlequicksearchbox",
        "com.microsoft.bing",
        "com.cloudmosa.puffin",
    )
    /** Social, messaging and dating apps treated as risky. */
    val RISKY_APPS = setOf(
        "com.reddit.frontpage",
        "com.twitter.android",
        "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
        "com.instagram.android", "com.instagram.barcelona",
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
        "com.discord",
        "com.tumblr",
        "com.google.android.youtube",
        "com.pinterest",
        "com.facebook.katana", "com.facebook.lite",
        "com.snapchat.android",
        "com.imo.android.imoim",
        "com.vkontakte.android",
        "com.bsky.app",
        "com.tinder", "com.bumble.app",
    )

    // System Settings, security-center, installer and permission packages.
    val PROTECTED_SYSTEM_PACKAGES = setOf(
        // Settings and OEM security/cleaner apps
        "com.android.settings",
        "com.miui.securitycenter", "com.miui.securityadd", "com.miui.cleanmaster",
        "com.miui.cleaner",
        // App-install / permission-prompt packages
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.miui.packageinstaller",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.xiaomi.misettings",
        "com.miui.powerkeeper",
        // MIUI second-space manager
        "com.miui.securityspace",
    )

    /** Package prefixes of OS and OEM components. */
    private val SYSTEM_PREFIXES = listOf(
        "android", "com.android.", "com.google.android.",
        "com.miui.", "com.xiaomi.", "com.mi.",
        "com.qualcomm.", "com.mediatek.",
    )

    /** Package of the VpnService consent dialog. */
    val VPN_DIALOGS = setOf("com.android.vpndialogs")

    /** Screen-text phrases of the second-space / security-space settings. */
    private val TAMPER_PHRASES = listOf(
        "second space", "security space",
        "switch to second", "create second space",
    )

    /** True when the screen text (case-insensitive) mentions the app's label
     *  or contains one of TAMPER_PHRASES. */
    fun isTamperScreen(text: String, appLabel: String): Boolean {
        // Both strings are lowercased, so the label and the phrases match case-insensitively.
        val t = text.lowercase(); val l = appLabel.lowercase()
        // One hit, either the label or any phrase, is enough.
        return t.contains(l) || TAMPER_PHRASES.any(t::contains)
    }
}
