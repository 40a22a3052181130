/*
 * Renders the main screen at a fixed phone size with native graphics. It saves the content view as
 * a PNG under target/screens, prints every text on it, and checks that status, guide, counters,
 * log and buttons all appear.
 */
package dev.melbetia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import dev.melbetia.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the main screen drawn to target/screens/main.png, its texts printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenTest {

    @Test fun mainScreenShowsStatusGuideCountersAndLog() {
        filtersLoaded()
        // One DNS block is recorded before the screen is built, so the counter reads 1 and the log
        // lists that domain.
        Stats.dns("pornhub.com")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val texts = root.texts()
        println(texts)
        File("target/screens").mkdirs()
        val content = root.findViewById<View>(android.R.id.content)
        // setup() has already laid the views out, so the content view has a real size. A width or
        // height of 0 would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        File("target/screens/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (t in listOf("Content filter paused", "domains loaded", "Screen guard", "Usage access",
            "DNS blocked: 1", "DNS  pornhub.com", "Update blocklists", "Protection lock")) {
            assertTrue(t, texts.contains(t))
        }
    }
}
