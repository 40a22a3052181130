package dev.melbetia.usage

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/** Usage access (the foreground app of the moment comes from usage events). */
object ScreenTime {
    /** True when the user granted usage access to this app. */
    fun hasPermission(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        @Suppress("DEPRECATION")   // unsafeCheckOpNoThrow needs API 29; minSdk is 26
        val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
